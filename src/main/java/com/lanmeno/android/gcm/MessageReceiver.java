package com.lanmeno.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM's com.google.android.c2dm.intent.RECEIVE broadcast: the message's notification, its
 * "unique_name" broadcast and its pending restaurant come from MessageReceivingService.saveToLog.
 */
public class MessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getExtras() != null) {
			MessageReceivingService.saveToLog(intent.getExtras(), context);
		}
	}
}
