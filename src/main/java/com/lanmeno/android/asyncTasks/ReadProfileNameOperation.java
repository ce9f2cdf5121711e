package com.lanmeno.android.asyncTasks;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.lanmeno.android.fragments.SignInFragment;

public class ReadProfileNameOperation extends AsyncTask<String, Void, String> {

    private SignInFragment fragment;
    private Activity activity;
    private static String readError="ERROR:No User";


    public ReadProfileNameOperation(SignInFragment fragment) {
        this.fragment = fragment;
        this.activity=fragment.activity;
    }

    @Override
    protected String doInBackground(String... params) {

        // Requests the record for the user's profile from the Contacts Provider
        Cursor c = activity.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null,null);

        String resultName;


        // If a valid cursor was returned for the profile record
        if (c != null) {

            // Gets the number of returned records
            int reccount = c.getCount();

            // Sets a default value to return if no valid user is found
            resultName = readError;
            if (c.moveToFirst()) {

                // Gets the current position in the cursor
                int position = c.getPosition();

                // Only a single profile record at the first position is accepted
                if (reccount == 1 && position == 0) {
                    final String[] columnIndex={ "display_name_reverse", "display_name_alt"};

                    // Finds the first name column present in the cursor
                    int col=0;
                    for(; col<columnIndex.length&&c.getColumnIndex(columnIndex[col])<0;col++){}

                    if(col<columnIndex.length){
                        // If the name is valid, then sets the name as the result
                        resultName = c.getString(c.getColumnIndex(columnIndex[col]));
                    }

                }
            }

            // Closes the cursor
            c.close();

        } else {
            // If access failed
            resultName = readError;
        }

        return resultName;

    }

    @Override
    protected void onPostExecute(String result) {
        if(result!=null&&!result.equals(readError)){
            String lastname;
            String firstname;

            String [] userName=result.split("\\s*(=>|,|\\s)\\s*");

            if(userName.length>1){
                lastname=userName[0];
                firstname=userName[1];

                fragment.setFullName(lastname, firstname);
                fragment.application.setMeProfileFirstName(firstname);
                fragment.application.setMeProfileLastName(lastname);
            }
        }
    }


}
