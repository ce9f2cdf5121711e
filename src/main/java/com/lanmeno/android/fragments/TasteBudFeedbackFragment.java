/*
 * Shows a feedback web page in a WebView and offers a button that starts an email through
 * Feedback.startEmailActivity. newInstance stores a flag in the fragment arguments, and
 * initFragment reads it. On each onStart, initFragment wires the views, loads the page and keeps
 * the WebView hidden behind a progress bar until loading finishes. The action bar is built in
 * setUpActionBar once the options menu is enabled. Both the home button and leaving the screen pop
 * the entire back stack.
 */
package com.lanmeno.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.util.Feedback;

public class TasteBudFeedbackFragment extends TasteBudFragment {


	public static String ARG_PROFILE_PARENT = "feedbackFragment";
	private TextView tv_title;
	private Button bt_right;
	private ImageButton ib_left;
	private View v_home;

	private boolean myProfileIsParent; 
	private Button bt_reserve;
	private ProgressBar progressBar;
	
	/**
	 * Passing the flag through arguments lets it survive the framework re-creating the fragment,
	 * unlike a constructor parameter.
	 */
	public static TasteBudFeedbackFragment
	newInstance(boolean myProfileIsParent) {
		TasteBudFeedbackFragment fragment = new TasteBudFeedbackFragment();

		Bundle args = new Bundle();
		args.putBoolean(ARG_PROFILE_PARENT, myProfileIsParent);


		fragment.setArguments(args);

		return fragment;
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		setUpActionBar();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_feedback, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The up/home item clears the whole back stack, inclusive, instead of popping only this
		// entry.
		if (item.getItemId() == android.R.id.home) {
			getFragmentManager().popBackStack(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		setHasOptionsMenu(true);
		
		initFragment();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// clear this fragment from the fragment manager if we are leaving the fragment...
		Fragment currentFrag = getFragmentManager().findFragmentById(R.id.content_frame);
		// Pops the whole back stack only while this fragment is the one in content_frame.
		if ((currentFrag instanceof TasteBudFeedbackFragment) && (getFragmentManager() != null) ) {
			getFragmentManager().popBackStack(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	/**
	 * Sets up the action bar with the custom title view.
	 */
	public void setUpActionBar() {

		ActionBar bar = activity.getSupportActionBar();
		

		// Disabling the animation makes the bar's show take effect at once.
		bar.setShowHideAnimationEnabled(false);
		bar.setElevation(10f);
		bar.show();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		View mCustomView =LayoutInflater.from(activity).inflate(R.layout.actionbar_visa_express, null);
		int actionBarColor = 0xFFFF9933;
		bar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
		bar.setCustomView(mCustomView);
		bar.setDisplayShowCustomEnabled(true);

		bt_right = (Button) mCustomView.findViewById(R.id.bt_right);
		bt_right.setVisibility(View.GONE);
		ib_left = (ImageButton) mCustomView.findViewById(R.id.ib_left);
		ib_left.setVisibility(View.GONE);
		tv_title = (TextView) mCustomView.findViewById(R.id.tv_title);
		tv_title.setText("Feedback");
		tv_title.setTypeface(application.azulFonts.avenirMedium);

	}
	
	
	/**
	 * Called from onStart, after onCreateView, so getView() already returns the inflated layout;
	 * each restart reloads the page and re-attaches the listener.
	 */
	public void initFragment() {
		
		if (getArguments() != null) {
			myProfileIsParent = getArguments().getBoolean(ARG_PROFILE_PARENT);
		}
		
		// Gets the WebView from the xml.
		final WebView webview = (WebView) getView().findViewById(R.id.wv_feedback_text);
		progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		
		WebSettings settings = webview.getSettings();
        // JavaScript and DOM storage are switched on for the loaded page.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
         
        // The WebView stays hidden until onPageFinished swaps it with the progress bar.
        webview.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
         
        
		webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
       });
		webview.loadUrl("https://feedback.example/mfaq");
		
		if (activity.getActionBar() != null) {
			activity.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		bt_reserve = (Button) getView().findViewById(R.id.bt_feedback);
		bt_reserve.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});
        
        bt_reserve.setTypeface(application.azulFonts.avenirRegular);
        bt_reserve.setTransformationMethod(null);

		
	}
	public void sendFeedback() {
		// The email screen starts only while the activity has a support action bar.
		if (activity.getSupportActionBar() != null) {
			Feedback.startEmailActivity(activity);
		}
	}
	
    /* (non-Javadoc)
     * @see android.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String getTitle() {
        return "Feedback";
    }
}
