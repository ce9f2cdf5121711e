/*
 * Fetches the signed-in user's purchased vouchers, stores them in the local voucher database and
 * hands them to a listener. The platform runs the steps in order: the constructor reads the auth
 * token, onPreExecute builds the URL from the current user on the main thread, doInBackground
 * sends the GET request on a worker thread, and onPostExecute parses the reply back on the main
 * thread.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.model.Voucher;
import com.lanmeno.android.model.VoucherDB;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the vouchers the current user has bought.
 */
public class GetPurchasesOperation extends AsyncTask<String, Void, String> {

	public interface OnGetPurchasesListener {
		public void onGetPurchasesSuccess(ArrayList<Voucher> vouchers);

		public void onGetPurchasesError(String error);
	}

	private AzulApp application;
	private Context context;
	private String getPurchasesURL;
	private OnGetPurchasesListener callback;
	/**
	 * Read once in the constructor, so a token set after the task is created is not used by it.
	 */
	private String authToken;

	public GetPurchasesOperation(AzulApp application, OnGetPurchasesListener callback) {
		this.application = application;
		this.context = application.getApplicationContext();
		this.callback = callback;
		authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		// Needs a signed-in user; for user id 42 the URL is URL_USERS, then "/42", then
		// URL_PURCHASE.
		getPurchasesURL = Server.URL_USERS + "/" + application.getCurrentUser().getUserId() + Server.URL_PURCHASE;
	}

	@Override
	protected String doInBackground(String... urls) {

		String response = Internet.getFromURL(getPurchasesURL, authToken);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result.equals(Internet.INTERNET_FAILED)) {
			if (callback != null) callback.onGetPurchasesError(context.getString(R.string.e_failed_no_internet));
		} else {
			try {
				JSONObject resultObj = new JSONObject(result);
				if (resultObj.has("error")) {
					if (callback != null) callback.onGetPurchasesError(resultObj.getString("error"));
				} else {
					ArrayList<Voucher> vouchers = Voucher.voucherListFromJson(resultObj.getJSONArray("results").toString());
					// The voucher screen reads its voucher from the database, so the server's list replaces it.
					VoucherDB.getInstance(application).replaceAllVouchers(vouchers);
					// The database is written before the listener is called, so a listener that
					// reads it sees the new list.
					if (callback != null) callback.onGetPurchasesSuccess(vouchers);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (callback != null) callback.onGetPurchasesError(e.getLocalizedMessage());
			}
		}
	}
}
