/*
 * Fetches one party by id with an authenticated GET and hands the listener a Party built from the
 * reply's "results" object. The id is appended to the endpoint in onPreExecute, the request runs
 * in doInBackground, and onPostExecute checks and parses the reply on the main thread. Failures
 * reach the listener as a message string: a resource when there is no connection, the server's
 * "error" value, or the JSON exception text.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.Party;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get logged in user Party info
 */
public class GetPartyInfoOperation extends AsyncTask<String, Void, String> {

    private static final String TAG = GetPartyInfoOperation.class.getSimpleName();

    private AzulApp application;
    private Context context;
    private OnGetPartyInfoListener callback;

    private String getPartyInfoURL;
    private String party_id;

    private String authToken;

    public GetPartyInfoOperation(AzulApp application, String party_id, OnGetPartyInfoListener listener) {

        this.application = application;
        this.context = application.getApplicationContext();
        this.party_id = party_id;
        this.callback = listener;
        // The token is read at construction, so it is the one in effect when the task is created,
        // not when it runs.
        this.authToken = this.application.getAuthToken();
    }

    @Override
    protected void onPreExecute() {
        // For party id "15" the path is URL_PARTY_INFO + "/15"; the id is appended exactly as
        // given.
        getPartyInfoURL = Server.URL_PARTY_INFO + "/" + this.party_id;
    }

    @Override
    protected String doInBackground(String... params) {
        String s;
        s = Internet.getFromURL_x_access(getPartyInfoURL, authToken);

        return s;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            // Internet connection failed.
            if (callback != null) {
                callback.onGetPartyInfoError(context.getString(R.string.e_failed_no_internet));
            }
        } else {

            try {
                JSONObject resultObj = new JSONObject(result);
                // Failure is decided only by the presence of "error", and its value becomes the
                // message.
                if (resultObj.has("error")) {
                    // Server returned an error
                    if (callback != null) {
                        callback.onGetPartyInfoError(resultObj.getString("error"));
                    }
                } else {
                    JSONObject object = resultObj.getJSONObject("results");
                    // getJSONObject throws if "party" is missing inside "results" or is not an
                    // object, so such a reply is reported as an error.
                    JSONObject partyObject = object.getJSONObject("party");
                    Party party = new Party(object);

                    if (callback != null) {
                        callback.onGetPartyInfoSuccess(party); // If success, call the callback and indicate to the callback that getting a party was a success.
                    }
                }
            } catch (JSONException e) {
                // Parse failures, including a body that is not JSON, report the parser's localized
                // message rather than the no-connection text.
                e.printStackTrace();
                if (callback != null) {
                    callback.onGetPartyInfoError(e.getLocalizedMessage());
                }
            }
        }
    }

    public interface OnGetPartyInfoListener {
        void onGetPartyInfoSuccess(Party party);


        void onGetPartyInfoError(String string);
    }
}
