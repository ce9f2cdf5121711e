/*
 * Deletes the given files on a background thread, after copying the varargs array into a list at
 * construction. doInBackground ignores its String arguments and each delete's own return value,
 * and always reports true.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DeleteFileOperation extends AsyncTask<String, Void, Boolean>{

    ArrayList<File> files;

    public DeleteFileOperation(File... toDeleteFiles) {
        files = new ArrayList<>( );
        Collections.addAll(files, toDeleteFiles);
    }

    @Override
    protected Boolean doInBackground(String... voids) {
        for ( File file : files ) {
            file.delete();
        }
        return true;
    }
}
