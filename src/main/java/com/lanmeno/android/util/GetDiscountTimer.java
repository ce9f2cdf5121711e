package com.lanmeno.android.util;

/**
 * Re-runs the discount request (getDiscounts) every 30 seconds while the deals screen is showing, so live discounts stay current.
 */
public class GetDiscountTimer extends PeriodicTimer {

    public GetDiscountTimer(Runnable task) {
        super(task, 30000);
    }
}
