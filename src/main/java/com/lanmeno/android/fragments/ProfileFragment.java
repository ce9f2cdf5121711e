/*
 * Shows the current user's profile (last and first name, phone, email, push flag) in fields that
 * stay read-only until toggleEditable flips the editable flag; flipping it back copies the field
 * values into the application's current user and starts UpdateUserOperation, whose success or
 * error callback sets the fields and menu title again. initFragment runs on every onStart: it
 * binds the views, fills them from the current user, wires the touch and click listeners, picks
 * one of two profile layouts by purchase count, and labels the location row from the system
 * setting. Sign-out goes through a confirmation dialog that clears vouchers and rating
 * preferences, swaps in NewBrowseDealsFragment, calls logout and starts a TempUserOperation whose
 * success calls logout a second time. The menuItem field is only set in onCreateOptionsMenu, so
 * toggleEditable and the update callbacks need the options menu to have been created first.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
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
 * Acts as listener for the profile update, the temporary-user request after logout, sign-out
 * clicks, date picking and location updates; the date and location callbacks have empty bodies.
 */
public class ProfileFragment extends AzulFragment implements DatePickerDialog.OnDateSetListener, LocationListener, UpdateUserOperation.OnUserUpdateListener, View.OnClickListener, TempUserOperation.OnTempUserListener {

    private final static String TAG = ProfileFragment.class.getSimpleName();
    private User mUser;
    private FragmentManager fragManager;
    private EditText eLastName, eFirstName, ePhone, eEmail;
    private CheckBox checkBox;
    /**
     * True only when the user's push_enabled value is exactly 1; used to set the checkbox when the
     * fields are not being edited.
     */
    private boolean push;
    private String beforeName;
    private byte genderSelection;
    private String birthday;
    /**
     * Set while a logoutPopup dialog is open, cleared by either button or by cancelling.
     */
    private boolean showPopUp = false;
    private TextView tv_profile_location;
    /**
     * Guards the location row so one touch sequence opens the settings screen once; initFragment
     * resets it on every onStart.
     */
    private boolean showLocation = false;
    private TextView lastNameTitle, firstNameTitle, phoneTitle, emailTitle, pushTitle, termsTitle, privacyTitle, signOutTitle, signOutTitle1, textViewAdvanced;
    private LinearLayout sign_out_container, sign_out_container1, location_container, terms_container, advanced_container;
    LinearLayout profile0, profile1;

    /**
     * Starts false, so fields open read-only; it is a field rather than a local so it survives
     * onStart and initFragment can tell whether an edit is in progress.
     */
    boolean editable;

    /**
     * Null until onCreateOptionsMenu runs; toggleEditable and onUserUpdateSuccess dereference it.
     */
    MenuItem menuItem;

