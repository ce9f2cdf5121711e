package com.lanmeno.android.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap clipped to the oval of its bounds (a circle for the square bitmaps the
 * displayers pass in), on a white disc so transparent pixels show white.
 */
public class CircleDrawable extends Drawable {

	protected final RectF rectF = new RectF();
	protected final Paint paint = new Paint();

	private final Paint backgroundPaint = new Paint();
	private final Bitmap bitmap;
	private final BitmapShader shader;
	private final RectF bitmapRect;

	public CircleDrawable(Bitmap bitmap) {
		this.bitmap = bitmap;
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		paint.setShader(shader);

		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(Color.WHITE);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		rectF.set(bounds);
		// Scales the bitmap onto the bounds, so the circle is filled whatever the view size.
		Matrix shaderMatrix = new Matrix();
		shaderMatrix.setRectToRect(bitmapRect, rectF, Matrix.ScaleToFit.FILL);
		shader.setLocalMatrix(shaderMatrix);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(rectF, backgroundPaint);
		canvas.drawOval(rectF, paint);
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
		backgroundPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
