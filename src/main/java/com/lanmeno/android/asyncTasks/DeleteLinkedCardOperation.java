/*
 * Deletes one linked card by requesting <URL_GET_DELETE_LINKED_CARDS>/<card id> through
 * Internet.getFromURL_x_access with the user's auth token, then reports the outcome to a listener.
 * The constructor reads the token and current user from the application, and onPreExecute builds
 * the URL from the LinkedCard's id. onPostExecute maps the reply: the INTERNET_FAILED marker
 * becomes the localized no-internet string, a JSON "error" field is passed through, and any other
 * JSON object counts as success.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.LinkedCard;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteLinkedCardOperation extends AsyncTask<String, Void, String> {
    private static final String TAG = DeleteLinkedCardOperation.class.getSimpleName();

    private AzulApp application;
    private OnGetDeleteLinkedCardsListener callback;
    private String getDeleteLinkedCardsUrl;
    private String authToken;
    private int userId;
    private LinkedCard linkedCard;

    public interface OnGetDeleteLinkedCardsListener {
        public void onGetDeleteLinkedCardsSuccess(boolean success);
        public void onGetDeleteLinkedCardsError(String message);
    }

    public DeleteLinkedCardOperation(AzulApp application, LinkedCard linkedCard, OnGetDeleteLinkedCardsListener callback) {
        this.application = application;
        this.callback = callback;
        this.authToken = this.application.getAuthToken();
        this.userId = this.application.getCurrentUser().getUserId();
        this.linkedCard = linkedCard;
    }

    @Override
    protected void onPreExecute() {
        // For example, a card whose getId() is 7 gives URL_GET_DELETE_LINKED_CARDS + "/7".
        getDeleteLinkedCardsUrl = Server.URL_GET_DELETE_LINKED_CARDS + "/" + linkedCard.getId();
    }

    @Override
    protected String doInBackground(String... strings) {
        String response = Internet.getFromURL_x_access( getDeleteLinkedCardsUrl, authToken );
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        // result is compared without a null check, so this path relies on doInBackground returning
        // a non-null string.
        if( result.equals( Internet.INTERNET_FAILED ) ) {
            if( callback != null ) {
                callback.onGetDeleteLinkedCardsError( application.getString( R.string.e_failed_no_internet));
            }
        } else {
            try {
                JSONObject cards = new JSONObject(result);
                if( cards.has( "error" ) ) {
                    if( callback != null ) {
                        callback.onGetDeleteLinkedCardsError( cards.getString( "error" ) );
                    }
                } else {
                    if( callback != null ) {
                        // The success method always receives true, because failures are reported
                        // only through the error method.
                        callback.onGetDeleteLinkedCardsSuccess( true );
                    }
                }
            } catch (JSONException e) {
                // A non-JSON reply is reported through the error listener method.
                e.printStackTrace();
                if( callback != null ) {
                    callback.onGetDeleteLinkedCardsError( e.getMessage() );
                }
            }
        }
    }

}
