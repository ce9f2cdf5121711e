/*
 * Posts a promo or referral code to the V2 endpoint as an AsyncTask. The constructor builds the
 * promo_code body and reads the token, onPreExecute sets the URL, and doInBackground posts. Unlike
 * ApplyPromoCodeOperation, onPostExecute parses the reply and sends the listener the error field,
 * results.message, the parse message or the no-internet string.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a promo or referral code in one call. The listener gets the server's message, ready to
 * show.
 */
public class ApplyPromoCodeOperationV2 extends AsyncTask<String, Void, String> {

    private AzulApp application;
    private Context context;
    private OnPostPromoCodeV2Listener callback;
    private String postPromoCodeUrl;
    private JSONObject sendObj;
    private String authToken;

    public interface OnPostPromoCodeV2Listener {
        public void onPostPromoCodeV2Success(String result);
        public void onPostPromoCodeV2Error(String error);
    }

    public ApplyPromoCodeOperationV2(AzulApp application, String code, OnPostPromoCodeV2Listener callback) {
        sendObj = new JSONObject();
        this.application = application;
        this.callback = callback;
        context = application.getApplicationContext();
        try {
            // Same body as the first version; only the URL set in onPreExecute differs.
            sendObj.put("promo_code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        authToken = this.application.getAuthToken();
    }

    @Override
    protected void onPreExecute() {
        postPromoCodeUrl = Server.URL_APPLY_PROMO_CODE_V2;
    }

    @Override
    protected String doInBackground(String... strings) {
        // An "" result from a malformed URL fails to parse below and is reported as an error.
        String apply = "";
        try {
            apply = Internet.post_x_access_promo(new URL(postPromoCodeUrl), sendObj, authToken);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return apply;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            if (callback != null) {
                callback.onPostPromoCodeV2Error(context.getString(R.string.e_failed_no_internet));
            }
        } else {
            try {
                JSONObject resultObj = new JSONObject(result);
                // An error field wins even when results is also present.
                if (resultObj.has("error")) {
                    if (callback != null) {
                        callback.onPostPromoCodeV2Error(resultObj.getString("error"));
                    }
                } else {
                    JSONObject results = resultObj.getJSONObject("results");
                    if (callback != null) {
                        // getString throws if message is absent, so a results object without it is
                        // reported as an error, not as success.
                        callback.onPostPromoCodeV2Success(results.getString("message"));
                    }
                }
            } catch (JSONException e) {
                // Reached alike for "" bodies, non-JSON text and missing keys.
                e.printStackTrace();
                if (callback != null) {
                    callback.onPostPromoCodeV2Error(e.getLocalizedMessage());
                }
            }
        }
    }
}
