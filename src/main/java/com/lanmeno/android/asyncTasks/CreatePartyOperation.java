/*
 * Creates a party for a restaurant on the server and hands the returned invite message to a
 * listener. The constructor builds the request body {"party": {"RestaurantId", "name"}} and reads
 * the auth token from the application. onPreExecute sets the target URL on the UI thread,
 * doInBackground posts the body with the token, and onPostExecute parses the reply. Both sendObj
 * and authToken are filled only in the constructor, so each task instance serves exactly one party
 * request.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePartyOperation extends AsyncTask<String, Void, String> {
    private static final String TAG = ApplyG5G5Operation.class.getSimpleName();

    private AzulApp application;
    private OnPostCreatePartyListener callback;
    private String postCreatePartyUrl;
    private String postCreateInvite;
    private String RestaurantId;
    private String party_name;
    private JSONObject sendObj;
    private String authToken;

    public interface OnPostCreatePartyListener {
        /**
         * The success method gets the server's invite text, and the error method gets the
         * JSONException message from parsing the reply.
         */
        public void onPostCreatePartySuccess(String invite_message);
        public void onPostCreatePartyError(String message);
    }

    public CreatePartyOperation(AzulApp application, String RestaurantId, String party_name, OnPostCreatePartyListener callback) {
        sendObj = new JSONObject();
        this.application = application;
        this.callback = callback;
        this.RestaurantId = RestaurantId;
        this.party_name = party_name;
        try {
            JSONObject partyObject = new JSONObject();
            partyObject.put("RestaurantId", RestaurantId);
            partyObject.put("name", party_name);
            sendObj.put("party", partyObject);
            // The token is read inside the try after the three puts, so if a put throws, authToken
            // stays null and the post is sent without it.
            authToken = this.application.getAuthToken();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        postCreatePartyUrl = Server.URL_CREATE_PARTY;
    }

    @Override
    protected String doInBackground(String... strings) {
        String apply = "";
        try {
            // A malformed URL leaves apply as the empty string. new JSONObject("") then throws in
            // onPostExecute, so that case ends in the error callback.
            apply = Internet.post_x_access_promo(new URL(postCreatePartyUrl), sendObj, authToken);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return apply;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Success requires a "results" object containing "invite_message". Otherwise the
            // JSONException is printed and the listener's error callback is called.
            JSONObject resultObj = new JSONObject(result);
            JSONObject results = resultObj.getJSONObject("results");
            callback.onPostCreatePartySuccess( results.getString("invite_message") );
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onPostCreatePartyError(e.getMessage());
        }
    }
}
