/*
 * Registers a new account, either from a Facebook id and token or from a map of credentials, and
 * then signs the resulting user in on the device. The constructor that is used fixes the mode.
 * onPreExecute builds a body with a "user" object plus an optional top-level referral code, and
 * doInBackground posts it to the users endpoint. onPostExecute reads the returned user and token,
 * tags the Parse installation with the school id, clears cached files if a different user was
 * stored before, logs the user in and stores the id and token in Memory.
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
import com.parse.ParseInstallation;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides registration functionality to the application,
 * either through facebook or through the given credentials.
 */

public class RegisterOperation extends AsyncTask<String, Void, String> {

    private static final String TAG = RegisterOperation.class.getSimpleName();

    /**
     * Both success methods receive the built User, the body of the server's optional "message"
     * object, and the server's "referral_code_error". Each of these strings is empty when absent.
     */
    public interface OnRegisterListener{
        void onRegisterError(String errorMsg);

        void onRegisterSuccess(User user,String msg,String referral_code_error);

        void onfbRegisterSuccess(User user,String msg,String referral_code_error);
    }

    private String loginURL = Server.URL_USERS;
    private JSONObject userObj = new JSONObject();
    private HashMap<String,String> credentialsMap;
    private AzulApp application;
    private OnRegisterListener callback;

    private long fbId;
    private String fbAuthToken;
    private Boolean fbMode;
    private String firstName,lastName,email,password;
    private String school_id;
    private String device_id;
    private String code;
    private String utm_source;

    /**
     * These are the key names the credentials map is expected to use. KEY_EMAIL and KEY_PASS must
     * be present, because onPreExecute reads them back from the built parameters.
     */
    public static final String KEY_FNAME = "firstname";
    public static final String KEY_LNAME = "lastname";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PASS = "password";
    public static final String KEY_UNIVERSITY="university_id";
    public static final String KEY_CODE="referral_code";
    public static final String KEY_DOWNLOADFROM="utm_source";



    /**
     * Facebook mode: fbId and fbAuthToken identify the account, and credentialsMap stays null.
     * code must be non-null, because onPreExecute calls equalsIgnoreCase on it.
     */
    public RegisterOperation(String utm_source,String device_id,AzulApp application,long fbId,String fbAuthToken,String school_id,String code,OnRegisterListener callback){
        this.application = application;
        this.fbId = fbId;
        this.fbAuthToken = fbAuthToken;
        this.callback = callback;
        this.fbMode = true;
        this.school_id=school_id;
        this.device_id=device_id;
        this.code=code;
        this.utm_source=utm_source;
    }

    /**
     * Credentials mode: every map entry is copied as-is into the "user" object, so the map's keys
     * become the field names sent to the server.
     */
    public RegisterOperation(String utm_source,String device_id,AzulApp application,HashMap<String,String> credentialsMap,String school_id,String code,OnRegisterListener callback){
        this.application = application;
        this.credentialsMap = credentialsMap;
        this.callback = callback;
        this.fbMode = false;
        this.school_id=school_id;
        this.device_id=device_id;
        this.code=code;
        this.utm_source=utm_source;
    }

