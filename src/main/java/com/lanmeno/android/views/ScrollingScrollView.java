/*
 * Forwards each scroll-offset change of a ScrollView to one optional listener, after the view's
 * own handling.
 */
package com.lanmeno.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every scroll position change to a listener.
 */
public class ScrollingScrollView extends ScrollView {

    public interface OnScrollListener {
        void onScrollViewScroll(int l, int t, int oldl, int oldt);
    }

    private OnScrollListener onScrollListener;

    /**
     * The only constructor is the one used when inflating from layout XML.
     */
    public ScrollingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, scroll changes go unreported. Setting a new listener replaces the
        // old one.
        if (onScrollListener != null) {
            onScrollListener.onScrollViewScroll(l, t, oldl, oldt);
        }
    }
}
