/*
 * Posts the device token to the ad-download stats endpoint in the background. The body, a single
 * device_token field, is built in the constructor. onPreExecute sets the URL, doInBackground sends
 * through Internet.post_x_access_stats, and onPostExecute ignores the reply.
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

public class PostFacebookAdDownloadOperation extends AsyncTask<String, Void, String> {

    private OnPostStatListener callback;
    private static final String TAG = PostFacebookAdDownloadOperation.class.getSimpleName();
    private String postStatUrl, authToken, universityID, deviceID;
    private JSONObject sendObj = new JSONObject();
    private AzulApp application;

    public PostFacebookAdDownloadOperation(AzulApp application, String deviceID) {
        this.application = application;
        this.deviceID = deviceID;
        try {
            // If deviceID is null, put adds no key and the body is posted empty.
            sendObj.put("device_token", this.deviceID);
        }   catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        postStatUrl = Server.URL_FB_STATS + "/";
    }

    @Override
    protected String doInBackground(String... strings) {
        String postResponse = "";

        try {
            // authToken is not assigned anywhere in this class, so null is passed as the token,
            // unlike the meal-plan stats tasks, which read it from the application.
            postResponse = Internet.post_x_access_stats(new URL(postStatUrl), sendObj, authToken);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return postResponse;
    }
    @Override
    protected void onPostExecute(String result) {
    }
    public interface OnPostStatListener {
        void onPostStatSuccess(String status);

        void onPostStatError(String error);
    }
}
