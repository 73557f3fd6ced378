package com.zenvador.camera.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The countdown before each picture, run tick by tick as its Timer would run it. */
@RunWith(RobolectricTestRunner.class)
public class NEPhotoTimerTaskTest {
    @Test
    public void countsWholeSecondsDownFiresEachActionAtItsTimeAndEndsAtZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NEPhotoTimerTask task = new NEPhotoTimerTask(2.0, activity);
        task.countdownView = new TextView(activity);
        task.launchButton = new ImageView(activity);
        task.mode = new ImageView(activity);
        task.textToSpeech = new TextToSpeech(activity, null);
        List<String> fired = new ArrayList<>();
        task.new RunTimed(0.0) {
            public void run() {
                fired.add("shot at " + task.countdownView.getText());
            }
        };
        task.new RunTimed(1.5) {
            public void run() {
                fired.add("lock at " + task.countdownView.getText());
            }
        };
        StringBuilder shown = new StringBuilder();
        for (int tick = 0; tick < 25; tick++) {
            task.run();
            shown.append(task.countdownView.getText());
            if (tick == 0) assertEquals(View.INVISIBLE, task.mode.getVisibility());
        }
        // 2 until 1.0 s is left, 1 until 0.0, when the picture is due and the count ends
        assertEquals("22222222221111111111", shown.toString());
        assertEquals(Arrays.asList("lock at 2", "shot at 0"), fired);
        assertEquals(Arrays.asList("2", "1"), shadowOf(task.textToSpeech).getSpokenTextList());
        assertEquals(View.INVISIBLE, task.countdownView.getVisibility());
        assertFalse(task.launchButton.isSelected());
        assertEquals(View.VISIBLE, task.mode.getVisibility());
        assertFalse(task.countdownRunning);
    }
}
