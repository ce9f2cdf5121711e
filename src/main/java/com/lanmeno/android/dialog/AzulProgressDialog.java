package com.lanmeno.android.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * The loading dialog shown while a request runs: a spinner with an optional message. The user
 * cannot dismiss it; the screen closes it when the request has finished.
 */
public class AzulProgressDialog extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    public static AzulProgressDialog newInstance(String message) {
        AzulProgressDialog dialog = new AzulProgressDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
