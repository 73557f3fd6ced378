package com.zenvador.camera.camera2;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * The countdown before a picture. NECamera2Fragment schedules it on a Timer every 100 ms, and each
 * run counts as one tenth of a second: a 10 s countdown starts at 10.0 on the first run and
 * reaches 0.0 on the 101st. While it runs, countdownView shows the whole seconds left (rounded up),
 * each new second is spoken, the launch button is marked selected (it now stops the countdown),
 * and the mode and back buttons are hidden so the camera is neither switched nor left mid-count.
 * RunTimed actions fire on the timer thread when the time left reaches theirs. At 0.0 the
 * countdown ends by itself unless an action already cancelled it.
 */
public class NEPhotoTimerTask extends TimerTask {

    public volatile boolean countdownRunning = false;
    public ImageView launchButton;
    public TextView countdownView;
    public ImageView mode;
    public ImageView back;
    public TextToSpeech textToSpeech;

    private final Activity activity;
    private final int totalTenths;
    private int ticks = 0;
    private int shownSeconds = -1;
    private boolean cancelled = false;
    private final ArrayList<RunTimed> runs = new ArrayList<>();

    public NEPhotoTimerTask(double seconds, Activity activity) {
        this.totalTenths = (int) Math.round(seconds * 10);
        this.activity = activity;
    }

    /**
     * An action run once when secondsRemaining are left. Creating it registers it with the task,
     * so callers need not keep it.
     */
    public abstract class RunTimed implements Runnable {
        private final int tenths;
        private boolean done = false;

        public RunTimed(double secondsRemaining) {
            tenths = (int) Math.round(secondsRemaining * 10);
            synchronized (NEPhotoTimerTask.this) {
                runs.add(this);
            }
        }
    }

    @Override
    public synchronized void run() {
        if (cancelled) return;
        int remaining = totalTenths - ticks;
        ticks++;
        if (!countdownRunning) {
            countdownRunning = true;
            // The speech before the countdown left its own completion listener on the engine,
            // and it would take each spoken number for the end of that speech. This one ignores
            // the numbers; the next speech sets its own listener again.
            if (textToSpeech != null) {
                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                    }

                    @Override
                    public void onError(String utteranceId) {
                    }
                });
            }
        }

        final int seconds = (Math.max(remaining, 0) + 9) / 10;
        if (seconds != shownSeconds) {
            final boolean first = shownSeconds == -1;
            shownSeconds = seconds;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (countdownView != null) {
                        countdownView.setText(String.valueOf(seconds));
                        countdownView.setVisibility(View.VISIBLE);
                    }
                    if (first) {
                        if (launchButton != null) launchButton.setSelected(true);
                        if (mode != null) mode.setVisibility(View.INVISIBLE);
                        if (back != null) back.setVisibility(View.INVISIBLE);
                    }
                }
            });
            if (seconds > 0 && textToSpeech != null) {
                textToSpeech.speak(String.valueOf(seconds), TextToSpeech.QUEUE_FLUSH, null, "countdown");
            }
        }

        // Due actions run in time order, the earliest first; one that cancels stops the rest.
        while (!cancelled) {
            RunTimed next = null;
            for (RunTimed r : runs) {
                if (!r.done && r.tenths >= remaining && (next == null || r.tenths > next.tenths)) {
                    next = r;
                }
            }
            if (next == null) break;
            next.done = true;
            next.run();
        }

        if (!cancelled && remaining <= 0) cancel();
    }

    /**
     * Stops the countdown: no further runs, countdownRunning false, speech stopped, and the views
     * back as they were (count hidden, launch button unselected, mode and back shown).
     */
    @Override
    public synchronized boolean cancel() {
        boolean wasRunning = countdownRunning;
        cancelled = true;
        countdownRunning = false;
        if (wasRunning && textToSpeech != null) {
            textToSpeech.stop();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (countdownView != null) {
                    countdownView.setText("");
                    countdownView.setVisibility(View.INVISIBLE);
                }
                if (launchButton != null) launchButton.setSelected(false);
                if (mode != null) mode.setVisibility(View.VISIBLE);
                if (back != null) back.setVisibility(View.VISIBLE);
            }
        });
        return super.cancel();
    }
}
