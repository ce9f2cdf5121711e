// Stand-in for Yozio's install referrer receiver (Yozio's SDK is a vendor jar, not served on any registry): passes Play's com.android.vending.INSTALL_REFERRER broadcast to Yozio.
package com.yozio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class YozioReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            Yozio.handleInstallReferrer(context, referrer);
        }
    }
}
