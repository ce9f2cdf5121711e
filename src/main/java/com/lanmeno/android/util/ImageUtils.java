package com.lanmeno.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.lanmeno.android.R;
import com.lanmeno.android.helpers.DisplayImageOptionsHelper;
import com.lanmeno.android.model.Voucher;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.pojos.Transaction;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Loads deal, restaurant, voucher and transaction images into views through Universal Image
 * Loader (set up by AzulApp), cached in memory and on disk. List rows get the low-resolution
 * images; detail screens get the high-resolution ones, faded in. The instance keeps the
 * empty-list illustrations.
 */
public class ImageUtils {

    /** Rows are recycled, so the old image is cleared before the new one loads. */
    private static final DisplayImageOptions LIST_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(true)
            .build();

    private static final DisplayImageOptions DETAIL_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new FadeInBitmapDisplayer(DisplayImageOptionsHelper.DURATION_MILLIS))
            .build();

    private static ImageUtils instance;

    private Bitmap defaultFavoriteIcon;
    private Bitmap defaultPurchasesIcon;

    public static synchronized ImageUtils getInstance(Context context) {
        if (instance == null) {
            instance = new ImageUtils();
        }
        return instance;
    }

    /**
     * The illustration of the empty favorites list, decoded once.
     */
    public Bitmap getDefaultFavoriteIcon(Context context) {
        if (defaultFavoriteIcon == null) {
            defaultFavoriteIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_utils_empty_favorites);
        }
        return defaultFavoriteIcon;
    }

    /**
     * The illustration of the empty purchases list, decoded once.
     */
    public Bitmap getDefaultPurchasesIcon(Context context) {
        if (defaultPurchasesIcon == null) {
            defaultPurchasesIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_utils_empty_purchases);
        }
        return defaultPurchasesIcon;
    }

    public static void displayHighResImage(ImageView imageView, Deal deal) {
        ImageLoader.getInstance().displayImage(deal.getLargeImageUrl(), imageView, DETAIL_OPTIONS);
    }

    public static void displayLowResImage(ImageView imageView, Deal deal) {
        ImageLoader.getInstance().displayImage(deal.getSmallImageUrl(), imageView, LIST_OPTIONS);
    }

    /**
     * Used vouchers (redeemed or expired) are shown with their black-and-white image.
     */
    public static void displayLowResImage(ImageView imageView, Voucher voucher, boolean grayedOut) {
        String url = grayedOut ? voucher.getBwImageURL() : voucher.getImgUrl();
        ImageLoader.getInstance().displayImage(url, imageView, LIST_OPTIONS);
    }

    public static void displayHighResRestaurantImage(ImageView imageView, Restaurant restaurant) {
        ImageLoader.getInstance().displayImage(restaurant.getMedium_image_url(), imageView, DETAIL_OPTIONS);
    }

    public static void displayLowResRestaurantImage(ImageView imageView, Restaurant restaurant) {
        ImageLoader.getInstance().displayImage(restaurant.getSmall_image_url(), imageView, LIST_OPTIONS);
    }

    /**
     * A transaction only carries the restaurant's gray image.
     */
    public static void displayHighResTransactionImage(ImageView imageView, Transaction transaction) {
        ImageLoader.getInstance().displayImage(transaction.getBw_image_url(), imageView, DETAIL_OPTIONS);
    }

    /**
     * Shows url, or fallbackUrl when url is empty. The listener may be null.
     */
    public static void displayImage(ImageView imageView, String url, String fallbackUrl, ImageLoadingListener listener) {
        String uri = (url == null || url.isEmpty()) ? fallbackUrl : url;
        ImageLoader.getInstance().displayImage(uri, imageView, LIST_OPTIONS, listener);
    }
}
