package com.lanmeno.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.util.AzulFonts;

import java.util.InputMismatchException;

/**
 * Transparent Activity used for displaying tutorials in other views
 * New tutorial activities should be instantiated via KEY_ARRAY, KEY_STRING, 
 * KEY_STRING_POSITION and KEY_PROMPT. KEY_ARRAY holds the x, y, radius and
 * stroke width of each circle intended to be contained in the 
 * tutorial
 * 
 * Formatting of KEY_ARRAY float[]:
 * Position 0: # circles to be displayed.
 * then, for each circle N (starting at 1)...
 * Position 4*N-3 = percent x of center in range [0, 100]
 * Position 4*N-2 = percent y of center in range [0, 100], offset by the action bar height
 * Position 4*N-1 = interior radius in dp
 * Position 4*N = stroke / border thickness in dp
 * 
 * KEY_STRING string:
 * 	string to display
 * 
 * KEY_PROMPT string:
 * 	string to tell the user how to continue
 * 
 * KEY_STRING_POSITION int:
 * 	layout weight of the spacer placed before the associated string
 *
 */
public class TutorialActivity extends Activity 
{
	/**
	 * 192 of 255, so the black layer is about 75% opaque.
	 */
	private static final int ALPHA = 192;
	private static final int COLOR = Color.BLACK;
	
	public static final String KEY_PROMPT = "prompt";
	public static final String KEY_STRING = "string";
	public static final String KEY_ARRAY = "array";
	public static final String KEY_STRING_POSITION = "position";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
		/*
		 * References to arguments
		 */
		Intent starterIntent = getIntent();
		float[] circles = starterIntent.getFloatArrayExtra(KEY_ARRAY);
		String description = starterIntent.getStringExtra(KEY_STRING);
		String prompt = starterIntent.getStringExtra(KEY_PROMPT);
		// -1 marks a missing extra, so callers cannot pass -1 as a real position; 0 is accepted.
		int stringPosition = starterIntent.getIntExtra(KEY_STRING_POSITION, -1);
		// Throws from onCreate, so a caller that omits any extra crashes the activity instead of
		// showing an empty overlay.
		if(circles == null || description == null || prompt == null || stringPosition == -1)
		{
			/*
			 * Error handling
			 */
			throw new InputMismatchException("TutorialActivity: Not enough arguments! " +
											 "Needs KEY_ARRAY, KEY_STRING, " +
											 "KEY_STRING_POSITION, and KEY_PROMPT");
		}
		
		ImageView overlay = (ImageView)findViewById(R.id.iv_tutorial_overlay);
		DisplayMetrics metrics = new DisplayMetrics();
		
		//Initialize metrics and const.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int []{android.R.attr.actionBarSize});
		// Converted to whole pixels; 0 if the theme does not define actionBarSize.
		int actionBarSize = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();
		
		final int width = metrics.widthPixels;
		final int height = metrics.heightPixels;
		final float dp = metrics.density;
		
		// A full-screen ARGB bitmap, so cleared pixels can become truly transparent.
		Bitmap overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas draw = new Canvas(overlayBitmap);
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(COLOR);
		paint.setAlpha(ALPHA);
		// Dims the whole screen first; the circles are then punched out of this layer.
		draw.drawRect(new Rect(0, 0, width, height), paint);
		
		/*
		 * Spacer that positions the description
		 */
		View bufferView = (View) findViewById(R.id.v_tutorial_buffer);
		// Zero height plus a weight means the spacer's height comes only from its share of the
		// parent's leftover space.
		bufferView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		                                                         0, stringPosition));

		/*
		 * Set strings
		 */
		TextView descriptionView = (TextView)findViewById(R.id.tv_tutorial_description);
		TextView continueView = (TextView)findViewById(R.id.tv_tutorial_continue);
		descriptionView.setText(description);
		continueView.setText(prompt);

        descriptionView.setTypeface(AzulFonts.getInstance(getApplicationContext()).avenirBold);
        continueView.setTypeface(AzulFonts.getInstance(getApplicationContext()).avenirBold);

		/*
		 * Draw the circles associated with the tutorial
		 */
		PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		// circles[0] is the count as a float. With zero-based k, circle N = k+1 reads indices 4k+1
		// to 4k+4, so the array needs at least 4*count+1 entries.
		for(int k = 0; k < circles[0]; k ++)
		{
			// Percent to pixels: x 50 on a 1080 px width gives 540; y 25 on 1920 px plus a 168 px
			// action bar gives 648.
			float pixelX = circles[4*k+1] * width / 100;
			float pixelY = circles[4*k+2] * height / 100 + actionBarSize;
			
			paint.setColor(Color.WHITE);
			paint.setAlpha(255);
			// Outer disk radius is interior plus stroke, in dp; r 40 and stroke 4 at density 3
			// gives 132 px.
			draw.drawCircle(pixelX, pixelY, (circles[4*k+3] + circles[4*k+4]) * dp, paint);
			
			paint.setColor(Color.TRANSPARENT);
			// CLEAR sets the inner disk to fully transparent, leaving a white ring as wide as the
			// stroke: 120 px hole, 12 px ring.
			paint.setXfermode(xfermode);
			draw.drawCircle(pixelX, pixelY, circles[4*k+3] * dp, paint);
			// Reset so the next circle's white disk draws normally rather than clearing.
			paint.setXfermode(null);
		}
		
		overlay.setImageBitmap(overlayBitmap);
	}
	
	/**
	 * Continue button method. Simply dismisses this overlay.
	 * @param view
	 */
	public void continueTutorial(View view)
	{
		// Dismisses the overlay with a fade; this is the only exit because back is ignored.
		finish();
		overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short);
	}
	
	/**
	 * Back navigation is disabled; the overlay is dismissed
	 * through continueTutorial.
	 */
	@Override
	public void onBackPressed()
	{}
}
