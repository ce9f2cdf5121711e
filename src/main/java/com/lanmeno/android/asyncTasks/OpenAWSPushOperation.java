/*
 * Marks a push message as read. onPreExecute places the id between the URL_PUSH_READ prefix and a
 * "/read" suffix. doInBackground posts an empty JSON object through Internet.post_x_access with a
 * null token, and onPostExecute maps the reply to one of the two OnOpenAWSPushListener methods.
 * The no-internet marker also reports an error.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenAWSPushOperation extends AsyncTask<String, Void, String> {

    private String openPushURL;
    private String pushID;

    private OnOpenAWSPushListener callback;

    public OpenAWSPushOperation(String email, OnOpenAWSPushListener callback){
        // The value passed as email becomes the push id. It is concatenated into the URL path
        // without encoding, so for an id "abc" the URL is URL_PUSH_READ + "abc/read".
        this.pushID = email;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        this.openPushURL = Server.URL_PUSH_READ + this.pushID + "/read";
    }

    @Override
    protected String doInBackground(String... strings) {
        String postResponse = "";

        try {
            postResponse = Internet.post_x_access(new URL(openPushURL), new JSONObject(), null);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Stays empty if the URL is malformed. An empty reply that reaches the JSON parse fails it
        // and reports an error.
        return postResponse;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            if(callback != null){
                callback.onOpenAWSPushError();
            }
        } else {
            try {
                JSONObject resultObj = new JSONObject(result);
                // Both "error" and "err" keys count as failure. A non-JSON reply also
                // counts as failure.
                if (resultObj.has("error")) {
                    if(callback != null){
                        callback.onOpenAWSPushError();
                    }
                } else if(resultObj.has("err")){
                    if(callback != null){
                        callback.onOpenAWSPushError();
                    }
                } else {
                    if(callback != null){
                        callback.onOpenAWSPushSuccess();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(callback != null){
                    callback.onOpenAWSPushError();
                }
            }
        }
    }

    public interface OnOpenAWSPushListener{
        void onOpenAWSPushSuccess();
        void onOpenAWSPushError();
    }
}
