/*
 * Fetches a given user's G5G5 data and passes the whole parsed reply to the listener. The user id
 * is appended to the endpoint in onPreExecute. doInBackground goes through Internet.getFromURL
 * rather than the getFromURL_x_access call used by the active variant, still passing the auth
 * token. onPostExecute delivers the result or an error message on the main thread.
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
 *  Get User's G5G5s
 */
public class GetG5G5Operation extends AsyncTask <String, Void, String> {

    private static final String TAG = GetG5G5Operation.class.getSimpleName();

    private AzulApp application;
    private Context context;
    private String userId;
    private OnGetG5G5Listener callback;

    private String getUserURL;
    private String authToken;

    public GetG5G5Operation(AzulApp application, String userId, OnGetG5G5Listener listener) {

        this.application = application;
        this.context = application.getApplicationContext();
        this.userId = userId;
        this.callback = listener;
        this.authToken = this.application.getAuthToken();

    }

    @Override
    protected void onPreExecute() {
        // For userId "42" the path becomes URL_G5G5 + "/42"; a null id would be appended as the
        // text "null".
        getUserURL = Server.URL_G5G5 + "/" + this.userId;
    }

    @Override
    protected String doInBackground(String... params) {
        String s;
        s = Internet.getFromURL(getUserURL, authToken);
        return s;

    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            // Internet connection failed.
            if (callback != null) {
                callback.onGetG5G5Error(context.getString(R.string.e_failed_no_internet));
            }
        } else {

            try {
                JSONObject resultObj = new JSONObject(result);
                // Failure is decided only by the presence of an "error" key, and that key's value
                // is passed on as the message.
                if (resultObj.has("error")) {
                    // Server returned an error
                    if (callback != null) {
                        callback.onGetG5G5Error(resultObj.getString("error"));
                    }
                } else {
                    if (callback != null) {
                        // The listener gets the top-level object itself, not any nested part of
                        // it.
                        callback.onGetG5G5Success(resultObj); // If success, call the callback and indicate to the callback that getting the G5G5s was a success.
                    }
                }
            } catch (JSONException e) {
                // Malformed bodies report the parser's localized message rather than the
                // no-connection string.
                e.printStackTrace();
                if (callback != null) {
                    callback.onGetG5G5Error(e.getLocalizedMessage());
                }
            }
        }
    }


    public interface OnGetG5G5Listener {
        void onGetG5G5Success(JSONObject JObj);


        void onGetG5G5Error(String messsage);
    }
}
