/*
 * Applies one font to a span of text for both measuring and drawing; the font is loaded from the
 * app's assets in the constructor.
 */
package com.lanmeno.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Styles a span of text with a font file from assets/fonts, e.g. "AvenirNextRegular.ttf".
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Context context, String typefaceName) {
        // The name is appended directly to AzulFonts.FONTS_FOLDER and loaded anew for each span.
        typeface = Typeface.createFromAsset(context.getAssets(), AzulFonts.FONTS_FOLDER + typefaceName);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Set in both hooks so that measured text widths match the drawn glyphs.
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
