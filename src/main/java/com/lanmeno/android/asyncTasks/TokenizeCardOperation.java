/*
 * Registers a card token with the server as a card of the current user and reports the new card id
 * to a listener. The auth token is read from Memory at construction, onPreExecute builds the URL
 * and body from the current user's id, and doInBackground posts them. onPostExecute makes exactly
 * one listener call when a listener is set: the no-internet string on network failure, the
 * server's "error" value, the parser's message on bad JSON, or the card id on success.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenizeCardOperation extends AsyncTask<String, Void, String> {

    private OnTokenizeCardListener callback;
    private AzulApp application;
    private String addCardUrl;
    private String tokenId;
    private JSONObject cardObj;
    private String authToken;
    private static final String TAG = TokenizeCardOperation.class.getSimpleName();

    public TokenizeCardOperation(AzulApp application, String tokenId, OnTokenizeCardListener callback) {
        this.application = application;
        this.tokenId = tokenId;

        this.cardObj = new JSONObject();

        this.callback=callback;
        // The token is read from Memory under KEY_AUTH_TOKEN when the task is built, not when it
        // runs.
        authToken = Memory.getSomeString(Memory.KEY_AUTH_TOKEN, this.application);
    }

    @Override
    protected void onPreExecute() {
        try {
            // Example: user id 7 gives URL_USERS + "/7" + URL_CARDS. The current user is looked up
            // when execute is called.
            addCardUrl = Server.URL_USERS + "/" + this.application.getCurrentUser().getUserId() + Server.URL_CARDS;
            cardObj.put("token", this.tokenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... arg0) {
        return Internet.postToURl(addCardUrl, cardObj, authToken);
    }

    @Override
    protected void onPostExecute(String result) {

        if(result.equals(Internet.INTERNET_FAILED)) {
            if(callback != null) {
                callback.onTokenizeCardError(application.getString(R.string.e_failed_no_internet));
            }
            return;
        }
        try {
            JSONObject tokenObj = new JSONObject(result);
            // "error" takes precedence. Otherwise "id" must be an int, or getInt throws and the
            // listener gets an error.
            if (tokenObj.has("error")) {
                // There was an error in processing the result
                if (callback != null) {
                    String err = tokenObj.getString("error");
                    callback.onTokenizeCardError(err);
                }

            } else {
                int id = tokenObj.getInt("id");
                if (callback != null) {
                    callback.onTokenizeCardSuccess(id);
                }
            }

        }catch (JSONException e){
            e.printStackTrace();
            if (callback != null) {
                // The listener receives the JSONException's own text, for example when "id" is
                // missing or is not a number.
                callback.onTokenizeCardError(e.getMessage());
            }
        }
    }

    public interface OnTokenizeCardListener {
        public void onTokenizeCardError(String error);
        public void onTokenizeCardSuccess(int cardId);
    }

}
