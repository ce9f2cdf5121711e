/*
 * Handles Parse push events. When a push is opened, it reads the JSON payload from the
 * com.parse.Data extra, copies its fields into default shared preferences and launches
 * TasteBudMainActivity. When a push arrives, it first lets the base receiver handle it, then
 * rebroadcasts the alert text under the "unique_name" action, the same action
 * MessageReceivingService broadcasts on. The launch intent carries no extras, so the stored
 * preference keys are the only hand-off from an opened push to the activity.
 */
package com.lanmeno.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lanmeno.android.activities.TasteBudMainActivity;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;

public class Receiver extends ParsePushBroadcastReceiver {
	private static final String TAG = ParsePushBroadcastReceiver.class
			.getName();

	@Override
	public void onPushOpen(Context context, Intent intent) {
		Intent i = new Intent(context, TasteBudMainActivity.class);
		String message = "";
		String typeMessage = "";
		String typePush = "";
		String pushId = "";
		String value = "";
		String merchant = "";
		String time = "";
		String code = "";
		message = intent.getExtras().getString("com.parse.Data");
		ParseAnalytics.trackAppOpenedInBackground(intent);
		// Each getString throws when its key is missing, and the empty catch swallows that. A
		// payload lacking, say, "merchant" stores nothing at all, while the activity still
		// launches.
		try {
			JSONObject jsonObject = new JSONObject(message);
			typeMessage = jsonObject.getString("alert");
			typePush = jsonObject.getString("type");
			pushId = jsonObject.getString("id");
			value = jsonObject.getString("value");
			merchant = jsonObject.getString("merchant");
			time = jsonObject.getString("time");
			// org.json returns a JSON null as the text "null", so that case is stored as an empty
			// code.
			if(jsonObject.getString("code") != null && !jsonObject.getString("code").equalsIgnoreCase("null"))
				code = jsonObject.getString("code");
			else
				code = "";

			SharedPreferences mPrefs2 = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			SharedPreferences.Editor editor = mPrefs2.edit();
			editor.putString("typeMessage", "" + typeMessage);
			editor.putString("typePush", "" + typePush);
			editor.putString("pushId", "" + pushId);
			editor.putString("value", "" + value);
			editor.putString("code", "" + code);
			editor.putString("merchant", "" + merchant);
			editor.putString("time", "" + time);
			editor.apply();
		} catch (Throwable e) {
		}
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	@Override
	public void onPushReceive(Context context, Intent intent) {
		super.onPushReceive(context, intent);
		String message = "";
		Bundle extras = intent.getExtras();
		extras.getString("message");
		String dataToPass = "";
		
		message = intent.getExtras().getString("com.parse.Data");
		// If the data extra is absent or has no alert, the exception is swallowed and the
		// broadcast still goes out with an empty message.
		try {
			JSONObject jsonObject = new JSONObject(message);
			dataToPass = jsonObject.getString("alert");
		} catch (Throwable e) {
		}

		Intent i = new Intent("unique_name");
        i.putExtra("message", dataToPass);
        context.sendBroadcast(i);
	}

}
