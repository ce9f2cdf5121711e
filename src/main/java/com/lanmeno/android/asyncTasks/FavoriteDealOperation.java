/*
 * Sets or clears a deal's favorite flag for the current user by posting {"favorite", "user_id",
 * "deal_id"} to URL_FAVORITE_DEAL without an auth token. The user id is read from Memory at
 * construction. The body is filled on the UI thread in onPreExecute, the post runs in
 * doInBackground, and onPostExecute reports the result to an optional listener.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteDealOperation extends AsyncTask<String, Void, String> {
    private static final String TAG = FavoriteDealOperation.class.getSimpleName();

    private AzulApp application;

    private JSONObject favObj;
    private int userId;
    private Boolean favorite;
    private String dealId;

    private OnFavoriteListener callback;

    public interface OnFavoriteListener {
        public void onFavoriteError(String message);
        public void onFavoriteSuccess();
    }

    public FavoriteDealOperation(AzulApp application, String deal_id, Boolean favorite, OnFavoriteListener callback) {
        this.application = application;
        this.dealId = deal_id;
        this.favorite = favorite;
        this.userId = Memory.getInstance(application).getUserId();
        this.favObj = new JSONObject();

        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        try {
            // favorite is a Boolean, so this resolves to put(String, Object). A null value removes
            // the key, leaving "favorite" out of the body.
            favObj.put("favorite", favorite);
            favObj.put("user_id", userId);
            favObj.put("deal_id", dealId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        String response = Internet.postToURl(Server.URL_FAVORITE_DEAL, favObj);

        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        // The checks run in order. The INTERNET_FAILED marker gives the localized no-internet
        // text, then a JSON "error" field is passed through verbatim, and any other JSON object is
        // a success.
        if (result.equals(Internet.INTERNET_FAILED)) {
            if (callback != null) {
                callback.onFavoriteError(application.getString(R.string.e_failed_no_internet));
            }
        } else {
            try {
                JSONObject resultObj = new JSONObject(result);
                if (resultObj.has("error")) {
                    if (callback != null) {
                        callback.onFavoriteError(resultObj.getString("error"));
                    }
                } else {
                    if (callback != null) {
                        callback.onFavoriteSuccess();
                    }
                }
            } catch (JSONException e) {

                // A non-JSON reply is reported to the listener as an error.
                e.printStackTrace();
                if (callback != null) {
                    callback.onFavoriteError(e.getMessage());
                }
            }
        }
    }
}
