/*
 * Shows a loaded image as a circle by cropping it to a centered square and setting a
 * CircleDrawable built from it on the target view.
 */
package com.lanmeno.android.helpers;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class CircleBitmapDisplayer implements BitmapDisplayer {

	public Bitmap getDisplay(Bitmap bitmap, ImageAware imageAware,
			LoadedFrom loadedFrom) {
		// The side is the shorter edge, so a 300x200 bitmap becomes a 200x200 crop taken from its
		// middle.
		int mBitmapWidth = Math.min(bitmap.getWidth(), bitmap.getHeight());
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, mBitmapWidth, mBitmapWidth);
		CircleDrawable rDrawale = new CircleDrawable(bitmap);
		imageAware.setImageDrawable(rDrawale);
		return bitmap;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
	}

}
