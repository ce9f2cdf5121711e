package com.lanmeno.android.util;

/**
 * Runs the deal-cell update every 2 seconds (one batch of changed discounts is animated per tick) until the task stops it.
 */
public class UpdateCellTimer extends PeriodicTimer {

    public UpdateCellTimer(Runnable task) {
        super(task, 2000);
    }
}
