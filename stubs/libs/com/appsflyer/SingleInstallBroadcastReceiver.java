// Stand-in for AppsFlyer's SingleInstallBroadcastReceiver (ad attribution service; no served version has the members DeepLinkAttributionListener calls): keeps Play's com.android.vending.INSTALL_REFERRER for the install conversion data.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SingleInstallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            AppsFlyerLib.ˋ(context, AppsFlyerLib.KEY_REFERRER, referrer);
        }
    }
}
