/*
 * Sends an authenticated GET to the users endpoint with the app's token and turns the outcome into
 * a success or an error for the listener. The URL is set in onPreExecute, fetched on a worker
 * thread in doInBackground and read in onPostExecute on the main thread. An error message comes
 * from one of three places: a string resource when there is no connection, the reply's
 * "status_code" value, or the text of a JSON exception. Nothing from the reply body is passed on
 * when it succeeds.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;
import com.lanmeno.android.util.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pings the users endpoint and reports the locally stored user on success
 */
public class GetFirstPing extends AsyncTask<String, Void, String> {

    private static final String TAG = GetUserOperation.class.getSimpleName();

    private AzulApp application;
    private Context context;
    private OnGetPingListener callback;
    private String authToken;


    private String getUserURL;

    public GetFirstPing(AzulApp application, String userId, OnGetPingListener listener) {

        this.application = application;
        this.context = application.getApplicationContext();
        this.callback = listener;
        // The token is read once at construction and reused by doInBackground.
        this.authToken = this.application.getAuthToken();

    }

    @Override
    protected void onPreExecute() {
        getUserURL = Server.URL_USERS + "/";
    }

    @Override
    protected String doInBackground(String... params) {
        String s;
        s = Internet.getFromURL_x_access(getUserURL, authToken);
        return s;

    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            // Internet connection failed.
            if (callback != null) {
                callback.onGetFirstPingError(context.getString(R.string.e_failed_no_internet));
            }
        } else {
            try {
                JSONObject resultObj = new JSONObject(result);
                // Any reply that carries "status_code" counts as a failure whatever its value, and
                // that value becomes the message.
                if (resultObj.has("status_code")) {
                    // Server returned an error status
                    String message = resultObj.getString("status_code");
                    if (callback != null) {
                        callback.onGetFirstPingError(message);
                    }
                } else {
                    // Only checks that the response carries results.
                    JSONObject userObj = resultObj.getJSONObject("results");

                    if (callback != null) {
                        // The user handed over is whatever the app holds at this moment, read only
                        // after the reply has arrived.
                        callback.onGetFirstPingSuccess(application.getCurrentUser()); // If success, call the callback and indicate to the callback that the ping was a success.
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onGetFirstPingError(e.getLocalizedMessage());
                }
            }
        }
    }


    // Ping callback
    public interface OnGetPingListener {
        void onGetFirstPingSuccess(User user);

        void onGetFirstPingError(String error);
    }
}