    AlertDialog dialog;

    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);

    }

    @Override
    public void onStart() {
        super.onStart();
        initFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is looked up in a menu built elsewhere; here the edit item is shown and the
        // dropdown item hidden for this screen.
        menuItem = menu.findItem(R.id.mi_main_edit);
        menuItem.setVisible(true);
        menu.findItem(R.id.dropdown).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Needs getView() to be non-null, so it can only run after onCreateView; since onStart calls
     * it each time the fragment starts, every view lookup and listener is set again on each start.
     */
    public void initFragment() {
        setHasOptionsMenu(true);

        lastNameTitle = (TextView) getView().findViewById(R.id.textViewLastName);
        firstNameTitle = (TextView) getView().findViewById(R.id.textViewFirstName);

        phoneTitle = (TextView) getView().findViewById(R.id.textViewPhone);
        emailTitle = (TextView) getView().findViewById(R.id.textViewEmail);
        pushTitle = (TextView) getView().findViewById(R.id.textViewPush);
        termsTitle = (TextView) getView().findViewById(R.id.textViewTerms);
        privacyTitle = (TextView) getView().findViewById(R.id.textViewPrivacy);
        signOutTitle = (TextView) getView().findViewById(R.id.textViewSignOut);
        signOutTitle1 = (TextView) getView().findViewById(R.id.textViewSignOut1);
        textViewAdvanced = (TextView) getView().findViewById(R.id.textViewAdvanced);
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

        // Fields follow editable and start read-only; toggleEditable is the only method that changes it.
        eLastName.setEnabled(editable);
        eFirstName.setEnabled(editable);
        ePhone.setEnabled(editable);
        eEmail.setEnabled(editable);

        checkBox = (CheckBox) getView().findViewById(R.id.checkBox);
        checkBox.setEnabled(editable);

        // A null user leaves every field empty and only shows the no-internet toast, while the
        // listeners below are still wired.
        mUser = application.getCurrentUser();

        if (mUser != null) {

            push = false;
            if (mUser.getPush_enabled() == 1) {
                push = true;
            }
            // Text is only loaded when no edit is in progress, so values typed before the fragment
            // stopped and restarted are not overwritten by the stored user.
            if (!editable) {
                checkBox.setChecked(push);

                eLastName.setText(mUser.getLastname());
                eFirstName.setText(mUser.getFirstname());
                ePhone.setText(mUser.getPhoneNum());
                eEmail.setText(mUser.getEmail());
            }

            genderSelection = -1;

            try {
                final String dob = mUser.getDob();
                if (dob != null) {
                    final SimpleDateFormat formatIso = new SimpleDateFormat(DateUtil.FORMAT_DATE_DOB);
                    final SimpleDateFormat formatDob = new SimpleDateFormat(DateUtil.FORMAT_DOB);
                    final Date date = formatIso.parse(dob);
                    formatDob.format(date);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } else {
            Toast.makeText(getActivity(), activity.getApplicationContext().getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();
        }

        // Returning true consumes every event; the action runs only on ACTION_UP, so a press that
        // is lifted triggers it once.
        terms_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    termsClick();
                }
                return true;
            }
        });
        textViewAdvanced.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    advancedClick();
                }
                return true;
            }
        });

        // Resetting here re-arms the location row each time the fragment starts again, for example
        // on returning from the settings screen.
        showLocation = false;

        // Only the first touch opens the location settings
        location_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!showLocation) {
                    showLocation = true;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        gotoLocationSettings();
                    }
                }
                return true;
            }
        });

        // This runs for every event in a touch (down, moves, up) and returns true, so one gesture
        // calls logoutPopup several times and the view's own click handling, including the click
        // listener set below, is not reached by touch.
        sign_out_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                logoutPopup();
                return true;
            }
        });

        sign_out_container1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                logoutPopup();
                return true;
            }
        });

        // These click listeners open the unguarded dialog in onClick, which differs from
        // logoutPopup in the flag passed to replaceFragment.
        sign_out_container.setOnClickListener(this);
        sign_out_container1.setOnClickListener(this);
        advanced_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advancedClick();
            }
        });


        setFonts();

        // Fewer than three purchases shows profile1 and hides profile0; for example 2 purchases
        // shows profile1, and 3 or more shows profile0.
        if (application.getPurchases() < 3) {
            profile0.setVisibility(View.GONE);
            profile1.setVisibility(View.VISIBLE);
        } else {
            profile0.setVisibility(View.VISIBLE);
            profile1.setVisibility(View.GONE);
        }

        screenSizeInches();
        checkIfLocationEnabled();

    }


    public void gotoLocationSettings() {
        Intent callGPSSettingIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // No result handler is in this class; the row label is refreshed when onStart runs
        // initFragment again after the settings screen closes.
        startActivityForResult(callGPSSettingIntent, 90909);
    }

    /**
     * On API 19 and above it reads LOCATION_MODE, treating a missing setting as off; below that it
     * reads the allowed-providers list, where any non-empty value counts as on. The label offers
     * the opposite of the current state, so location that is on reads "Disable Location".
     */
    public void checkIfLocationEnabled() {
        if (activity != null) {

            int locationMode;
            String locationProviders;

            if (Build.VERSION.SDK_INT >= 19) {
                try {
                    locationMode = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE);

                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                    locationMode = Settings.Secure.LOCATION_MODE_OFF;
                }
                if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                    tv_profile_location.setText("Disable Location");
                } else {
                    tv_profile_location.setText("Enable Location");
                }
            } else {
                locationProviders = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                if (!TextUtils.isEmpty(locationProviders)) {
                    tv_profile_location.setText("Disable Location");
                } else {
                    tv_profile_location.setText("Enable Location");
                }
            }
        }
    }

    public void screenSizeInches() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int dens = dm.densityDpi;
        double wi = (double) width / (double) dens;
        double hi = (double) height / (double) dens;

        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        double screenInches = Math.sqrt(x + y);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the cached user, while saveProfile writes through application.getCurrentUser()
        // directly rather than through this field.
        mUser = application.getCurrentUser();
    }

    @Override
    public void onDateSet(DatePicker dp, int year, int month, int day) {
    }

    /**
     * Copies the four fields and the checkbox into the application's current user object in place,
     * then starts UpdateUserOperation with this fragment as its listener. It is called from
     * toggleEditable after editable has become false, so if anything throws before the task
     * starts, toggleEditable(true) flips editable back to true, re-enabling the fields for another
     * try without calling saveProfile again.
     */
    private void saveProfile() {
        try {
            showProgress();

            application.getCurrentUser().setFirstname(eFirstName.getText().toString());
            application.getCurrentUser().setLastname(eLastName.getText().toString());
            application.getCurrentUser().setPhoneNum(ePhone.getText().toString());
            application.getCurrentUser().setEmail(eEmail.getText().toString());
            // Checked maps to 1 and unchecked to 0, the same encoding initFragment reads back.
            if (checkBox.isChecked()) {
                application.getCurrentUser().setPush_enabled(1);
            } else {
                application.getCurrentUser().setPush_enabled(0);
            }
            UpdateUserOperation updateUserOperation = new UpdateUserOperation(application, this);
            updateUserOperation.execute();
        } catch (Exception e) {
            toggleEditable(true);
            e.printStackTrace();
            hideProgress();
        }
    }

    /**
     * By the time this runs toggleEditable has already set editable to false and greyed the
     * fields; this confirms the read-only state, resets the title, and dismisses the progress
     * shown by saveProfile.
     */
    public void onUserUpdateSuccess() {
        menuItem.setTitle("Edit");
        Toast.makeText(getActivity(), getString(R.string.success_profile_update), Toast.LENGTH_LONG).show();
        hideProgress();

        eLastName.setEnabled(false);
        eFirstName.setEnabled(false);
        ePhone.setEnabled(false);
        eEmail.setEnabled(false);
        checkBox.setEnabled(false);
    }

    /**
     * Here editable is false after the save, so toggleEditable flips it to true: the fields become
     * enabled with the edit colour and the menu reads "Done", letting the user change the values
     * and save again.
     */
    public void onUserUpdateError() {
        toggleEditable(true);
        Toast.makeText(getActivity(), getString(R.string.e_profile_update_failed), Toast.LENGTH_LONG).show();
        hideProgress();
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
    public void onClick(View v) {
        new AlertDialog.Builder(activity)
                .setTitle("Log Out")
                .setMessage("Are you sure you wish to log out?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Local vouchers and rating preferences are cleared before the
                        // activity.application check, so they are removed even when that check
                        // fails.
                        VoucherDB.getInstance(getActivity()).deleteAll();
                        RateThisApp.clearSharedPreferences(activity.getApplicationContext());

                        if (activity.application != null) {

                            activity.replaceFragment(new NewBrowseDealsFragment(), true);

                            // logout runs here straight away and runs again in onTempUserSuccess
                            // once the temporary-user request succeeds.
                            logout();

                            TempUserOperation tempUserOp = new TempUserOperation(activity.application, ProfileFragment.this);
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

    /**
     * Reached from the touch listeners on the sign-out containers.
     */
    void logoutPopup() {
        // showPopUp keeps the stream of touch events from one gesture from stacking dialogs; the
        // two buttons and cancelling the dialog clear it.
        if (!showPopUp) {
            showPopUp = true;

            new AlertDialog.Builder(activity)
                    .setTitle("Log Out")
                    .setMessage("Are you sure you wish to log out?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            VoucherDB.getInstance(getActivity()).deleteAll();
                            RateThisApp.clearSharedPreferences(activity.getApplicationContext());

                            // The flag is cleared before the logout steps so a later touch can
                            // open the dialog again.
                            showPopUp = false;

                            if (activity.application != null) {

                                activity.replaceFragment(new NewBrowseDealsFragment(), false);

                                logout();

                                TempUserOperation tempUserOp = new TempUserOperation(activity.application, ProfileFragment.this);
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
     * Logs the application out, refreshes the activity menu with false, resets the purchase count
     * and sets the activity's logoutFromProfile flag; it can run twice per sign-out, once from the
     * dialog and once from onTempUserSuccess.
     */
    void logout() {
        activity.application.logOut();
        activity.updateMenu(false);
        application.resetPurchasese();

        activity.logoutFromProfile = true;

    }


    /**
     * The returned temporary user id is not used here; only logout and the success toast run.
     */
    public void onTempUserSuccess(int tempUserId) {
        logout();
        Toast.makeText(activity, activity.getString(R.string.success_logged_out), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each time this fragment pauses it clears the activity's goToBackground flag.
        activity.goToBackground = false;
    }

    /**
     * The message from the operation is not shown; a fixed log-out-failed string is used instead.
     */
    public void onTempUserError(String msg) {
        Toast.makeText(activity, activity.getString(R.string.e_log_out_failed), Toast.LENGTH_SHORT).show();
    }


    /**
     * Flips editable and applies it to the four fields and the checkbox. Going to true sets the
     * edit text colour and the "Done" title; going to false greys the text, sets "Edit" and saves,
     * so every call that ends editing starts an update request.
     */
    public void toggleEditable(boolean instance) {
        editable = !editable;

        eLastName.setEnabled(editable);
        eFirstName.setEnabled(editable);
        eEmail.setEnabled(editable);
        ePhone.setEnabled(editable);

        checkBox.setEnabled(editable);

        if (editable) {
            eLastName.setTextColor(Color.parseColor("#404040"));
            eFirstName.setTextColor(Color.parseColor("#404040"));
            eEmail.setTextColor(Color.parseColor("#404040"));
            ePhone.setTextColor(Color.parseColor("#404040"));
            menuItem.setTitle("Done");

        } else {
            // saveProfile shows progress and starts the update after the colours and title
            // change.
            eLastName.setTextColor(Color.parseColor("#a6a6a6"));
            eFirstName.setTextColor(Color.parseColor("#a6a6a6"));
            eEmail.setTextColor(Color.parseColor("#a6a6a6"));
            ePhone.setTextColor(Color.parseColor("#a6a6a6"));
            menuItem.setTitle("Edit");

            saveProfile();

        }

    }


    void termsClick() {
        activity.addFragment(new HowItWorksFragment(), true);
    }

    void advancedClick() {
        activity.addFragment(new AdvancedFragment(), true);
    }

    void privacyClick() {
        activity.addFragment(PrivacyFragment.newInstance(true), true);
    }


    @Override
    public String getTitle() {
        // Title this fragment reports for the screen header.
        return "Settings";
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


}
