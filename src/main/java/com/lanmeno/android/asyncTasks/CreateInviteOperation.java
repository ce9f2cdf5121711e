/*
 * Posts an invite record as an AsyncTask. The constructor puts InviterId into the body and takes
 * the token, onPreExecute builds the party's invite URL, doInBackground posts it, and
 * onPostExecute calls one listener method. Success carries only the fixed text "success"; failures
 * carry the no-internet string, the server's error or a parse message.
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
 * Records that the current user was invited to a party by the user who shared the party link. It
 * runs before the invite is accepted or declined.
 */
public class CreateInviteOperation extends AsyncTask<String, Void, String> {

    private AzulApp application;
    private Context context;
    private OnPostCreateInviteListener callback;
    private String postCreateInvite;
    private String party_id;
    private JSONObject sendObj;
    private String authToken;

    public interface OnPostCreateInviteListener {
        public void onPostCreateInviteSuccess(String result);
        public void onPostCreateInviteError(String message);
    }

    /**
     * party_id goes into the URL path and inviter_id into the body; neither is checked here.
     */
    public CreateInviteOperation(AzulApp application, String party_id, String inviter_id, OnPostCreateInviteListener callback) {
        sendObj = new JSONObject();
        this.application = application;
        this.callback = callback;
        this.party_id = party_id;
        context = application.getApplicationContext();
        try {
            // A null inviter_id removes the key, so the body is then empty.
            sendObj.put("InviterId", inviter_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        authToken = this.application.getAuthToken();
    }

    @Override
    protected void onPreExecute() {
        // Same base URL as AcceptPartyOperation but ending in /invite, so for party "12" it is
        // URL_ACCEPT_PARTY + "/12/invite".
        postCreateInvite = Server.URL_ACCEPT_PARTY + "/" + party_id + "/invite";
    }

    @Override
    protected String doInBackground(String... strings) {
        // Left "" when the URL is malformed, which then fails JSON parsing in onPostExecute.
        String response = "";
        try {
            response = Internet.post_x_access_promo(new URL(postCreateInvite), sendObj, authToken);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            if (callback != null) {
                callback.onPostCreateInviteError(context.getString(R.string.e_failed_no_internet));
            }
        } else {
            try {
                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("error")) {
                    if (callback != null) {
                        callback.onPostCreateInviteError(resultObj.getString("error"));
                    }
                } else {
                    // The results value is required but not used; without it the reply is reported
                    // as an error.
                    resultObj.getJSONObject("results");
                    if (callback != null) {
                        callback.onPostCreateInviteSuccess("success");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onPostCreateInviteError(e.getLocalizedMessage());
                }
            }
        }
    }
}
