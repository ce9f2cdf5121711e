/*
 * Shows the terms of service page in a WebView, keeping it hidden behind a progress bar until the
 * page finishes loading. newInstance stores a flag in the arguments, and initFragment, called from
 * onStart after the view exists, reads it, sets up the WebView and starts the load. As in the
 * sibling screens, pausing while this fragment is in content_frame clears the whole back stack.
 */
package com.lanmeno.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanmeno.android.R;

public class TasteBudTOSFragment extends TasteBudFragment {

    /**
     * Bundle key for the flag that newInstance writes and initFragment reads.
     */
    public static String ARG_PROFILE_PARENT = "profileIsParent";

    /**
     * Filled from the arguments in initFragment; it stays false when no arguments were set.
     */
    private boolean myProfileIsParent;
    private ProgressBar progressBar;

    public static TasteBudTOSFragment newInstance(boolean myProfileIsParent){
        TasteBudTOSFragment f = new TasteBudTOSFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_PROFILE_PARENT, myProfileIsParent);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tos, container, false);
        return v;
    }

    @Override
    public void onStart(){
        super.onStart();
        // initFragment relies on getView(), so it must run after onCreateView; being in onStart,
        // it reloads the page each time the fragment starts.
        setHasOptionsMenu(true);
        initFragment();
    }

    public void initFragment(){

        if(getArguments() != null){
            myProfileIsParent = getArguments().getBoolean(ARG_PROFILE_PARENT);
        }

        WebView wv = (WebView) getView().findViewById(R.id.wv_tos_text);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        WebSettings webSettings = wv.getSettings();

        // JavaScript and DOM storage are enabled for the loaded page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Stay hidden until the page has loaded
        wv.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // When loading ends, the client swaps the progress bar for the WebView.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });
        wv.loadUrl("https://www.company-site.example/terms");
        // Uses the framework action bar, and only when the activity has one.
        if (activity.getActionBar() != null) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the whole back stack only when this fragment is the one in content_frame.
        Fragment currFrag = getFragmentManager().findFragmentById(R.id.content_frame);
        if(currFrag instanceof TasteBudTOSFragment && getFragmentManager() != null){
            getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public String getTitle() {
        return "Terms of Service";
    }


}
