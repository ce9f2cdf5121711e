package com.lanmeno.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * The app's typefaces, loaded once from assets/fonts, and the factor text sizes are scaled by.
 */
public class AzulFonts {

    static final String FONTS_FOLDER = "fonts/";
    /** Screens this many dp wide (on their shorter side) get text at its nominal size. */
    private static final float REFERENCE_WIDTH_DP = 360f;

    private static AzulFonts instance;

    public final Typeface avenirRegular;
    public final Typeface avenirMedium;
    public final Typeface avenirDemiBold;
    public final Typeface avenirBold;
    /** Text sizes in sp are multiplied by this, e.g. 1.5 on a 540 dp wide screen. */
    public final float fontMultiplier;

    private AzulFonts(Context context) {
        AssetManager assets = context.getAssets();
        avenirRegular = Typeface.createFromAsset(assets, FONTS_FOLDER + "AvenirNextRegular.ttf");
        avenirMedium = Typeface.createFromAsset(assets, FONTS_FOLDER + "AvenirNextMedium.ttf");
        avenirDemiBold = Typeface.createFromAsset(assets, FONTS_FOLDER + "AvenirNextDemiBold.ttf");
        avenirBold = Typeface.createFromAsset(assets, FONTS_FOLDER + "AvenirNextBold.ttf");
        fontMultiplier = context.getResources().getConfiguration().smallestScreenWidthDp / REFERENCE_WIDTH_DP;
    }

    public static synchronized AzulFonts getInstance(Context context) {
        if (instance == null) {
            instance = new AzulFonts(context.getApplicationContext());
        }
        return instance;
    }
}
