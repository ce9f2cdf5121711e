/*
 * Sends the current user's push-notification setting to the server and reports success or failure
 * to a listener. onPreExecute maps the user's push_enabled code to a "true" or "false" string in
 * the PUT body. doInBackground sends it to the users URL with the auth token. onPostExecute looks
 * for "error" or "success" keys in the reply.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePushOperation extends AsyncTask<String, Void, String> {

    private OnUpdatePushListener callback;
    private JSONObject putObj;
    private AzulApp application;
    private String authToken;
    private static final String TAG = UpdatePushOperation.class.getSimpleName();
    private String updateUrl;

    public UpdatePushOperation(AzulApp application, OnUpdatePushListener callback) {

        putObj = new JSONObject();
        this.callback = callback;

        this.application = application;
        this.authToken = this.application.getAuthToken();
    }

    @Override
    protected void onPreExecute() {

        try {
            updateUrl = Server.URL_USERS;
            // Codes 1 and 3 send "true" and code 0 sends "false". Any other code leaves the body
            // empty, so the PUT carries no push_enabled key.
            if (this.application.getCurrentUser().getPush_enabled() == 1 ||
                    this.application.getCurrentUser().getPush_enabled() == 3) {
                putObj.put("push_enabled", "true");
            } else if(this.application.getCurrentUser().getPush_enabled() == 0){
                putObj.put("push_enabled", "false");
            }


        }
        catch (JSONException e) {
            e.printStackTrace();


        }
    }

    @Override
    protected String doInBackground(String... arg0) {


        return Internet.putToUrl_x_access(updateUrl, putObj, authToken);

    }

    @Override
    protected void onPostExecute(String result) {

        if(result.equals(Internet.INTERNET_FAILED)) {
            if(callback != null) {
                callback.onUpdatePushError();
            }
            return;
        }

        try {
            JSONObject resultObj = new JSONObject(result);
            // With no listener a parsed reply is dropped. Otherwise "error" is checked before
            // "success", and a reply with neither key counts as an error.
            if(callback == null){
                return;
            }
            if(resultObj.has("error")){
                callback.onUpdatePushError();
            }
            else if(resultObj.has("success")){
                callback.onUpdatePushSuccess();
            }
            else{
                callback.onUpdatePushError();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if(callback != null) {
                callback.onUpdatePushError();
            }
        }


    }

    public interface OnUpdatePushListener {
        public void onUpdatePushSuccess();
        public void onUpdatePushError();
    }



}
