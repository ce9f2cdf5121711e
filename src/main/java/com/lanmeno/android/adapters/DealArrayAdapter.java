/*
 * Binds a mixed list of Deal and OtherMerchant objects to list rows, using one layout for deals
 * and another for merchants. Deal rows show prices, distance and stock; merchant rows show
 * distance, category and an add button that reports to a MerchantClickListener. toggleFilter
 * switches between the full list and a snapshot of favorite deals, and getCount, getItem and
 * getItemViewType all read whichever list is active. getView inflates or reuses a row and fills
 * it. For changed deals it starts animations whose end listeners rewrite the price texts from the
 * deal tagged on the new-price view.
 */
package com.lanmeno.android.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.abtesting.AzulABTesting;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.OtherMerchant;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.util.ImageUtils;
import com.flurry.android.FlurryAgent;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class DealArrayAdapter extends ArrayAdapter<Object> implements Filterable {
    private static final String TAG = DealArrayAdapter.class.getSimpleName();
    /**
     * Key under which getDeviceToken reads the device id from the default SharedPreferences.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";
    /**
     * When true, the adapter serves mFavorites instead of mDealsAndMerchants; only toggleFilter
     * flips it.
     */
    private boolean mFilterEnabled = false;
    /**
     * The same list object handed to ArrayAdapter's constructor, holding Deal and OtherMerchant
     * items in display order; rows of type 1 are cast to OtherMerchant, so any other item type
     * would fail in getView.
     */
    public ArrayList<Object> mDealsAndMerchants;
    /**
     * Snapshot of favorite deals taken when the filter is turned on; later changes to the main
     * list or to favorite flags show up only after toggling the filter off and on again.
     */
    private ArrayList<Object> mFavorites;
    private AzulApp application;
    private float fontMultiplier;
    private MerchantClickListener mMerchantClickListener;
    /**
     * Base size for the percent-off text; the constructor replaces the default 15 with the
     * A/B-testing value.
     */
    private int mPercentSavedFontSizeDip = 15;

    /**
     * Receives clicks on a merchant row's add button; it may be null, in which case clicks do
     * nothing.
     */
    public static interface MerchantClickListener {
        public void onMerchantAddClick(OtherMerchant merchant);
    }

    public DealArrayAdapter(Context context, ArrayList<Object> dealsAndMerchants,
                            AzulApp application, float fontMultiplier) {
        super(context, 0, dealsAndMerchants);
        mDealsAndMerchants = dealsAndMerchants;
        mFavorites = new ArrayList<Object>();
        this.application = application;
        this.fontMultiplier = fontMultiplier;
        this.mPercentSavedFontSizeDip = AzulABTesting
                .getInstance().getPercentOffFontSizeDip();
    }

    public void setMerchantClickListener(MerchantClickListener merchantClickListener) {
        mMerchantClickListener = merchantClickListener;
    }

    /**
     * Turning the filter on rebuilds the favorites from Deals whose isFavorite() is true, skipping
     * merchants; turning it off just empties the snapshot. Either way the list is told to redraw.
     */
    public void toggleFilter() {
        mFilterEnabled = !mFilterEnabled;
        mFavorites.clear();
        if (mFilterEnabled) {
            for (Object item : mDealsAndMerchants) {
                if (item instanceof Deal && ((Deal) item).isFavorite())
                    mFavorites.add((Deal) item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // One layout for deals (type 0) and one for everything else (type 1); the ListView
        // recycles rows only within a type, which getView relies on when it reuses a holder.
        return 2;
    }

    @Override
    public int getCount() {
        return mFilterEnabled ? mFavorites.size() : mDealsAndMerchants.size();
    }

    /**
     * With the filter on, positions index mFavorites, otherwise mDealsAndMerchants; a position
     * past both lists returns null instead of throwing.
     */
    @Override
    public Object getItem(int position) {
        Object item = null;
        if (mFilterEnabled && position < mFavorites.size()) {
            item = mFavorites.get(position);
        } else if (position < mDealsAndMerchants.size()) {
            item = mDealsAndMerchants.get(position);
        }
        return item;
    }

    /**
     * Resolves the item the same way as getItem, with favorites taking precedence when the filter
     * is on, and returns 0 only for a Deal, so a null item counts as type 1.
     */
    @Override
    public int getItemViewType(int position) {
        Object o = null;
        if (position < mDealsAndMerchants.size()) {
            o = mDealsAndMerchants.get(position);
        }
        if (mFilterEnabled && position < mFavorites.size()) {
            o = mFavorites.get(position);
        }
        return o != null && o instanceof Deal ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated for its type, and its child views are looked up, styled and sized
        // once, then kept in a ViewHolder stored as the view's tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();

            if (getItemViewType(position) == 0) {
                convertView = inflater.inflate(R.layout.list_item_6_deal, parent, false);

                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.iv_dealslist_deal_image);

                holder.nameView = (TextView) convertView
                        .findViewById(R.id.tv_dealslist_merchant_name);
                holder.nameView.setTypeface(application.azulFonts.avenirMedium);

                holder.regularPrice = (TextView) convertView
                        .findViewById(R.id.tv_dealslist_price_reg);
                holder.regularPrice.setTypeface(application.azulFonts.avenirMedium);

                holder.oldPrice = (TextView) convertView.findViewById(R.id.tv_dealslist_price_old);
                holder.oldPrice.setTypeface(application.azulFonts.avenirMedium);
                //strikethrough text
                holder.oldPrice.setPaintFlags(holder.oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                holder.newPrice = (TextView) convertView.findViewById(R.id.tv_dealslist_price_new);
                holder.newPrice.setTypeface(application.azulFonts.avenirMedium);

                holder.percentageOff = (TextView) convertView
                        .findViewById(R.id.tv_dealslist_deal_percentage);
                holder.percentageOff.setTypeface(application.azulFonts.avenirMedium);

                holder.radiusView = (TextView) convertView.findViewById(R.id.tv_dealslist_distance);
                holder.radiusView.setTypeface(application.azulFonts.avenirMedium);

                holder.numLeft = (TextView) convertView.findViewById(R.id.tv_dealslist_remaining);
                holder.numLeft.setTypeface(application.azulFonts.avenirMedium);

                holder.updateIndicator = convertView.findViewById(R.id.update_indicator);

                holder.drinksView = (ImageView) convertView.findViewById(R.id.iv_dealslist_drinks);

                // setTextSize with a bare float uses scaled pixels, so every size here scales with
                // fontMultiplier, e.g. a multiplier of 1.2 turns the 19 used for the merchant name
                // into 22.8sp.
                holder.regularPrice.setTextSize(16.25f * fontMultiplier);

                holder.oldPrice.setTextSize(16.1f * fontMultiplier);
                holder.newPrice.setTextSize(16.1f * fontMultiplier);

                holder.nameView.setTextSize(19 * fontMultiplier);

                holder.percentageOff.setTextSize(mPercentSavedFontSizeDip * fontMultiplier);

                holder.radiusView.setTextSize(15f * fontMultiplier);
                holder.numLeft.setTextSize(15f * fontMultiplier);

                holder.dummyFrame = (FrameLayout) convertView.findViewById(R.id.dummy_frame);
            } else {
                convertView = inflater.inflate(R.layout.list_item_merchant, parent, false);

                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.iv_merchantlist_image);

                holder.nameView = (TextView) convertView
                        .findViewById(R.id.tv_merchantlist_merchant_name);
                holder.nameView.setTypeface(application.azulFonts.avenirMedium);

                holder.radiusView = (TextView) convertView
                        .findViewById(R.id.tv_merchantlist_merchant_distance);
                holder.radiusView.setTypeface(application.azulFonts.avenirRegular);

                holder.category = (TextView) convertView
                        .findViewById(R.id.tv_merchantlist_merchant_category);
                holder.category.setTypeface(application.azulFonts.avenirRegular);

                holder.button = (TextView) convertView.findViewById(R.id.tv_merchantlist_add_button);
                holder.button.setTypeface(application.azulFonts.avenirMedium);

                holder.button.setTextSize(16.1f * fontMultiplier);
            }

            // save the holder in the view and give the view a reference to its information
            convertView.setTag(holder);
        } else {
            // A recycled row already has a holder of the right type, since recycling stays within
            // a view type.
            holder = (ViewHolder) convertView.getTag();
        }

        Object item = getItem(position);

        if (getItemViewType(position) == 0) {
            // Tagging the new-price view with the current deal lets PriceAnimationFinishListener
            // read whichever deal the row shows when the animation ends, even if the row was
            // rebound meanwhile.
            holder.newPrice.setTag(item);
            // Hides any indicator left visible from a previous binding; playAnimation shows it
            // again only for changed deals.
            holder.updateIndicator.setAlpha(0f);

            Deal deal = (Deal) item;
            // The row is filled before animating, so a changed deal first shows its pre-bid
            // prices, which the price animation's end listener then replaces with the current
            // ones.
            populateDealHolder(deal, holder);

            if (deal.hasChanged()) {
                playAnimation(holder.updateIndicator, holder.newPrice, holder.oldPrice, holder.percentageOff);
                deal.setAnimateBidUpdate(false);
            } else {
                // Unchanged deals stop any animation still running on a recycled row.
                holder.updateIndicator.clearAnimation();
                holder.newPrice.clearAnimation();
                holder.percentageOff.clearAnimation();
            }
        } else {
            populateMerchantHolder((OtherMerchant) item, holder);
        }

        return convertView;
    }

    /**
     * Returns the stored device id, or an empty string when there is no context or no stored
     * value.
     */
    public String getDeviceToken() {
        String deviceID = "";
        if (getContext() != null) {
            deviceID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(DEVICE_ID, "");
        }

        return deviceID;
    }

    private void populateDealHolder(final Deal deal, ViewHolder holder) {

        if (!deal.hasBeenViewed()) {
            // The view event is logged once per deal and only outside debug mode; setViewed is
            // reached only in this branch, so debug runs never mark deals as viewed.
            if (!AzulApp.debug) {
                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("Deal_ID", deal.getDealID());
                flurryParams.put("device_token", getDeviceToken());
                FlurryAgent.logEvent("Deal_List_Item_View", flurryParams);

                deal.setViewed(true);
            }
        }

        ImageUtils.displayLowResImage(holder.imageView, deal);

        holder.nameView.setText(deal.getMerchant());

        holder.drinksView.setVisibility(deal.hasDrinks() ? View.VISIBLE : View.GONE);

        // Truncates to cents, then drops a whole-dollar ".00"; in a US locale 10 becomes "$10 for
        // " and 12.999 becomes "$12.99 for ".
        BigDecimal priceReg = deal.getPriceReg().setScale(2, BigDecimal.ROUND_DOWN);
        String priceRegString = NumberFormat.getCurrencyInstance().format(priceReg);
        priceRegString = priceRegString.replace(".00", "");
        holder.regularPrice.setText(String.format("%s for ", priceRegString));

        // A changed deal shows the step before its latest bid until the animation ends; otherwise
        // it shows the previous and current prices, e.g. 8 and 6.5 give "$8.00 " and "$6.50 ", and
        // 33.333 gives "33.3% off".
        if (deal.hasChanged()) {
            holder.oldPrice.setText(String.format("$%.02f ", deal.getPricePrevBeforeLatestBid()));
            holder.newPrice.setText(String.format("$%.02f ", deal.getPricePrev()));
            holder.percentageOff.setText(String.format("%.1f%% off",
                    deal.getPercentageOffBeforeLatestBid()));
        } else {
            holder.oldPrice.setText(String.format("$%.02f ", deal.getPricePrev()));
            holder.newPrice.setText(String.format("$%.02f ", deal.getPriceNow()));
            holder.percentageOff.setText(String.format("%.1f%% off", deal.getPercentageOff()));
        }

        holder.radiusView.setText(String.format("%.1f mi", deal.getDistance()));

        // Stock under six shows a count such as "5 Left Today!" and hides the dummy frame;
        // otherwise the frame is shown in its place.
        if (deal.getInventory() < 6) {
            holder.numLeft.setText(deal.getInventory() + " Left Today!");
            holder.numLeft.setVisibility(View.VISIBLE);
            holder.dummyFrame.setVisibility(View.GONE);
        } else {
            holder.numLeft.setVisibility(View.GONE);
            holder.dummyFrame.setVisibility(View.VISIBLE);
        }
    }

    public boolean getFilterEnabled() {
        return mFilterEnabled;
    }

    private void populateMerchantHolder(final OtherMerchant merchant, ViewHolder holder) {
        holder.nameView.setText(merchant.getMerchant());
        holder.radiusView.setText(String.format("%.1f mi", merchant.getDistance()));
        holder.category.setText(merchant.getCategory());

        // A fresh listener is attached on every bind, so a recycled row reports the merchant it
        // currently shows; the listener field is read at click time, so it may be set after
        // binding.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMerchantClickListener != null) {
                    mMerchantClickListener.onMerchantAddClick(merchant);
                }
            }
        });
    }

    /**
     * Starts three animations together: the new price slides and flashes, the percentage flashes,
     * and the indicator is made opaque and flashed. The end listeners then restore the current
     * prices and hide the indicator again.
     */
    public void playAnimation(View updateIndicator, TextView newPriceTextView,
                              TextView oldPriceTextView, TextView percentageOff) {
        // slide and flash the new price
        Animation slideFlashNewPriceAnim = AnimationUtils.loadAnimation(
                getContext(), R.anim.slide_and_flash);
        slideFlashNewPriceAnim.setAnimationListener(new PriceAnimationFinishListener(
                newPriceTextView, oldPriceTextView, percentageOff));
        newPriceTextView.startAnimation(slideFlashNewPriceAnim);

        // flash the percentage off
        Animation flashShortAnim = AnimationUtils.loadAnimation(getContext(), R.anim.flash_short);
        percentageOff.startAnimation(flashShortAnim);

        // flash the indicator
        updateIndicator.setAlpha(1f);
        Animation flashAnim = AnimationUtils.loadAnimation(getContext(), R.anim.flash_new_bid);
        flashAnim.setAnimationListener(new UpdateIndicatorAnimationFinishListener(
                updateIndicator));
        updateIndicator.startAnimation(flashAnim);
    }

    /**
     * On end, rewrites the three price texts to the current prices and percentage of the Deal
     * tagged on the new-price view; if the tag holds something else, the texts are left as they
     * are.
     */
    private class PriceAnimationFinishListener implements Animation.AnimationListener {
        private TextView newPrice;
        private TextView oldPrice;
        private TextView percentageOff;

        public PriceAnimationFinishListener(TextView newPrice, TextView oldPrice, TextView percentageOff) {
            this.newPrice = newPrice;
            this.oldPrice = oldPrice;
            this.percentageOff = percentageOff;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Nothing to do
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Object data = newPrice.getTag();
            if (data instanceof Deal) {
                Deal deal = (Deal) data;
                newPrice.setText(String.format("$%.02f ", deal.getPriceNow()));
                oldPrice.setText(String.format("$%.02f ", deal.getPricePrev()));
                percentageOff.setText(String.format("%.1f%% off", deal.getPercentageOff()));
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Nothing to do
        }
    }

    /**
     * Sets the indicator's alpha back to 0 when its flash ends, matching the 0 that getView sets
     * for rows without an update.
     */
    private class UpdateIndicatorAnimationFinishListener implements Animation.AnimationListener {
        private View updateIndicator;

        public UpdateIndicatorAnimationFinishListener(View updateIndicator) {
            this.updateIndicator = updateIndicator;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            //nothing to do
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            updateIndicator.setAlpha(0f);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            //nothing to do
        }

    }

    /**
     * Child views of one row. Deal rows fill the price, stock, drinks, frame and indicator fields,
     * merchant rows fill button and category, and imageView, nameView and radiusView are shared;
     * fields of the other row type stay null.
     */
    static class ViewHolder {
        ImageView imageView;
        TextView nameView;
        TextView regularPrice;
        TextView newPrice;
        TextView oldPrice;
        TextView percentageOff;
        TextView radiusView;
        TextView numLeft;
        ImageView drinksView;
        FrameLayout dummyFrame;

        View updateIndicator;

        TextView button;
        TextView category;
    }
}
