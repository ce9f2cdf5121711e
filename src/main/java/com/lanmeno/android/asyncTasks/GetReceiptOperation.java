/*
 * Fetches the receipt for one purchase id and delivers it to a listener. The constructor captures
 * the id and token, onPreExecute builds the URL, doInBackground requests it on a worker thread,
 * and onPostExecute parses the reply on the main thread.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.Receipt;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the receipt of one settled purchase.
 */
public class GetReceiptOperation extends AsyncTask<String, Void, String> {

	public interface OnGetReceiptListener {
		public void onGetReceiptSuccess(Receipt receipt);

		public void onGetReceiptError(String message);
	}

	private AzulApp application;
	private Context context;
	private String getReceiptURL;
	private String purchase_id;
	private OnGetReceiptListener callback;
	private String authToken;

	public GetReceiptOperation(AzulApp application, String purchase_id, OnGetReceiptListener callback) {
		this.application = application;
		this.context = application.getApplicationContext();
		this.purchase_id = purchase_id;
		this.callback = callback;
		authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		// For purchase id "9" the URL is URL_RECEIPT followed by "/9".
		getReceiptURL = Server.URL_RECEIPT + "/" + purchase_id;
	}

	@Override
	protected String doInBackground(String... urls) {

		String response = Internet.getFromURL_x_access(getReceiptURL, authToken);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		// The Internet sentinel means no reply arrived. It is matched by equality before any
		// parsing is tried.
		if (result.equals(Internet.INTERNET_FAILED)) {
			if (callback != null) callback.onGetReceiptError(context.getString(R.string.e_failed_no_internet));
		} else {
			try {
				JSONObject resultObj = new JSONObject(result);
				if (resultObj.has("error")) {
					if (callback != null) callback.onGetReceiptError(resultObj.getString("error"));
				} else {
					// The receipt is built from the "results" object; if that is missing,
					// getJSONObject throws and the listener gets the parser's message.
					Receipt receipt = new Receipt(resultObj.getJSONObject("results"));
					if (callback != null) callback.onGetReceiptSuccess(receipt);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (callback != null) callback.onGetReceiptError(e.getLocalizedMessage());
			}
		}
	}
}
