package com.lanmeno.android.util;

import org.robolectric.Shadows;

/** The app under Robolectric (found by its name): Robolectric answers the Play advertising-id service with a null binder, which the Facebook SDK dereferences, so that service is made unbindable, as on a device without Play services. */
public class TestAzulApp extends AzulApp {

    @Override
    public void onCreate() {
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
