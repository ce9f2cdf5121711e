/*
 * Shows the focused restaurant's website in a WebView that has JavaScript and DOM storage on,
 * keeping it hidden behind a progress bar until the page has finished loading. initFragment reads
 * the profileIsParent argument and loads the page, and it runs on every onStart.
 */
package com.lanmeno.android.fragments;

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
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.util.DataStore;

public class TasteBudMenuFragment extends TasteBudFragment {
    public static String ARG_PROFILE_PARENT = "profileIsParent";
    private boolean myProfileIsParent;
    private ProgressBar progressBar;

    /**
     * The flag goes into the arguments bundle, so a recreated fragment can still read it in
     * initFragment.
     */
    public static TasteBudMenuFragment newInstance(boolean myProfileIsParent) {
        TasteBudMenuFragment fragment = new TasteBudMenuFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PROFILE_PARENT, myProfileIsParent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tos, container, false);
    }


    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
        initFragment();
    }

    /**
     * Runs on each onStart and needs the view from onCreateView, so the page is fetched again on
     * every start. DataStore must already hold a focused restaurant, whose website URL is loaded.
     */
    public void initFragment() {

        if (getArguments() != null) {
            myProfileIsParent = getArguments().getBoolean(ARG_PROFILE_PARENT);
        }

        WebView myWebView = (WebView) getView().findViewById(R.id.wv_tos_text);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Keep the page hidden until it has finished loading
        myWebView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        myWebView.setWebViewClient(new WebViewClient() {
            // Once loading ends the progress bar is hidden and the page shown, swapping the state
            // set just before the load.
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });

        Restaurant restaurant = DataStore.getInstance().getFocusedRestaurant();
        String menu_url = restaurant.getWebsite();
        myWebView.loadUrl(menu_url);

        // The up arrow is only enabled when the activity has a platform action bar.
        if (activity.getActionBar() != null) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
