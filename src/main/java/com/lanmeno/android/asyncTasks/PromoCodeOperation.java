/*
 * Checks a promo code for the current user and a merchant, and returns its value and status.
 * onPreExecute builds a body of user id, promo code and merchant id. doInBackground posts it, and
 * onPostExecute parses the reply. A failed connection, an "error" key and a parse failure all lead
 * to the same argument-less onPromoCodeError, so a listener cannot tell these cases apart.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class Represents the promo code operation i.e
 * it posts the promo code form the user to the server
 * and gets the result if the promo code is valid or not
 */

public class PromoCodeOperation extends AsyncTask<String, Void, String> {
    private static final String TAG = PromoCodeOperation.class.getSimpleName();
    private String promoCodeURL;
    private JSONObject promoObj;
    private String promoCode,merchant_id;
    private OnPromoCodeListener callback;
    private AzulApp application;

    public interface OnPromoCodeListener {
        void onPromoCodeError();
        /**
         * value is the parsed amount and expired and used are the server's flags. promoCode is the
         * code as returned in the reply, not the one that was sent.
         */
        void onPromoCodeSuccess(BigDecimal value, Boolean expired, String promoCode, Boolean used);
    }

    public PromoCodeOperation(AzulApp application, String promoCode, String merchant_id, OnPromoCodeListener callback) {
        this.application = application;
        this.promoCode = promoCode;
        this.callback = callback;
        promoObj = new JSONObject();
        this.merchant_id=merchant_id;
    }

    @Override
    protected void onPreExecute() {
        try {
            promoCodeURL = Server.URL_PROMO_CODE;
            // The user id is read from Memory when the task starts, not when it is constructed.
            promoObj.put("user_id", Memory.getInstance(application).getUserId());
            promoObj.put("promo_code", promoCode);
            promoObj.put("merchant_id",merchant_id);
        } catch (JSONException e) {
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return Internet.postToURl(promoCodeURL, promoObj);
    }

    @Override
    protected void onPostExecute(String result) {


        if (result.equals(Internet.INTERNET_FAILED)){
            if (callback != null){
                callback.onPromoCodeError();
            }
        }else {
            try {
                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("error")){
                    if (callback != null){
                        callback.onPromoCodeError();
                    }
                }else{
                    // The value starts at zero so that a "value" that is not a decimal number,
                    // such as "abc", still gives a success callback with value 0 rather than an
                    // error.
                    BigDecimal value = new BigDecimal("0");
                    try {
                        value = new BigDecimal(resultObj.getString("value"));
                    }catch (NumberFormatException e){

                    }
                    // If "expired", "promo_code" or "used" is missing, a JSONException is thrown
                    // and the outer handler reports it through onPromoCodeError.
                    Boolean expired = resultObj.getBoolean("expired");
                    String promoCode = resultObj.getString("promo_code");
                    Boolean used = resultObj.getBoolean("used");
                    if (callback != null){
                        callback.onPromoCodeSuccess(value, expired, promoCode, used);
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null){
                    callback.onPromoCodeError();
                }
            }
        }
    }
}
