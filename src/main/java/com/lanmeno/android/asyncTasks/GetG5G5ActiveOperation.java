/*
 * Fetches the active G5G5 data with an authenticated GET using the app's token and passes the
 * whole parsed reply to the listener. onPreExecute sets the endpoint, doInBackground fetches it
 * off the main thread, and onPostExecute maps the reply to a success or an error message. An error
 * message comes from a string resource when there is no connection, from the reply's "error"
 * value, or from the JSON exception text.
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
 *  Get User's G5G5 when active
 */
public class GetG5G5ActiveOperation extends AsyncTask <String, Void, String> {

    private static final String TAG = GetG5G5ActiveOperation.class.getSimpleName();

    private AzulApp application;
    private Context context;
    private String userId;
    private OnGetG5G5ActiveListener callback;

    private String getUserURL;
    private String authToken;

    public GetG5G5ActiveOperation(AzulApp application, String userId, OnGetG5G5ActiveListener listener) {

        this.application = application;
        this.context = application.getApplicationContext();
        this.userId = userId;
        this.callback = listener;
        this.authToken = this.application.getAuthToken();

    }

    @Override
    protected void onPreExecute() {
        // The trailing slash is part of the requested path.
        getUserURL = Server.URL_G5G5_ACTIVE + "/";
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
                callback.onGetG5G5ActiveError(context.getString(R.string.e_failed_no_internet));
            }
        } else {

            try {
                JSONObject resultObj = new JSONObject(result);
                // Only the presence of "error" decides failure; any other JSON object, even {}, is
                // reported as a success.
                if (resultObj.has("error")) {
                    // Server returned an error
                    if (callback != null) {
                        callback.onGetG5G5ActiveError(resultObj.getString("error"));
                    }
                } else {
                    if (callback != null) {
                        // The listener receives the full top-level object and must unwrap whatever
                        // fields it needs.
                        callback.onGetG5G5ActiveSuccess(resultObj); // If success, call the callback and indicate to the callback that getting the active G5G5 was a success.
                    }
                }
            } catch (JSONException e) {
                // A body that is not a JSON object lands here and reports the parser's message
                // instead of the no-connection text.
                e.printStackTrace();
                if (callback != null) {
                    callback.onGetG5G5ActiveError(e.getLocalizedMessage());
                }
            }
        }
    }


    public interface OnGetG5G5ActiveListener {
        void onGetG5G5ActiveSuccess(JSONObject JObj);


        void onGetG5G5ActiveError(String messsage);
    }
}
