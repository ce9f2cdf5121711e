package com.lanmeno.android.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

/**
 * Styles a span of text with a font file from assets/fonts, e.g. "AvenirNextRegular.ttf".
 * Loaded typefaces are cached, since titles are set again on every screen change.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private static final LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);

    private final Typeface typeface;

    public TypefaceSpan(Context context, String typefaceName) {
        Typeface cached = typefaceCache.get(typefaceName);
        if (cached == null) {
            cached = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                    AzulFonts.FONTS_FOLDER + typefaceName);
            typefaceCache.put(typefaceName, cached);
        }
        typeface = cached;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        paint.setTypeface(typeface);
        // Keeps the glyph spacing smooth for a font that is not the system default.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
