/*
 * Reports a promo code as used. onPreExecute fills a JSON body with the stored user id and the
 * code, doInBackground posts it through Internet.postToURl, and onPostExecute calls
 * OnPromoCodeUsedListener. A reply with an error key, or one that is not JSON, gives
 * onPromoCodeUsedError, and any other JSON object gives success.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkPromoUsedOperation extends AsyncTask<String, Void, String> {

    private static final String TAG = PromoCodeOperation.class.getSimpleName();
    private AzulApp application;
    private String promoCodeURL, promoCode;
    private JSONObject promoObj;
    private OnPromoCodeUsedListener callback;

    public MarkPromoUsedOperation(AzulApp app, String promoCode, OnPromoCodeUsedListener callback){
        this.application = app;
        this.promoCode = promoCode;
        this.callback = callback;

        // The body is created empty here and filled in onPreExecute. As a result, the user id is
        // read from Memory when the task executes, not when it is constructed.
        this.promoObj = new JSONObject();
    }

    @Override
    protected void onPreExecute() {

        try {
            this.promoCodeURL = Server.URL_MARK_PROMO_CODE;

            this.promoObj.put("user_id", Memory.getInstance(application).getUserId());
            this.promoObj.put("promo_code", this.promoCode);
        } catch (JSONException e) {}
    }

    @Override
    protected String doInBackground(String... strings) {
        // Runs on a worker thread. It relies on onPreExecute, which AsyncTask always runs first,
        // having set the URL and body.
        return Internet.postToURl(this.promoCodeURL, this.promoObj);
    }

    @Override
    protected void onPostExecute(String result) {
        // When the reply equals Internet.INTERNET_FAILED, neither listener method is called.
        if (result.equals(Internet.INTERNET_FAILED)) {
        } else {
            try {
                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("error")) {
                    if(callback != null){
                        callback.onPromoCodeUsedError();
                    }
                } else {
                    if(callback != null){
                        callback.onPromoCodeUsedSuccess();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(callback != null){
                    callback.onPromoCodeUsedError();
                }
            }
        }
    }

    public interface OnPromoCodeUsedListener{
        void onPromoCodeUsedSuccess();
        void onPromoCodeUsedError();
    }
}
