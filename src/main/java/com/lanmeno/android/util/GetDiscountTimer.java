package com.lanmeno.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Re-runs the discount request (getDiscounts) while the deals screen is showing, so live
 * discounts stay current. startUpdates runs the task at once and then every 30 seconds on the
 * main thread, until stopUpdates. The task may call stopUpdates itself.
 */
public class GetDiscountTimer {

    private static final long INTERVAL_MILLIS = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Scheduled before the task runs, so a stopUpdates from inside the task cancels it.
            handler.postDelayed(this, INTERVAL_MILLIS);
            task.run();
        }
    };

    public GetDiscountTimer(Runnable task) {
        this.task = task;
    }

    public void startUpdates() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stopUpdates() {
        handler.removeCallbacks(tick);
    }
}
