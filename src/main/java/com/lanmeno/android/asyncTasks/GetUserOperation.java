/*
 * Retrieves the signed-in user's profile, turns it into a User and logs that user into the
 * application before notifying a listener. The constructor captures the auth token, doInBackground
 * performs the authenticated GET, and onPostExecute reads the results object field by field,
 * normalizing textual "null" values. On success it updates the application's current user and
 * stores the email as the last used email, then calls the listener with
 * application.getCurrentUser(). Errors come from a connection failure, a server error object, or a
 * missing id.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;
import com.lanmeno.android.util.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserOperation extends AsyncTask<String, Void, String> {

	/**
	 * Interface used to get back call when the services are completed or when
	 * it fails.
	 * 
	 * 
	 */
	public interface OnGetUserListener {
		public void onGetUserError(String error);

		public void onGetUserSuccess(User user);
	}

	private static final String TAG = GetUserOperation.class.getSimpleName();
	private AzulApp application;
	private Context context;
	private String getUserURL;
	private OnGetUserListener callback;
	private String authToken;
	private String userId;

	public GetUserOperation(AzulApp application, String userId, OnGetUserListener callback) {
		this.application = application;
		this.context = application.getApplicationContext();
		this.userId = userId;
		this.callback = callback;
		authToken = this.application.getAuthToken();
	}

	@Override
	protected void onPreExecute() {
		// The request URL carries no user id, so which profile comes back depends on the token
		// sent with it.
		getUserURL = Server.URL_USERS + "/";
	}

	@Override
	protected String doInBackground(String... urls) {

		String response = Internet.getFromURL_x_access(getUserURL, authToken);

		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		JSONObject resultObj;

		if (result.equals(Internet.INTERNET_FAILED)) {// Connection error.
			if (callback != null) callback.onGetUserError(context.getString(R.string.e_failed_no_internet));
		} else {
			try {
				resultObj = new JSONObject(result);

				if (resultObj.has("error")) {
					// Any server error is reported with the generic localized registration error
					// instead of the server's text.
					if (callback != null) callback.onGetUserError(context.getResources().getString(R.string.e_registration_error));
				} else {
					JSONObject user = resultObj.getJSONObject("results");

					int has_meal_plan = user.optInt("has_meal_plan", 0);
					// optString turns a JSON null into the text "null", so this check maps both a
					// missing key and a null value to an empty string; for example "firstname":
					// null becomes "".
					String firstname = user.optString("firstname", "").equalsIgnoreCase("null") ? "" : user.optString("firstname", "");
					String lastname = user.optString("lastname", "").equalsIgnoreCase("null") ? "" : user.optString("lastname", "");
					String email = user.optString("email", "").equalsIgnoreCase("null") ? "" : user.optString("email", "");
					String phone_number = user.optString("phone_number", "").equalsIgnoreCase("null") ? "" : user.optString("phone_number", "");
					// These fields skip the "null" check, so a JSON null here reaches the User as
					// the literal string "null".
					String facebook_id = user.optString("facebook_id", "");
					String facebook_token = user.optString("facebook_token", "");
					String stripe_customer = user.optString("stripe_customer", "").equalsIgnoreCase("null") ? "" : user.optString("stripe_customer", "");
					String referral_code = user.optString("referral_code", "");
					String visa_user_id = user.optString("visa_id", "");
					String school_id = user.optString("UniversityId", "");
					String school_name = user.optString("University.name", "");
					int azul_credit = user.optInt("azul_credit", 0);
					// push_enabled defaults to 3 when absent, unlike the other integers here,
					// which default to 0.
					int push_enabled = user.optInt("push_enabled", 3);
					// id is the only field read with a throwing getter; if it is missing, the
					// catch runs before any login or storage happens.
					int userId = user.getInt("id");

					// The token comes from application.getAuthToken() at this point instead of the
					// value captured in the constructor.
					User usr = new User(userId, email, firstname, lastname, phone_number, azul_credit, application.getAuthToken(), has_meal_plan, referral_code, facebook_id,
							stripe_customer, facebook_token, visa_user_id, push_enabled, school_id, school_name);
					// Login happens before the listener runs, so the listener sees the application
					// already updated.
					application.logIn(usr);
					// The email is stored even when it was normalized to an empty string.
					Memory.storeSomeString(Memory.KEY_LAST_EMAIL, email, context);
					if (callback != null) callback.onGetUserSuccess(application.getCurrentUser());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (callback != null) callback.onGetUserError(e.getLocalizedMessage());
			}
		}
	}
}
