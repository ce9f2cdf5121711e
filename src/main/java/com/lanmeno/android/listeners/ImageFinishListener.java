/*
 * Image loading listener that, when a load completes, shows the bitmap in the view given at
 * construction, stores it in the shared map under the given id, and redraws both that view and its
 * row.
 */
package com.lanmeno.android.listeners;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;

public class ImageFinishListener implements ImageLoadingListener {
	private ImageView imageView;
	private View rowView;
	private HashMap<String, Bitmap> dealImages;
	private String id;

	public ImageFinishListener(ImageView imageView, View rowView, String id, HashMap<String, Bitmap> dealImages) {
		this . rowView = rowView;
		this . imageView = imageView;
		this . dealImages = dealImages;
		this . id = id;
	}


	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	/**
	 * The bitmap goes to the stored imageView rather than the view argument, and a later load for
	 * the same id replaces the earlier map entry.
	 */
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		dealImages.put(id, bitmap);
		imageView.invalidate();
		rowView.invalidate();
	}

	/**
	 * Failed, cancelled and started events do nothing, so the map gains entries only on success.
	 */
	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

}
