/*
 * Shows a help page in a WebView under an action bar whose Up arrow depends on the direct
 * argument. onCreateView only inflates the layout. onStart turns on the options menu and calls
 * initFragment, which configures the WebView and keeps it hidden behind a progress bar until the
 * page finishes loading. setUpActionBar runs from onCreateOptionsMenu, and from onResume when this
 * fragment is current in content_frame. Pausing while current, or pressing Up, pops the whole back
 * stack.
 */
package com.lanmeno.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmeno.android.R;

public class TasteBudHowItWorksFragment extends TasteBudFragment {

    /**
     * Argument key read into myProfileIsParent; newInstance does not set it, so getBoolean returns
     * false unless a caller adds it.
     */
    public static String ARG_PROFILE_PARENT = "profileIsParent";
    private ProgressBar progressBar;
    private boolean myProfileIsParent;
    private static String direct_string = "direct";

    private TextView tv_title;

    private ImageButton ib_left;
    private Button bt_right;
    private View v_home;

    /**
     * When this fragment is the one in content_frame, leaving it clears every back-stack entry,
     * because a null name with POP_BACK_STACK_INCLUSIVE pops all of them.
     */
    @Override
    public void onPause() {
        super.onPause();

        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFrag instanceof TasteBudHowItWorksFragment && getFragmentManager() != null) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public static TasteBudHowItWorksFragment newInstance(boolean direct) {
        TasteBudHowItWorksFragment fragment = new TasteBudHowItWorksFragment();
        Bundle args = new Bundle();
        args.putBoolean(direct_string, direct);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.setUpActionBar();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_how_it_works, container, false);
        return view;
    }


    /**
     * WebView setup runs here rather than in onCreateView because initFragment finds its views
     * through getView(), which is set only after onCreateView returns; it runs on every start,
     * reloading the page each time.
     */
    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
        initFragment();

    }


    /**
     * Up hides the bar and empties the back stack as onPause does, and the item is still passed to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.hide();

            FragmentManager fm = getFragmentManager();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Rebuilds the custom action bar view on each call. When direct is false, or no arguments were
     * given, both the Up arrow and v_home are shown; when direct is true both are hidden.
     */
    public void setUpActionBar() {
        boolean direct = false;
        Bundle bundle = getArguments();
        if(bundle != null) {
            direct = getArguments().getBoolean(direct_string, false);
        }

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setShowHideAnimationEnabled(false);
        actionBar.show();
        actionBar.setElevation(10);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View mCustomView = inflater.inflate(R.layout.actionbar_visa_express, null);
        actionBar.setBackgroundDrawable(new ColorDrawable(0xFFFF9933));
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
        Toolbar parent = (Toolbar)mCustomView.getParent();

        bt_right = (Button)mCustomView.findViewById(R.id.bt_right);
        bt_right.setVisibility(View.GONE);

        ib_left = (ImageButton)mCustomView.findViewById(R.id.ib_left);
        ib_left.setVisibility(View.GONE);

        tv_title = (TextView)mCustomView.findViewById(R.id.tv_title);
        tv_title.setText("How It Works");
        tv_title.setTypeface(application.azulFonts.avenirMedium);

        v_home = mCustomView.findViewById(R.id.v_home);
        if(!direct) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            v_home.setVisibility(View.VISIBLE);
        }
        else {
            actionBar.setDisplayHomeAsUpEnabled(false);
            v_home.setVisibility(View.GONE);
        }
    }


    public void initFragment() {
        if (getArguments() != null) {
            myProfileIsParent = getArguments().getBoolean(ARG_PROFILE_PARENT);
        }

        WebView myWebView = (WebView) getView().findViewById(R.id.wv_how_it_works_text);
        progressBar = (ProgressBar)getView().findViewById(R.id.progressBar);
        // The page stays hidden and the progress bar shows until onPageFinished swaps them.
        myWebView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);


        WebSettings webSettings = myWebView.getSettings();
        webSettings.setDomStorageEnabled(true);

        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        myWebView.getSettings().setLoadsImagesAutomatically(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        // Scale 1 together with overview mode and a wide viewport starts the page zoomed out so
        // its full width fits on screen.
        myWebView.setInitialScale(1);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Swaps the progress bar for the page once loading ends.
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        });
        myWebView.loadUrl("https://students.promo-app.example/MobileFAQ");


        // Touches only the framework action bar; the support action bar is set up in
        // setUpActionBar.
        if (activity.getActionBar() != null) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Rebuilds the bar only when this fragment is current, so an instance behind another fragment
     * does not overwrite that fragment's bar.
     */
    public void onResume() {
        super.onResume();
        Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
        if (currentFrag != null && currentFrag instanceof TasteBudHowItWorksFragment) {
            setUpActionBar();
        }
    }

    public void initFragment1() {
        if (getArguments() != null) {
            myProfileIsParent = getArguments().getBoolean(ARG_PROFILE_PARENT);
        }

        WebView myWebView = (WebView) getView().findViewById(R.id.wv_how_it_works_text);
        progressBar = (ProgressBar)getView().findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);


        WebSettings webSettings = myWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        myWebView.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView view, String title) {
            }
        });

        myWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        myWebView.loadUrl("https://students.promo-app.example/MobileFAQ");


        if (activity.getActionBar() != null) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String getTitle() {
        return "How It Works!";
    }

}
