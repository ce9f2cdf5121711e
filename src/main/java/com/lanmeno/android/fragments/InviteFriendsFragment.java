/*
 * Lets the user pick phone contacts and send them invitation emails. On first start,
 * GetPhoneContactsOperation loads the contacts behind a progress dialog. onSearchSuccess then
 * sorts their ids and builds a ContactAdapter over the visible id list and the shared
 * id-to-Contact map. The search box narrows the visible list through getContact. Taps on groups
 * and children toggle each Contact's chooseEmail or choosePhone flag in place. sendEmail then
 * walks the full id list and posts every contact with chooseEmail set through SendEmailsOperation.
 * The promo-code callbacks re-enable sending and show the server's message in a dialog.
 */
package com.lanmeno.android.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SearchView;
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

public class InviteFriendsFragment extends AzulFragment implements GetPhoneContactsOperation.OnGetPhoneContactsOperationListener,  SearchView.OnQueryTextListener, SendEmailsOperation.OnPromoCodeListener
{
    /**
     * Key under which getDeviceToken reads the device token from the default shared preferences.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";

    private static final String TAG = InviteFriendsFragment.class.getSimpleName();
    /**
     * Maps contact id to Contact. It is null until onSearchSuccess, and onStart uses that to
     * decide whether to load contacts.
     */
    public HashMap<String, Contact> contactData;
    /**
     * Full id list, sorted case-insensitively. sendEmail always walks this list, so selections
     * hidden by a search filter are still sent.
     */
    public ArrayList<String> contactIds = new ArrayList<String>();
    /**
     * Ids currently shown. The adapter and both click listeners index it by group position, so it
     * must be the same list the adapter was built with.
     */
    public ArrayList<String> showContactId = new ArrayList<String>();
    ContactAdapter contactAdapter;
    private ExpandableListView listView;
    private SearchView mSearchView;
    ProgressDialog pd;
    /**
     * Position of the last expanded group; -1 means no group has been expanded yet.
     */
    int selectIndex = -1;
    AlertDialog errorDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_friends, container, false);
        listView = (ExpandableListView)view.findViewById(R.id.expandableListView);
        mSearchView = (SearchView) view.findViewById(R.id.searchView);
        mSearchView.setQueryHint("Type something...");
        mSearchView.setOnQueryTextListener(this);

        // This listener replaces the one set on the line above, so every keystroke and every
        // submit refilters the list through getContact.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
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
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        menu.findItem(R.id.mi_main_send).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Splits the name on single spaces. For example, "Ann Lee" gives ["Ann","Lee"] and "Cher"
     * gives ["Cher",""]. An empty name gives ["",""], so index 1 always exists. "Mary Ann Lee"
     * gives three parts, and sendEmail then uses "Ann" as the last name.
     */
    public ArrayList<String> getName(String displayName){
        ArrayList<String> result = new ArrayList<String>();
        String[] separated = displayName.split(" ");
        for(int i = 0; i < separated.length; i++){
            result.add(separated[i]);
        }
        if(separated.length == 1){
            result.add("");
        }
        return result;
    }
    /**
     * Returns "" when there is no activity or no stored value.
     */
    public String getDeviceToken(){
        String deviceID = "";
        if(activity != null) {
            deviceID = PreferenceManager.getDefaultSharedPreferences(activity).getString(DEVICE_ID, "");
        }
        return deviceID;
    }
    public void sendEmail(){
        if(!AzulApp.debug) {
            Map<String, String> flurryParams = new HashMap<String, String>();
            flurryParams.put("User_ID", "" + activity.application.getCurrentUser().getUserId());
            flurryParams.put("device_token", getDeviceToken());
            FlurryAgent.logEvent("Invite_Friends_Submit", flurryParams);
        }
        // Sending stays disabled until onPromoCodeSuccess, onPromoCodeError or showError clears
        // this flag.
        activity.disable_send = true;
        ArrayList<String> temp = new ArrayList<String>();
        JSONArray emailsJSON = new JSONArray();
        for(int i = 0; i < contactIds.size(); i++){
            String contactId = contactIds.get(i);
            Contact contact = contactData.get(contactId);
            ArrayList<String> names = getName(contact.displayName);
            // Only the email flag counts here; choosePhone selections are not sent by this method.
            if(contact.chooseEmail == true){
                JSONObject contactJSON = new JSONObject();
                try {
                    contactJSON.put("email", contact.email);
                    contactJSON.put("lastname", names.get(1));
                    contactJSON.put("firstname", names.get(0));
                    emailsJSON.put(contactJSON);
                } catch (JSONException e) {
                   // A contact whose JSON fails to build is skipped; the rest are still sent.
                   e.printStackTrace();
                }
            }
        }
        int userId = Memory.getInstance(this.application).getUserId();
        SendEmailsOperation sendEmailsOperation = new SendEmailsOperation(
                this.application,
                "",
                "" + userId,
                emailsJSON,
                this);
        sendEmailsOperation.execute();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Returning false leaves the selection unconsumed, so other handlers still get the item
        // after the toast.
        Toast.makeText(activity, "Refresh selected", Toast.LENGTH_SHORT).show();
        return false;
    }
    /**
     * An empty key restores the full list. Otherwise it filters the full contactIds, so deleting
     * characters widens the results again. Matching is a case-insensitive substring test on the ID
     * strings.
     */
    void getContact(String key)
    {
        if(key.equalsIgnoreCase(""))
        {
            // Assigns the same list object, not a copy, so the visible list is then the full
            // sorted list.
            showContactId = contactIds;
        } else {
            ArrayList<String> contacts = new ArrayList<String>();
            for(int i = 0; i < contactIds.size(); i++) {
                String item = contactIds.get(i);
                if(item.toLowerCase().contains(key.toLowerCase())){
                  contacts.add(item);
                }
            }
            showContactId = contacts;
        }
        // Rebuilds a new adapter on every filter change; the selection flags survive because they
        // live in contactData.
        setupList();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Later starts reuse the loaded map and rebuild the list over the current filter, keeping
        // the user's selections.
        if (contactData == null) {
            initFragment();
        } else {
            setupList();
        }
    }

    private void initFragment(){
        // Prevents a second contact load while the previous one is still running behind its
        // dialog.
        if (pd != null && pd.isShowing()) {
            return;
        }
        // Indeterminate and not cancelable; it stays up until onSearchSuccess or onSearchError
        // dismisses it.
        pd = ProgressDialog.show(activity, "Loading..", "Please Wait", true,
                false);
        GetPhoneContactsOperation getPhoneContactsOperation = new GetPhoneContactsOperation(activity, this);
        getPhoneContactsOperation.execute();
    }
    /**
     * Queries the contacts Data table for the row whose _ID equals photoId and decodes its PHOTO
     * blob into a bitmap. Returns null when no row matches; the cursor is closed in both cases.
     */
    private Bitmap getBitmap(String photoId) {
        Bitmap photoBitmap;
        Cursor photo = getActivity().managedQuery(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO},
                ContactsContract.Data._ID +"=?",
                new String[] {photoId},
                null);
        if (photo.moveToFirst()) {
            byte[] photoBlob = photo.getBlob(photo.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
            photoBitmap = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
        }
        else {
            photoBitmap = null;
        }
        photo.close();
        return photoBitmap;
    }

    /**
     * Every listener here looks up the Contact through showContactId and contactData, so call this
     * only after both are set.
     */
    void setupList() {
        contactAdapter = new ContactAdapter(this.application, this.activity, this.activity.getApplicationContext(), showContactId, contactData);
        listView.setAdapter(contactAdapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

            @Override
            public boolean onGroupClick(ExpandableListView parent,
                                        View v,
                                        int groupPosition,
                                        long id)
            {
                String id_string = showContactId.get(groupPosition);
                Contact contact = contactData.get(id_string);
                contact.chooseEmail = !contact.chooseEmail;
                contactData.put(id_string, contact);
                contactAdapter.notifyDataSetChanged();
                // Returning true consumes the group tap, so a tap toggles the email choice instead
                // of the default expand or collapse.
                return true;
            }
        });

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {
            public void onGroupExpand(int groupPosition)
            {
                // Keep only one group expanded at a time
                if ((selectIndex != -1)
                        && (groupPosition != selectIndex)) {
                    listView.collapseGroup(selectIndex);
                }
                selectIndex = groupPosition;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                String idString = showContactId.get(groupPosition);
                Contact contact = contactData.get(idString);
                String phone = contact.phone;
                String email = contact.email;
                // Which flag a child row toggles depends on which fields are non-empty. With both,
                // child 0 toggles phone and child 1 toggles email. With one field, only child 0
                // toggles that field. With neither, nothing changes.
                if((!phone.equalsIgnoreCase(""))&& (!email.equalsIgnoreCase("")))
                {
                    if(childPosition == 0) {
                        contact.choosePhone = !contact.choosePhone;
                    } else {
                        contact.chooseEmail = !contact.chooseEmail;
                    }
                } else if ((phone.equalsIgnoreCase("")) && (!email.equalsIgnoreCase(""))){
                    if(childPosition == 0){
                        contact.chooseEmail = !contact.chooseEmail;
                    }
                } else if ((!phone.equalsIgnoreCase("")) && (email.equalsIgnoreCase(""))){
                    if(childPosition == 0){
                        contact.choosePhone = !contact.choosePhone;
                    }
                }

                contactData.put(idString, contact);
                contactAdapter.notifyDataSetChanged();

                // Returning false leaves the child click unconsumed.
                return false;
            }
        });
    }

    @Override
    public String getTitle() {
        return "Invite Friends";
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
    public void onSearchSuccess(HashMap<String, Contact> contactData, ArrayList<String> contactIds) {

        // Closes the dialog opened in initFragment before the list is built.
        pd.dismiss();

        IgnoreCaseComparator icc = new IgnoreCaseComparator();
        // The list is sorted in place and then kept as both the full list and the visible list.
        Collections.sort( contactIds, icc);
        this.contactIds = contactIds;
        this.contactData = contactData;
        showContactId = contactIds;
        for(int i = 0; i < contactIds.size(); i++)
        {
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
        // The map stays null, so the next onStart tries to load the contacts again.
        pd.dismiss();
        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPromoCodeSuccess(String success){
        // Re-enables sending before the server's message is shown in a dialog that only its OK
        // button can close.
        activity.disable_send = false;
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setTitle("TasteBud")
                .setMessage(success)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }})
                .create();
        alert.show();
    }


    void removeFragment(){
        // Removes this fragment through the activity's fragment manager in a transaction committed
        // immediately.
        activity.getFragmentManager().beginTransaction().remove(this).commit();
    }
    void showError(String error){
        // Clears the send lock the same way the promo-code callbacks do, then shows the error in a
        // dialog that only OK closes.
        activity.disable_send = false;
        errorDialog = new AlertDialog.Builder(application)
                .setTitle("Error")
                .setMessage(error)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        errorDialog.show();
    }

    @Override
    public void onPromoCodeError(String error){
        // Re-enables sending and shows the error text in a dialog that cannot be cancelled with
        // the back key.
        activity.disable_send = false;
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setTitle("TasteBud")
                .setMessage(error)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }})
                .create();
        alert.show();
    }
}
