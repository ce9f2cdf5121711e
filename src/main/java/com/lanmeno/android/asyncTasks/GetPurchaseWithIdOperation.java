/*
 * Loads one purchase as an AsyncTask. onPreExecute builds the user's purchase URL, and
 * doInBackground GETs it with the token read at construction. onPostExecute converts results into
 * a Voucher, saves it to VoucherDB when its code is new, then gives it to the listener. Errors
 * come back as the no-internet string, the server's error field or a JSON parse message.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one of a user's purchases as a voucher, e.g. when a voucher push is opened.
 */
public class GetPurchaseWithIdOperation extends AsyncTask<String, Void, String> {

	public interface OnPurchaseWithIdOperationListener {
		public void onGetPurchaseWithIdSuccess(Voucher voucher);

		public void onGetPurchaseWithIdError(String error);
	}

	private AzulApp application;
	private Context context;
	private String getPurchaseURL;
	private String user_id;
	private String purchase_id;
	private OnPurchaseWithIdOperationListener callback;
	private String authToken;

	public GetPurchaseWithIdOperation(AzulApp application, String user_id, String purchase_id, OnPurchaseWithIdOperationListener callback) {
		this.application = application;
		this.context = application.getApplicationContext();
		this.user_id = user_id;
		this.purchase_id = purchase_id;
		this.callback = callback;
		authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		// For user "3" and purchase "9" this is URL_USERS + "/3" + URL_PURCHASE + "/9".
		getPurchaseURL = Server.URL_USERS + "/" + user_id + Server.URL_PURCHASE + "/" + purchase_id;
	}

	@Override
	protected String doInBackground(String... urls) {

		// Uses the plain getFromURL helper with the token, unlike the x_access GETs in the other
		// tasks.
		String response = Internet.getFromURL(getPurchaseURL, authToken);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result.equals(Internet.INTERNET_FAILED)) {
			if (callback != null) callback.onGetPurchaseWithIdError(context.getString(R.string.e_failed_no_internet));
		} else {
			try {
				JSONObject resultObj = new JSONObject(result);
				if (resultObj.has("error")) {
					if (callback != null) callback.onGetPurchaseWithIdError(resultObj.getString("error"));
				} else {
					Voucher voucher = Voucher.voucherFromJson(resultObj.getJSONObject("results"));
					// The voucher screen reads its voucher from the database.
					if (VoucherDB.getInstance(application).getVoucherByVoucherCode(voucher.getVoucherCode()) == null) {
						VoucherDB.getInstance(application).addVoucher(voucher);
					}
					// The listener gets the freshly parsed voucher even when a stored copy already
					// existed; the stored copy is left unchanged.
					if (callback != null) callback.onGetPurchaseWithIdSuccess(voucher);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (callback != null) callback.onGetPurchaseWithIdError(e.getLocalizedMessage());
			}
		}
	}
}
