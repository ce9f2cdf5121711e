/*
 * Fetches the signed-in user's messages with an authenticated GET and reports them to a listener
 * as Message objects. The token is captured in the constructor, the URL is fixed in onPreExecute,
 * and onPostExecute parses the results array in order. Connection failures and JSON errors are
 * reported through the error callback, and a server error object is reported with a generic
 * localized string.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.Message;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserMessagesOperation extends AsyncTask<String, Void, String> {

	/**
	 * Interface used to get back call when the services are completed or when
	 * it fails.
	 * 
	 * 
	 */
	public interface OnGetMessagesListener {
		public void onGetMessagesError(String error);

		public void onGetMessagesSuccess(List<Message> messageList);
	}

	private static final String TAG = GetUserMessagesOperation.class.getSimpleName();
	private AzulApp application;
	private Context context;
	private String getMessagesURL;
	private OnGetMessagesListener callback;
	private String authToken;

	public GetUserMessagesOperation(AzulApp application, OnGetMessagesListener callback) {
		this.application = application;
		this.context = application.getApplicationContext();
		this.callback = callback;
		// The token is read here, before execution, and reused in doInBackground.
		authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		// The messages endpoint is called with only a trailing slash and no filter.
		getMessagesURL = Server.URL_GET_MESSAGES + "/";
	}

	@Override
	protected String doInBackground(String... urls) {

		String response = Internet.getFromURL_x_access(getMessagesURL, authToken);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		JSONObject resultObj;

		if (result.equals(Internet.INTERNET_FAILED)) {// Connection error.
			// A connection failure is detected by the sentinel string before parsing and reported
			// as no internet.
			if (callback != null) callback.onGetMessagesError(context.getString(R.string.e_failed_no_internet));
		} else {
			try {
				resultObj = new JSONObject(result);

				if (resultObj.has("error")) {
					// The server's own error text is not passed on; the listener always receives
					// the localized registration error string here.
					if (callback != null) callback.onGetMessagesError(context.getResources().getString(R.string.e_registration_error));
				} else {
					// Unlike the universities task, results is read directly as a JSON array; any
					// other type throws and is reported from the catch.
					JSONArray results = resultObj.getJSONArray("results");
					List<Message> messageList = new ArrayList<Message>();

					for (int i = 0; i < results.length(); i++) {
						// Each entry is cast to a JSON object before being wrapped, keeping the
						// server's order in messageList.
						JSONObject obj = (JSONObject) results.get(i);
						Message message = new Message(obj);
						messageList.add(message);
					}

					if (callback != null) callback.onGetMessagesSuccess(messageList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (callback != null) callback.onGetMessagesError(e.getLocalizedMessage());
			}
		}
	}
}
