/*
 * Sends a chosen university id to the server as a JSON POST on a background thread. The
 * constructor reads the auth token and builds the body with the id and a fixed platform value.
 * onPreExecute sets the URL on the UI thread. doInBackground posts the body and token through
 * Internet.post_x_access and returns the response text.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUniversityOperation extends AsyncTask<String, Void, String> {

	private static final String TAG = RegisterUserPushOperation.class.getSimpleName();

	private AzulApp application;
	
	private OnUpdateUniversityOperationListener callback;
	
	private String postRegisterUserPushUrl;
	private String push_token;
	/**
	 * Built once in the constructor, so each instance carries one fixed request body.
	 */
	private JSONObject registerObj = new JSONObject();
	
	private String authToken;
	
	private String UniversityId;
	
	public UpdateUniversityOperation(AzulApp application, String UniversityId, OnUpdateUniversityOperationListener callback) {
		this.application = application;
		this.callback = callback;
		authToken = this.application.getAuthToken();
		this.UniversityId = UniversityId;
		try {
			registerObj.put("UniversityId", UniversityId);
			registerObj.put("platform", "android");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute() {
		// Only a trailing slash is appended, so the request goes to the base update address with
		// no id in the path.
		postRegisterUserPushUrl = Server.URL_UPDATE_UNIVERSITY + "/";
	}
	
	@Override
	protected String doInBackground(String... strings) {
		// Stays empty when the URL cannot be parsed, so the task returns "" instead of a response.
		String result = "";
		try {
			result = Internet.post_x_access(new URL(postRegisterUserPushUrl), registerObj, authToken);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
	}

	public interface OnUpdateUniversityOperationListener {
		public void onUpdateUniversityOperationSuccess(String result, boolean success, String message);

		public void onUpdateUniversityOperationError(String error);
	}
	
}
