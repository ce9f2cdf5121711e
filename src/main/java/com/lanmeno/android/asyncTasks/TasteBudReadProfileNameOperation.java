package com.lanmeno.android.asyncTasks;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.lanmeno.android.fragments.TasteBudSignInFragment;

public class TasteBudReadProfileNameOperation extends AsyncTask<String, Void, String> {

	private TasteBudSignInFragment fragment;
	private Activity activity;
	/**
	 * Marker value meaning no profile name was read. onPostExecute ignores it.
	 */
	private static String readError = "ERROR:No User";
	
	public TasteBudReadProfileNameOperation(TasteBudSignInFragment fragment) {
		
		this.fragment = fragment;
		this.activity = fragment.activity;
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		// A null projection returns all profile columns, so the name columns are looked up by name
		// below.
		Cursor cursor = activity.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
				null, null, null, null);
		
		String profileName = readError;
        if( cursor != null )
        {
            final int count = cursor.getCount();
            profileName = readError;

            // If the profile has been retrieved, there should only be one record
            if( cursor.moveToFirst() )
            {
                final int position = cursor.getPosition();

                // Only read the name from a single profile row
                if ( count == 1 && position == 0 )
                {
                    // The possible name fields, in order of preference.
                    String[] nameFields = new String[]{
                            "display_name_reverse", "display_name_alt"
                    };

                    // Iterate over the possible name fields and stop when one is found.
                    int index = 0;
                    // Stops at the first column present. index == nameFields.length means neither
                    // column exists.
                    for( index = 0; index < nameFields.length; ++index )
                    {
                        if( cursor.getColumnIndex( nameFields[ index ] ) >= 0 )
                        {
                            break;
                        }
                    }

                    // See if a name field was found.
                    if( index < nameFields.length )
                    {
                        // A name field was found, so retrieve it.
                        profileName =  cursor.getString( cursor.getColumnIndex( nameFields[ index ] ) );
                    }
                }
            }
            // Closed before returning on every path that received a cursor.
            cursor.close();
        }
		return profileName;
	}
	
	@Override
	protected void onPostExecute(String mName) {
		
		if((mName != null) && (!mName.equals(readError))) {
            // Splits on "=>", a comma or whitespace, trimming spaces around each. For example,
            // "Lee, Sam" gives ["Lee", "Sam"]. Tokens after the second are ignored.
            String[] names = mName.split("\\s*(=>|,|\\s)\\s*");
            // A single-word name is ignored and nothing is set.
            if((names.length>1)) {
                String lastName = names[0];
                String firstName = names[1];
                fragment.setFullName(lastName, firstName);
                fragment.application.setMeProfileFirstName(firstName);
                fragment.application.setMeProfileLastName(lastName);
            }
		}
	}

}
