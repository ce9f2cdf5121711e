/*
 * Marks one message as read by sending an authenticated GET to URL_UPDATE_READ_MESSAGE/<message
 * id>/read and tells a listener the outcome. It uses the Stripe compat AsyncTask. The listener is
 * called without a null check, so one must always be supplied.
 */
package com.lanmeno.android.asyncTasks;

import com.lanmeno.android.pojos.Message;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;
import com.stripe.android.compat.AsyncTask;

public class UpdateReadMessageOperation extends AsyncTask<String, String, String> {

    private static final String TAG = UpdateReadMessageOperation.class.getSimpleName();
    private AzulApp application;
    private String authToken;
    private String postURL;
    private UpdateReadMessageListener listener;
    private Message message;


    public UpdateReadMessageOperation(Message message , AzulApp application, UpdateReadMessageListener callback) {
        super();
        listener = callback;
        this.message = message;
        this.application=application;
        this.authToken = this.application.getAuthToken();
    }

    @Override
    protected String doInBackground(String... params) {
        // Example: message id 12 gives URL_UPDATE_READ_MESSAGE + "/12/read".
        postURL=Server.URL_UPDATE_READ_MESSAGE + "/" + message.getMessage_id() + "/read";
        return Internet.getFromURL_x_access(postURL,authToken);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Null, empty and INTERNET_FAILED replies all get the same connection message. Any other
        // reply counts as success, unless it matches the single error text below ignoring case.
        if(result == null || result.equals(Internet.INTERNET_FAILED) || result.isEmpty()) {
            listener.onUpdateReadMessageError("Something went wrong with your internet connection. Please check your connection.");
        }else{
            if(result.equalsIgnoreCase("Error: card has been deleted too many times")) {
                listener.onUpdateReadMessageError("Error: card has been deleted too many times");
            }else{
                listener.onUpdateReadMessageSuccess();
            }
        }
    }

    public interface UpdateReadMessageListener{
        void onUpdateReadMessageSuccess();
        void onUpdateReadMessageError(String error);
    }

}
