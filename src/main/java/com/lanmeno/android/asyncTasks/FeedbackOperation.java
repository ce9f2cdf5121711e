/*
 * Sends the user's positive, negative and other feedback text to URL_FEEDBACK as one JSON body
 * keyed by user id, and tells an optional listener whether it was accepted. The constructor stores
 * the three texts and reads the user id from Memory, onPreExecute builds the body, doInBackground
 * posts it without an auth token, and onPostExecute interprets the reply. Server error details are
 * not passed on: a JSON "error" field and an unparsable reply both map to the same
 * e_feedback_error string. Only the INTERNET_FAILED marker yields the no-internet message.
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

public class FeedbackOperation extends AsyncTask<String, Void, String> {
    private static final String TAG = FeedbackOperation.class.getSimpleName();

    private String positiveFeedback;
    private String negativeFeedback;
    private String otherFeedback;
    private JSONObject feedbackObj;
    private int userId;
    private AzulApp application;

    private OnFeedbackListener callback;

    public interface OnFeedbackListener {
        public void onFeedbackSuccess();
        public void onFeedbackError(String message);
    }

    public FeedbackOperation(String positive, String negative, String other, AzulApp aApp, OnFeedbackListener nCallback){
        positiveFeedback = positive;
        negativeFeedback = negative;
        otherFeedback = other;
        this.feedbackObj = new JSONObject();
        this.application = aApp;
        userId = Memory.getInstance(application).getUserId();

        callback = nCallback;
    }

    @Override
    protected void onPreExecute() {
        try {
            feedbackObj.put("user_id", userId);
            // put with a null value removes the key, so any comment text left null is simply
            // absent from the posted body.
            feedbackObj.put("positive_comment", positiveFeedback);
            feedbackObj.put("negative_comment", negativeFeedback);
            feedbackObj.put("other_comment", otherFeedback);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        String result = Internet.postToURl(Server.URL_FEEDBACK, feedbackObj);

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if( result.equals( Internet.INTERNET_FAILED ) ) {
            if( callback != null ) {
                callback.onFeedbackError( application.getString( R.string.e_failed_no_internet ) );
            }
        } else {
            try {
                // Any JSON object without an "error" key counts as success, whatever else it
                // holds.
                JSONObject resultObj = new JSONObject( result );
                if( resultObj.has( "error" ) ) {
                    if( callback != null ) {
                        callback.onFeedbackError( application.getString(R.string.e_feedback_error));
                    }
                } else {
                    if( callback != null ) {
                        callback.onFeedbackSuccess();
                    }
                }
            } catch (JSONException e) {
                // A non-JSON reply is reported with the fixed e_feedback_error string.
                e.printStackTrace();
                if( callback != null ) {
                    callback.onFeedbackError( application.getString(R.string.e_feedback_error));
                }
            }
        }
    }
}
