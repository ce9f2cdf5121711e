/*
 * Asks the server for a temporary user id, stores it in Memory under KEY_TEMP_USER_ID and tells a
 * listener the result. On a network failure it stores DEFAULT_USER and calls no listener method. A
 * JSON reply with an "id" stores that id and calls onTempUserSuccess. Any other reply stores
 * nothing and passes the raw reply to onTempUserError.
 */
package com.lanmeno.android.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class TempUserOperation extends AsyncTask<String, Void, String> {

    private Context context;
    private OnTempUserListener callback;
    private static final String TAG = TempUserOperation.class.getSimpleName();
    /**
     * This id is stored, as the string "0", when the server cannot be reached.
     */
    public final static int DEFAULT_USER = 0;
    private static final String tempUserURL = Server.URL_TEMP_USER;

    public TempUserOperation(Context context, OnTempUserListener callback) {

        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... arg0) {
        String response = "";
            // The post carries neither a body nor an auth token.
            response = Internet.postToURl(tempUserURL, null);
        return response;
    }

    @Override
    protected void onPostExecute(String result) {

        if (result.equals(Internet.INTERNET_FAILED)) {
            Memory.storeSomeString(Memory.KEY_TEMP_USER_ID, Integer.toString(DEFAULT_USER), context);
        }else{

            try {
                JSONObject jsonObject = new JSONObject(result);
                // getInt also accepts a numeric string. A non-numeric id throws and is handled by
                // the catch.
                if(jsonObject.has("id")){
                    int id = jsonObject.getInt("id");
                    Memory.storeSomeString(Memory.KEY_TEMP_USER_ID, Integer.toString(id), context);
                    if (callback != null) {
                        // The argument is the id that was stored in Memory.
                        callback.onTempUserSuccess(id);
                    }
                }else {
                    if (callback != null) {
                        callback.onTempUserError(result);
                    }
                }

            } catch (JSONException e) {
                // A reply that is not JSON stores nothing and is reported as an error.
                e.printStackTrace();
                if (callback != null) {
                    callback.onTempUserError(result);
                }
            }
        }
    }


    public interface OnTempUserListener {
        public void onTempUserSuccess(int id);
        public void onTempUserError(String errorMessage);
    }

}
