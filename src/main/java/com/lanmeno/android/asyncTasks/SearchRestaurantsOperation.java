/*
 * Runs a restaurant search against the server off the main thread and hands the outcome to a
 * listener. The constructor captures the query and auth token, onPreExecute turns the query into
 * JSON, doInBackground posts it with the token and builds a RestaurantSearchResponse, and
 * onPostExecute either reports an error message or stores "Restaurants" as the current search in
 * Memory and DataStore before signalling success. A network failure and a rejected URL both become
 * a response whose errorMessage is the no-internet string, so the listener gets the same error for
 * both.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.RestaurantSearchQuery;
import com.lanmeno.android.response.RestaurantSearchResponse;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.DataStore;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class SearchRestaurantsOperation extends AsyncTask<String, Void, RestaurantSearchResponse> {
	
	private Context context;
	private RestaurantSearchQuery query;
	private OnRestaurantSearchListener callback;
	private AzulApp application;

	private String authToken;
	private static final String TAG = SearchRestaurantsOperation.class.getSimpleName();
	private String searchURL = Server.URL_RESTAURANT_SEARCH;

	private JSONObject searchObj = new JSONObject();
	
	public SearchRestaurantsOperation(Context context, RestaurantSearchQuery query, OnRestaurantSearchListener callback) {
		this.context = context.getApplicationContext();
		this.query = query;
		this.callback = callback;
        // The context passed in is cast, not the application context taken above, so callers must
        // pass the AzulApp instance itself; any other Context throws ClassCastException here.
        application = (AzulApp) context;
		this.authToken = application.getAuthToken();
	}
	
	@Override
	protected void onPreExecute() {
		
		// The body is built when execute is called, not in the constructor, so it reflects the
		// query's state at that moment.
		searchObj = query.toJSON();
	}
	
	@Override
	protected RestaurantSearchResponse doInBackground(String... params) {
		URL searchUrl;
		RestaurantSearchResponse searchResponse;
		try {
			searchUrl = new URL(searchURL);
			String result = Internet.post_x_access(searchUrl, searchObj, authToken);
            // A result equal to INTERNET_FAILED becomes an error response; any other string goes
            // to the JSON parser.
            if(result.equals(Internet.INTERNET_FAILED)) {
                searchResponse = new RestaurantSearchResponse();
                searchResponse.errorMessage = context.getResources().getString(R.string.e_failed_no_internet);
            }else {
                searchResponse = RestaurantSearchResponse
                        .searchResponseFromJson(context, result);
            }
		} catch (MalformedURLException e) {
			e.printStackTrace();
            searchResponse = new RestaurantSearchResponse();
            searchResponse.errorMessage = context.getResources().getString(R.string.e_failed_no_internet);
		}
		
		return searchResponse;
	}
	
	@Override
	protected void onPostExecute(RestaurantSearchResponse searchResponse) {
		
		if(searchResponse.equals(Internet.INTERNET_FAILED)) {
            if(callback != null) {
                callback.onRestaurantSearchError(context.getString(R.string.e_failed_no_internet));
            }
			return;
		}
		// A non-null errorMessage, set in doInBackground or by the parser, ends the task before
		// any stored state is touched.
		if(searchResponse.errorMessage != null) {
            if(callback != null) {
                callback.onRestaurantSearchError(searchResponse.errorMessage);
            }
            return;
		}
		// On success the current-search key is saved and mirrored in DataStore, and the list is
		// added under the same "Restaurants" key, so all three agree before the listener runs.
		Memory.storeSomeString(Memory.KEY_CURRENT_SEARCH, "Restaurants", context);
		DataStore.getInstance().setCurrentSearchQuery("Restaurants");
		DataStore.getInstance().addRestaurantsList(searchResponse.restaurants, "Restaurants");
        if(callback != null) {
            callback.onRestaurantSearchSuccess("Restaurant");
        }
	}
	
	public interface OnRestaurantSearchListener {
		public void onRestaurantSearchSuccess(String type);
		public void onRestaurantSearchError(String error);
	}

}
