package com.lanmeno.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task at once on startUpdates and then every interval on the main thread, until
 * stopUpdates. The task may call stopUpdates itself.
 */
public class PeriodicTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final long intervalMillis;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Scheduled before the task runs, so a stopUpdates from inside the task cancels it.
            handler.postDelayed(this, intervalMillis);
            task.run();
        }
    };

    protected PeriodicTimer(Runnable task, long intervalMillis) {
        this.task = task;
        this.intervalMillis = intervalMillis;
    }

    public void startUpdates() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stopUpdates() {
        handler.removeCallbacks(tick);
    }
}
