/*
 * Draws a bitmap through a shader into a rounded rectangle that fills the drawable's bounds.
 * onBoundsChange rescales the shader each time the bounds change, and draw paints the rounded
 * rectangle with it.
 */
package com.lanmeno.android.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to its bounds with corners rounded by a fixed radius in pixels.
 */
public class RoundedCornersDrawable extends Drawable {

	private final Bitmap bitmap;
	private final float cornerRadius;
	private final BitmapShader shader;
	private final Paint paint = new Paint();
	/**
	 * Empty until onBoundsChange runs, so nothing is drawn before bounds are set.
	 */
	private final RectF rect = new RectF();
	private final RectF bitmapRect;

	public RoundedCornersDrawable(Bitmap bitmap, int cornerRadius) {
		this.bitmap = bitmap;
		this.cornerRadius = cornerRadius;
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		paint.setShader(shader);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		rect.set(bounds);
		Matrix shaderMatrix = new Matrix();
		// FILL scales each axis on its own, so a 200x100 bitmap in 100x100 bounds is halved in
		// width but not in height.
		shaderMatrix.setRectToRect(bitmapRect, rect, Matrix.ScaleToFit.FILL);
		shader.setLocalMatrix(shaderMatrix);
	}

	@Override
	public void draw(Canvas canvas) {
		// The same radius is used on both axes, which gives circular corners. It is in pixels and
		// does not scale with the bounds.
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the rounded corners leave transparent pixels.
		return PixelFormat.TRANSLUCENT;
	}
}
