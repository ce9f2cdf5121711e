/*
 * Fetches the legal text shown for VISA card discounts with an authenticated GET and hands it to a
 * listener. The URL is set in onPreExecute, the request runs in doInBackground, and onPostExecute
 * extracts the message field. Each failure path calls the error method with the same built-in
 * fallback text instead of an error description, so the listener gets displayable text either way.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVisaInfoOperation extends AsyncTask<String, Void, String> {

	/**
	 * Interface used to get back call when the services are completed or when
	 * it fails.
	 * 
	 * 
	 */
	public interface OnGetVisaLegalListener {
		public void onGetVisaLegalError(String error);

		public void onGetVisaLegalSuccess(String legal_statement);
	}

	private static final String TAG = GetUserOperation.class.getSimpleName();
	private AzulApp application;
	private Context context;
	private String getVisaLegalURL;
	private OnGetVisaLegalListener callback;
	private String authToken;

	public GetVisaInfoOperation(AzulApp application, OnGetVisaLegalListener callback) {
		this.application = application;
		this.context = application.getApplicationContext();
		this.callback = callback;
		// The token is captured at construction and sent with the request in doInBackground.
		authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		getVisaLegalURL = Server.URL_VISA_LEGAL + "/";
	}

	@Override
	protected String doInBackground(String... urls) {

		String response = Internet.getFromURL_x_access(getVisaLegalURL, authToken);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		JSONObject resultObj;
		// The same default statement is passed on a connection failure, a server error and a parse
		// failure, and it is also the fallback when the message field is absent.
		String default_response = "Add an eligible VISA credit card and swipe it in-store to redeem your discount. Discounts are refunded directly to the card!";

		if (result.equals(Internet.INTERNET_FAILED)) {// Connection error.
			if (callback != null) callback.onGetVisaLegalError(default_response);
		} else {
			try {
				resultObj = new JSONObject(result);

				if (resultObj.has("error")) {
					// The server's error content is ignored; only the default statement is
					// reported.
					if (callback != null) callback.onGetVisaLegalError(default_response);
				} else {
					// A missing message field still counts as success but carries the default
					// text, so the success callback can receive the same string as the error
					// callback.
					String legal = resultObj.optString("message", default_response);
					if (callback != null) callback.onGetVisaLegalSuccess(legal);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (callback != null) callback.onGetVisaLegalError(default_response);
			}
		}
	}
}
