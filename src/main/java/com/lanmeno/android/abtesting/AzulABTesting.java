package com.lanmeno.android.abtesting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.insights.ABTestClient;
import com.amazon.insights.AmazonInsights;
import com.amazon.insights.Event;
import com.amazon.insights.EventClient;
import com.amazon.insights.InsightsCallback;
import com.amazon.insights.VariationSet;
import com.amazon.insights.error.InsightsError;

/**
 * Singleton. initialize must run before getInstance, which throws otherwise.
 */
public class AzulABTesting {
    // Azul AB Test Constants
    private static final String AZULAB_PROJECT_AZUL_MOBILE_TEST01 = "AZUL_MOBILE_TEST01";
    private static final String AZULAB_VAR_PERCENT_OFF_FONT_SIZE = "PercentOffFontSize";
    private static final int AZULAB_VAR_PERCENT_OFF_FONT_SIZE_DEFAULT= 14;  // Used when no variation value is available
    private static final String AZULAB_EVENT_BUY_CLICKED = "buyclicked";
    private static final String AZULAB_EVENT_DEALS_VIEWED = "DealsViewed";

    // Added, behind the scene, to the configured font size on Android.
    // Using this one can change the presented font size without
    // modifying the actual configuration.
    private static final int fontSizeAdjustmentForAndroid = 1;

    private AmazonInsights mAazonInsights;

    // AbTesting is a Singleton.
    private static AzulABTesting mInstance;

    private Context mAppContext;

    private AzulABTesting() {
        // Don't implement anything. Use initialize(...)
    }

    /**
     * Only the first call takes effect. Later calls return the existing instance and ignore their
     * arguments. The application context is kept rather than the caller's context.
     */
    public static AzulABTesting initialize(AmazonInsights mAmazonInsights, Context appContext) {
        if (mInstance == null) {
            mInstance = new AzulABTesting();
            mInstance.mAazonInsights = mAmazonInsights;
            mInstance.mAppContext = appContext.getApplicationContext();
        }
        return mInstance;
    }

    public static AzulABTesting getInstance() {
        if (mInstance == null) {
            throw new RuntimeException("AzulABTesting not initialized.");
        }
        return mInstance;
    }

    public void loadABTestingVariation() {
        ABTestClient abTestClient = mAazonInsights.getABTestClient();

        // The variation arrives asynchronously. Until it has been stored, getPercentOffFontSizeDip
        // reads the default.
        abTestClient.getVariations(AZULAB_PROJECT_AZUL_MOBILE_TEST01).setCallback(new InsightsCallback<VariationSet>() {
            @Override
            public void onComplete(VariationSet result) {
                // If the project gives no value for the variable, the default 14 is stored.
                int abPercentOffFontSize = result.getVariation(AZULAB_PROJECT_AZUL_MOBILE_TEST01)
                        .getVariableAsInt(AZULAB_VAR_PERCENT_OFF_FONT_SIZE, AZULAB_VAR_PERCENT_OFF_FONT_SIZE_DEFAULT);

                // Persist the discount percent font size setting to Android shared preferences.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mAppContext);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(AZULAB_VAR_PERCENT_OFF_FONT_SIZE, abPercentOffFontSize);
                // commit writes synchronously on the callback thread.
                editor.commit();
            }

            @Override
            public void onError(InsightsError error) {
                super.onError(error);
            }
        });
    }

    public void recordEventDealsViewed() {
        createEvent(AZULAB_EVENT_DEALS_VIEWED);
    }

    public void recordEventBuyClicked() {
        createEvent(AZULAB_EVENT_BUY_CLICKED);
    }

    private void createEvent(String eventName) {
        EventClient eventClient = mAazonInsights.getEventClient();

        // Creates an event with the given name.
        Event buyEvent = eventClient.createEvent(eventName);

        // Records the event.
        eventClient.recordEvent(buyEvent);
    }

    /**
     * Returns the stored size plus the Android adjustment. For example, the default 14 returns 15.
     */
    public int getPercentOffFontSizeDip() {
        // Retrieve the AB Testing percentage font size from Android shared preferences.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mAppContext);
        int defaultValue = AZULAB_VAR_PERCENT_OFF_FONT_SIZE_DEFAULT;
        int percentOffFontSizeDip = sharedPref.getInt(AZULAB_VAR_PERCENT_OFF_FONT_SIZE, defaultValue);
        return percentOffFontSizeDip + fontSizeAdjustmentForAndroid;
    }
}
