/*
 * Reads the user id only when the task starts, so application.getCurrentUser() must be non-null
 * when execute is called. doInBackground sends the request through Internet.postToURl with a null
 * body. Apart from the no-internet case, the reply is only checked for being JSON, and
 * onPromoCodeSuccess is not called from this class.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a POST to the enrollment URL of the current user and reports a network failure through
 * OnPromoCodeListener.
 */
public class PingExpressEnrollmentOperation extends AsyncTask<String, Void, String> {

    private static final String TAG = PromoCodeOperation.class.getSimpleName();
    private AzulApp application;
    private String promoCodeURL;
    private OnPromoCodeListener callback;

    public PingExpressEnrollmentOperation(AzulApp app, OnPromoCodeListener callback){
        this.application = app;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // The user id is concatenated into the query string without encoding.
        this.promoCodeURL = "http://api.example/visa_enrollment?user_id=" + application.getCurrentUser().getUserId();
    }

    @Override
    protected String doInBackground(String... strings) {
        return Internet.postToURl(this.promoCodeURL, null);
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            if(callback != null){
                callback.onPromoCodeError();
            }
        } else {
            try {
                // The parsed object is not read. A reply that is not JSON is only logged, and no
                // callback fires.
                JSONObject resultObj = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public interface OnPromoCodeListener{
        void onPromoCodeSuccess(BigDecimal discount, Boolean enrolled, String promoCodeError, Boolean promoCodeValid);
        void onPromoCodeError();
    }
}
