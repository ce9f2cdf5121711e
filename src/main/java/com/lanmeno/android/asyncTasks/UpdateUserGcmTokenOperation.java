/*
 * Writes the device's stored push token to the user's server record with a PUT. onPreExecute reads
 * the user id and token from Memory on the UI thread and builds the per-user URL. doInBackground
 * then sends the body with the auth token through Internet.putToUrl and returns the response.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserGcmTokenOperation extends AsyncTask<String, Void, String> {

	private static final String TAG = UpdateUserGcmTokenOperation.class.getSimpleName();

	private String updateUrl;
	private JSONObject putObj = new JSONObject();
	private String authToken;
	
	private AzulApp application;

	public UpdateUserGcmTokenOperation(AzulApp application) {
		this.application = application;
		this.authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		try {
			int userId = Memory.getInstance(application).getUserId();
			String gcmToken = Memory.getInstance(application).getGCMRegId();
			// Example: a stored user id of 42 gives Server.URL_USERS + "/42".
			updateUrl = Server.URL_USERS + "/"+ userId;
			// With no stored token the body stays an empty JSON object, and the PUT is still sent.
			if(gcmToken != null){
				putObj.put("android_push_token", gcmToken);
			}
			
		} catch (JSONException e) {
		}
	}

	@Override
	protected String doInBackground(String... strings) {
		return Internet.putToUrl(updateUrl, putObj, authToken);
	}
	
	@Override
	protected void onPostExecute(String result) {
	}

	
}
