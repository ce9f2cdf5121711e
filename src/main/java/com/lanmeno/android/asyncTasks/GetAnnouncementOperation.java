/*
 * Fetches the current Android announcement from <URL_BASE>/announcement?device_type=android
 * without authentication. It hands an Annoucement built from the reply's "result" object to an
 * optional listener. onPreExecute sets the URL, doInBackground fetches it, and onPostExecute
 * chooses the outcome. The INTERNET_FAILED marker and a JSON "error" field each give a fixed
 * English message, while a JSONException gives the exception's localized message.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.model.Annoucement;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAnnouncementOperation extends AsyncTask<String, Void, String> {
    private static final String TAG = GetAnnouncementOperation.class.getSimpleName();

    private AzulApp application;

    private Context context;

    private String getUserURL;
    private String userId;
    private String authToken;

    public interface OnGetAnnoucementListener {
        public void onGetAnnouncementSuccess( Annoucement annoucement );
        public void onGetAnnouncementError( String message );

    }

    private OnGetAnnoucementListener callback;

    public GetAnnouncementOperation(OnGetAnnoucementListener callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        getUserURL = Server.URL_BASE + "/announcement?device_type=android";
    }

    @Override
    protected String doInBackground(String... params) {
        String response = Internet.getFromURLWithoutAuth(getUserURL);
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        if( result.equals( Internet.INTERNET_FAILED ) ) {
            if( callback != null ) {
                callback.onGetAnnouncementError( "There is not internet connection");
            }
        } else {
            try {
                JSONObject resultObj = new JSONObject(result);
                if( resultObj.has( "error" ) ) {
                    if( callback != null ) {
                        callback.onGetAnnouncementError( "Annoucement is null" );
                    }
                } else {
                    // The announcement sits under the singular key "result". If that key is absent
                    // or is not an object, getJSONObject throws and the error callback gets the
                    // exception message.
                    JSONObject rs = resultObj.getJSONObject("result");
                    Annoucement annoucement = new Annoucement( rs );

                    if( callback != null ) {
                        callback.onGetAnnouncementSuccess( annoucement );
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if( callback != null ) {
                    callback.onGetAnnouncementError( e.getLocalizedMessage() );
                }
            }
        }
    }
}
