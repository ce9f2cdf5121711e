/*
 * Shows the app's privacy policy page in a WebView, keeping it hidden behind a progress bar until
 * the page finishes loading. All setup happens in initFragment, which onStart calls every time the
 * fragment becomes visible, so the page is reloaded on each start. It also hides the dropdown and
 * edit menu items and, when an action bar exists, shows the up button and the privacy title there.
 */
package com.lanmeno.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanmeno.android.R;

public class PrivacyFragment extends AzulFragment {

    public static String ARG_PROFILE_PARENT = "profileIsParent";
    private boolean myProfileIsParent;

    private ProgressBar progressBar;

    /**
     * The flag is kept in the arguments bundle so it survives the framework recreating the
     * fragment.
     */
    public static PrivacyFragment newInstance(boolean myProfileIsParent) {
        PrivacyFragment fragment = new PrivacyFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_PROFILE_PARENT, myProfileIsParent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both items must exist in the host menu, since findItem returns null for a missing ID.
        MenuItem itemDrop = menu.findItem(R.id.dropdown);
        itemDrop.setVisible(false);
        MenuItem itemEdit = menu.findItem(R.id.mi_main_edit);
        itemEdit.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_privacy, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        setHasOptionsMenu(true);
        initFragment();
    }

    public void initFragment() {
        // Without arguments the flag keeps its default false.
        if (getArguments() != null) {
            myProfileIsParent = getArguments().getBoolean(ARG_PROFILE_PARENT);
        }

        WebView webView = (WebView) getView().findViewById(R.id.wv_privacy_text);

        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);

        // Hiding the page and showing progress before loading means a half-loaded page is never
        // seen; onPageFinished reverses both.
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, final String url)
            {
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });
        webView.loadUrl("https://www.app-site.example/privacy");
        // Title and up button are set only when an action bar exists; getTitle returns its own
        // fixed string separately.
        if (activity.getActionBar() != null) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getActionBar().setTitle(R.string.fragment_privacy);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public String getTitle() {
        return "Privacy Policy";
    }
}
