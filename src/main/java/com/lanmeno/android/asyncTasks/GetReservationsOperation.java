/*
 * Fetches the user's reservations and purchases in one request and hands both lists to a listener.
 * The constructor captures the token, onPreExecute builds the URL, and doInBackground sends the
 * request on a worker thread. On the main thread, onPostExecute splits the reply's "results"
 * object into Reservation and Transaction lists.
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
 * AsyncTask class to get the user's reservations and transactions from the server.
 */
public class GetReservationsOperation extends AsyncTask<String, Void, String> {

	public interface OnGetReservationsListener {
		/**
		 * Gets the server's "error" text, the no-internet string, or a JSON parser message.
		 */
		public void onGetReservationsError(String error);

		/**
		 * Both lists keep the server's order. They are empty, not null, when the server sends
		 * empty arrays.
		 */
		public void onGetReservationsSuccess(List<Reservation> reservations, List<Transaction> transactions);
	}

	private AzulApp application;
	private Context context;
	private OnGetReservationsListener callback;
	private String authToken;
	/**
	 * Set in onPreExecute, which the platform runs before doInBackground reads it.
	 */
	private String getReservationsURL;

	public GetReservationsOperation(AzulApp application, OnGetReservationsListener callback) {
		this.application = application;
		this.context = application.getApplicationContext();
		this.callback = callback;
		authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		// The path is URL_GET_RESERVATIONS with a trailing "/". Unlike the purchases request, no
		// user id is added.
		getReservationsURL = Server.URL_GET_RESERVATIONS + "/";
	}

	@Override
	protected String doInBackground(String... urls) {

		String response = Internet.getFromURL_x_access(getReservationsURL, authToken);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		JSONObject resultObj;
		if (result.equals(Internet.INTERNET_FAILED)) {// Connection error.
			if (callback != null) callback.onGetReservationsError(context.getString(R.string.e_failed_no_internet));
		} else {
			try {
				resultObj = new JSONObject(result);
				if (resultObj.has("error")) {
					if (callback != null) callback.onGetReservationsError(resultObj.getString("error"));
				} else {
					// "Reservations" and "Purchases" must both be present as arrays. If either is
					// missing, the whole reply is reported as an error and neither list is
					// delivered.
					JSONObject results = resultObj.getJSONObject("results");
					JSONArray reservations = results.getJSONArray("Reservations");
					JSONArray purchases = results.getJSONArray("Purchases");
					List<Reservation> reservationList = new ArrayList<Reservation>();
					List<Transaction> tranactionList = new ArrayList<Transaction>();
					for (int i = 0; i < reservations.length(); i++) {
						reservationList.add(new Reservation(reservations.getJSONObject(i)));
					}
					// Each purchase entry becomes a Transaction, whose fields default to "" or 0
					// when absent.
					for (int i = 0; i < purchases.length(); i++) {
						tranactionList.add(new Transaction(purchases.getJSONObject(i)));
					}

					if (callback != null) callback.onGetReservationsSuccess(reservationList, tranactionList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (callback != null) callback.onGetReservationsError(e.getLocalizedMessage());
			}
		}
	}
}
