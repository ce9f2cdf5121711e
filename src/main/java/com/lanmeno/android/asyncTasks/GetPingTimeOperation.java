/*
 * Fetches a polling delay as an AsyncTask. onPreExecute sets the URL, and doInBackground does an
 * authenticated GET with the token taken at construction. onPostExecute passes
 * results.delaySeconds or an error flag to the listener.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches how many seconds to wait between two polls of the linked cards while the user enrolls a
 * card. Every failure is reported the same way, as error true.
 */
public class GetPingTimeOperation extends AsyncTask<String, Void, String> {

	public interface OnGetPingTimeListener {
		public void onGetPingTimeSuccess(double ping);

		public void onGetPingTimeError(boolean error);
	}

	private AzulApp application;
	private String getPingTimeURL;
	private OnGetPingTimeListener callback;
	private String authToken;

	public GetPingTimeOperation(AzulApp application, OnGetPingTimeListener callback) {
		this.application = application;
		this.callback = callback;
		authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		getPingTimeURL = Server.URL_PING_TIME + "/";
	}

	@Override
	protected String doInBackground(String... urls) {

		// No URL object is parsed here, so the response comes straight from the GET helper.
		String response = Internet.getFromURL_x_access(getPingTimeURL, authToken);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result.equals(Internet.INTERNET_FAILED)) {
			// The error callback carries no detail; the flag passed is always true.
			if (callback != null) callback.onGetPingTimeError(true);
		} else {
			try {
				JSONObject resultObj = new JSONObject(result);
				if (resultObj.has("error")) {
					if (callback != null) callback.onGetPingTimeError(true);
				} else {
					// getDouble also accepts a numeric string, e.g. "2.5" gives 2.5; a missing or
					// non-numeric value throws and becomes the error callback.
					double delaySeconds = resultObj.getJSONObject("results").getDouble("delaySeconds");
					if (callback != null) callback.onGetPingTimeSuccess(delaySeconds);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (callback != null) callback.onGetPingTimeError(true);
			}
		}
	}
}
