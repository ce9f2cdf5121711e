/*
 * Cancels a pending party invite by posting the user's auth token to
 * <URL_ACCEPT_PARTY>/<party_id>/invite/cancel. The constructor captures the application context
 * and token, onPreExecute builds the URL, doInBackground posts, and onPostExecute maps the reply
 * to the listener. The INTERNET_FAILED marker becomes a localized no-internet message, a top-level
 * "error" field is passed through, and anything else counts as success. Every listener call is
 * skipped when callback is null.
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

public class DeclinePartyOperation extends AsyncTask<String, Void, String> {
    private static final String TAG = DeclinePartyOperation.class.getSimpleName();

    private AzulApp application;
    private Context context;
    private OnPostDeclinePartyListener callback;
    private String postCreatePartyUrl;
    private String postAcceptInvite;
    private String party_id;
    private JSONObject sendObj;
    private String authToken;

    public interface OnPostDeclinePartyListener {
        public void onPostDeclinePartySuccess( String message );
        public void onPostDeclinePartyError(String message);
    }

    public DeclinePartyOperation( AzulApp application, String party_id, OnPostDeclinePartyListener callback) {
        sendObj = new JSONObject();
        this.application = application;
        this.callback = callback;
        this.party_id = party_id;
        context = application.getApplicationContext();
        authToken = this.application.getAuthToken();
    }

    @Override
    protected void onPreExecute() {
        // For example, party_id "42" gives URL_ACCEPT_PARTY + "/42/invite/cancel". party_id is
        // inserted as is, without URL encoding.
        postAcceptInvite = Server.URL_ACCEPT_PARTY + "/" + party_id + "/invite/cancel";
    }

    @Override
    protected String doInBackground(String... strings) {
        String response = "";
        try {
            // sendObj is never filled, so the body is an empty JSON object. A malformed URL leaves
            // response as "", which is not the failure marker, fails JSON parsing, and reaches the
            // error callback.
            response = Internet.post_x_access_promo(new URL(postAcceptInvite), sendObj, authToken );
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        if( result.equals( Internet.INTERNET_FAILED ) ) {
            if( callback != null ) {
                callback.onPostDeclinePartyError( context.getString( R.string.e_failed_no_internet ) );
            }
        } else {
            try {
                JSONObject resultObj = new JSONObject(result);
                if( resultObj.has( "error" ) ) {
                    if( callback != null ) {
                        callback.onPostDeclinePartyError( resultObj.getString( "error" ) );
                    }
                } else {
                    // A reply without "error" must still contain a "results" object. If it does
                    // not, getJSONObject throws and the error callback runs instead of success;
                    // the results value itself is not read.
                    JSONObject results = resultObj.getJSONObject("results");
                    if( callback != null ) {
                        // The listener gets the fixed word "success", not any text from the
                        // server.
                        callback.onPostDeclinePartySuccess("success");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(callback != null) {
                    callback.onPostDeclinePartyError( e.getLocalizedMessage());
                }
            }
        }
    }
}
