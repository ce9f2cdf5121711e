/*
 * Tells the server that a push notification was opened. onPreExecute appends the push id to
 * URL_OPEN_PUSH, doInBackground posts to that URL through Internet.postToURl with a null body, and
 * onPostExecute reports the result to OnOpenPushListener. The no-internet marker is also reported
 * as an error.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenPushOperation extends AsyncTask<String, Void, String> {

    private static final String TAG = OpenPushOperation.class.getSimpleName();
    private String openPushURL;
    private String pushID;

    private OnOpenPushListener callback;

    public OpenPushOperation(String email, OnOpenPushListener callback){
        // The value passed as email is appended to the URL without escaping, so for an id "abc"
        // the URL is URL_OPEN_PUSH + "abc".
        this.pushID = email;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        this.openPushURL = Server.URL_OPEN_PUSH + this.pushID;
    }

    @Override
    protected String doInBackground(String... strings) {
        // No auth token is sent, unlike OpenAWSPushOperation, which goes through post_x_access
        // with a JSON object.
        return Internet.postToURl(this.openPushURL, null);
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            if(callback != null){
                callback.onOpenPushError();
            }
        } else {
            try {
                JSONObject resultObj = new JSONObject(result);
                // Both "error" and "err" keys mean failure, and any other JSON object means
                // success. A non-JSON reply ends in the catch and reports an error.
                if (resultObj.has("error")) {
                    if(callback != null){
                        callback.onOpenPushError();
                    }
                } else if(resultObj.has("err")){
                    if(callback != null){
                        callback.onOpenPushError();
                    }
                } else {
                    if(callback != null){
                        callback.onOpenPushSuccess();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(callback != null){
                    callback.onOpenPushError();
                }
            }
        }
    }

    public interface OnOpenPushListener{
        void onOpenPushSuccess();
        void onOpenPushError();
    }
}
