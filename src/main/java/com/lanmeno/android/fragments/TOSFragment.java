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

/**
 * This class displays a view with the terms of service
 * in an embedded web view
 */
public class TOSFragment extends AzulFragment
{
    /**
     * Bundle key for the flag passed to newInstance.
     */
    public static String ARG_PROFILE_PARENT = "profileIsParent";
    private boolean myProfileIsParent = false;
    private ProgressBar progressBar;

    /**
     * Use this factory so the flag travels in the fragment arguments and is read back in
     * initFragment.
     */
    public static TOSFragment newInstance(boolean myProfileIsParent)
    {

        TOSFragment fragment = new TOSFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_PROFILE_PARENT, myProfileIsParent);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.mi_main_edit).setVisible(false);
        menu.findItem(R.id.dropdown).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View fragView = inflater.inflate(R.layout.fragment_tos, container, false);
        return fragView;

    }

    /**
     * When the fragment starts, set up the web view bound to
     * the layout.
     */
    @Override
    public void onStart()
    {
        super.onStart();


        // Makes onCreateOptionsMenu run, which hides the edit and dropdown items.
        setHasOptionsMenu(true);
        // Runs on every start, so the terms page is reloaded each time the fragment becomes
        // visible. getView() is available here because onCreateView has already returned.
        initFragment();
    }

    public void initFragment()
    {
        // Without arguments, myProfileIsParent stays false.
        if (getArguments() != null)
        {
            myProfileIsParent = getArguments().getBoolean(ARG_PROFILE_PARENT);
        }

        WebView myWebView = (WebView) getView().findViewById(R.id.wv_tos_text);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        //enable JS and HTML5 local storage for this webview
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        //hide the webview until the page is loaded
        myWebView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        //listen for the page to finish loading
        myWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {

                //make the progress bar disappear
                progressBar.setVisibility(View.GONE);
                //show the terms of service once they have loaded
                view.setVisibility(View.VISIBLE);
            }
        });

        //load the terms of service
        myWebView.loadUrl("https://www.terms-site.example/terms");

        // Up navigation is enabled only when the activity has an action bar.
        if (activity.getActionBar() != null) activity.getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public String getTitle()
    {

        return "Terms of Service";
    }

}
