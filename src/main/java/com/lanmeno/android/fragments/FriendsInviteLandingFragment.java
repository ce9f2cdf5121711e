/*
 * Builds the referral landing screen, which shows the user's promo code, credit and body text and
 * offers several ways to share the code. onCreateView wires the views and click handlers, fills
 * the code from the cached current user, and then starts a GetG5G5Operation. That operation's
 * onGetG5G5Success callback overwrites the title, body, credit and code with server values. The
 * email, SMS and Twitter paths read the code back from the referral TextView at click time,
 * uppercase it and build their message. Most share actions first log an analytics event through
 * FlurryAgent unless AzulApp.debug is set.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.GetG5G5Operation;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Memory;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsInviteLandingFragment extends AzulFragment implements GetG5G5Operation.OnGetG5G5Listener   {
    public TextView header;
    public TextView body;
    public TextView credit;
    public TextView referral;
    public TextView tc;
    public TextView textView7;
    public TextView textView4;
    public ImageButton fbBtn;
    public ImageButton twitterBtn;
    public ImageButton emailBtn;
    public LinearLayout contactBtn;
    public LinearLayout smsBtn;
    /**
     * Labels for the share chooser in showChoices. The tapped index is passed to select, so index
     * 0 must stay Twitter; any other index takes the Facebook branch.
     */
    private String[] args = {"Twitter","Facebook"};
    /**
     * Key under which getDeviceToken looks up the device token in the default shared preferences.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.frag_friend_landing_v2, container, false);
        body = (TextView)view.findViewById(R.id.body_text);
        // Without this flag onCreateOptionsMenu is never called, so the edit and dropdown items
        // would stay visible.
        setHasOptionsMenu(true);
        referral = (TextView)view.findViewById(R.id.refer_code_text);
        credit = (TextView)view.findViewById(R.id.credit_text);
        tc = (TextView)view.findViewById(R.id.term_text);
        textView7 = (TextView)view.findViewById(R.id.textView7);
        textView4 = (TextView)view.findViewById(R.id.tv_sub_description);

        body.setTypeface(application.azulFonts.avenirMedium);
        tc.setTypeface(application.azulFonts.avenirMedium);
        textView7.setTypeface(application.azulFonts.avenirMedium);
        textView4.setTypeface(application.azulFonts.avenirMedium);
        TextView textView = (TextView)view.findViewById(R.id.textView);
        textView.setTypeface(application.azulFonts.avenirDemiBold);

        // Tapping the terms text opens the terms page in whatever app handles ACTION_VIEW for that
        // URL.
        tc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.promo-app.example/g5g5tsandcs"));
                startActivity(newIntent);
            }
        });

        contactBtn = (LinearLayout)view.findViewById(R.id.contact_btn);

        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is read from the referral view when the click happens, so it uses
                // whatever the server callback last wrote there, uppercased.
                String message = "Hey fellow foodie! Check out this app TasteBud that lets you save 25%-50% at local restaurants depending " +
                        "on when you eat. Use my promo code, \"" + referral.getText().toString().toUpperCase() +"\" to get $5 off your" +
                        " first purchase. Get the app at www.promo-app.example !";
                if(!AzulApp.debug) {
                    Map<String, String> flurryParams = new HashMap<String, String>();
                    // When no user is cached, the fixed string "-678" is sent as User_ID;
                    // otherwise the numeric id is turned into a string by concatenation.
                    flurryParams.put("User_ID", activity.application.getCurrentUser() == null ? "-678" : "" + activity.application.getCurrentUser().getUserId());

                    flurryParams.put("device_token", getDeviceToken());
                    FlurryAgent.logEvent("Free_meals_email_click", flurryParams);
                }
                activity.shareG5G5Email(message);
            }
        });

        // This only seeds the code from the cached user. If there is no user, a no-internet toast
        // is shown and the referral view keeps its layout text until onGetG5G5Success fills it.
        if(application.getCurrentUser() != null ) {
            referral.setText(application.getCurrentUser().getReferral_code());
        } else {
            Toast.makeText(getActivity(), activity.getApplicationContext().getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();
        }
        smsBtn = (LinearLayout)view.findViewById(R.id.smsBtn);
        smsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!AzulApp.debug) {
                    Map<String, String> flurryParams = new HashMap<String, String>();
                    flurryParams.put("User_ID", activity.application.getCurrentUser() == null ? "-678" : "" + activity.application.getCurrentUser().getUserId());
                    flurryParams.put("device_token", getDeviceToken());
                    FlurryAgent.logEvent("Free_meals_text_click", flurryParams);
                }
                String message = "First round on me! Get the app promo-app.example and use my promo code \"" +
                        referral.getText().toString().toUpperCase() + "\" for $5.00 off your first purchase at local restaurants.";
                activity.shareG5G5SMS(message);
            }
        });
        // Picking friends from the phone's contacts to email them an invitation.
        emailBtn = (ImageButton)view.findViewById(R.id.email_btn);
        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other buttons, this one logs no event and shares nothing directly; it
                // opens InviteFriendsFragment to pick contacts.
                activity.addFragment(new InviteFriendsFragment(), true);
            }
        });

        // The sub-description text acts as the social share button and opens the Twitter/Facebook
        // chooser after logging.
        textView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AzulApp.debug) {

                    Map<String, String> flurryParams = new HashMap<String, String>();
                    if( application.getCurrentUser() == null){
                        flurryParams.put("User_ID", "-678");
                    } else {
                        flurryParams.put("User_ID", "" + application.getCurrentUser().getUserId());
                    }

                    flurryParams.put("device_token", getDeviceToken());
                    FlurryAgent.logEvent("Free_meals_social", flurryParams);
                }
                showChoices();
            }
        });
        getOp();
        return view;
    }
    /**
     * Returns "" when the fragment has no activity or the key was never stored, so analytics
     * always receives a non-null token.
     */
    public String getDeviceToken(){
        String deviceID = "";
        if(activity != null) {
            deviceID = PreferenceManager.getDefaultSharedPreferences(activity).getString(DEVICE_ID, "");
        }
        return deviceID;
    }
    /**
     * args is copied into a CharSequence array because setItems takes one. The tapped index goes
     * to select, and the dialog is then dismissed.
     */
    void showChoices(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        List<String> schools = new ArrayList<String>();
        for ( int i = 0; i < args.length; i++) {
            String relationship = args[i];
            schools.add(relationship);
        }
        CharSequence[] cs = schools.toArray(new CharSequence[schools.size()]);
        builder.setTitle("Share your code");
        builder.setItems(cs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                select(which);
                dialog.dismiss();
            }
        });
        builder.show();

    }
    void select(int choice) {
        // Index 0 is the first entry of args ("Twitter").
        if(choice == 0) {
            if(!AzulApp.debug) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("User_ID", activity.application.getCurrentUser() == null ? "-678" : "" + activity.application.getCurrentUser().getUserId());
                flurryParams.put("device_token", getDeviceToken());
                FlurryAgent.logEvent("Share_Promo_Code_Twitter", flurryParams);
            }
            String message = "Use my @PromoApp promo code \"" +referral.getText().toString().toUpperCase() + "\" and get $5 off your first TasteBud purchase. Get app at students.promo-app.example.";
            activity.shareG5G5Twitter(message);
        } else {
            if(!AzulApp.debug) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("User_ID", activity.application.getCurrentUser() == null ? "-678" : "" + activity.application.getCurrentUser().getUserId());
                flurryParams.put("device_token", getDeviceToken());
                FlurryAgent.logEvent("Share_Promo_Code_Facebook", flurryParams);
            }
            // The Facebook branch does not embed the referral code; it passes the fixed text "FB
            // Message".
            activity.shareG5G5Fb("FB Message");
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // mi_main_edit is looked up without a null check, so the menu built by the parent must
        // contain it. dropdown is hidden only when present.
        menu.findItem(R.id.mi_main_edit).setVisible(false);
        if (menu.findItem(R.id.dropdown) != null)
            menu.findItem(R.id.dropdown).setVisible(false);
    }
    /**
     * The user id comes from Memory, not from the current user object. The reply arrives on this
     * fragment through onGetG5G5Success or onGetG5G5Error.
     */
    public void getOp(){
            int userId = Memory.getInstance(this.application).getUserId();
            GetG5G5Operation getOp = new GetG5G5Operation(this.application, "" + userId, this);
            getOp.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // "#00FFFFFF" has alpha 00, so both action bar backgrounds become fully transparent while
        // this screen is shown.
        activity.getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FFFFFF")));
        activity.getActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FFFFFF")));
        // This issues the same request as getOp, so the header, body, credit and code are
        // refreshed every time the fragment resumes.
        int userId = Memory.getInstance(this.application).getUserId();
        GetG5G5Operation getOp = new GetG5G5Operation(this.application, "" + userId, this);
        getOp.execute();
    }
    @Override
    public String getTitle() {
        return "Free Meals";
    }

    @Override
    public void onGetG5G5Success(JSONObject user) {
        try{
            // Each key is optional; an absent key leaves the matching view, or the title, as it
            // was.
            if(user.has("header")) {
                super.setTitle(user.getString("header"));
            }
            if(user.has("body")){
                body.setVisibility(View.VISIBLE);
                body.setText(user.getString("body"));
            }
            if( user.has("azul_credit")){
                credit.setVisibility(View.VISIBLE);
                // The value is divided by 100 and formatted with two decimals, so 1250 displays as
                // "$12.50" followed by a trailing space.
                double money = user.getDouble("azul_credit") / 100.0;
                credit.setText("TasteBud Credit: " + String.format("$%.02f ", money));
            }
            if( user.has("referral_code")){
                referral.setVisibility(View.VISIBLE);
                referral.setText(user.getString("referral_code").toUpperCase());
            };
        } catch(JSONException e){
            // A JSONException stops processing of the remaining keys, but values already applied
            // stay on screen.
            e.printStackTrace();
        }
    }

    /**
     * Errors are ignored, so the screen keeps the values seeded in onCreateView.
     */
    @Override
    public void onGetG5G5Error(String error) {
    }




}
