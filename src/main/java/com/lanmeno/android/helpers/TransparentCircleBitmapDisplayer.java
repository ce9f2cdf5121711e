/*
 * Applies the same square crop as CircleBitmapDisplayer, but wraps the result in a
 * TransparentCircleDrawable, so only the drawable type differs from the parent's getDisplay.
 */
package com.lanmeno.android.helpers;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class TransparentCircleBitmapDisplayer extends CircleBitmapDisplayer {

	@Override
	public Bitmap getDisplay(Bitmap bitmap, ImageAware imageAware,
			LoadedFrom loadedFrom) {
		int mBitmapWidth = Math.min(bitmap.getWidth(), bitmap.getHeight());
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, mBitmapWidth, mBitmapWidth);
		TransparentCircleDrawable rDrawale = new TransparentCircleDrawable(bitmap);
		imageAware.setImageDrawable(rDrawale);
		return bitmap;
	}

}
