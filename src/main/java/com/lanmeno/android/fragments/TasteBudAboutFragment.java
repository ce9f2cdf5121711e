/*
 * Shows an About screen with terms, privacy and a school row (hidden at start) under a custom
 * action bar titled About. Each start re-binds the layout views, resets the school list and
 * fetches schools in the background, and the fetch callback replaces the list. Choosing a school
 * in the dialog updates the label, the current user, default shared preferences and the push
 * installation, then starts a user update whose success starts a university update for the chosen
 * id. Pressing home hides the action bar and pops the whole back stack, and so does pausing while
 * this fragment fills the content frame.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.GetUniversitiesOperation;
import com.lanmeno.android.asyncTasks.UpdateUniversityOperation;
import com.lanmeno.android.asyncTasks.UpdateUserOperation;
import com.lanmeno.android.pojos.University;
import com.lanmeno.android.util.User;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TasteBudAboutFragment extends TasteBudFragment implements GetUniversitiesOperation.OnGetUniversitiesListener,
        UpdateUserOperation.OnUserUpdateListener, UpdateUniversityOperation.OnUpdateUniversityOperationListener {

    /**
     * Preference key under which the chosen school id is stored as a string; the installation
     * keeps the same id under its own key, parsed to an int.
     */
    private static final String SCHOOL_ID = "com.lanmeno.schoolID";
    private static final String TAG = AdvancedFragment.class.getSimpleName();
    private TextView textViewSchool;
    private TextView textViewTerms, textViewPrivacy;
    private LinearLayout terms_container;
    private LinearLayout privacy_container;

    /**
     * Schools offered by the picker. The fetch callback replaces this list and schoolClick sorts
     * it in place, so dialog positions refer to its sorted order.
     */
    private List<University> universities;
    /**
     * Last school picked. onUserUpdateSuccess reads it, and the picker assigns it before calling
     * updateProfile, so it is set by the time that callback runs.
     */
    private University university;
    private LinearLayout school_container;
    private User mUser;
    /**
     * True while the picker dialog is open. Only a selection clears it, and a selection is the
     * only way to close the dialog because it is not cancelable.
     */
    private boolean load = false;

    private View v_home;

    private ImageButton ib_left;
    private Button bt_right;
    private TextView tv_title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not once, so each time the fragment becomes visible the views are
        // found again, the list is reset and a new fetch begins.
        initFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The bar is rebuilt whenever the options menu is created; initFragment turns that on
        // through setHasOptionsMenu.
        setUpActionBar();
    }


    public void setUpActionBar() {

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setShowHideAnimationEnabled(false);
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(10);
        LayoutInflater mInflater = LayoutInflater.from(activity);

        // Inflated with no parent; the action bar attaches it through setCustomView below.
        View mCustomView = mInflater.inflate(R.layout.actionbar_visa_express, null);

        actionBar.setBackgroundDrawable(new ColorDrawable(-26317));

        actionBar.setCustomView(mCustomView);

        actionBar.setDisplayShowCustomEnabled(true);

        Toolbar parent = (Toolbar) mCustomView.getParent();

        bt_right = (Button) mCustomView.findViewById(R.id.bt_right);
        // Both side buttons of the shared bar layout are hidden, leaving only the title visible.
        bt_right.setVisibility(View.GONE);

        ib_left = (ImageButton) mCustomView.findViewById(R.id.ib_left);
        ib_left.setVisibility(View.GONE);

        tv_title = (TextView) mCustomView.findViewById(R.id.tv_title);
        tv_title.setText("About");
        tv_title.setTypeface(application.azulFonts.avenirMedium);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // android.R.id.home is the up arrow turned on in setUpActionBar.
        if (itemId == android.R.id.home) {
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.hide();

            // A null name with the inclusive flag pops every entry on the back stack, not just
            // this fragment.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        }

        return super.onOptionsItemSelected(menuItem);

    }


    public void initFragment() {
        setHasOptionsMenu(true);


        // getView() returns the layout from onCreateView, which has already run by onStart.
        terms_container = (LinearLayout) getView().findViewById(R.id.terms_container);
        privacy_container = (LinearLayout) getView().findViewById(R.id.privacy_container);
        school_container = (LinearLayout) getView().findViewById(R.id.school_container);
        // The school row starts hidden, but its touch listener is still installed below.
        school_container.setVisibility(View.GONE);
        textViewSchool = (TextView) getView().findViewById(R.id.textViewSchool);

        textViewTerms = (TextView) getView().findViewById(R.id.textViewTerms);
        textViewPrivacy = (TextView) getView().findViewById(R.id.textViewPrivacy);
        universities = new ArrayList<>();

        // The result arrives in onGetUniversitiesSuccess; until then the list stays the empty one
        // created above.
        GetUniversitiesOperation registerUser = new GetUniversitiesOperation(application, this);
        registerUser.execute();

        terms_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift opens the page. Returning true for every event keeps the
                // rest of the gesture coming to this listener.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    termsClick();
                }
                return true;
            }

        });


        privacy_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    privacyClick();
                }
                return true;
            }

        });

        school_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Called for every touch event, not only ACTION_UP; the load flag keeps a second
                // dialog from opening while one is showing.
                schoolClick();
                return true;
            }

        });

        mUser = application.getCurrentUser();


        setFonts();
        // With no current user the label keeps its layout text and a no-connection toast appears
        // instead.
        if (mUser != null) {
            textViewSchool.setText(mUser.getSchool_name());
        } else {
            Toast.makeText(getActivity(), activity.getApplicationContext().getString(R.string.e_failed_no_internet), Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the current user on each resume, after onStart has already read it in
        // initFragment.
        mUser = application.getCurrentUser();


    }


    private void saveProfile() {
        try {
            // showProgress here is paired with hideProgress in the catch block and in
            // onUserUpdateError.
            showProgress();
            UpdateUserOperation updateUserOperation = new UpdateUserOperation(application, this);
            updateUserOperation.execute();
        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();
        }
    }


    @Override
    public void onUserUpdateSuccess() {
        // Concatenating with an empty string passes the id as a String. This second request starts
        // only after the user update has succeeded.
        UpdateUniversityOperation updateUniversityOperation = new UpdateUniversityOperation(application, "" + university.getSchool_id(), this);
        updateUniversityOperation.execute();
    }

    @Override
    public void onUserUpdateError() {
        // Shows the failure and closes any progress indicator opened by saveProfile.
        Toast.makeText(getActivity(), getString(R.string.e_profile_update_failed), Toast.LENGTH_LONG).show();
        hideProgress();
    }


    public void setFonts() {
        textViewSchool.setTypeface(application.azulFonts.avenirRegular);
        textViewPrivacy.setTypeface(application.azulFonts.avenirRegular);
        textViewTerms.setTypeface(application.azulFonts.avenirRegular);

    }

    void termsClick() {
        Fragment taste_tos_frag = TasteBudTOSFragment.newInstance(false);
        activity.addFragment(taste_tos_frag, true);
    }

    void privacyClick() {
        Fragment taste_tos_frag = TasteBudPrivacyFragment.newInstance(true);
        activity.addFragment(taste_tos_frag, true);
    }

    void schoolClick() {
        if (!load) {
            load = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            List<String> schools = new ArrayList<String>();
            builder.setCancelable(false);
            // The fixed list is built only when universities is null. Each name is added right
            // after its entry, so dialog position i matches universities.get(i).
            if (universities == null) {

                universities = new ArrayList<>();
                University ohio = new University("Columbus - Ohio", "6");
                universities.add(ohio);
                schools.add(ohio.getName());
                University osu = new University("Corvallis - Oregon", "5");
                universities.add(osu);
                schools.add(osu.getName());


                University am = new University("College Station - Texas", "2");
                universities.add(am);
                schools.add(am.getName());


                University ut = new University("Austin - Texas", "1");
                universities.add(ut);
                schools.add(ut.getName());

                University colorado = new University("Boulder - Colorado", "7");
                universities.add(colorado);
                schools.add(colorado.getName());

                University fl = new University("Gainesville - Florida", "3");
                universities.add(fl);
                schools.add(fl.getName());

                University mizzou = new University("Columbia - Missouri", "4");
                universities.add(mizzou);
                schools.add(mizzou.getName());
            } else {

                java.util.Collections.sort(universities, new Comparator<University>() {

                    @Override
                    public int compare(University school1, University school2) {
                        // Returns the sign of the name comparison, so "Austin - Texas" against
                        // "Boulder - Colorado" gives -1 and the entries sort alphabetically by
                        // name.
                        return school1.getName().compareTo(school2.getName()) > 0 ? 1 : school1.getName().compareTo(school2.getName()) < 0 ? -1 : 0;

                    }

                });
                // Names are collected after the sort so each dialog row lines up with the sorted
                // list entry at the same index.
                for (int i = 0; i < universities.size(); i++) {
                    University university = universities.get(i);
                    schools.add(university.getName());
                }


            }
            CharSequence[] cs = (CharSequence[]) schools.toArray(new CharSequence[schools.size()]);
            builder.setTitle("Pick a city");
            builder.setItems(cs, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared first so the picker can open again once this selection is done.
                    load = false;
                    // The 'which' argument contains the index position
                    // of the selected item
                    university = universities.get(which);
                    textViewSchool.setText(university.getName());
                    mUser.setSchool_id(university.getSchool_id());
                    mUser.setSchool_name(university.getName());
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(SCHOOL_ID, university.getSchool_id());
                    editor.apply();

                    application.setSchoolChange(true);
                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();

                    // Integer.parseInt throws NumberFormatException on a non-numeric id; every id
                    // in the fixed list is made of digits.
                    installation.put("schoolID", Integer.parseInt(university.getSchool_id()));

                    installation.saveInBackground();
                    // Starts the user update. Its success callback reads university, which is
                    // assigned at the top of this handler.
                    updateProfile();
                    dialog.dismiss();

                }
            });
            builder.show();
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
        // Pops the whole back stack only when this fragment is the one currently in the content
        // frame.
        if (currentFrag instanceof TasteBudAboutFragment) {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

    }

    @Override
    public String getTitle() {
        return "Advanced";
    }


    @Override
    public void onGetUniversitiesSuccess(List<University> universities) {
        // Keeps the operation's list by reference, and schoolClick later sorts this same list in
        // place.
        this.universities = universities;

    }

    @Override
    public void onGetUniversitiesError(String error) {

    }

    public void updateProfile() {
        UpdateUserOperation updateUserOperation = new UpdateUserOperation(application, this);
        updateUserOperation.execute();
    }

    @Override
    public void onUpdateUniversityOperationSuccess(String success, boolean status, String message) {

    }

    @Override
    public void onUpdateUniversityOperationError(String error) {

    }
}
