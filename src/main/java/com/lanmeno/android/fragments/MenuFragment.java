/*
 * Loads the website of the restaurant currently focused in the DataStore singleton into a WebView,
 * and uses that restaurant's name as the screen title. All setup happens in initFragment, which
 * onStart calls every time the fragment becomes visible; the view already exists by then, so
 * getView() returns the inflated layout. A WebViewClient hides the progress bar and shows the page
 * once loading finishes. The profile flag passed to newInstance is read back from the arguments
 * bundle.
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
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.util.DataStore;

public class MenuFragment extends AzulFragment {

    public static String ARG_PROFILE_PARENT = "profileIsParent";
    private boolean myProfileIsParent;

    private ProgressBar progressBar;

    /**
     * The flag goes into the arguments bundle rather than a field so it is still there when the
     * framework recreates the fragment.
     */
    public static MenuFragment newInstance(boolean myProfileIsParent) {
        MenuFragment fragment = new MenuFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_PROFILE_PARENT, myProfileIsParent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Four items are hidden here; each must be present in the host menu, since findItem
        // returns null for a missing ID.
        MenuItem itemEdit = menu.findItem(R.id.mi_main_edit);
        itemEdit.setVisible(false);
        MenuItem itemDrop = menu.findItem(R.id.dropdown);
        itemDrop.setVisible(false);
        MenuItem itemShare = menu.findItem(R.id.mi_main_share);
        itemShare.setVisible(false);
        MenuItem itemDrinks = menu.findItem(R.id.mi_main_drinks);
        itemDrinks.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tos, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        setHasOptionsMenu(true);
        initFragment();
    }

    public void initFragment() {
        // Arguments are null when the fragment was made with the plain constructor; the flag then
        // keeps its default false.
        if (getArguments() != null) {
            myProfileIsParent = getArguments().getBoolean(ARG_PROFILE_PARENT);
        }

        WebView webView = (WebView) getView().findViewById(R.id.wv_tos_text);

        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);

        // A new client is set on each start; its onPageFinished swaps the progress bar for the
        // page, so the starting visibility of both comes from the layout.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, final String url)
            {
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });
        // A focused restaurant must be set before this runs, and its website string is handed to
        // loadUrl without change.
        Restaurant currentRestaurant = DataStore.getInstance().getFocusedRestaurant();
        String menu_url = currentRestaurant.getWebsite();
        webView.loadUrl(menu_url);
        // getActionBar can return null, for example with a theme that has no action bar, so the up
        // button is only enabled when one exists.
        if (activity.getActionBar() != null)
            activity.getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public String getTitle() {
        // Read on each call, so the title follows whichever restaurant is focused at that moment.
        Restaurant currentRestaurant = DataStore.getInstance().getFocusedRestaurant();
        return currentRestaurant.getName();
    }
}
