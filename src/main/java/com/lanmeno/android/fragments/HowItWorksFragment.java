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
 * Shows the FAQ web page in a WebView, with a progress bar until the page loads.
 */
public class HowItWorksFragment extends AzulFragment {

    public static String ARG_PROFILE_PARENT = "profileIsParent";

    private boolean myProfileIsParent;
    private ProgressBar progressBar;

    /**
     * Use this factory method to create a new instance of
     * a fragment using the provided parameters.
     * 
     * @return A new instance of fragment HowItWorksFragment.
     */
    public static HowItWorksFragment newInstance(boolean myProfileIsParent) {
        // The flag is stored under ARG_PROFILE_PARENT, which initFragment reads back.
        HowItWorksFragment fragment = new HowItWorksFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PROFILE_PARENT, myProfileIsParent);
        fragment.setArguments(args);
        return fragment;
    }

    public HowItWorksFragment() {
        // Required empty public constructor
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.mi_main_edit).setVisible(false);
        if (menu.findItem(R.id.dropdown) != null)
            menu.findItem(R.id.dropdown).setVisible(false);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_how_it_works, container, false);
    }
    
    @Override
    public void onStart(){
        super.onStart();
        // Runs on every start, so the page is reloaded each time the fragment becomes visible.
        // getView() is non-null here because onCreateView has already run.
        setHasOptionsMenu(true);
        initFragment();
    }

    public void initFragment(){
    	// Without arguments, myProfileIsParent keeps its default of false.
    	if(getArguments() != null){
    		myProfileIsParent = getArguments().getBoolean(ARG_PROFILE_PARENT);
    	}
    	WebView wv = (WebView)getView().findViewById(R.id.wv_how_it_works_text);
    	progressBar = (ProgressBar)getView().findViewById(R.id.progressBar);
    	// Hidden until onPageFinished, which also hides the progress bar.
    	wv.setVisibility(View.GONE);
    	progressBar.setVisibility(View.VISIBLE);

        //Make sure JavaScript is enabled on the WebView
    	WebSettings webSetting = wv.getSettings();
    	webSetting.setJavaScriptEnabled(true);
    	webSetting.setDomStorageEnabled(true);
        //Show the page only once it has finished loading
        wv.setWebViewClient(new WebViewClient() {
          public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
          }
        });
        //Load your URL
    	wv.loadUrl("https://students.promo-app.example/MobileFAQ");

    	// getActionBar() can be null, so up navigation is only enabled when a bar exists.
    	if(activity.getActionBar() != null) {
            activity.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
    }
    
    @Override
    public String getTitle(){
        return "How It Works!";
    }
}
