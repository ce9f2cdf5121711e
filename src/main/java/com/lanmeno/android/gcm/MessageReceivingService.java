package com.lanmeno.android.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanmeno.android.R;
import com.lanmeno.android.activities.TasteBudMainActivity;
import com.lanmeno.android.asyncTasks.UpdateUserGcmTokenOperation;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.Memory;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Service that registers with GCM on first run and forwards push data to TasteBudMainActivity, a
 * notification and a broadcast.
 */
public class MessageReceivingService extends Service {

	public static SharedPreferences savedValues;
	private GoogleCloudMessaging gcm;

	public static void sendToApp(Bundle extras, Context context) {
		Intent i = new Intent();
		i.setClass(context, TasteBudMainActivity.class);
		i.putExtras(extras);
		// The context may not be an Activity, and starting an activity from a non-activity context
		// needs FLAG_ACTIVITY_NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		String prefs = getString(R.string.preferences);
		savedValues = getSharedPreferences(prefs, 0);
		// On API levels above Gingerbread the same file is reopened with MODE_MULTI_PROCESS,
		// replacing the private-mode instance held in the static field.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
			savedValues = getSharedPreferences(prefs, MODE_MULTI_PROCESS);
		gcm = GoogleCloudMessaging.getInstance(this.getBaseContext());

		//Register the app with GCM if it is the first run.
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing first_launch key counts as a first run. The flag is cleared as soon as the
		// background task starts, and set again if registration fails so a later run retries.
		if(mPrefs.getBoolean(getString(R.string.first_launch), true))
		{
			register();
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(getString(R.string.first_launch), false);
			// commit writes synchronously, so the flag is stored before onCreate continues.
			editor.commit();
		}

		// Every time the service is created it launches the main activity with an empty bundle.
		sendToApp(new Bundle(), this);
	}

	protected static void saveToLog(Bundle extras, Context context)
	{
		String message = extras.getString("message");
		// Falls back to "2" when the bundle has no "id".
		String id_push = "2";
		if(extras.get("id") != null)
			id_push = extras.get("id").toString();
		SharedPreferences mPrefs2 = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor =  mPrefs2.edit();
		editor.putString("AWSPushId", "" + id_push);
		editor.apply();

		Intent intentTB = new Intent(context, TasteBudMainActivity.class);
		// Post an alert to the status bar
		postNotification(intentTB, context, message);

		// Receiver also sends this action, so listeners get messages from both paths.
		Intent i = new Intent("unique_name");
		i.putExtra("message", message);
		context.sendBroadcast(i);

		//Grab push data from this bundle if it is a push
		for(String key : extras.keySet())
		{
			// Keys match case-insensitively. If several keys match, the last one read wins.
			if(key.equalsIgnoreCase("r_id"))
			{
				Object value = extras.get(key);
				DataStore.getInstance().setPwr_deal(value.toString());
			}
		}
	}

	/**
	 * Post the notification to the status bar
	 */
	protected static void postNotification(Intent intentAction, Context context, String mesToDisplay) {
		// A null or empty message posts no notification.
		if ((mesToDisplay != null) && !(mesToDisplay.equalsIgnoreCase(""))) {
			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent i = PendingIntent.getActivity(context, 0, intentAction, 0);
			Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle("TasteBud")
				.setContentText(mesToDisplay)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(mesToDisplay))
				.setContentIntent(i)
				.setAutoCancel(true)
				.getNotification();
			// A fixed id is used each time, so a new notification replaces the previous one.
			mNotificationManager.notify(R.string.notification_number, notification);
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 */
	private void register() {
		// The register call does network work, so it runs off the main thread. The id is kept for
		// the push registrations, and a signed-in user's account gets it at once.
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					String regid = gcm.register(getString(R.string.project_number));
					Log.i("registrationId", regid);
					Memory.getInstance(MessageReceivingService.this).storeGCMRegId(regid);
				} catch (IOException ex) {
					Log.i("Registration Error", ex.getMessage());
					return false;
				}

				return true;
			}

			@Override
			protected void onPostExecute(Object result) {
				if (!Boolean.TRUE.equals(result)) {
					PreferenceManager.getDefaultSharedPreferences(MessageReceivingService.this).edit()
							.putBoolean(getString(R.string.first_launch), true).apply();
					return;
				}
				AzulApp application = (AzulApp) getApplication();
				application.gcmRegistrationId = Memory.getInstance(application).getGCMRegId();
				if (application.isLoggedIn()) {
					new UpdateUserGcmTokenOperation(application).execute();
				}
			}
		}.execute(null, null, null);
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
}
