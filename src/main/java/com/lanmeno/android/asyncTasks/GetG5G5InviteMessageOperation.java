/*
 * Fetches a G5G5 invite link with an authenticated GET and hands the listener only the "link"
 * string from the reply's "results" object. The endpoint is set in onPreExecute, requested with
 * the app's token in doInBackground and read in onPostExecute on the main thread. An error message
 * comes from a string resource when there is no connection, from the reply's "error" value, or
 * from the JSON exception text.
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
 * Used For GET G5G5 invite link
 */
public class GetG5G5InviteMessageOperation extends AsyncTask<String, Void, String> {

    private static final String TAG = GetPartyInviteMessageOperation.class.getSimpleName();

    private AzulApp application;
    private Context context;

    private OnGetG5G5MessageListener callback;

    private String getG5G5MessageURL;
    private String party_id;

    private String authToken;

    public GetG5G5InviteMessageOperation(AzulApp application, OnGetG5G5MessageListener listener) {

        this.application = application;
        this.context = application.getApplicationContext();
        this.callback = listener;
        this.authToken = this.application.getAuthToken();
    }

    @Override
    protected void onPreExecute() {
        // No id or path segment is appended; the request is told apart only by the token sent in
        // doInBackground.
        getG5G5MessageURL = Server.URL_G5G5_DEEP_LINK;
    }

    @Override
    protected String doInBackground(String... params) {
        String s;
        s = Internet.getFromURL_x_access(getG5G5MessageURL, authToken);

        return s;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            // Internet connection failed.
            if (callback != null) {
                callback.onGetG5G5MessageError(context.getString(R.string.e_failed_no_internet));
            }
        } else {

            try {
                JSONObject resultObj = new JSONObject(result);
                // A reply with an "error" key fails with that key's value as the message, even if
                // it also carries "results".
                if (resultObj.has("error")) {
                    // Server returned an error
                    if (callback != null) {
                        callback.onGetG5G5MessageError(resultObj.getString("error"));
                    }
                } else {
                    // Both "results" and its "link" must be present. For example
                    // {"results":{"link":L}} gives a success with L, while {"results":{}} makes
                    // getString throw and the listener gets the parser message instead.
                    JSONObject object = resultObj.getJSONObject("results");


                    if (callback != null) {
                        callback.onGetG5G5MessageSuccess(object.getString("link")); // If success, call the callback and pass it the invite link.
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onGetG5G5MessageError(e.getLocalizedMessage());
                }
            }
        }
    }



    public interface OnGetG5G5MessageListener {
        void onGetG5G5MessageSuccess(String link);


        void onGetG5G5MessageError(String error);
    }
}
