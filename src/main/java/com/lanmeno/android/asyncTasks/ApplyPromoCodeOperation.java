/*
 * Posts a promo code as an AsyncTask. The constructor builds the promo_code body and takes the
 * auth token, onPreExecute fixes the URL, and doInBackground posts it. onPostExecute only
 * separates a lost connection from any other reply.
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
 * Applies a promo code to the current user. The server's whole reply (status_code plus success
 * or error) is handed to the listener, which reads the status itself.
 */
public class ApplyPromoCodeOperation extends AsyncTask<String, Void, String> {

    private AzulApp application;
    private Context context;
    private OnPostPromoCodeListener callback;
    private String postPromoCodeUrl;
    private JSONObject sendObj;
    private String authToken;

    public interface OnPostPromoCodeListener {
        public void onPostPromoCodeSuccess(String result);
        public void onPostPromoCodeError(String error);
    }

    /**
     * The code is not checked here and is sent as given.
     */
    public ApplyPromoCodeOperation(AzulApp application, String code, OnPostPromoCodeListener callback) {
        sendObj = new JSONObject();
        this.application = application;
        this.callback = callback;
        context = application.getApplicationContext();
        try {
            // A null code makes put remove the key, so the body is then sent without promo_code.
            sendObj.put("promo_code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        authToken = this.application.getAuthToken();
    }

    @Override
    protected void onPreExecute() {
        postPromoCodeUrl = Server.URL_APPLY_PROMO_CODE;
    }

    @Override
    protected String doInBackground(String... strings) {
        // Stays "" on a malformed URL, and that empty string reaches onPostExecute unchanged.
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
        // Anything other than the failure marker goes to onPostPromoCodeSuccess, including "" or a
        // server error body; only a lost connection uses the error callback.
        if (result.equals(Internet.INTERNET_FAILED)) {
            if (callback != null) {
                callback.onPostPromoCodeError(context.getString(R.string.e_failed_no_internet));
            }
        } else if (callback != null) {
            // The listener parses status_code itself, so the body is passed on unread.
            callback.onPostPromoCodeSuccess(result);
        }
    }
}
