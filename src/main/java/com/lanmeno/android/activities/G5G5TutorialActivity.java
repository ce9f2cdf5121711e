/*
 * Shows a tutorial overlay for the message currently focused in DataStore. The overlay is a
 * full-screen translucent black bitmap plus header, body and button texts taken from that message.
 * Back is ignored, so the screen ends only through quitTutorial or continueTutorial, which take
 * the clicked View. Both clear the focused message, set a result code and fade out.
 * continueTutorial picks its code from the message type.
 */
package com.lanmeno.android.activities;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.pojos.Message;
import com.lanmeno.android.util.AzulFonts;
import com.lanmeno.android.util.DataStore;

public class G5G5TutorialActivity extends Activity {
	// Keys.
	public final static String KEY_ARRAY = "array";
	public final static String KEY_PROMPT = "prompt";
	public final static String KEY_STRING = "string";
	public final static String KEY_STRING_POSITION = "position";

	// Configuration.
	private static final int ALPHA = 192;
	private static final int COLOR = 0xFF000000;

	// Fields.
	private Message message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g5g5_activity_tutorial);

		// May be null; then the layout's texts stay and the overlay bitmap is never set.
		message = DataStore.getInstance().getFocusedMessage();

		// Set the overlay into the image view.
		ImageView overlay = (ImageView) findViewById(R.id.iv_tutorial_overlay);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Calculate ActionBar height
		TypedArray styledAttributes = this.getTheme().obtainStyledAttributes(
				new int[]{android.R.attr.actionBarSize});
		int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();

		int width = metrics.widthPixels;
		// Uses the display's full pixel size; at 1080x1920 the ARGB_8888 bitmap takes 1080*1920*4
		// = 8,294,400 bytes.
		int height = metrics.heightPixels;
		float density = metrics.density;

		// overlay
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas backgroundCanvas = new Canvas(b);
		TextPaint p = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG);
		p.setStyle(Paint.Style.FILL);
		p.setColor(COLOR);
		// Must follow setColor, which resets alpha to 0xFF. Alpha 192 gives black at about 75%
		// opacity.
		p.setAlpha(ALPHA);
		Rect backgroudRect = new Rect(0, 0, width, height);
		backgroundCanvas.drawRect(backgroudRect, p);

		TextView viewHeader = (TextView) findViewById(R.id.header);
		TextView viewBody = (TextView) findViewById(R.id.body);
		TextView viewInvite = (TextView) findViewById(R.id.invite);

		viewHeader.setTypeface(AzulFonts.getInstance(getApplicationContext()).avenirBold);
		viewInvite.setTypeface(AzulFonts.getInstance(getApplicationContext()).avenirBold);
		viewBody.setTypeface(AzulFonts.getInstance(getApplicationContext()).avenirRegular);

		LinearLayout layoutBtn = (LinearLayout) findViewById(R.id.linearLayout_btn);
		if (message != null) {
			viewHeader.setText(message.getMessage_title());
			viewBody.setText(message.getMessage_body());
			viewInvite.setText(message.getMessage_button());

			// The bitmap is shown only when a message exists.
			overlay.setImageBitmap(b);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the tutorial is shown.
	}

	public void quitTutorial(View v){
		DataStore.getInstance().resetFocusedMessage();
		// 999999 differs from every code continueTutorial can set, so the caller can tell quitting
		// from continuing.
		setResult(999999);
		finish();


		overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
	}


	public void continueTutorial(View v){
	    if (message != null) {
		    // Type 1 maps to 222, 0 to 0, 9 to 129 and any other type to 112. A null message also
		    // gives 0, the same as type 0.
		    if (message.getMessage_type() == 1)
		    	setResult(222);
		    else if (message.getMessage_type() == 0)
		    	setResult(0);
		    else if (message.getMessage_type() == 9)
			    setResult(129);
		    else
		    	setResult(112);
		}
		else{
	    	setResult(0);	
	    }
		// Cleared only after the result code has been read from the message.
		DataStore.getInstance().resetFocusedMessage();
		finish();


		// Called after finish so the fade applies to this activity's exit.
		overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
	}
}
