/*
 * Shows the invite screen, where a user shares a referral code by SMS, email, Twitter or Facebook.
 * onCreateView binds the views, sets fonts and click listeners, fills in the code from the current
 * user and starts a GetG5G5Operation. The same request runs again in onResume, and
 * onGetG5G5Success fills the body, credit and code from its JSON reply. Each share handler first
 * logs an analytics event unless AzulApp.debug is set, then passes a message built from the
 * referral text to a share method on the hosting activity. setUpActionBar builds the action bar
 * and is called from onCreateOptionsMenu and onResume.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

/**
 * Implements OnGetG5G5Listener so the fetch started in getOp and onResume reports back through
 * onGetG5G5Success or onGetG5G5Error.
 */
public class TasteBudFriendsInviteLandingFragment extends TasteBudFragment implements GetG5G5Operation.OnGetG5G5Listener  {


    /**
     * Bundle key under which newInstance stores the direct flag and setUpActionBar reads it back.
     */
    private static String direct_string = "direct";
    public TextView header,body,referral,credit,tc,textView4,textView7;
    public ImageButton emailBtn,fbBtn,twitterBtn;
    public LinearLayout smsBtn , contactBtn;
    private TextView tv_title;
    private ImageButton ib_left;
    private Button bt_right;
    private View v_home;
    /**
     * SharedPreferences key read by getDeviceToken; this class only reads it and never writes it.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";

    public TasteBudFriendsInviteLandingFragment() {

    }

    /**
     * Stores direct in the arguments Bundle, which survives the fragment being re-created, unlike
     * constructor fields; direct true hides the Up arrow in setUpActionBar.
     */
    public static TasteBudFriendsInviteLandingFragment newInstance(boolean direct) {
        TasteBudFriendsInviteLandingFragment fragment = new TasteBudFriendsInviteLandingFragment();
        Bundle args = new Bundle();
        args.putBoolean(direct_string, direct);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to container because the framework adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.frag_friend_landing_v2, container, false);
        body = (TextView)view.findViewById(R.id.body_text);
        // Enables onCreateOptionsMenu, which is where setUpActionBar builds the action bar.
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
        TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setTypeface(application.azulFonts.avenirDemiBold);

