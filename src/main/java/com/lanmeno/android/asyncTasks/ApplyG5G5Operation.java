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
 * Applies a G5G5 referral code for the current user. The server's whole reply (status_code plus
 * results or error) is handed to the listener, which decides whether to fall back to a promo code.
 */
public class ApplyG5G5Operation extends AsyncTask<String, Void, String> {
    private static final String TAG = ApplyG5G5Operation.class.getSimpleName();

    private AzulApp application;
    private Context context;
    private OnPostG5G5Listener callback;
    private String postG5G5Url;
    private JSONObject sendObj;
    private String authToken;

    public interface OnPostG5G5Listener {
        public void onPostG5G5Success(String result);
        public void onPostG5G5Error(String error);
    }

    public ApplyG5G5Operation(AzulApp application, String code, OnPostG5G5Listener callback) {
        sendObj = new JSONObject();
        this.application = application;
        this.callback = callback;
        context = application.getApplicationContext();
        try {
            sendObj.put("referral_code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        authToken = this.application.getAuthToken();
    }

    @Override
    protected void onPreExecute() {
        postG5G5Url = Server.URL_G5G5;
    }

    @Override
    protected String doInBackground(String... strings) {
        String apply = "";
        try {
            apply = Internet.post_x_access_promo(new URL(postG5G5Url), sendObj, authToken);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return apply;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.equals(Internet.INTERNET_FAILED)) {
            if (callback != null) {
                callback.onPostG5G5Error(context.getString(R.string.e_failed_no_internet));
            }
        } else if (callback != null) {
            // The listener parses status_code itself, so the body is passed on unread.
            callback.onPostG5G5Success(result);
        }
    }
}
