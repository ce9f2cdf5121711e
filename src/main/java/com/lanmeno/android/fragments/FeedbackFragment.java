/*
 * Shows a help page in a WebView, with a progress bar until the page finishes loading, and a
 * button that starts a feedback email. newInstance puts the parent flag in the arguments;
 * initFragment, run on each onStart, reads it, wires the WebView and button, and turns on the
 * action bar's up arrow.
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
import android.widget.Button;
import android.widget.ProgressBar;

import com.lanmeno.android.R;
import com.lanmeno.android.util.Feedback;

public class FeedbackFragment extends AzulFragment
{
	public static String ARG_PROFILE_PARENT = "feedbackFragment";
	private Button bt_reserve;
	private boolean myProfileIsParent;
	private ProgressBar progressBar;
	
	/**
	 * Keeps the flag in the fragment's arguments, so it is still there after the fragment is
	 * recreated.
	 */
	public static FeedbackFragment newInstance(boolean myProfileIsParent) 
	{
		FeedbackFragment f = new FeedbackFragment();
		
		Bundle args = new Bundle();
        args.putBoolean(ARG_PROFILE_PARENT, myProfileIsParent);
        f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu( menu, inflater );
		
		// Hides these two menu items while this screen is shown.
		menu.findItem( R.id.mi_main_edit ).setVisible( false );
		menu.findItem( R.id.dropdown ).setVisible( false );
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate( R.layout.layout_feedback, container, false );
		
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// Runs on every start, so the page is loaded again and the listeners set again each time
		// the fragment comes back.
		setHasOptionsMenu( true );
		initFragment();
	}
	
	public void initFragment()
	{
		if (getArguments() != null)
		{
			myProfileIsParent = getArguments().getBoolean(ARG_PROFILE_PARENT);
		}
		
		WebView myWebView = (WebView) getView().findViewById(R.id.wv_feedback_text);
		progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		
		WebSettings webSettings = myWebView.getSettings();
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		// The page stays hidden behind the progress bar until onPageFinished swaps the two.
		myWebView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		myWebView.setWebViewClient(new WebViewClient()
		{
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	progressBar.setVisibility(View.GONE);
		        view.setVisibility(View.VISIBLE);
		    }
		});
		myWebView.loadUrl("https://help-pages.example/mfaq");
		
		if(activity.getActionBar()!=null)
		{
			activity.getActionBar().setDisplayHomeAsUpEnabled( true );
		}
		bt_reserve = (Button) getView().findViewById(R.id.bt_feedback);
		
		bt_reserve.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				sendFeedback();
			}

		}); 
	}
	
	public void sendFeedback()
	{
		// The email is only started when the activity has an action bar.
		if(activity.getActionBar()!=null)
		{
			Feedback.startEmailActivity(activity);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public String getTitle() {
		return "Feedback";
	}

}
