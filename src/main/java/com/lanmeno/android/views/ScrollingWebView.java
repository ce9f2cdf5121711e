package com.lanmeno.android.views;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.util.DataStore;

/**
 * The menu page of a restaurant: a WebView that reports every scroll position change to a
 * listener. Without a restaurant of its own it shows the menu of the focused restaurant.
 */
public class ScrollingWebView extends WebView {

    public interface OnScrollListener {
        void onWebViewScroll(int l, int t, int oldl, int oldt);
    }

    private final Restaurant restaurant;
    private OnScrollListener onScrollListener;

    public ScrollingWebView(Context context, Restaurant restaurant) {
        super(context);
        this.restaurant = restaurant;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * Loads the restaurant's website, which is where its menu lives.
     */
    public void loadMenuURL() {
        Restaurant menuRestaurant = restaurant != null ? restaurant : DataStore.getInstance().getFocusedRestaurant();
        loadUrl(menuRestaurant.getWebsite());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onWebViewScroll(l, t, oldl, oldt);
        }
    }
}
