/*
 * Posts a meal-plan invite and reports the outcome to OnPostSendInviteListener. The constructor
 * builds the body from the relationship and a fixed email_name_flag of "1". It adds the invitee's
 * phone and email only when they are non-empty, and adds the student's id, email and auth token
 * only for a logged-in user. onPreExecute sets the URL and doInBackground posts through
 * Internet.post_x_access. onPostExecute maps a "403" string, the no-internet marker, an error key
 * or unparseable text to the error callback, and any other JSON object to success.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;
import com.lanmeno.android.util.User;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MealPlanInviteOperation extends AsyncTask<String, Void, String> {

    private AzulApp application;
    private OnPostSendInviteListener callback;
    private static final String TAG = MealPlanInviteOperation.class.getSimpleName();
    private String postSendInviteUrl, authToken, relationship, email_name_flag, invitee_phone_number,invitee_email;
    private String student_id, student_email, has_meal_plan;
    private JSONObject sendObj = new JSONObject();

    public MealPlanInviteOperation(AzulApp application, String relationship, String invitee_phone_number, String invitee_email, OnPostSendInviteListener callback) {
        this.application = application;
        this.callback = callback;
        this.relationship = relationship;
        this.invitee_phone_number = invitee_phone_number;
        this.invitee_email = invitee_email;

        try {
            sendObj.put("relationship", relationship);
            sendObj.put("email_name_flag", "1");
            // An empty string leaves the key out, so a caller may pass "" for an unknown contact.
            // A null value instead throws NullPointerException, which the JSONException catch does
            // not handle.
            if(!invitee_phone_number.equalsIgnoreCase("")){
                sendObj.put("invitee_phone_number", invitee_phone_number);
            }
            if(!invitee_email.equalsIgnoreCase("")) {
                sendObj.put("invitee_email", invitee_email);
            }

            // When no user is logged in, authToken stays null and is passed as null to
            // Internet.post_x_access, and no student fields are sent.
            if(application.isLoggedIn()){
                User user = this.application.getCurrentUser();
                // Concatenating with "" sends the id as a string, so 42 becomes "42".
                sendObj.put("student_id", user.getUserId()+"");
                sendObj.put("student_email", user.getEmail());
                this.authToken = this.application.getAuthToken();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        postSendInviteUrl = Server.URL_POST_MEAL_PLAN_INVITE + "/";
    }

    @Override
    protected String doInBackground(String... strings) {
        String postResponse = "";

        try {
                postResponse = Internet.post_x_access(new URL(postSendInviteUrl), sendObj, authToken);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return postResponse;
    }

    @Override
    protected void onPostExecute(String result) {
        // Only 403 is matched as a bare status string. Other bare codes, such as "401", fail the
        // JSON parse below and end in the catch.
        if (result.equalsIgnoreCase("403")) {
            if (callback != null) {
                callback.onPostSendInviteError(result);
            }
        } else if (result.equals(Internet.INTERNET_FAILED)) {
            if (callback != null) {
                callback.onPostSendInviteError(application.getString(R.string.e_failed_no_internet));
            }
        } else {
            try {
                JSONObject cards = new JSONObject(result);
                if (cards.has("error")) {
                   if (callback != null) {
                       callback.onPostSendInviteError(cards.getString("error"));
                   }
                } else {
                    if (callback != null) {
                        callback.onPostSendInviteSuccess("Success");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Any reply that is not a JSON object, including an empty one after a malformed
                // URL, reports this generic message.
                callback.onPostSendInviteError("Please try again!");
            }
        }
    }

    public interface OnPostSendInviteListener {
        void onPostSendInviteSuccess(String status);

        void onPostSendInviteError(String error);
    }
}