    @Override
    protected void onPreExecute() {

        try {
            JSONObject parameters = new JSONObject();
            if (fbMode){
                // The Facebook id is sent as a string; for example, 1234 becomes "1234".
                parameters.put("facebook_id", ""+fbId);
                parameters.put("facebook_token", fbAuthToken);
            }else{
                Set<String> keys = credentialsMap.keySet();
                for (String val : keys){
                    parameters.put(val, credentialsMap.get(val));
                }

                // If the map lacks the email or password key, getString throws. The catch then
                // skips the remaining steps, including putting "user" into userObj.
                email=parameters.getString(KEY_EMAIL);
                password=parameters.getString(KEY_PASS);
            }

            parameters.put("UniversityId", school_id);
            parameters.put("utm_source",utm_source);
            parameters.put("push_enabled","true");
            parameters.put("android_device_token", device_id);
            String gcmToken = Memory.getInstance(application).getGCMRegId();
            // The push token is added only when Memory holds one; otherwise the key is left out.
            if (gcmToken != null) {
                parameters.put("android_push_token", gcmToken);
            }
            // The referral code goes at the top level of the request, beside "user", and only when
            // it is non-empty.
            if (!code.equalsIgnoreCase("")){
                userObj.put(KEY_CODE, code);
            }

            userObj.put("user", parameters);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return Internet.postToURlLogin(loginURL,userObj);
    }

    @Override
    protected void onPostExecute(String result) {

        // Returning here keeps the parsing below from running on the failure marker.
        if (result.equals(Internet.INTERNET_FAILED)){
            if (callback!=null)
                callback.onRegisterError( application.getResources().getString(R.string.e_failed_no_internet));
            return;
        }
        try {
            JSONObject obj = new JSONObject(result);
            if (obj.has("error")){
                String errorMsg = application.getApplicationContext().getResources().getString(R.string.e_registration_error);
                if (callback!=null)
                    callback.onRegisterError(errorMsg);
            }else{
                // A success reply must contain results.user with an integer "id", and
                // results.jtoken. If any of these is missing, the handler reports the parser's
                // message through onRegisterError.
                JSONObject resultObject = obj.getJSONObject("results");
                JSONObject user = resultObject.getJSONObject("user");

                /* Authentication details.
                 * These will be used for simulating our sessions of login.
                 * We get these from the server and store them in our memory for accessing quickly.
                 */
                String token = resultObject.getString("jtoken");
                int has_meal_plan = resultObject.optInt("has_meal_plan", 0);

                String firstName;
                // The server may send the literal string "null". Each of these four fields maps
                // it, in any letter case, to "", so a firstname of "null" becomes an empty name.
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
                /* Getting and storing the user details from the json results.
                 * We get most of the details from the server, falling back to defaults.
                 */
                int userId = user.getInt("id");
                String visa_user_id=user.optString("visa_id","");
                int push_enabled=user.optInt("push_enabled",3);
                // The school id falls back to "1" when missing or "null". It is then passed to
                // Integer.parseInt for the installation, so it must be numeric.
                String school_id =user.optString("UniversityId","1");
                if(school_id.equalsIgnoreCase("null")||school_id.equalsIgnoreCase("NULL")){
                    school_id="1";
                }
                /*
                 * set the school id to the current installation
                 */
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                // Stores the school id on this device's Parse installation. saveInBackground
                // returns at once and does not wait for the save to finish.
                installation.put("schoolID", Integer.parseInt(school_id));
                installation.saveInBackground();

                // optString with a dotted key looks for a key literally named "University.Name".
                // It does not descend into a nested object.
                String school_name =user.optString("University.Name","");
                User usr = new User(userId,email,firstName,lastname,
                        phone_number,azul_credit,token,has_meal_plan,
                        referral_code,facebook_id,stripe_customer,
                        facebook_token,visa_user_id,push_enabled,
                        school_id,school_name);


                /* set the token */
                application.setAuthToken(token);

                String oldId = Memory.getSomeString(Memory.KEY_USER_ID, application);
                // If a different user id was stored before, the cached deals, other merchants and
                // bid windows are deleted so they do not carry over to the new user. oldId must
                // parse as an integer, which holds for ids stored below.
                if (oldId != null && userId != Integer.parseInt(oldId)){
                    //Then you clear old user data
                    //Reset deals, merchants and bidWindow
                    File dealFile = new File(application.getDir("data", Activity.MODE_PRIVATE), Memory.FILE_DEALS);
                    File otherMerchantFile = new File(application.getDir("data", Activity.MODE_PRIVATE), Memory.FILE_OTHERMERCHANTS);
                    File bidWindowFile = new File(application.getDir("data", Activity.MODE_PRIVATE), Memory.FILE_BIDWINDOWS);
                    Memory.deleteFiles(dealFile, otherMerchantFile, bidWindowFile);
                }
                application.logIn(usr);
                //Replace the temp user id now.
                Memory.removeSomeKey(Memory.KEY_TEMP_USER_ID, application);
                Memory.storeSomeString(Memory.KEY_USER_ID, ""+userId+"", application);
                Memory.storeSomeString(Memory.KEY_AUTH_TOKEN, token, application);

                String errorMessage="";
                String errorCodeMessage="";

                // These reads happen after the login has been stored. A JSONException here, for
                // example a message without "body", still reports onRegisterError while the stored
                // login remains.
                if(resultObject.has("message")){
                    JSONObject message=resultObject.getJSONObject("message");
                    errorMessage=message.getString("body");
                }
                if(resultObject.has("referral_code_error")){
                    errorCodeMessage=resultObject.getString("referral_code_error");
                }



                if (callback!=null) {
                    if (fbMode){
                        /*
                         * pass the resuls to the registeration callbacks,the errors if any are sent differently
                         */
                        callback.onfbRegisterSuccess(usr,errorMessage,errorCodeMessage);
                    }else{
                        callback.onRegisterSuccess(usr,errorMessage,errorCodeMessage);
                    }
                }

            }
        } catch (JSONException e) {
            if (callback!=null)
                callback.onRegisterError(e.getLocalizedMessage());
        }
    }
}
