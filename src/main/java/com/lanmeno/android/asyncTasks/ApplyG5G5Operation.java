package com.lanmeno.android.asyncTasks;

/**
 * Applying a G5G5 referral code: nothing in the app starts it; the sign-up and promotions screens
 * implement its listener, which gets the server's whole reply (status_code plus results or error).
 */
public class ApplyG5G5Operation {

    public interface OnPostG5G5Listener {
        public void onPostG5G5Success(String result);
        public void onPostG5G5Error(String error);
    }
}
