/*
 * Accepts a party invite as an AsyncTask. The constructor captures the party id and reads the auth
 * token, onPreExecute builds the accept URL on the UI thread, doInBackground posts the empty body,
 * and onPostExecute turns the reply into one listener call. Each outcome maps to one callback: no
 * connection, the bare 405 text, a JSON error, a body with results, or unparseable text. A null
 * listener silences all of them.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts the current user's invite to a party by posting an empty JSON body with the auth token.
 * A user without a linked Visa card gets the bare answer "405", which is passed on as the error
 * so the screens can send the user to card enrollment.
 */
public class AcceptPartyOperation extends AsyncTask<String, Void, String> {

    private AzulApp application;
    private Context context;
    private OnPostAcceptPartyListener callback;
    /**
     * Set in onPreExecute, which AsyncTask runs before doInBackground reads it.
     */
    private String postAcceptInvite;
    private String party_id;
    private JSONObject sendObj;
    private String authToken;

    public interface OnPostAcceptPartyListener {
        public void onPostAcceptPartySuccess(String result);
        public void onPostAcceptPartyError(String message);
    }

    public AcceptPartyOperation(AzulApp application, String party_id, OnPostAcceptPartyListener callback) {
        sendObj = new JSONObject();
        this.application = application;
        this.callback = callback;
        this.party_id = party_id;
        context = application.getApplicationContext();
        // The token is read once here, so a token changed on the app after construction is not
        // used by this task.
        authToken = this.application.getAuthToken();
    }

    @Override
    protected void onPreExecute() {
        // For a party id of "12" this yields URL_ACCEPT_PARTY followed by "/12/invite/accept".
        postAcceptInvite = Server.URL_ACCEPT_PARTY + "/" + party_id + "/invite/accept";
    }

    @Override
    protected String doInBackground(String... strings) {
        // Stays "" if the URL is malformed; new JSONObject("") then throws in onPostExecute, and
        // the listener gets the parse message.
        String response = "";
        try {
            response = Internet.post_x_access_promo(new URL(postAcceptInvite), sendObj, authToken);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            if (callback != null) {
                callback.onPostAcceptPartyError(context.getString(R.string.e_failed_no_internet));
            }
        } else if (result.equals("405")) {
            if (callback != null) {
                callback.onPostAcceptPartyError(result);
            }
        } else {
            try {
                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("error")) {
                    if (callback != null) {
                        callback.onPostAcceptPartyError(resultObj.getString("error"));
                    }
                } else {
                    // Only checks that a results object exists; a body without one throws and is
                    // reported as an error instead of success.
                    resultObj.getJSONObject("results");
                    if (callback != null) {
                        callback.onPostAcceptPartySuccess("success");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onPostAcceptPartyError(e.getLocalizedMessage());
                }
            }
        }
    }
}
