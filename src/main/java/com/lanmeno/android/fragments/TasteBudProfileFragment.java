/*
 * Shows the signed-in user's profile and lets them edit name, phone, email and the push setting,
 * open location settings and info screens, or log out. Each onStart calls initFragment, which
 * looks up the views, fills them from the application's current user unless an edit is in
 * progress, and wires the touch handlers. onCreateOptionsMenu builds the action bar, and its right
 * button drives toggleEditable; leaving edit mode copies the form into the current user and runs
 * UpdateUserOperation, whose success or error callback resets the form. Logging out clears local
 * vouchers and rating preferences, calls logout(), then runs TempUserOperation, whose callbacks
 * report the result.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.TempUserOperation;
import com.lanmeno.android.asyncTasks.UpdateUserOperation;
import com.lanmeno.android.model.VoucherDB;
import com.lanmeno.android.util.DateUtil;
import com.lanmeno.android.util.RateThisApp;
import com.lanmeno.android.util.User;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Gets its own UpdateUserOperation and TempUserOperation results through the listener interfaces
 * it implements, since it passes itself to both operations.
 */
public class TasteBudProfileFragment extends TasteBudFragment
        implements DatePickerDialog.OnDateSetListener, LocationListener, UpdateUserOperation.OnUserUpdateListener, View.OnClickListener, TempUserOperation.OnTempUserListener{

    private static final String TAG = ProfileFragment.class.getSimpleName();

    private EditText eLastName, eFirstName, eEmail, ePhone;
    private byte genderSelection;
    private String beforeName;
    private CheckBox checkBox;
    private TextView tv_profile_location;
    private TextView firstNameTitle, lastNameTitle, phoneTitle, emailTitle, pushTitle, textViewAdvanced;
    private TextView privacyTitle, termsTitle,  signOutTitle, signOutTitle1;

    private LinearLayout location_container, sign_out_container, sign_out_container1, terms_container, advanced_container;
    private LinearLayout  profile0, profile1;
    /**
     * Read again from the application in initFragment and onResume, while saveProfile writes
     * through application.getCurrentUser() directly.
     */
    private User mUser;

    private FragmentManager fragManager;
    private String birthday;
    private View v_home;
    /**
     * True only when the user's push_enabled equals 1, so any other stored value shows the box
     * unchecked.
     */
    private boolean push;
    /**
     * The edit menu item, assigned only when the inflated menu contains mi_main_edit.
     */
    private MenuItem menuItem;
    AlertDialog dialog;


    private ImageButton ib_left;
    /**
     * Assigned only in setUpActionBar, so toggleEditable and onUserUpdateSuccess need the options
     * menu to have been created first.
     */
    private Button bt_right;
    private TextView tv_title;
    /**
     * True while the form is open for editing. It starts false, so a new fragment opens read-only,
     * and it is flipped only by toggleEditable.
     */
    boolean editable;
    /**
     * Gates the location row so that only the first touch after an initFragment call can open the
     * system settings.
     */
    private boolean showLocation = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called, so the custom action bar and its Edit
        // button would never be installed.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        initFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // findItem is checked first because the menu may not contain these items, and calling
        // setVisible on a missing item would throw.
        if (menu.findItem(R.id.mi_main_edit) != null)
            menuItem =  menu.findItem(R.id.mi_main_edit).setVisible(true);
        if (menu.findItem(R.id.dropdown) != null)
             menu.findItem(R.id.dropdown).setVisible(false);
        // Runs on every menu creation and inflates a fresh custom view, so bt_right is replaced
        // each time and loses its earlier state.
        setUpActionBar();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void setUpActionBar(){
        ActionBar actionBar =  activity.getSupportActionBar();
        actionBar.setElevation(10);
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        View mCustomView = LayoutInflater.from(activity).inflate(R.layout.actionbar_visa_express, null);
        actionBar.setBackgroundDrawable(new ColorDrawable(0xFFFF9933));
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
        bt_right = (Button) mCustomView.findViewById(R.id.bt_right);
        bt_right.setTransformationMethod(null);
        bt_right.setText("Edit");
        bt_right.setTypeface(application.azulFonts.avenirRegular);
        bt_right.setTransformationMethod(null);
        ib_left  = (ImageButton)mCustomView.findViewById(R.id.ib_left);
        ib_left.setVisibility(View.GONE);
        tv_title  = (TextView)mCustomView.findViewById(R.id.tv_title);
        tv_title.setText("Profile");
        tv_title.setTypeface(application.azulFonts.avenirMedium);
        // The argument passed here is ignored: toggleEditable flips editable, so Edit opens the
        // form and Done closes it and saves.
        bt_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditable(false);
            }
        });
    }

    /**
     * - Init Class variables
     * - Loads user profile data of the current user
     * - Initializes all View components
     */
    public void initFragment() {
        setHasOptionsMenu(true);
        lastNameTitle = (TextView) getView().findViewById(R.id.textViewLastName);
        firstNameTitle = (TextView) getView().findViewById(R.id.textViewFirstName);
        phoneTitle = (TextView) getView().findViewById(R.id.textViewPhone);
        emailTitle = (TextView) getView().findViewById(R.id.textViewEmail);
        pushTitle = (TextView) getView().findViewById(R.id.textViewPush);
        termsTitle  = (TextView) getView().findViewById(R.id.textViewTerms);
        privacyTitle = (TextView) getView().findViewById(R.id.textViewPrivacy);
        signOutTitle  = (TextView) getView().findViewById(R.id.textViewSignOut);
        signOutTitle1  = (TextView) getView().findViewById(R.id.textViewSignOut1);
        textViewAdvanced   = (TextView) getView().findViewById(R.id.textViewAdvanced);
        tv_profile_location = (TextView) getView().findViewById(R.id.tv_profile_location);

        eLastName = (EditText) getView().findViewById(R.id.editTextLastName);
        eFirstName = (EditText) getView().findViewById(R.id.editTextFirstName);
        ePhone = (EditText) getView().findViewById(R.id.editTextPhone);
        eEmail = (EditText) getView().findViewById(R.id.editTextEmail);


        sign_out_container = (LinearLayout) getView().findViewById(R.id.sign_out_container);
        sign_out_container1 = (LinearLayout) getView().findViewById(R.id.sign_out_container1);
        location_container = (LinearLayout) getView().findViewById(R.id.location_container);
        terms_container = (LinearLayout) getView().findViewById(R.id.terms_container);
        advanced_container = (LinearLayout) getView().findViewById(R.id.advanced_container);
        profile0 = (LinearLayout) getView().findViewById(R.id.profile0);
        profile1 = (LinearLayout) getView().findViewById(R.id.profile1);


        // Fields follow editable, so an edit in progress survives a restart.
        eLastName.setEnabled(editable);
        eFirstName.setEnabled(editable);
        ePhone.setEnabled(editable);
        eEmail.setEnabled(editable);;

        checkBox = (CheckBox)getView().findViewById(R.id.checkBox);
        checkBox.setEnabled(editable);



        // If there is no current user, the fields keep whatever text they already had and only a
        // toast is shown.
        mUser = application.getCurrentUser();

        if (mUser != null) {

            push= false;
            if(mUser.getPush_enabled() == 1){ push = true; }
            // While editing, the text fields and checkbox are left alone so that a restart during
            // an edit keeps what the user typed.
            if (!editable) {
                checkBox.setChecked(push);

                eLastName.setText(mUser.getLastname());
                eFirstName.setText(mUser.getFirstname());
                ePhone.setText(mUser.getPhoneNum());
                eEmail.setText(mUser.getEmail());
            }


            genderSelection = -1;
            try {
                String dob = mUser.getDob();
                if (dob != null) {
                    SimpleDateFormat formatIso = new SimpleDateFormat(DateUtil.FORMAT_DATE_DOB);
                    SimpleDateFormat formatDob = new SimpleDateFormat(DateUtil.FORMAT_DOB);
                    Date date = (formatIso.parse(dob));
                    dob = formatDob.format(date);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else{
            // Runs when there is no current user; the view setup and listeners below are still
            // applied.
            Toast.makeText(getActivity(), activity.getApplicationContext().getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();
        }

        // These touch listeners return true, so they consume every event of a gesture. The view's
        // own click handling never runs, so the handler is called only on ACTION_UP, once per
        // tap.
        terms_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    termsClick();
                }

                return true;
            }
        });

        textViewAdvanced.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    advancedClick();
                }

                return true;
            }
        });

        // Reset on every onStart, so coming back from location settings allows one more tap.
        showLocation = false;
        location_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // The flag is set on the first event seen, whatever its kind, and settings open
                // only if that event is ACTION_DOWN; later events of the gesture are consumed and
                // do nothing.
                if(!showLocation) {
                    showLocation = true;
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        gotoLocationSettings();
                    }
                }
                    return true;
            }
        });


        sign_out_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Called for every event of the gesture (down, move, up); logoutPopup's showPopUp
                // flag makes sure only one dialog is shown.
                logoutPopup();
                return true;
            }
        });

        sign_out_container1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                logoutPopup();
                return true;
            }
        });


        sign_out_container.setOnClickListener(this);
        sign_out_container1.setOnClickListener(this);
        advanced_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advancedClick();
            }
        });

        setFonts();
        // Chooses between two layouts by purchase count: with 2 purchases profile1 is shown and
        // profile0 hidden, while with 3 or more it is the other way round.
        if(application.getPurchases() < 3){
            profile0.setVisibility(View.GONE);
            profile1.setVisibility(View.VISIBLE);
        }
        else{
            profile0.setVisibility(View.VISIBLE);
            profile1.setVisibility(View.GONE);
        }


        screenSizeInches();
        // Because this runs at the end of each onStart, returning from the system location screen
        // refreshes the row label.
        checkIfLocationEnabled();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The Up button hides the shared action bar before popping, so the screen underneath does
        // not inherit this custom bar. The item is still passed to super afterwards.
        if (menuItem.getItemId() == android.R.id.home) {
            ActionBar actionBar =  activity.getSupportActionBar();
            actionBar.hide();
            getFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void gotoLocationSettings(){
        // Opens the system location source settings screen, since this fragment only reports the
        // setting and does not change it.
        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(callGPSSettingIntent, 90909);
    }

    public void checkIfLocationEnabled(){

        // Guards against being called when the fragment has no host activity, because the content
        // resolver comes from it.
        if (activity != null) {

                int locationMode = 0;
                String locationProviders;
                // From KitKat on, the state is read from LOCATION_MODE; older releases only
                // provide the list of allowed providers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        // If the setting is missing, locationMode stays 0, which equals
                        // LOCATION_MODE_OFF, so the row reads "Enable Location".
                        locationMode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE);
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }

                    if(locationMode != Settings.Secure.LOCATION_MODE_OFF){
                        tv_profile_location.setText("Disable Location");
                    }
                    else{tv_profile_location.setText("Enable Location");}

                }else{
                    locationProviders = Settings.Secure.getString(activity.getContentResolver(),
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    // An empty or null provider list means location is off; any listed provider,
                    // such as "gps", gives "Disable Location".
                    if (!TextUtils.isEmpty(locationProviders)) {tv_profile_location.setText("Disable Location"); } else { tv_profile_location.setText("Enable Location"); }
                }
            }
        }

        public void screenSizeInches(){
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width=dm.widthPixels;
        int height=dm.heightPixels;
        int dens=dm.densityDpi;
        double wi=(double)width/(double)dens;
        double hi=(double)height/(double)dens;
        double x = Math.pow(wi,2);
        double y = Math.pow(hi,2);
        double screenInches = Math.sqrt(x+y);
        }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a user object that may have been replaced while the fragment was paused.
        mUser = application.getCurrentUser();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

    }


    private void saveProfile() {
        try {
            // The progress indicator is hidden again on every exit: in the catch block below, or
            // in onUserUpdateSuccess or onUserUpdateError.
            showProgress();
            // The form values are written into the object that application.getCurrentUser()
            // returns before the operation starts, which is the application this operation is
            // given.
            application.getCurrentUser().setFirstname(eFirstName.getText().toString());
            application.getCurrentUser().setLastname(eLastName.getText().toString());
            application.getCurrentUser().setPhoneNum(ePhone.getText().toString());
            application.getCurrentUser().setEmail(eEmail.getText().toString());

            // Stored as 1 or 0, the same encoding initFragment reads back when it sets the
            // checkbox.
            if(checkBox.isChecked()){
                application.getCurrentUser().setPush_enabled(1);
            }else {
                application.getCurrentUser().setPush_enabled(0);
            }

            UpdateUserOperation updateUserOperation = new UpdateUserOperation(application, this);
            // The result arrives later through onUserUpdateSuccess or onUserUpdateError, because
            // this fragment is passed as the listener.
            updateUserOperation.execute();
        } catch (Exception e) {
            // Here editable is already false, having been set by toggleEditable before the save,
            // so this flips it back to true and reopens the form without saving again.
            toggleEditable(true);
            e.printStackTrace();
            hideProgress();
        }
    }

    @Override
    public void onUserUpdateSuccess() {
        // Sets the button back to "Edit" and disables the fields; editable already went false in
        // toggleEditable before the save, so the next tap will open the form again.
        bt_right.setText("Edit");
        Toast.makeText(getActivity(), getString(R.string.success_profile_update), Toast.LENGTH_LONG).show();
        hideProgress();
        eLastName.setEnabled(false);
        eFirstName.setEnabled(false);
        ePhone.setEnabled(false);
        eEmail.setEnabled(false);
        checkBox.setEnabled(false);
    }

    @Override
    public void onUserUpdateError() {
        // Because editable is false at this point, the toggle reopens the form so the user can
        // correct it and press Done to try again.
        toggleEditable(true);
        Toast.makeText(getActivity(), getString(R.string.e_profile_update_failed), Toast.LENGTH_LONG).show();
        hideProgress();
    }


    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public void setFonts() {
        lastNameTitle.setTypeface(application.azulFonts.avenirRegular);
        firstNameTitle.setTypeface(application.azulFonts.avenirRegular);
        emailTitle.setTypeface(application.azulFonts.avenirRegular);
        pushTitle.setTypeface(application.azulFonts.avenirRegular);
        phoneTitle.setTypeface(application.azulFonts.avenirRegular);
        termsTitle.setTypeface(application.azulFonts.avenirRegular);
        signOutTitle.setTypeface(application.azulFonts.avenirRegular);
        signOutTitle1.setTypeface(application.azulFonts.avenirRegular);
        textViewAdvanced.setTypeface(application.azulFonts.avenirRegular);

        eLastName.setTypeface(application.azulFonts.avenirRegular);
        eFirstName.setTypeface(application.azulFonts.avenirRegular);
        ePhone.setTypeface(application.azulFonts.avenirRegular);
        eEmail.setTypeface(application.azulFonts.avenirRegular);

        tv_profile_location.setTypeface(application.azulFonts.avenirRegular);
    }

    @Override
    public void onClick(View view) {
        // Builds the same log-out confirmation as logoutPopup but without the showPopUp guard, so
        // each call shows a new dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Log Out")
                .setMessage("Are you sure you wish to log out?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Local vouchers and rating preferences are cleared before the null check,
                        // so they are removed even when the rest of the log-out is skipped.
                        VoucherDB.getInstance(getActivity()).deleteAll();
                        RateThisApp.clearSharedPreferences(activity.getApplicationContext());
                        if(activity.application != null) {
                            activity.gotoOffersFragment();
                            logout();
                            // The temp-user request starts only after logout(), and its outcome is
                            // reported through onTempUserSuccess or onTempUserError.
                            TempUserOperation tempUserOp = new TempUserOperation(activity.application, TasteBudProfileFragment.this);
                            tempUserOp.execute();
                        }
                    }
                })
                .setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private boolean showPopUp = false;
    /**
     * Touches arrive several times per gesture, so showPopUp lets only the first one build a
     * dialog. Either button, or cancelling the dialog, clears it again.
     */
    void logoutPopup(){
        if(!showPopUp) {
            showPopUp = true;
            new AlertDialog.Builder(activity)
                    .setTitle("Log Out")
                    .setMessage("Are you sure you wish to log out?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            VoucherDB.getInstance(getActivity()).deleteAll();
                            RateThisApp.clearSharedPreferences(activity.getApplicationContext());
                            // The flag is cleared before navigation and log-out, so a later touch
                            // can open the dialog again even if a later step throws.
                            showPopUp = false;
                            if(activity.application != null) {
                                activity.gotoOffersFragment();
                                logout();
                                TempUserOperation tempUserOp = new TempUserOperation(activity.application, TasteBudProfileFragment.this);
                                tempUserOp.execute();
                            }
                        }
                    })
                    .setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showPopUp = false;
                            dialog.dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showPopUp = false;
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Logs out the application session, updates the menu for the logged-out state, resets the
     * purchase count, and sets a flag on the activity recording that the log-out came from this
     * screen.
     */
    void logout(){
        activity.application.logOut();
        activity.updateMenu(false);
        application.resetPurchasese();
        activity.logoutFromProfile= true;
    }

    @Override
    public void onTempUserSuccess(int tempId) {
        // logout() runs a second time here, after the temp user request succeeds, and is then
        // followed by the success toast.
        logout();
        Toast.makeText(activity, activity.getString(R.string.success_logged_out), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the activity's goToBackground flag each time this fragment pauses.
        activity.goToBackground = false;

        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);



        // If this fragment is still the one in content_frame when paused, the whole back stack is
        // popped; with a null name and POP_BACK_STACK_INCLUSIVE, every entry is removed.
        if(currentFrag instanceof TasteBudProfileFragment){
            if(getFragmentManager() != null)
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    @Override
    public void onTempUserError(String error) {

        // Only reports the failure: vouchers, preferences and the first logout() were already
        // handled before the request started.
        Toast.makeText(activity, activity.getString(R.string.e_log_out_failed), Toast.LENGTH_SHORT).show();
    }

    public void toggleEditable(boolean saved){
        // The current value decides the direction, not the argument: false to true opens the form,
        // true to false closes it and saves.
        editable = !editable;
        eLastName.setEnabled(editable);
        eFirstName.setEnabled(editable);
        eEmail.setEnabled(editable);
        ePhone.setEnabled(editable);
        checkBox.setEnabled(editable);
        // The text colour shows the mode: one grey while editing and another while read-only, and
        // the button label becomes "Done" or "Edit" to match.
        if(editable)
        {
            eLastName.setTextColor(Color.parseColor("#404040"));
            eFirstName.setTextColor(Color.parseColor("#404040"));
            eEmail.setTextColor(Color.parseColor("#404040"));
            ePhone.setTextColor(Color.parseColor("#404040"));
            bt_right.setText("Done");
        }
        else{
            eLastName.setTextColor(Color.parseColor("#a6a6a6"));
            eFirstName.setTextColor(Color.parseColor("#a6a6a6"));
            eEmail.setTextColor(Color.parseColor("#a6a6a6"));
            ePhone.setTextColor(Color.parseColor("#a6a6a6"));
            bt_right.setText("Edit");
            // Last, so a save that fails and turns editing back on keeps the editable look.
            saveProfile();
        }
    }

    void termsClick(){
        // The terms row opens TasteBudHowItWorksFragment, added through the activity's addFragment
        // helper.
        activity.addFragment(new TasteBudHowItWorksFragment(), true);
    }
    void advancedClick(){
        activity.addFragment(new TasteBudAdvancedFragment(), true);
    }

    void privacyClick(){
        // Adds the fragment built by PrivacyFragment.newInstance(true) through the same activity
        // helper as the other rows.
        activity.addFragment(PrivacyFragment.newInstance(true), true);
    }

    @Override
    public String getTitle() {
        return "Settings";
    }
}
