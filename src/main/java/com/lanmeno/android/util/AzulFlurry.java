/*
 * Each send method starts from newParams, which puts the device token from the default shared
 * preferences into a fresh map. It then adds its own user, query, deal or merchant fields and
 * hands the map to FlurryAgent.logEvent. One instance is shared; the first getInstance call
 * creates it with the application used for preferences and the current user.
 */
package com.lanmeno.android.util;

import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.OtherMerchant;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's Flurry events with their parameters. Every event carries the device token kept
 * in the default shared preferences, empty when none is stored. Callers check AzulApp.debug.
 */
public class AzulFlurry {

    private static final String DEVICE_ID = "com.lanmeno.deviceID";
    /** The user id reported when nobody is signed in. */
    private static final String NO_USER_ID = "-678";

    private static AzulFlurry instance;

    private final AzulApp application;

    private AzulFlurry(AzulApp application) {
        this.application = application;
    }

    /**
     * Synchronized so two threads cannot each create an instance; once one exists, the application
     * passed here is ignored.
     */
    public static synchronized AzulFlurry getInstance(AzulApp application) {
        if (instance == null) {
            instance = new AzulFlurry(application);
        }
        return instance;
    }

    public void sendFlurryEventTemp(String event) {
        FlurryAgent.logEvent(event, newParams());
    }

    public void sendFlurryEventUser(String event, int userId) {
        Map<String, String> params = newParams();
        params.put("User_ID", String.valueOf(userId));
        FlurryAgent.logEvent(event, params);
    }

    /**
     * deal must be non-null because its ids are read; queryId and sort go into the map as given.
     */
    public void sendFlurryEventDeals(String event, int userId, String queryId, Deal deal, String sort) {
        Map<String, String> params = newParams();
        params.put("User_ID", String.valueOf(userId));
        params.put("Query_ID", queryId);
        params.put("Deal_ID", deal.getDealID());
        params.put("Merchant_ID", String.valueOf(deal.getMerchantID()));
        params.put("Sort", sort);
        FlurryAgent.logEvent(event, params);
    }

    public void sendFlurryEvent(String event, OtherMerchant merchant) {
        Map<String, String> params = newParams();
        User user = application.getCurrentUser();
        // Only this method looks the user up instead of taking an id, so a null current user needs
        // its own value.
        params.put("User_ID", user == null ? NO_USER_ID : String.valueOf(user.getUserId()));
        params.put("Merchant_ID", merchant.getMerchantId());
        params.put("Merchant_Name", merchant.getMerchant());
        FlurryAgent.logEvent(event, params);
    }

    private Map<String, String> newParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Read again for every event, so a token stored after start appears from the next event
        // on.
        params.put("device_token", PreferenceManager.getDefaultSharedPreferences(application).getString(DEVICE_ID, ""));
        return params;
    }
}
