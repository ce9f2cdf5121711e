/*
 * Logs in as an AsyncTask in one of two modes, chosen by which constructor is used. The fbMode
 * flag decides in onPreExecute whether the nested user object carries facebook_id and
 * facebook_token or email and password. doInBackground posts it without an auth token.
 * onPostExecute parses the reply into a User, stores the token in both the app and Memory, clears
 * cached files when the stored user id differs, and reports the id. Every failure path ends in
 * onAuthenticateError with a single string.
 */
package com.lanmeno.android.asyncTasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Memory;
import com.lanmeno.android.util.Server;
import com.lanmeno.android.util.User;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs a user in, either with email and password or with a Facebook id and access token.
 * On success the auth token and the user are stored the same way RegisterOperation does.
 */
public class AuthenticateOperation extends AsyncTask<String, Void, String> {

    public interface OnAuthenticateListener {
        void onAuthenticateSuccess(String userId);

        void onAuthenticateError(String error);
    }

    /**
     * A field initializer, so the endpoint is fixed when the task is constructed.
     */
    private String authenticateURL = Server.URL_AUTHENTICATE;
    private JSONObject userObj = new JSONObject();
    private AzulApp application;
    private OnAuthenticateListener callback;

    private boolean fbMode;
    private long fbId;
    private String fbAuthToken;
    private String email, password;

    public AuthenticateOperation(AzulApp application, String email, String password, OnAuthenticateListener callback) {
        this.application = application;
        this.email = email;
        this.password = password;
        this.callback = callback;
        this.fbMode = false;
    }

    /**
     * fbId is a long and is sent as text in onPreExecute, e.g. 1234 becomes "1234".
     */
    public AuthenticateOperation(AzulApp application, long fbId, String fbAuthToken, OnAuthenticateListener callback) {
        this.application = application;
        this.fbId = fbId;
        this.fbAuthToken = fbAuthToken;
        this.callback = callback;
        this.fbMode = true;
    }

    @Override
    protected void onPreExecute() {
        try {
            JSONObject parameters = new JSONObject();
            if (fbMode) {
                parameters.put("facebook_id", "" + fbId);
                parameters.put("facebook_token", fbAuthToken);
            } else {
                parameters.put("email", email);
                parameters.put("password", password);
            }
            userObj.put("user", parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // No auth token is passed; the token comes back in the reply as jtoken.
        return Internet.postToURlLogin(authenticateURL, userObj);
    }

    @Override
    protected void onPostExecute(String result) {

        if (result.equals(Internet.INTERNET_FAILED)) {
            if (callback != null)
                callback.onAuthenticateError(application.getString(R.string.e_failed_no_internet));
            // Returns early so the marker string is never parsed as JSON.
            return;
        }
        try {
            JSONObject obj = new JSONObject(result);
            if (obj.has("error")) {
                // The server answers status_code "404" when no user has this Facebook login; the
                // screens recognise that case by the resource text and register the user instead.
                String errorMsg;
                // Applies only in Facebook mode; the same 404 from an email login passes the
                // server's error text through unchanged.
                if (fbMode && obj.optString("status_code", "").equals("404")) {
                    errorMsg = application.getString(R.string.e_auth_fb_no_user_found);
                } else {
                    errorMsg = obj.getString("error");
                }
                if (callback != null)
                    callback.onAuthenticateError(errorMsg);
            } else {
                JSONObject resultObject = obj.getJSONObject("results");
                JSONObject user = resultObject.getJSONObject("user");

                // jtoken is required; without it the JSONException branch reports an error.
                String token = resultObject.getString("jtoken");
                int has_meal_plan = resultObject.optInt("has_meal_plan", 0);

                String firstName;
                // A JSON null reads back from optString as the text "null", so it is turned into
                // "" here, as are lastname, email and phone_number below.
                if (user.optString("firstname", "").equalsIgnoreCase("null")) {
                    firstName = "";
                } else {
                    firstName = user.optString("firstname", "");
                }

                String lastname;
                if (user.optString("lastname", "").equalsIgnoreCase("null")) {
                    lastname = "";
                } else {
                    lastname = user.optString("lastname", "");
                }

                String email;
                if (user.optString("email", "").equalsIgnoreCase("null")) {
                    email = "";
                } else {
                    email = user.optString("email", "");
                }

                String phone_number;
                if (user.optString("phone_number", "").equalsIgnoreCase("null")) {
                    phone_number = "";
                } else {
                    phone_number = user.optString("phone_number", "");
                }

                String facebook_id = user.optString("facebook_id", "");
                String facebook_token = user.optString("facebook_token", "");
                String stripe_customer = user.optString("stripe_customer", "");
                String referral_code = user.optString("referral_code", "");
                int azul_credit = user.optInt("azul_credit", 0);
                // id is the only required user field; the others fall back to defaults, e.g.
                // push_enabled to 3 and azul_credit to 0.
                int userId = user.getInt("id");
                String visa_user_id = user.optString("visa_id", "");
                int push_enabled = user.optInt("push_enabled", 3);
                // A missing UniversityId and a null one both end as "1".
                String school_id = user.optString("UniversityId", "1");
                if (school_id.equalsIgnoreCase("null")) {
                    school_id = "1";
                }
                // The key is read literally as "University.Name" on the user object; optString
                // does not follow the dot into a nested object.
                String school_name = user.optString("University.Name", "");

                User usr = new User(userId, email, firstName, lastname,
                        phone_number, azul_credit, token, has_meal_plan,
                        referral_code, facebook_id, stripe_customer,
                        facebook_token, visa_user_id, push_enabled,
                        school_id, school_name);

                application.setAuthToken(token);

                // When no id has been stored before, oldId is null and the cache cleanup is
                // skipped.
                String oldId = Memory.getSomeString(Memory.KEY_USER_ID, application);
                if (oldId != null && userId != Integer.parseInt(oldId)) {
                    // Another user logged in on this device: drop the cached deals of the old one.
                    File dealFile = new File(application.getDir("data", Activity.MODE_PRIVATE), Memory.FILE_DEALS);
                    File otherMerchantFile = new File(application.getDir("data", Activity.MODE_PRIVATE), Memory.FILE_OTHERMERCHANTS);
                    File bidWindowFile = new File(application.getDir("data", Activity.MODE_PRIVATE), Memory.FILE_BIDWINDOWS);
                    Memory.deleteFiles(dealFile, otherMerchantFile, bidWindowFile);
                }
                application.logIn(usr);
                // Clears the temporary user id, then persists the real id and token, so a later
                // login can compare ids as above.
                Memory.removeSomeKey(Memory.KEY_TEMP_USER_ID, application);
                Memory.storeSomeString(Memory.KEY_USER_ID, "" + userId, application);
                Memory.storeSomeString(Memory.KEY_AUTH_TOKEN, token, application);

                // The id is passed as a string, e.g. 42 becomes "42".
                if (callback != null)
                    callback.onAuthenticateSuccess("" + userId);
            }
        } catch (JSONException e) {
            // Absent results, user, jtoken or id all throw before any token or user is stored, so
            // such a reply changes no state.
            e.printStackTrace();
            if (callback != null)
                callback.onAuthenticateError(e.getLocalizedMessage());
        }
    }
}
