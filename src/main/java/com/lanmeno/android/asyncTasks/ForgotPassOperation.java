/*
 * Asks the server to start a password reset by posting with no body to URL_FORGOT_PASS followed by
 * the email. The listener gets no details: success, or a bare error for the no-internet marker, a
 * JSON "error" field or a non-JSON reply.
 */
package com.lanmeno.android.asyncTasks;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.lanmeno.android.util.Internet;
import com.lanmeno.android.util.Server;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassOperation extends AsyncTask<String, Void, String>
{
	private static final String TAG = ForgotPassOperation.class.getSimpleName();
	private String forgotPassURL;
	private String email;

	public interface OnForgotPassListener
	{
		public void onForgotPassSuccess();
		public void onForgotPassError();
	}

	private OnForgotPassListener callback;

	public ForgotPassOperation(String email, OnForgotPassListener callback)
	{
		this.email = email;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute()
	{
		try {
			forgotPassURL = Server.URL_FORGOT_PASS + URLEncoder.encode( this.email, "UTF-8" );
		} catch ( UnsupportedEncodingException e ) {
			forgotPassURL = Server.URL_FORGOT_PASS + this.email;
		}
	}

	protected String doInBackground(String... arg0)
	{
		String result = Internet.postToURl(forgotPassURL, null );
		return result;
	}

	protected void onPostExecute(String result)
	{
		// Any JSON object without an "error" key counts as success, so the server's reply content
		// is otherwise ignored.
		if( result.equals( Internet.INTERNET_FAILED ) ) {
			if( callback != null ) {
				callback.onForgotPassError();
			}
		} else {
			try {
				JSONObject resultObj = new JSONObject( result );
				if( resultObj.has( "error" ) ) {
					if( callback != null ) {
						callback.onForgotPassError();
					}
				} else {
					if(callback != null) {
						callback.onForgotPassSuccess();
					}
				}
			} catch ( JSONException e ) {
				// A non-JSON reply is reported as an error.
				e.printStackTrace();
				if( callback != null ) {
					callback.onForgotPassError();
				}
			}
		}
	}
}
