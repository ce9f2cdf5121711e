/*
 * Uploads the current user's profile to the server and reports the outcome through
 * OnUserUpdateListener. onPreExecute copies fields from the application's current user into a JSON
 * body on the UI thread, and doInBackground PUTs it with the auth token. onPostExecute then sorts
 * the reply: a network-failure marker, an "error" key, a reply with no "success" key, or
 * unparsable JSON all count as failure.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserOperation extends AsyncTask<String, Void, String> {

	private static final String TAG = UpdateUserOperation.class.getSimpleName();
	private static final String GCM_SENDER_ID ="YOUR_GCM_SENDER_ID";

	private String updateUrl;
	private String sex;
	private String date;
	private JSONObject putObj = new JSONObject();
	private String authToken;
	
	private AzulApp application;
	private OnUserUpdateListener callback;

	public UpdateUserOperation(AzulApp application, OnUserUpdateListener callback) {
		this.callback = callback;
		this.application = application;
		this.authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		try {
			// No user id is added to the path; the request goes to the base users address with
			// only the auth token.
			updateUrl = Server.URL_USERS;
			putObj.put("firstname", application.getCurrentUser().getFirstname());
			putObj.put("lastname", application.getCurrentUser().getLastname());
			putObj.put("email", application.getCurrentUser().getEmail());
			putObj.put("phone_number", application.getCurrentUser().getPhoneNum());
			putObj.put("UniversityId", application.getCurrentUser().getSchool_id());
			putObj.put("android_device_token", application.device_id);
			// push_enabled is sent as the strings "true" or "false"; any value other than 1 or 0
			// leaves the key out.
			if(application.getCurrentUser().getPush_enabled() == 1){
				putObj.put("push_enabled", "true");		
			}
			else if(application.getCurrentUser().getPush_enabled() == 0){
				putObj.put("push_enabled", "false");	
			}
			// Optional fields are added only when set, so otherwise the server gets no sex or
			// birthdate key.
			if(sex != null){
				putObj.put("sex", sex);
			}
			if(date != null){
				putObj.put("birthdate", date);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String doInBackground(String... strings) {
		return Internet.putToUrl_x_access(updateUrl, putObj, authToken);
	}
	
	@Override
	protected void onPostExecute(String result) {
		if(result.equals(Internet.INTERNET_FAILED)){
			if(callback != null){
				callback.onUserUpdateError();
			}
		}
		else {

			try {
				JSONObject resultObj = new JSONObject(result);

				// An "error" key wins over "success" when both are present.
				if (resultObj.has("error")) {
					callback.onUserUpdateError();
				} else if (resultObj.has("success")) {
					callback.onUserUpdateSuccess();
				} else {
					callback.onUserUpdateError();
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				if(callback != null){
					callback.onUserUpdateError();
				}
			}
		}
	}

	public interface OnUserUpdateListener {
		public void onUserUpdateSuccess();
		public void onUserUpdateError();
	}
	
}
