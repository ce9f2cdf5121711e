/*
 * Posts a list of e-mail addresses to one user's invite-friends endpoint and reports the server's
 * reply to a listener. onPreExecute builds the per-user URL and the JSON body, doInBackground
 * sends them with the auth token, and onPostExecute turns the reply into a success or an error.
 * The URL and body are held in fields filled in onPreExecute, so doInBackground depends on that
 * step having run first.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendEmailsOperation extends AsyncTask<String, Void, String> {

    private AzulApp application;
    private String promoCode;
    private OnPromoCodeListener callback;

    private JSONObject promoObj;

    private String authToken;
    private static final String TAG = SendEmailsOperation.class.getSimpleName();
    private String promoCodeURL;
    private JSONArray emails;
    private String userId;

    public SendEmailsOperation(AzulApp app, String promoCode, String userId, JSONArray emails, OnPromoCodeListener callback) {

        this.application = app;
        this.promoCode = promoCode;
        this.callback = callback;
        promoObj = new JSONObject();
        authToken = this.application.getAuthToken();
        this.userId = userId;
        this.emails = emails;
    }

    @Override
    protected void onPreExecute() {
        try {
            // Example: with userId "42" the URL is URL_BASE + "/42/invite_friends".
            promoCodeURL = Server.URL_BASE + "/"  + userId + "/invite_friends";

            // The emails array is sent under recipient_emails. If put throws, the JSONException is
            // dropped and the body goes out without that key.
            promoObj.put("recipient_emails", emails);
        } catch (JSONException e) {
        }
    }

    @Override
    protected String doInBackground(String... arg0) {
        URL postUrl;
        // The result starts empty, so if the URL is rejected the empty string reaches
        // onPostExecute. The JSON catch there reports it as "Network Error!".
        String result = "";
        try {
            postUrl = new URL(promoCodeURL);
            result = Internet.postToURl(promoCodeURL, promoObj, authToken);


        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        if(result.equals(Internet.INTERNET_FAILED)) {
            if(callback != null) {
                callback.onPromoCodeError("Check your Internect connection");
            }
            return;
        }

        // An empty or non-JSON result ends in the catch below, which reports the generic error.
        try {
            JSONObject success = new JSONObject(result);
            // A "Success" key is checked before "error", and a JSON object with neither key is
            // also reported as an error.
            if (success.has("Success")) {
                if (callback != null) {
                    callback.onPromoCodeSuccess(success.getString("Success"));
                }
            }else if (success.has("error")) {
                if (callback != null) {
                    callback.onPromoCodeError(success.getString("error"));
                }
            }else if (callback != null) {
                callback.onPromoCodeError("Network Error!");
            }
        }catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onPromoCodeError("Network Error!");
            }
        }
    }

    public interface OnPromoCodeListener {
        public void onPromoCodeSuccess(String message);
        public void onPromoCodeError(String errorMessage);
    }

}
