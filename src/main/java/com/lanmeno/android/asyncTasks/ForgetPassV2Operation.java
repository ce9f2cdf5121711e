/*
 * Requests a password reset by posting {"email": email} to URL_FORGET_EMAIL_V2 and reports the
 * outcome through the listener methods as they are named. The body and the URL are both set in
 * onPreExecute, so the task must be started through execute for doInBackground to have a target.
 * The boolean passed to onGetDiscountsError tells the failures apart: true only for the
 * INTERNET_FAILED marker, false for a server "error" field or a non-JSON reply. Success always
 * passes true.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPassV2Operation extends AsyncTask<String, Void, String> {
    private static final String TAG = GetDiscountsOperation.class.getSimpleName();


    private List<String> restaurant_ids;
    private String getDiscountsUrl, email;

    private JSONObject discountObj = new JSONObject();
    private OnGetDiscountsListener callback;

    public interface OnGetDiscountsListener {
        public void onGetDiscountsSuccess(boolean discounts);
        public void onGetDiscountsError(boolean failed);
    }

    public ForgetPassV2Operation( OnGetDiscountsListener callback, String email) {
        this.callback = callback;
        this.email = email;
    }

    @Override
    protected void onPreExecute() {
        try {
            discountObj.put("email", email);
            // The URL is assigned inside the try after the put. If the put throws, getDiscountsUrl
            // stays null when doInBackground posts.
            getDiscountsUrl = Server.URL_FORGET_EMAIL_V2;
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected String doInBackground(String... params) {
        String response = Internet.postToURl(getDiscountsUrl, discountObj);
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        if( result.equals( Internet.INTERNET_FAILED ) ) {
            if( callback != null ) {
                callback.onGetDiscountsError( true );
            }
        } else {
            try {
                JSONObject resultObj = new JSONObject( result );
                if( resultObj.has( "error" ) ) {
                    if( callback != null ) {
                        callback.onGetDiscountsError( false );
                    }
                } else {
                    if( callback != null ) {
                        callback.onGetDiscountsSuccess( true );
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(callback != null) {
                    callback.onGetDiscountsError(false);
                }
            }
        }
    }
}
