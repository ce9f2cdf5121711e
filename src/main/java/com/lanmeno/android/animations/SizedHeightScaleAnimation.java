package com.lanmeno.android.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Resizes a view inside a LinearLayout by animating its layout weight from one value to another.
 * The weight is written into the view's own LayoutParams, so it stays at the end value.
 */
public class SizedHeightScaleAnimation extends Animation {

    private final View view;
    private final float fromWeight;
    private final float toWeight;

    public SizedHeightScaleAnimation(View view, float fromWeight, float toWeight) {
        this.view = view;
        this.fromWeight = fromWeight;
        this.toWeight = toWeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = fromWeight + (toWeight - fromWeight) * interpolatedTime;
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
