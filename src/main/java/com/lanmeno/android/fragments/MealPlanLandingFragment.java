/*
 * Shows a landing screen with a single button; tapping it logs an analytics event (skipped in
 * debug mode) and then asks the host activity to move on through showMyTheMoney. The event carries
 * the current user's ID and a device token read from default shared preferences. Because onStart
 * turns on options-menu participation, onCreateOptionsMenu runs and hides the edit and dropdown
 * items for this screen.
 */
package com.lanmeno.android.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulApp;
import com.bluejamesbond.text.DocumentView;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class MealPlanLandingFragment extends AzulFragment {

    /**
     * Key under which the device token is looked up in default shared preferences; this class only
     * reads it.
     */
    private final static String DEVICE_ID = "com.lanmeno.deviceID";

    private TextView firstTextView;
    private TextView secondTextView;
    private DocumentView subDescriptionView;
    private Button button;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // findItem returns null when the host menu lacks an item, so both IDs must exist in the
        // inflated menu or setVisible throws.
        MenuItem itemEdit = menu.findItem(R.id.mi_main_edit);
        itemEdit.setVisible(false);
        MenuItem itemDrop = menu.findItem(R.id.dropdown);
        itemDrop.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.fragment_funding_landing, container, false);
        subDescriptionView = (DocumentView) rootView.findViewById(R.id.tv_sub_description);

        button = (Button) rootView.findViewById(R.id.button);
        button.setTypeface(application.azulFonts.avenirRegular);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAskMoney();
            }
        });
        return rootView;
    }

    /**
     * Falls back to "" both when the fragment has no activity and when no token is stored, so the
     * analytics map gets a string value.
     */
    public String getDeviceToken() {
        // Retrieve a token
        String deviceID = "";
        if (activity != null) {
            deviceID = PreferenceManager.getDefaultSharedPreferences(activity).getString(DEVICE_ID, "");
        }

        return deviceID;
    }

    void gotoAskMoney() {
        // Only the event logging is gated by debug mode; the navigation below runs in every case.
        if (!AzulApp.debug) {
            final Map<String, String> params = new HashMap<String, String>();
            // With no signed-in user a fixed "-678" is sent; otherwise the ID is turned into a
            // string by concatenation, e.g. 42 becomes "42".
            if (application.getCurrentUser() == null)
                params.put("User_ID","-678");
            else params.put("User_ID", ""+application.getCurrentUser().getUserId());
            params.put("device_token", getDeviceToken());
            FlurryAgent.logEvent("Meal_plan_invite_parents", params);
        }
        activity.showMyTheMoney();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Enabling the options menu here makes the framework call onCreateOptionsMenu so the items
        // above get hidden.
        setHasOptionsMenu(true);
        initFragment();
    }

    /**
     * Empty hook called on every start.
     */
    public void initFragment() {

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String getTitle() {
        return "Pre-Paid Meal Plan";
    }
}
