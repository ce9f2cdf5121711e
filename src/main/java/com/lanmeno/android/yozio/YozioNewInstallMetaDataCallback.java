/*
 * Receives Yozio install metadata and shows it in a short toast. It then reports a sign-up, a
 * 26.50 payment and a custom "invites" event of 10.0.
 */
package com.lanmeno.android.yozio;

import android.content.Context;
import android.widget.Toast;

import com.yozio.android.Yozio;
import com.yozio.android.interfaces.YozioMetaDataCallbackable;

import java.util.HashMap;

public class YozioNewInstallMetaDataCallback implements YozioMetaDataCallbackable {

	public void onCallback(Context context, String targetActivityClassName, HashMap<String, Object> metaData) {
		Toast.makeText(context, "From YozioMetaDataCallback " + metaData.toString(), Toast.LENGTH_SHORT).show();
		// Without a class name no activity is started, but the tracking calls below still run.
		if (targetActivityClassName != null) {
			Yozio.startActivityWithMetaData(context, targetActivityClassName, metaData);
		}
		Yozio.trackSignUp(context);
		Yozio.trackPayment(context, 26.50);
		Yozio.trackCustomEvent(context, "invites",10.0);
	}

}
