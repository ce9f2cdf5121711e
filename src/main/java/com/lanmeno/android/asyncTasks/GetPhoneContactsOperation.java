/*
 * Builds a name-keyed contact list as an AsyncTask with no onPreExecute. doInBackground queries
 * the contacts Data table for phone and email rows sorted by display name. It merges the rows into
 * contactData and records each new name in contactIds. onPostExecute reports either the collected
 * data or the error text returned. Both collections are fields filled off the UI thread and handed
 * over only after doInBackground finishes.
 */
package com.lanmeno.android.asyncTasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.lanmeno.android.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the phone's contacts that have a phone number or an email. Contacts are keyed by display
 * name; a contact's first phone and first email are the ones offered for invites, and phone, email
 * and photo_uri are "" when absent.
 */
public class GetPhoneContactsOperation extends AsyncTask<String, Void, String> {

    public interface OnGetPhoneContactsOperationListener {
        void onSearchSuccess(HashMap<String, Contact> contactData, ArrayList<String> contactIds);

        void onSearchError(String error);
    }

    private Context context;
    private OnGetPhoneContactsOperationListener callback;
    private HashMap<String, Contact> contactData = new HashMap<String, Contact>();
    private ArrayList<String> contactIds = new ArrayList<String>();

    public GetPhoneContactsOperation(Context context, OnGetPhoneContactsOperationListener callback) {
        // Only the application context is kept, so the task holds no reference to an Activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * Returns null on success, otherwise the error text.
     */
    @Override
    protected String doInBackground(String... params) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.PHOTO_URI };
        // Matches only rows whose MIME type is phone or email; other data kinds, such as postal
        // addresses, are not returned.
        String selection = ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?";
        String[] selectionArgs = {
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };

        Cursor cursor;
        try {
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs,
                    ContactsContract.Data.DISPLAY_NAME);
        } catch (SecurityException e) {
            // Without the contacts permission the query throws SecurityException, whose message
            // becomes the error.
            return e.getLocalizedMessage();
        }
        if (cursor == null) {
            return "Contacts are not available";
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String value = cursor.getString(2);
                // Rows without a name or with a blank value are skipped, so a contact whose rows
                // are all blank never appears.
                if (name == null || value == null || value.trim().isEmpty()) {
                    continue;
                }
                // Rows are merged by display name, so two contacts with the same name share one
                // entry; contactIds keeps first-seen order, which follows the DISPLAY_NAME sort.
                Contact contact = contactData.get(name);
                if (contact == null) {
                    contact = new Contact();
                    contact.displayName = name;
                    contact.phone = "";
                    contact.email = "";
                    contact.photo_uri = "";
                    contactData.put(name, contact);
                    contactIds.add(name);
                }
                // Given the selection, any row that is not email is a phone row; the first
                // non-blank value of each kind wins.
                if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(cursor.getString(1))) {
                    if (contact.email.isEmpty()) {
                        contact.email = value;
                    }
                } else if (contact.phone.isEmpty()) {
                    contact.phone = value;
                }
                String photoUri = cursor.getString(3);
                // The first non-null photo URI seen for the name is kept.
                if (contact.photo_uri.isEmpty() && photoUri != null) {
                    contact.photo_uri = photoUri;
                }
            }
        } finally {
            // Closed in finally so an exception while reading does not leave the cursor open.
            cursor.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String error) {
        if (callback == null) {
            return;
        }
        if (error != null) {
            callback.onSearchError(error);
        } else {
            callback.onSearchSuccess(contactData, contactIds);
        }
    }
}
