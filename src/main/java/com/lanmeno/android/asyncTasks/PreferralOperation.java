/*
 * Sends a referral code and a device id to the preferral endpoint and reports the result through
 * OnPreferralListener. onPreExecute builds the JSON body on the UI thread. doInBackground posts it
 * and returns the raw reply text. onPostExecute turns that text into one callback: INTERNET_FAILED
 * gives a connection message, a "Success" key gives success, an "error" key gives the server's
 * message, and anything else gives a generic network error. Each instance carries exactly one
 * code, fixed at construction.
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
 * This Class Represents the preferral operation i.e
 * it posts the referral code and device id to the server
 * and gets the result if the code is valid or not
 */

public class PreferralOperation extends AsyncTask<String, Void, String> {
    private static final String TAG = SendEmailsOperation.class.getSimpleName();
    private String URL_PREFERRAL_URL;
    private JSONObject promoObj;
    private String promoCode;
    private OnPreferralListener callback;
    private AzulApp application;
    private String deviceId;

    /**
     * Both methods receive display text, either a message taken from the server reply or a fixed
     * string chosen in onPostExecute.
     */
    public interface OnPreferralListener {
        void onPreferralError(String Result);
        void onPreferralSuccess(String Result);
    }

    public PreferralOperation(AzulApp application, String promoCode, String deviceId, OnPreferralListener callback) {
        this.application = application;
        this.promoCode = promoCode;
        this.callback = callback;
        this.deviceId=deviceId;
        promoObj=new JSONObject();
    }

    @Override
    protected void onPreExecute() {
        try {
            // The URL is read here rather than in the constructor. doInBackground depends on this
            // value, and AsyncTask runs onPreExecute before it.
            URL_PREFERRAL_URL = Server.URL_PREFERRAL;
            promoObj.put("referral_code", promoCode);
            promoObj.put("device_id",deviceId);
        } catch (JSONException e) {
        }
    }

    @Override
    protected String doInBackground(String... params) {

        String result = "";

        try {
            // Validates the url before posting
            new URL(URL_PREFERRAL_URL);

            result = Internet.postToURl(URL_PREFERRAL_URL, promoObj, null);


        } catch (MalformedURLException e) {
            e.printStackTrace();
        }


        return result;
    }

    @Override
    protected void onPostExecute(String result) {


        if (result.equals(Internet.INTERNET_FAILED)){
            if (callback != null){
                callback.onPreferralError("Check your Internect connection");
            }
        }else {
            try {
                // An empty result, from the malformed-URL path, does not parse as JSON. It ends in
                // the catch below and is reported as "Network Error!".
                JSONObject resultObj = new JSONObject(result);
                // "Success" is checked before "error", so a reply that carries both keys is
                // reported as a success.
                if (resultObj.has("Success")){
                    if (callback != null){
                        String successMessage=resultObj.getString("Success");
                        callback.onPreferralSuccess(successMessage);
                    }
                }else {
                    if (resultObj.has("error")){
                        if (callback != null){
                            String errorMessage=resultObj.getString("error");
                            callback.onPreferralError(errorMessage);
                        }
                    }else{
                        callback.onPreferralError("Network Error!");
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null){
                    callback.onPreferralError("Network Error!");
                }
            }
        }
    }
}
