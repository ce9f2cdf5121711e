/*
 * Registers the device's push token and a university id for the signed-in user with the push
 * server. The constructor takes the auth token and push token from the application and builds the
 * fixed body with platform "android". onPreExecute sets the URL, and doInBackground posts the body
 * with the auth token. onPostExecute reports an error for a reply that has an "error" key or does
 * not parse, and reports success only when status_code is "200".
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

/**
 *  This class is the register push code to the server
 * OnRegisterUserPushOperationListener is registerd with the RegisterUserPush class to get the information back from the Network call
 */

public class RegisterUserPushOperation extends AsyncTask<String, Void, String> {

    private static final String TAG = RegisterUserPushOperation.class.getSimpleName();

    /**
     * Both methods receive only the fixed words "error" or "success", not text from the server.
     */
    public interface OnRegisterUserPushOperationListener{
        void onRegisterUserPushOperationError(String errorMsg);

        void onRegisterUserPushOperationSuccess(String cards);
    }
    private JSONObject registerObj = new JSONObject();
    private AzulApp application;
    private OnRegisterUserPushOperationListener callback;
    private String authToken;
    private String UniversityId,push_token;
    private String postRegisterUserPushUrl;


    public RegisterUserPushOperation(AzulApp application,String UniversityId,OnRegisterUserPushOperationListener callback){
        this.application = application;
        this.callback = callback;
        this.authToken = this.application.getAuthToken();
        this.UniversityId=UniversityId;
        // The push token is read from the application when the task is built. A null token leaves
        // push_token out of the body, because JSONObject.put with a null value removes the key.
        this.push_token=application.gcmRegistrationId;
        try {

            registerObj.put("UniversityId", UniversityId);
            registerObj.put("push_token", push_token);
            registerObj.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {

        /* Setting the push registration url */
        postRegisterUserPushUrl = Server.URL_PUSH_REGISTER_USER+"/";


    }

    @Override
    protected String doInBackground(String... params) {

        // If the URL is malformed, this empty result does not parse below and is reported as an
        // error.
        String result = "";
        try {
            result = Internet.post_x_access(new URL(postRegisterUserPushUrl), registerObj,authToken);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            JSONObject cards = new JSONObject(result);
            // A reply with neither an "error" key nor a status_code of "200" calls neither
            // listener method. getString also turns a numeric 200 into "200", so both forms match.
            if (cards.has("error")){
                callback.onRegisterUserPushOperationError("error");
            }else{
                /*
                 * the push notification was set up succesfully if the status_code is 200
                 */
                if(cards.has("status_code")&&cards.getString("status_code").equalsIgnoreCase("200")){
                    callback.onRegisterUserPushOperationSuccess("success");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onRegisterUserPushOperationError("error");
        }
    }
}
