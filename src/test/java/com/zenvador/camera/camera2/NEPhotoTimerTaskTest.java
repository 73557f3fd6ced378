/*
 * Robolectric tests that drive NEPhotoTimerTask by calling run() directly, once per simulated
 * tick, and check when its timed callbacks fire and what it does to four views. The task helper
 * builds a task with two RunTimed callbacks that record the tick they fire on, and wires the
 * countdown text, launch button, mode and back views. One test lets a 3 s countdown run out; the
 * other cancels it part way and keeps ticking to show nothing fires afterwards.
 */
package com.zenvador.camera.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NEPhotoTimerTaskTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each callback adds "label@tick", so one string comparison checks both the order of the
     * callbacks and the tick each fired on.
     */
    private final List<String> fired = new ArrayList<>();
    private final TextView count = new TextView(activity);
    private final ImageView launch = new ImageView(activity), mode = new ImageView(activity), back = new ImageView(activity);
    /**
     * Kept in a field rather than a loop variable so the anonymous callbacks read the tick current
     * at the moment they fire.
     */
    private int tick;

    /** A task as NECamera2Fragment sets it up: a lock at 2 s left, the shot at 0 s. */
    private NEPhotoTimerTask task(double seconds) {
        NEPhotoTimerTask t = new NEPhotoTimerTask(seconds, activity);
        // Each RunTimed is created through t, so it belongs to this task. Its argument is the
        // number of seconds left at which it fires.
        t.new RunTimed(0.0) { public void run() { fired.add("shot@" + tick); } };
        t.new RunTimed(2.0) { public void run() { fired.add("lock@" + tick); } };
        t.countdownView = count;
        t.launchButton = launch;
        t.mode = mode;
        t.back = back;
        return t;
    }

    private void assertReset(NEPhotoTimerTask t) {
        assertFalse(t.countdownRunning);
        assertEquals(View.INVISIBLE, count.getVisibility());
        assertFalse(launch.isSelected());
        assertEquals(View.VISIBLE, mode.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
    }

    @Test
    public void timedRunsFireAtTheirTimesAndTheCountdownEndsReset() {
        // The countdown starts on the first run() call. That call must already show "3", select
        // the launch button and hide the mode view.
        NEPhotoTimerTask t = task(3.0);
        for (tick = 0; tick < 40; tick++) {
            t.run(); // one run every 100 ms
            if (tick == 0) {
                assertTrue(t.countdownRunning);
                assertEquals("3", count.getText().toString());
                assertTrue(launch.isSelected());
                assertEquals(View.INVISIBLE, mode.getVisibility());
            }
            // By tick 11, more than a second has passed since tick 0, so the display has dropped
            // from 3 to 2.
            if (tick == 11) assertEquals("2", count.getText().toString());
        }
        // With 3.0 s, the lock at 2 s left fires after (3.0 − 2.0) / 0.1 = 10 ticks, and the shot
        // at 0 s left fires after 30 ticks. Ticks 31 to 39 add nothing, so the countdown does not
        // repeat.
        assertEquals("[lock@10, shot@30]", fired.toString());
        assertReset(t);
    }

    @Test
    public void cancelStopsTheCountdownAndItsRuns() {
        NEPhotoTimerTask t = task(3.0);
        for (tick = 0; tick < 5; tick++) t.run();
        // Cancels after 5 ticks, before the lock is due at tick 10.
        t.cancel();
        assertReset(t);
        // Keeps ticking to 39, past both due times, to show that a cancelled task neither fires
        // its runs nor starts again.
        for (; tick < 40; tick++) t.run();
        assertEquals("[]", fired.toString());
        assertReset(t);
    }
}
