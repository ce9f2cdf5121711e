package com.lanmeno.android.util;

/**
 * Pings the transactions every 15 seconds while an active reservation is shown, so a swipe at the restaurant shows up.
 */
public class TransactionsPingTimer extends PeriodicTimer {

    public TransactionsPingTimer(Runnable task) {
        super(task, 15000);
    }
}
