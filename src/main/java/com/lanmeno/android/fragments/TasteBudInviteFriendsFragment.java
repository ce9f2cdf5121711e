/*
 * Loads the phone's contacts in the background and shows them in an expandable list, where the
 * user ticks the phone and email rows of each contact, and then sends the ticked emails as an
 * invitation. onStart starts the load only while contactData is null. onSearchSuccess stores a
 * sorted id list and a map of Contact objects, and both are shared by every listener. The search
 * box narrows showContactId, whose positions map list groups back to map keys. sendEmail sets
 * activity.disable_send, and each result or error callback clears it again.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.adapters.ContactAdapter;
import com.lanmeno.android.asyncTasks.GetPhoneContactsOperation;
import com.lanmeno.android.asyncTasks.SendEmailsOperation;
import com.lanmeno.android.model.Contact;
import com.lanmeno.android.model.IgnoreCaseComparator;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.Memory;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TasteBudInviteFriendsFragment extends TasteBudFragment implements GetPhoneContactsOperation.OnGetPhoneContactsOperationListener,
        SearchView.OnQueryTextListener, SendEmailsOperation.OnPromoCodeListener {

    private static final String TAG = TasteBudInviteFriendsFragment.class.getSimpleName();
    private ExpandableListView listView;
    private View v_home;
    private ImageButton ib_left;
    private TextView tv_title;
    private Button bt_right;
    private SearchView mSearchView;
    /**
     * Null until onSearchSuccess runs, and onStart uses that null to decide whether contacts still
     * need loading; the click listeners change the Contact values in place.
     */
    public HashMap<String, Contact> contactData;
    /**
     * Every loaded id, sorted case-insensitively; it is the source for both filtering and sending.
     */
    public ArrayList<String> contactIds = new ArrayList<String>();
    /**
     * Ids now on screen, indexed by group position; when no filter is applied it is the same list
     * object as contactIds.
     */
    public ArrayList<String> showContactId = new ArrayList<String>();
    AlertDialog errorDialog;
    ProgressDialog pd;
    /**
     * Group position last expanded, or -1 before any expansion.
     */
    int selectIndex = -1;
    private static final String DEVICE_ID = "com.lanmeno.deviceID";
    ContactAdapter contactAdapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_invite_friends, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.expandableListView);
        mSearchView = (SearchView) view.findViewById(R.id.searchView);
        mSearchView.setQueryHint("Type something...");

        mSearchView.setOnQueryTextListener(this);

        // Submitting and every change of text both re-filter through getContact and report the
        // event as handled.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                getContact(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                getContact(newText);
                return true;
            }
        });
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Builds a fresh custom action bar view each call, hides its side buttons and centres the
     * title; onCreateOptionsMenu and onResume both call it.
     */
    public void setUpActionBar() {
        setHasOptionsMenu(true);

        ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setShowHideAnimationEnabled(false);
        actionBar.show();
        actionBar.setElevation(10);
        actionBar.setDisplayShowTitleEnabled(false);
        View mCustomView = LayoutInflater.from(activity).inflate(R.layout.actionbar_visa_express, null);

        actionBar.setBackgroundDrawable(new ColorDrawable(0xffff9933));
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);

        bt_right = (Button) mCustomView.findViewById(R.id.bt_right);
        bt_right.setVisibility(View.GONE);
        ib_left = (ImageButton) mCustomView.findViewById(R.id.ib_left);
        ib_left.setVisibility(View.GONE);
        tv_title = (TextView) mCustomView.findViewById(R.id.tv_title);
        tv_title.setGravity(Gravity.CENTER);
        tv_title.setText("Invite");
        tv_title.setTypeface(application.azulFonts.avenirMedium);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setUpActionBar();
    }

    /**
     * Splits on single spaces, so index 0 is the first word and index 1 the second, which
     * sendEmail uses as first and last name; for "Ana Maria Lopez" that gives "Ana" and "Maria". A
     * one-word name gets "" appended, so index 1 exists; an empty name gives ["", ""].
     */
    public ArrayList<String> getName(String displayName) {
        ArrayList<String> result = new ArrayList<String>();
        String[] separated = displayName.split(" ");
        for (int i = 0; i < separated.length; i++) {
            result.add(separated[i]);
        }
        if (separated.length == 1)
            result.add("");
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentManager fm = getFragmentManager();
        Fragment currentFrag = fm.findFragmentById(R.id.content_frame);
        // Only redraws the bar when this fragment is the one in content_frame, so a fragment
        // resumed underneath another does not take over its bar.
        if (currentFrag != null && currentFrag instanceof TasteBudInviteFriendsFragment) {
            setUpActionBar();
        }
    }

    /**
     * Returns "" when there is no activity or the key was never stored.
     */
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
     * Walks the full contactIds rather than showContactId, so a selection hidden by the current
     * search is still sent. Only chooseEmail is read here, and each selected contact becomes
     * {email, lastname, firstname}. disable_send stays true until onPromoCodeSuccess,
     * onPromoCodeError or showError clears it.
     */
    public void sendEmail() {

        if (!AzulApp.debug) {
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("User_ID", "" + activity.application.getCurrentUser().getUserId());
            flurryParams.put("device_token", getDeviceToken());
            FlurryAgent.logEvent("Invite_Friends_Submit", flurryParams);
        }

        activity.disable_send = true;

        ArrayList<String> contact_infors = new ArrayList<String>();

        JSONArray emailsJSON = new JSONArray();
        for (int i = 0; i < contactIds.size(); i++) {
            String contactId = contactIds.get(i);
            Contact contact = contactData.get(contactId);
            ArrayList<String> names = getName(contact.displayName);
            if (contact.chooseEmail) {
                JSONObject contactJSON = new JSONObject();
                try {
                    contactJSON.put("email", contact.email);
                    contactJSON.put("lastname", names.get(1));
                    contactJSON.put("firstname", names.get(0));

                    emailsJSON.put(contactJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The user id sent with the request comes from Memory, while the analytics event reads the
        // activity's current user.
        int userId = Memory.getInstance(application).getUserId();
        String sid = "" + userId;

        // This fragment is the listener, so the outcome arrives in onPromoCodeSuccess or
        // onPromoCodeError.
        SendEmailsOperation sendEmailsOperation = new SendEmailsOperation(application, "", sid, emailsJSON, this);
        sendEmailsOperation.execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Toast.makeText(activity, "Refresh selected", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * An empty key restores the full list. Otherwise it keeps ids whose lowercase form contains
     * the lowercase key, in sorted order: with key "an", the ids "Anna", "Brian" and "Zoe" leave
     * "Anna" and "Brian". The list is rebuilt with a new adapter each time.
     */
    void getContact(String key) {
        if (key.equalsIgnoreCase(""))
            showContactId = contactIds;
        else {
            String lowerKey = key.toLowerCase();
            ArrayList<String> contacts = new ArrayList<String>();
            for (int i = 0; i < contactIds.size(); i++) {
                String item = contactIds.get(i);
                if (item.toLowerCase().contains(lowerKey)) {
                    contacts.add(item);
                }
            }
            showContactId = contacts;
        }
        setupList();
    }

    /**
     * On a later start, with data kept from before, only the list is rebuilt, and the current
     * filter still applies.
     */
    public void onStart() {
        super.onStart();
        if (contactData == null) {
            initFragment();
        } else {
            setupList();
        }
    }

    /**
     * Runs on onStart until the phone contacts have loaded. The dialog cannot be cancelled and is
     * dismissed in onSearchSuccess or onSearchError.
     */
    private void initFragment() {
        // Stops a second load while the first one's dialog is still up.
        if (pd != null && pd.isShowing()) {
            return;
        }
        pd = ProgressDialog.show(activity, "Loading..", "Please Wait", true, false);
        GetPhoneContactsOperation getPhoneContactsOperation = new GetPhoneContactsOperation(activity, this);
        getPhoneContactsOperation.execute();
    }

    /**
     * Looks up the Data row whose _ID equals photoId and decodes its PHOTO blob; it returns null
     * when no row matches.
     */
    private Bitmap getBitmap(String photoId) {
        Cursor cursor = getActivity().managedQuery(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                ContactsContract.Data._ID + "=?",
                new String[]{photoId}, null);
        Bitmap photo = null;
        if (cursor.moveToFirst()) {
            byte[] photoBlob = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
            photo = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
        }

        cursor.close();
        return photo;
    }

    /**
     * Makes a new adapter over showContactId and re-registers the listeners; these read the fields
     * at click time, so they follow later filtering.
     */
    void setupList() {
        contactAdapter = new ContactAdapter(application, activity, activity.getApplicationContext(), showContactId, contactData);
        listView.setAdapter(contactAdapter);


        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int position, long id) {
                // Tapping a contact row toggles its email selection instead of expanding it
                String idString = showContactId.get(position);
                Contact contact = contactData.get(idString);
                // The Contact is changed in place and put back under the same key, and then the
                // adapter redraws.
                contact.chooseEmail = !contact.chooseEmail;
                contactData.put(idString, contact);

                contactAdapter.notifyDataSetChanged();

                // Returning true stops the list's own expand or collapse on a tap of the row.
                return true;
            }
        });

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Keep only one group expanded at a time
                if ((selectIndex != -1)
                        && (groupPosition != selectIndex)) {
                    listView.collapseGroup(selectIndex);
                }
                selectIndex = groupPosition;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                String idString = showContactId.get(groupPosition);
                Contact contact = contactData.get(idString);

                String phone = contact.phone;
                String email = contact.email;

                // Children are the phone row (if any) followed by the email row (if any)
                if ((!phone.equalsIgnoreCase("")) && (!email.equalsIgnoreCase(""))) {
                    // With both values set, child 0 toggles phone and child 1 toggles email; with
                    // only email, child 0 toggles email; with neither, nothing changes.
                    if (childPosition == 0)
                        contact.choosePhone = !contact.choosePhone;
                    else
                        contact.chooseEmail = !contact.chooseEmail;
                } else if ((phone.equalsIgnoreCase("")) && (!email.equalsIgnoreCase(""))) {
                    if (childPosition == 0)
                        contact.chooseEmail = !contact.chooseEmail;
                } else if ((!phone.equalsIgnoreCase("")) && (email.equalsIgnoreCase(""))) {
                    if (childPosition == 0) {
                        contact.choosePhone = !contact.choosePhone;
                    }
                }

                contactData.put(idString, contact);

                contactAdapter.notifyDataSetChanged();

                // Returning false lets the list go on with its default child-click handling.
                return false;
            }
        });
    }

    public String getTitle() {
        return "Invite Friends";
    }

    @Override
    public void onSearchSuccess(HashMap<String, Contact> contactData, ArrayList<String> contactIds) {
        pd.dismiss();
        IgnoreCaseComparator icc = new IgnoreCaseComparator();
        Collections.sort(contactIds, icc);

        this.contactIds = contactIds;
        this.contactData = contactData;
        this.showContactId = contactIds;

        for (int i = 0; i < contactIds.size(); i++) {
            String contactId = contactIds.get(i);
            Contact contact = contactData.get(contactId);
            if (AzulApp.debug) {
                System.out.println("After Name " + contact.displayName + " phone " + contact.phone + " email " + contact.email + " url " + contact.photo_uri);
            }
        }
        setupList();
    }

    @Override
    public void onSearchError(String error) {
        pd.dismiss();
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return true;
    }

    @Override
    public void onPromoCodeSuccess(String success) {
        activity.disable_send = false;
        new AlertDialog.Builder(activity)
                .setTitle("TasteBud")
                .setMessage(success)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    void removeFragment() {
        activity.getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Keeps the dialog in errorDialog and clears disable_send, like the send callbacks do.
     */
    void showError(String message) {
        activity.disable_send = false;
        errorDialog = new AlertDialog.Builder(activity).setTitle("Error")
                .setMessage(message).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();

        errorDialog.show();
    }

    @Override
    public void onPromoCodeError(String error) {
        activity.disable_send = false;
        new AlertDialog.Builder(activity)
                .setTitle("TasteBud")
                .setMessage(error)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

}
