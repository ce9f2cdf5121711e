/*
 * Downloads the list of universities without authentication and delivers them to a listener as
 * University objects. onPreExecute sets the endpoint, doInBackground performs the unauthenticated
 * GET, and onPostExecute either reports an error or builds the list from the results array. A
 * connection failure, a server error and a parse failure each call the error method with a
 * different message.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.University;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUniversitiesOperation extends AsyncTask<String, Void, String> {

	/**
	 * Interface used to get back call when the services are completed or when
	 * it fails.
	 * 
	 * 
	 */
	public interface OnGetUniversitiesListener {
		public void onGetUniversitiesError(String error);

		public void onGetUniversitiesSuccess(List<University> universities);
	}

	private static final String TAG = GetUniversitiesOperation.class.getSimpleName();
	private AzulApp application;
	private Context context;
	private String getUniversitiesURL;
	private OnGetUniversitiesListener callback;

	public GetUniversitiesOperation(AzulApp application, OnGetUniversitiesListener callback) {
		this.application = application;
		this.context = application.getApplicationContext();
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		// The address is the bare endpoint constant, with no trailing slash or parameters.
		getUniversitiesURL = Server.URL_GET_UNIVERSITY;
	}

	@Override
	protected String doInBackground(String... urls) {

		// No auth token is sent, unlike the other operations in this package.
		return Internet.getFromURLWithoutAuth(getUniversitiesURL);
	}

	@Override
	protected void onPostExecute(String result) {
		JSONObject resultObj;

		if (result.equals(Internet.INTERNET_FAILED)) {// Connection error.
			if (callback != null) callback.onGetUniversitiesError(context.getString(R.string.e_failed_no_internet));
		} else {
			try {
				resultObj = new JSONObject(result);

				if (resultObj.has("error")) {
					// Whatever error the server sent is discarded and replaced with the generic
					// localized registration error.
					if (callback != null) callback.onGetUniversitiesError(context.getResources().getString(R.string.e_registration_error));
				} else {
					// getString returns the JSON text of the results value, which is then parsed
					// again as an array; if results is not an array, the JSONArray constructor
					// throws and the catch reports it.
					JSONArray objects = new JSONArray(resultObj.getString("results"));
					List<University> universities = new ArrayList<University>();
					for (int i = 0; i < objects.length(); i++) {
						// getJSONObject throws when an entry is not an object, so one bad entry
						// fails the whole list instead of being skipped.
						JSONObject object = objects.getJSONObject(i);
						University university = new University(object);
						universities.add(university);
					}
					if (callback != null) callback.onGetUniversitiesSuccess(universities);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (callback != null) callback.onGetUniversitiesError(e.getLocalizedMessage());
			}
		}
	}
}
