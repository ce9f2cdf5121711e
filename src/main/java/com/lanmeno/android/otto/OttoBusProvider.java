/*
 * Holds a single MainThreadBus, created when the class loads, which getInstance returns to every
 * caller.
 */
package com.lanmeno.android.otto;

import com.squareup.otto.Bus;

/**
 * Otto Event Bus Provider
 */

public final class OttoBusProvider {

    private static final Bus BUS = new MainThreadBus();

    private OttoBusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
