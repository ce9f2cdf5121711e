/*
 * Sends the Visa consent as an AsyncTask. onPreExecute puts visa_consent true into the body and
 * fixes the URL, and doInBackground posts it with the token taken at construction. onPostExecute
 * then reports either an error string or the server's status flag.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the user's consent to link Visa cards for card-linked offers.
 */
public class AddVisaOperation extends AsyncTask<String, Void, String> {

	public interface OnGetAddVisaListener {
		public void onGetAddVisaSuccess(boolean tag);

		public void onGetAddVisaError(String error);
	}

	private AzulApp application;
	private Context context;
	private String addVisaURL;
	private OnGetAddVisaListener callback;
	private String authToken;
	private JSONObject consentObj = new JSONObject();

	public AddVisaOperation(AzulApp application, OnGetAddVisaListener callback) {
		this.application = application;
		this.context = application.getApplicationContext();
		this.callback = callback;
		authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		// Set here rather than in the constructor; doInBackground reads it after onPreExecute has
		// run.
		addVisaURL = Server.URL_ADD_VISA + "/";
		try {
			consentObj.put("visa_consent", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String doInBackground(String... urls) {
		// Left "" when the URL is malformed, which onPostExecute reports through its JSONException
		// branch.
		String response = "";
		try {
			response = Internet.post_x_access(new URL(addVisaURL), consentObj, authToken);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result.equals(Internet.INTERNET_FAILED)) {
			if (callback != null) callback.onGetAddVisaError(context.getString(R.string.e_failed_no_internet));
		} else {
			try {
				JSONObject resultObj = new JSONObject(result);
				if (resultObj.has("error")) {
					if (callback != null) callback.onGetAddVisaError(resultObj.getString("error"));
				} else {
					// A results object without status passes false, so a success call with false
					// is distinct from an error callback; a missing results object throws and goes
					// to the error branch.
					boolean status = resultObj.getJSONObject("results").optBoolean("status", false);
					if (callback != null) callback.onGetAddVisaSuccess(status);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (callback != null) callback.onGetAddVisaError(e.getLocalizedMessage());
			}
		}
	}
}
