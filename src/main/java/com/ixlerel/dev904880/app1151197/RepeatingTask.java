/*
 * Repeats a task on the main looper every 500 ms: start posts the repeating runnable, which runs
 * the task and then posts itself again, and stop removes it.
 */
package com.ixlerel.dev904880.app1151197;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop.
 */
public class RepeatingTask {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The next run is posted only after the task returns, so a slow task pushes every
            // later run back.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    RepeatingTask(Runnable task) {
        this.task = task;
    }

    void start() {
        // Removing the pending run first means calling start twice leaves a single chain of runs,
        // not two.
        handler.removeCallbacks(repeat);
        handler.post(repeat);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
