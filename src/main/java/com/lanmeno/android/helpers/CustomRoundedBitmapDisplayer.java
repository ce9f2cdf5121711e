/*
 * Shows a loaded image with rounded corners, scaled and cropped to the target view's width and
 * height, and drawn through a RoundedCornersDrawable.
 */
package com.lanmeno.android.helpers;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class CustomRoundedBitmapDisplayer extends RoundedBitmapDisplayer {
	/**
	 * Kept as well as passing it to the superclass because getDisplay needs the radius to build
	 * its drawable.
	 */
	private int roundPixels;

	public CustomRoundedBitmapDisplayer(int roundPixels) {
		super(roundPixels);
		this .roundPixels = roundPixels;
	}

	public Bitmap getDisplay(Bitmap bitmap, ImageAware imageAware,
			LoadedFrom loadedFrom) {
		bitmap = ThumbnailUtils.extractThumbnail (bitmap , imageAware.getWidth(), imageAware.getHeight());

		RoundedCornersDrawable rDrawale = new RoundedCornersDrawable (bitmap ,
				roundPixels );
		imageAware.setImageDrawable( rDrawale );
		return rDrawale .getBitmap();
	}
}
