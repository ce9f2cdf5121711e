/*
 * Shows the pre-paid meal plan landing screen: one button logs an analytics event and then adds
 * TasteBudAskingFundFragment through the activity. onStart turns on the options menu, which leads
 * to onCreateOptionsMenu and setUpActionBar, giving a titled custom bar with an up arrow. Up pops
 * one back-stack entry, and pausing while still in content_frame pops the whole stack.
 */
package com.lanmeno.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulApp;
import com.bluejamesbond.text.DocumentView;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class TasteBudMealPlanLandingFragment extends TasteBudFragment {

    private Button button;
    private View v_home;
    private ImageButton ib_left;
    private TextView tv_title;
    private Button bt_right;
    private TextView textView2;
    private TextView textView3;
    private DocumentView textView4;
    private static final String DEVICE_ID = "com.lanmeno.deviceID";

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setUpActionBar();
    }

    /**
     * Runs from onCreateOptionsMenu, so it needs the setHasOptionsMenu call made in onStart; each
     * call inflates a new custom view and hides its side buttons.
     */
    public void setUpActionBar() {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setShowHideAnimationEnabled(false);
        actionBar.setElevation(10);
        View mCustomView = LayoutInflater.from(activity).inflate(R.layout.actionbar_visa_express, null);

        actionBar.setBackgroundDrawable(new ColorDrawable(0xffff9933));
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
        Toolbar parent = (Toolbar) mCustomView.getParent();

        bt_right = (Button) mCustomView.findViewById(R.id.bt_right);
        bt_right.setVisibility(View.GONE);
        ib_left = (ImageButton) mCustomView.findViewById(R.id.ib_left);
        ib_left.setVisibility(View.GONE);
        tv_title = (TextView) mCustomView.findViewById(R.id.tv_title);
        tv_title.setText("Pre-Paid Meal Plan");
        tv_title.setTypeface(application.azulFonts.avenirMedium);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_funding_landing, container, false);
        textView4 = (DocumentView) view.findViewById(R.id.tv_sub_description);
        button = (Button) view.findViewById(R.id.button);
        button.setTypeface(application.azulFonts.avenirRegular);
        // Without a transformation method the button shows its label as written, rather than in a
        // changed form such as all capitals.
        button.setTransformationMethod(null);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                gotoAskMoney();
            }
        });
        return view;
    }

    public String getDeviceToken() {
        String deviceID = "";
        if (activity != null) {
            SharedPreferences settings =
                    PreferenceManager.getDefaultSharedPreferences(activity);
            deviceID = settings.getString(DEVICE_ID, "");
        }
        return deviceID;
    }

    /**
     * The analytics event is skipped in debug builds; with no current user a fixed User_ID of
     * "-678" is logged in place of the id.
     */
    void gotoAskMoney() {

        if (!AzulApp.debug) {
            Map<String, String> flurryParams = new HashMap<String, String>();
            if (application.getCurrentUser() == null) {
                flurryParams.put("User_ID", "-678");
            } else {
                flurryParams.put("User_ID", "" + application.getCurrentUser().getUserId());
            }
            flurryParams.put("device_token", getDeviceToken());
            FlurryAgent.logEvent("Meal_plan_invite_parents", flurryParams);
        }

        TasteBudAskingFundFragment tasteBudAskingFundFragment = new TasteBudAskingFundFragment();
        activity.addFragment(tasteBudAskingFundFragment, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow shows the bar again and pops one entry, and the result of super is still
        // returned.
        if (menuItem.getItemId() == android.R.id.home) {
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.show();
            getFragmentManager().popBackStack();

        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
        initFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentManager fm = getFragmentManager();
        Fragment currentFrag = fm.findFragmentById(R.id.content_frame);
        // When this fragment is still in content_frame at pause, every back-stack entry is popped,
        // the first one included.
        if (currentFrag instanceof TasteBudMealPlanLandingFragment) {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public void initFragment() {

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    public String getTitle() {
        return "Pre-Paid Meal Plan";
    }
}
