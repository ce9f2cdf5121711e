/*
 * Fetches the user's savings summary on a background thread and hands the parsed result to a
 * listener on the UI thread. The constructor captures the auth token, onPreExecute turns the time
 * filter into the request URL, doInBackground performs the authenticated GET, and onPostExecute
 * converts the raw response into Transaction objects plus the saved amount. Connection failures,
 * server-reported errors and malformed JSON each go to the listener's error method, and a null
 * listener simply drops the result.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.Reservation;
import com.lanmeno.android.pojos.Transaction;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask class to get savings from the server.
 * 
 */
public class GetSavingOperation extends AsyncTask<String, Void, String> {

	/**
	 * Interface used to get back call when the services are completed or when
	 * it fails.
	 * 
	 */
	public interface OnGetSavingListener {
		public void onGetSavingError(String error);

		public void onGetSavingSuccess(List<Reservation> reservationList, List<Transaction> tranactionList, int amount);
	}

	private static final String TAG = GetSavingOperation.class.getSimpleName();
	private AzulApp application;
	private Context context;
	private OnGetSavingListener callback;
	private String authToken;
	private String getSavingsURL;
	private int time;

	// weekly = 2, monthly = 1, anything else sends no time filter
	public GetSavingOperation(AzulApp application, int time, OnGetSavingListener callback) {
		this.application = application;
		this.context = application.getApplicationContext();
		this.callback = callback;
		this.time = time;
		// The token is read once here, so a token change after construction is not seen by this
		// request.
		authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		// Example: time 1 gives ...?time=monthly, time 2 gives ...?time=weekly, and any other
		// value such as 0 leaves the parameter empty, giving ...?time= with nothing after it.
		String timeStr = "";
		if (time == 1) {
			timeStr = "monthly";
		} else if (time == 2) {
			timeStr = "weekly";
		}
		getSavingsURL = Server.URL_SAVING + "/?time=" + timeStr;
	}

	@Override
	protected String doInBackground(String... urls) {

		String response = Internet.getFromURL_x_access(getSavingsURL, authToken);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		JSONObject resultObj;
		// The response is compared with the Internet helper's failure sentinel before any parsing,
		// so a connection failure gets the localized no-internet message instead of a JSON parse
		// error.
		if (result.equals(Internet.INTERNET_FAILED)) {// Connection error.
			if (callback != null) callback.onGetSavingError(context.getString(R.string.e_failed_no_internet));
		} else {
			try {
				resultObj = new JSONObject(result);
				if (resultObj.has("error")) {
					// The error value the server sent is forwarded to the listener as the message.
					String message = resultObj.optString("error", context.getString(R.string.e_failed_no_internet));
					if (callback != null) callback.onGetSavingError(message);
				} else {
					JSONObject results = resultObj.getJSONObject("results");
					JSONArray purchases = results.getJSONArray("Purchases");
					// getInt throws JSONException when amount_saved is missing, which sends the
					// whole response to the error path; GetTransactionsOperation uses optInt with
					// a default of 0 instead.
					int amount = results.getInt("amount_saved");
					List<Reservation> reservationList = new ArrayList<Reservation>();
					List<Transaction> tranactionList = new ArrayList<Transaction>();
					for (int i = 0; i < purchases.length(); i++) {
						// The cast expects each Purchases entry to be a JSON object, and each one
						// becomes a Transaction in the order the server sent them.
						JSONObject obj = (JSONObject) purchases.get(i);
						Transaction transaction = new Transaction(obj);
						tranactionList.add(transaction);
					} 

					if (callback != null) callback.onGetSavingSuccess(reservationList, tranactionList, amount);
				}
			} catch (JSONException e) {
				// A missing results, Purchases or amount_saved key, or a wrong value type, ends up
				// here, and the exception's message is what the listener receives.
				e.printStackTrace();
				if (callback != null) callback.onGetSavingError(e.getLocalizedMessage());
			}
		}
	}
}
