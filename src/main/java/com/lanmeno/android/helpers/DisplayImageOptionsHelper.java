/*
 * Builds image loader option presets. One caches in memory and rounds corners by a given pixel
 * radius. The other caches in memory and on disk, draws circles, and shows the app icon while
 * loading, on failure and for an empty URI.
 */
package com.lanmeno.android.helpers;

import com.lanmeno.android.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class DisplayImageOptionsHelper {
	public static DisplayImageOptions forCustomCornerRadius(int cornerRadiusInPixels) {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.displayer(new CustomRoundedBitmapDisplayer(cornerRadiusInPixels))
				.build();
	}

	public static final int DURATION_MILLIS = 200;
	
	public static DisplayImageOptions forCircledImages() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.showStubImage(R.drawable.icon)
				.showImageOnFail(R.drawable.icon)
				.showImageForEmptyUri(R.drawable.icon)
				.displayer(new CircleBitmapDisplayer())
				.build();
	}
}
