/*
 * A CircleDrawable whose draw paints only the oval inside the inherited rectF, using the inherited
 * paint.
 */
package com.lanmeno.android.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class TransparentCircleDrawable extends CircleDrawable {

	public TransparentCircleDrawable(Bitmap bitmapFrom) {
		super(bitmapFrom);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(rectF, paint);
	}

}
