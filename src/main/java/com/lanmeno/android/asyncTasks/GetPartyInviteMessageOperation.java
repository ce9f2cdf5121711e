/*
 * Fetches a party's invite text as an AsyncTask. The constructor captures the party id and the
 * auth token, onPreExecute builds the URL, and doInBackground does an authenticated GET.
 * onPostExecute hands the listener the results.invite_message string or an error text. A null
 * listener makes the task do nothing on the UI side.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to GET the invite message of a party, sent to friends by SMS.
 */
public class GetPartyInviteMessageOperation extends AsyncTask<String, Void, String> {

    private AzulApp application;
    private Context context;

    private OnGetPartyInviteMessageListener callback;

    private String getPartyMessageURL;
    private String party_id;

    private String authToken;

    public GetPartyInviteMessageOperation(AzulApp application, String party_id, OnGetPartyInviteMessageListener listener) {

        this.application = application;
        this.context = application.getApplicationContext();
        this.party_id = party_id;
        this.callback = listener;
        // The token is read at construction; a later change on the app is not seen by this task.
        this.authToken = this.application.getAuthToken();
    }

    @Override
    protected void onPreExecute() {
        // For party "7" this is URL_PARTY_INVITE_MESSAGE + "/7/invite_message".
        getPartyMessageURL = Server.URL_PARTY_INVITE_MESSAGE + "/" + party_id + "/invite_message";
    }

    @Override
    protected String doInBackground(String... params) {
        String s;
        // The URL is passed as a string, so there is no MalformedURLException handling here; the
        // result is whatever the GET helper returns.
        s = Internet.getFromURL_x_access(getPartyMessageURL, authToken);

        return s;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            // Internet connection failed.
            if (callback != null) {
                callback.onGetPartyInviteMessageError(context.getString(R.string.e_failed_no_internet));
            }
        } else {

            try {
                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("error")) {
                    // Server returned an error
                    if (callback != null) {
                        callback.onGetPartyInviteMessageError(resultObj.getString("error"));
                    }
                } else {
                    JSONObject object = resultObj.getJSONObject("results");

                    if (callback != null) {
                        // A missing invite_message throws and is reported through the error
                        // callback instead.
                        callback.onGetPartyInviteMessageSuccess(object.getString("invite_message"));
                    }
                }
            } catch (JSONException e) {
                // Also covers bodies that are not JSON, such as an HTML error page.
                e.printStackTrace();
                if (callback != null) {
                    callback.onGetPartyInviteMessageError(e.getLocalizedMessage());
                }
            }
        }
    }

    public interface OnGetPartyInviteMessageListener {
        void onGetPartyInviteMessageSuccess(String message);

        void onGetPartyInviteMessageError(String error);
    }
}
