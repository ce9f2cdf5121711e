/*
 * Loads the user's transaction list with an authenticated GET on a background thread and reports
 * it to a listener. The flow matches the savings task: the token is taken at construction, the URL
 * is fixed in onPreExecute, and onPostExecute parses the results.Purchases array into Transaction
 * objects. Here amount_saved is optional. Connection failures, server errors and JSON exceptions
 * are each reported through the error callback.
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
 * AsyncTask class to get transactions from the server.
 * 
 */
public class GetTransactionsOperation extends AsyncTask<String, Void, String> {

	/**
	 * Interface used to get back call when the services are completed or when
	 * it fails.
	 * 
	 */
	public interface OnGetTransactionsListener {
		public void onGetTransactionsError(String error);

		public void onGetTransactionsSuccess(List<Reservation> reservationList, List<Transaction> tranactionList, int amount);
	}

	private static final String TAG = GetTransactionsOperation.class.getSimpleName();
	private AzulApp application;
	private Context context;
	private OnGetTransactionsListener callback;
	private String authToken;
	private String getReservationsURL;

	public GetTransactionsOperation(AzulApp application, OnGetTransactionsListener callback) {
		this.application = application;
		this.context = application.getApplicationContext();
		this.callback = callback;
		// The token is captured at construction, so it must already be set on the application when
		// this task is created.
		authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		// No query parameters are added; the endpoint is called with only a trailing slash.
		getReservationsURL = Server.URL_GET_TRANSACTIONS + "/";
	}

	@Override
	protected String doInBackground(String... urls) {

		String response = Internet.getFromURL_x_access(getReservationsURL, authToken);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		JSONObject resultObj;
		// The failure sentinel is checked first so that an unreachable server is reported with the
		// localized no-internet text instead of being parsed.
		if (result.equals(Internet.INTERNET_FAILED)) {// Connection error.
			if (callback != null) callback.onGetTransactionsError(context.getString(R.string.e_failed_no_internet));
		} else {
			try {
				resultObj = new JSONObject(result);
				if (resultObj.has("error")) {
					String message = resultObj.optString("error", context.getString(R.string.e_failed_no_internet));
					if (callback != null) callback.onGetTransactionsError(message);
				} else {
					JSONObject results = resultObj.getJSONObject("results");
					JSONArray purchases = results.getJSONArray("Purchases");
					// A missing amount_saved is tolerated here and reported as 0, so a response
					// with only Purchases still succeeds.
					int amount = results.optInt("amount_saved", 0);
					List<Reservation> reservationList = new ArrayList<Reservation>();
					List<Transaction> tranactionList = new ArrayList<Transaction>();
					for (int i = 0; i < purchases.length(); i++) {
						// Each array entry is cast to a JSON object and wrapped as a Transaction,
						// keeping the server's order.
						JSONObject obj = (JSONObject) purchases.get(i);
						Transaction transaction = new Transaction(obj);
						tranactionList.add(transaction);
					}

					if (callback != null) callback.onGetTransactionsSuccess(reservationList, tranactionList, amount);
				}
			} catch (JSONException e) {
				// Structural problems such as a missing results object or Purchases array end
				// here, with the exception's message passed to the listener.
				e.printStackTrace();
				if (callback != null) callback.onGetTransactionsError(e.getLocalizedMessage());
			}
		}
	}
}
