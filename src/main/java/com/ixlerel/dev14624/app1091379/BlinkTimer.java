/*
 * Repeats a task on the main thread at a fixed pace: start() posts a tick that runs the task and
 * then posts itself again, and stop() removes the pending tick, which ends the loop.
 */
package com.ixlerel.dev14624.app1091379;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms, from start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The tick is posted again only after the task returns, so each 500 ms gap is measured
            // from the end of a run, and a task that throws ends the loop.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starting again restarts the cycle rather than adding a second one.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
