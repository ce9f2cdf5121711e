/*
 * Shows the privacy statement in a WebView that loads its page each time the fragment starts, with
 * a progress bar shown until the page finishes. Pausing while this fragment fills the content
 * frame pops the entire back stack.
 */
package com.lanmeno.android.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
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
* Tastebud privacy statement 
*
*/

public class TasteBudPrivacyFragment extends TasteBudFragment {
 	private ProgressBar progressBar;
 	/**
 	 * Filled from the arguments in initFragment.
 	 */
 	private boolean myProfileIsParent;
 	
 	 /**
 	  * Bundle key that newInstance writes and initFragment reads.
 	  */
 	 public static String ARG_PROFILE_PARENT = "profileIsParent";
 	 
 	 public static TasteBudPrivacyFragment newInstance(boolean myProfileIsParent) {
 			TasteBudPrivacyFragment fragment = new TasteBudPrivacyFragment();
 	        Bundle args = new Bundle();
 	        args.putBoolean(ARG_PROFILE_PARENT, myProfileIsParent);

 	        fragment.setArguments(args);
 	        return fragment;
 	 }
 	 
 	 
 @Override
 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	 super.onCreateOptionsMenu( menu, inflater);
 }
 
 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
     return inflater.inflate(R.layout.fragment_privacy, container, false);
 }
 
 @Override
 public void onStart() {
 super.onStart();
 // initFragment reaches its views through getView(), so it must run after onCreateView. Running it
 // in onStart reloads the page on every start.
 setHasOptionsMenu( true);
 initFragment();
 }
 
 @Override
 public void onPause() {
 super.onPause();
 Fragment currentFrag = this.getFragmentManager().findFragmentById(R.id.content_frame);
 if (currentFrag instanceof TasteBudPrivacyFragment ) {
    if(getFragmentManager() != null){
    	// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, not just this
    	// fragment's.
    	getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  }
 }
 
 @SuppressLint("SetJavaScriptEnabled") public void initFragment() {
		 if (getArguments() != null) {
			 // getBoolean returns false when the key is absent.
			 myProfileIsParent = getArguments().getBoolean(ARG_PROFILE_PARENT);
	 		}		 
		 WebView view = (WebView) getView().findViewById(R.id.wv_privacy_text);
		 progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		 WebSettings settings = view.getSettings(); 
		 settings.setJavaScriptEnabled(true); 
		 settings.setDomStorageEnabled(true);
		 // The WebView stays hidden behind the progress bar until onPageFinished swaps their
		 // visibility.
		 view.setVisibility(View.GONE);
		 progressBar.setVisibility(View.VISIBLE);
		 view.setWebViewClient(new WebViewClient() {
			 @Override
			 public void onPageFinished(WebView view, String url) {
			 progressBar.setVisibility(View.GONE);
			 view.setVisibility(View.VISIBLE);
			 }
		 }); 
		 //Load the privacy url
		 view.loadUrl("https://www.app.example/privacy");
		 
		 // The platform action bar can be null when the activity uses a support action bar, hence
		 // the guard.
		 if (activity.getActionBar() != null) {
			 activity.getActionBar().setDisplayHomeAsUpEnabled(true); 
		 }
 }


 @Override
 public void onStop() {
	 super.onStop();
 }
 
 @Override
 public String getTitle(){
	 // Fixed title, independent of the arguments.
	 return "Privacy Policy";
 }


}