        // Tapping the terms text opens the terms page in whatever app handles a VIEW intent for
        // that web address.
        tc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.promo-app.example/g5g5tsandcs"));
                startActivity(i);
            }
        });


        contactBtn = (LinearLayout)view.findViewById(R.id.contact_btn);
        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is read from the referral view at click time, so it reflects any later
                // update from onGetG5G5Success; it is upper-cased in the message.
                String msg = "Hey fellow foodie! Check out this app TasteBud that lets you save 25%-50% at local restaurants depending on when you eat. Use my promo code, \"" + referral.getText().toString().toUpperCase() + "\" to get $5 off your first purchase. Get the app at www.promo-app.example !";


                // Analytics are skipped in debug builds; with no signed-in user a fixed User_ID
                // value is sent so the event still carries that key.
                if (!AzulApp.debug) {
                    Map<String, String> params = new HashMap<String, String>();
                    if (activity.application.getCurrentUser() == null)
                        params.put("User_ID", "-678");
                    else
                        params.put("User_ID", "" + activity.application.getCurrentUser().getUserId());
                    params.put("device_token", getDeviceToken());
                    FlurryAgent.logEvent("Free_meals_email_click", params);
                }

                // The contact_btn tile shares through the activity's email path, matching the
                // email event logged above.
                activity.shareG5G5Email(msg);
            }
        });


        // Shows the current user's code at once; with no user a no-internet toast appears, and the
        // code view keeps its layout text until onGetG5G5Success supplies a code.
        if (application.getCurrentUser() != null)
            referral.setText(application.getCurrentUser().getReferral_code());
        else
            Toast.makeText(getActivity(), activity.getApplicationContext().getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();

        smsBtn = (LinearLayout) view.findViewById(R.id.smsBtn);
        smsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!AzulApp.debug) {
                    Map<String, String> params = new HashMap<String, String>();
                    if (activity.application.getCurrentUser() == null)
                        params.put("User_ID", "-678");
                    else
                        params.put("User_ID", "" + activity.application.getCurrentUser().getUserId());
                    params.put("device_token", getDeviceToken());
                    FlurryAgent.logEvent("Free_meals_text_click", params);
                }

                String msg = "First round on me! Get the app promo-app.example and use my promo code \"" + referral.getText().toString().toUpperCase() + "\" for $5.00 off your first purchase at local restaurants.";
                activity.shareG5G5SMS(msg);
            }
        });
        // The layout's Contacts tile is Azul's (FriendsInviteLandingFragment); this screen has none.
        ((View) view.findViewById(R.id.email_btn).getParent()).setVisibility(View.GONE);

        // This text opens the Twitter/Facebook chooser instead of sharing directly; the event here
        // records the chooser opening, and select logs the network that was picked.
        textView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!AzulApp.debug) {
                    Map<String, String> params = new HashMap<String, String>();
                    if (application.getCurrentUser() == null)
                        params.put("User_ID", "-678");
                    else
                        params.put("User_ID", "" + application.getCurrentUser().getUserId());
                    params.put("device_token", getDeviceToken());
                    FlurryAgent.logEvent("Free_meals_social", params);
                }

                showChoices();
            }
        });

        // Starts the first fetch of invite data; the results come back through onGetG5G5Success.
        getOp();

        return view;
    }


    /**
     * Rebuilds the action bar with a fresh custom view on each call: it is shown without
     * animation, the default title is hidden in favour of a centered Invite label, and the side
     * buttons and home view are hidden. The Up arrow appears only when direct is false, and with
     * no arguments direct defaults to false, so the arrow shows.
     */
    public void setUpActionBar() {
        setHasOptionsMenu(true);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setShowHideAnimationEnabled(false);
        actionBar.show();
        actionBar.setElevation(10);
        boolean direct = false;
        Bundle bundle = getArguments();
        if(bundle != null) {
            direct = getArguments().getBoolean(direct_string, false);
        }
        if(!direct) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View mCustomView = inflater.inflate(R.layout.actionbar_visa_express, null);
        actionBar.setBackgroundDrawable(new ColorDrawable(0xFFFF9933));
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);

        bt_right = (Button)mCustomView.findViewById(R.id.bt_right);
        bt_right.setVisibility(View.GONE);

        ib_left = (ImageButton)mCustomView.findViewById(R.id.ib_left);
        ib_left.setVisibility(View.GONE);

        tv_title = (TextView)mCustomView.findViewById(R.id.tv_title);
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setText("Invite");
        tv_title.setTypeface(application.azulFonts.avenirMedium);

        v_home = mCustomView.findViewById(R.id.v_home);
        v_home.setVisibility(View.GONE);
    }

    /**
     * Returns the stored device id, or an empty string when the fragment has no activity or the
     * preference was never set; either way the analytics events still get a device_token entry.
     */
    public String getDeviceToken() {
        String deviceID = "";
        if (activity != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            deviceID = sp.getString(DEVICE_ID, "");
        }
        return deviceID;
    }


    /**
     * Labels for the chooser; their order fixes the index that select receives, 0 for Twitter and
     * anything else for Facebook.
     */
    private String[] args = new String[] { "Twitter", "Facebook"};

    /**
     * Copies args into a list and then into the CharSequence array that setItems needs. Tapping a
     * row passes its position to select, so Facebook at position 1 reaches select's else branch;
     * the dialog is then dismissed.
     */
    void showChoices() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        List schools = new ArrayList();

        for (int i=0; i<args.length; i++ ) {
            String relationship = args[i];
            schools.add(relationship);
        }
        CharSequence[] cs = (CharSequence[]) schools.toArray(new CharSequence[schools.size()]);

        builder.setTitle("Share your code");
        builder.setItems(cs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                select(item);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Logs the chosen network unless debugging, then hands a message to the activity's matching
     * share method; only 0 is tested, so any other index is treated as Facebook.
     */
    void select(int i) {
        if(i == 0){

            if (!AzulApp.debug){
                Map<String, String> params = new HashMap<String, String>();
                if (activity.application.getCurrentUser() == null)
                    params.put("User_ID", "-678");
                else
                    params.put("User_ID", "" + activity.application.getCurrentUser().getUserId());
                params.put("device_token", getDeviceToken());
                FlurryAgent.logEvent("Share_Promo_Code_Twitter", params);
            }
            String msg = "Use my @PromoApp promo code \"" + referral.getText().toString().toUpperCase() + "\" and get $5 off your first TasteBud purchase. Get app at students.promo-app.example.";

            activity.shareG5G5Twitter(msg);

        }else{
            if (!AzulApp.debug){
                Map<String, String> params = new HashMap<String, String>();
                if (activity.application.getCurrentUser() == null)
                    params.put("User_ID", "-678");
                else
                    params.put("User_ID", "" + activity.application.getCurrentUser().getUserId());
                params.put("device_token", getDeviceToken());
                FlurryAgent.logEvent("Share_Promo_Code_Facebook", params);
            }
            String msg = "FB Message";
            activity.shareG5G5Fb(msg);

        }
    }

    /**
     * Building the action bar here ties it to menu creation, which setHasOptionsMenu(true) in
     * onCreateView turns on.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.setUpActionBar();
    }


    /**
     * Requests invite data for the user id kept in Memory, sending the id as a string.
     */
    public void getOp(){
        int userId = Memory.getInstance(application).getUserId();

        GetG5G5Operation getOp = new GetG5G5Operation(application,
                "" + userId,
                this);
        getOp.execute();
    }

    @Override
    public void onStart() {
        super.onStart();

    }



    /**
     * Hides the action bar and makes its old custom view transparent, then rebuilds and shows the
     * bar only when this fragment is the one in content_frame, so an instance in the background
     * leaves the bar hidden. It then fetches invite data again, so each resume refreshes the
     * credit and code.
     */
    public void onResume() {
        super.onResume();

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar.getCustomView() != null)
            actionBar.getCustomView().setAlpha(0.0f);
        actionBar.hide();

        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFrag != null && currentFrag instanceof TasteBudFriendsInviteLandingFragment) {
            setUpActionBar();
        }

        int userId = Memory.getInstance(application).getUserId();

        GetG5G5Operation getOp = new GetG5G5Operation(application,
                "" + userId,
                this);
        getOp.execute();
    }

    @Override
    public String getTitle() {
        return "Free Meals";
    }



    @Override
    public void onGetG5G5Success(JSONObject user) {
        try {

            // does header exist ??
            if(user.has("header")){
                // The header becomes the screen title through TasteBudFragment rather than through
                // a view in this layout.
                super.setTitle(user.getString("header"));
            }

            // does body exist ??
            if(user.has("body")){
                body.setVisibility(View.VISIBLE);
                body.setText( user.getString("body") );
            }

            if(user.has("azul_credit")){
                credit.setVisibility(View.VISIBLE);
                // The value is divided by 100 before display: 1250 becomes 12.5 and is shown as
                // "TasteBud Credit: $12.50 " with a trailing space.
                double money = Double.valueOf(user.getDouble("azul_credit") / 100) ;
                credit.setText("TasteBud Credit: " + String.format("$%.02f ", money));
            }

            // does referral_code exist ??
            if(user.has("referral_code")){
                referral.setVisibility(View.VISIBLE);
                // Upper-cased here too, matching how the share messages upper-case the code.
                referral.setText(user.getString("referral_code").toUpperCase());
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onGetG5G5Error(String error) {

    }
}
