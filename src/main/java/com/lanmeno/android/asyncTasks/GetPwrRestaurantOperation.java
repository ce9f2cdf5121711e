/*
 * Loads one restaurant by id from the server and hands it to a listener. The steps run in the same
 * order as the other operations here: the constructor captures the id and token, onPreExecute
 * builds the URL, doInBackground fetches on a worker thread, and onPostExecute parses on the main
 * thread.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the one restaurant named by a push or deep link, so its detail screen can be opened.
 */
public class GetPwrRestaurantOperation extends AsyncTask<String, Void, String> {

	public interface OnGetPwrRestaurantListener {
		public void onGetPwrRestaurantSuccess(Restaurant restaurant);

		public void onGetPwrRestaurantError(String message);
	}

	private static final String TAG = GetPwrRestaurantOperation.class.getSimpleName();
	private AzulApp application;
	private Context context;
	private String getRestaurantURL;
	private String restaurant_id;
	private OnGetPwrRestaurantListener callback;
	private String authToken;

	public GetPwrRestaurantOperation(AzulApp application, String restaurant_id, OnGetPwrRestaurantListener callback) {
		this.application = application;
		this.context = application.getApplicationContext();
		this.restaurant_id = restaurant_id;
		this.callback = callback;
		authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		// For id "17" the URL is URL_PWR_RESTAURANT followed by "/17"; the id is appended as
		// given.
		getRestaurantURL = Server.URL_PWR_RESTAURANT + "/" + restaurant_id;
	}

	@Override
	protected String doInBackground(String... urls) {

		// Uses the getFromURL_x_access variant with the token captured in the constructor.
		String response = Internet.getFromURL_x_access(getRestaurantURL, authToken);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		// Each failure reaches the listener as one string: the no-internet resource text, the
		// server's "error" value, or the JSON parser's message. A null listener is skipped in
		// every branch.
		if (result.equals(Internet.INTERNET_FAILED)) {
			if (callback != null) callback.onGetPwrRestaurantError(context.getString(R.string.e_failed_no_internet));
		} else {
			try {
				JSONObject resultObj = new JSONObject(result);
				if (resultObj.has("error")) {
					if (callback != null) callback.onGetPwrRestaurantError(resultObj.getString("error"));
				} else {
					// A reply without a "results" object makes getJSONObject throw, and the
					// listener gets the parser's message instead.
					Restaurant restaurant = new Restaurant(resultObj.getJSONObject("results"));
					// The multiplier each discount of the Offers list carries (GetDiscountsOperation).
					restaurant.setMultiplier(100);
					if (callback != null) callback.onGetPwrRestaurantSuccess(restaurant);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (callback != null) callback.onGetPwrRestaurantError(e.getLocalizedMessage());
			}
		}
	}
}
