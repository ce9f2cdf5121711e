/*
 * Builds the same three-page detail screen as the deal adapter, but fills it from one restaurant.
 * Position 0 is the inflated info page, position 1 a scrolling web view built with the restaurant,
 * and position 2 a white placeholder. Scrolling pages are registered with the fragment when
 * created and cleared from it when destroyed. The icon arrays fix the page count and tab icons,
 * and changeTo only records the selected index.
 */
package com.lanmeno.android.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeno.android.R;
import com.lanmeno.android.activities.AzulMainActivity;
import com.lanmeno.android.externals.TextViewEx;
import com.lanmeno.android.fragments.MoreInfoFragment;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.views.ScrollingScrollView;
import com.lanmeno.android.views.ScrollingWebView;
import com.viewpagerindicator.IconPagerAdapter;

public class MoreInfoRestaurantPageAdapter extends PagerAdapter implements IconPagerAdapter {
    private AzulMainActivity activity;
    private AzulApp application;
    private Restaurant restaurant;
    private MoreInfoFragment fragment;

    /**
     * Parallel arrays indexed by page position. Their length of 3 is the page count reported by
     * getCount.
     */
    int[] icons;
    int[] selectedIcons;
    /**
     * Starts at 0, so the first tab shows its selected icon until changeTo is called.
     */
    int selected;


    public MoreInfoRestaurantPageAdapter(AzulApp application, AzulMainActivity activity, Restaurant restaurant, MoreInfoFragment fragment) {
        this.application = application;
        this.activity = activity;
        this.restaurant = restaurant;
        this.fragment = fragment;

        this.icons = new int[]{R.drawable.tabs_moreinfo, R.drawable.tabs_menu, R.drawable.tabs_location};
        this.selectedIcons = new int[]{R.drawable.tabs_moreinfo_selected, R.drawable.tabs_menu_selected, R.drawable.tabs_location_selected};
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = null;
        switch (position) {
            case 1:
                // Unlike the deal adapter, the web view receives the restaurant itself. The view
                // is then passed to the fragment, which keeps it until destroyItem clears it.
                ScrollingWebView tview = new ScrollingWebView(this.activity, this.restaurant);
                tview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Every load error shows the same no-internet toast, whatever the error
                        // code.
                        Toast.makeText(activity, activity.getString(R.string.e_failed_no_internet), Toast.LENGTH_LONG).show();
                    }
                });
                tview.setOnScrollListener(this.fragment);
                tview.setBackgroundColor(Color.WHITE);
                view = tview;
                this.fragment.setScrollingWebView(tview);
                break;
            case 2:
                // A white placeholder page that is not registered with the fragment.
                view = new ImageView(this.activity);
                view.setBackgroundResource(R.color.white);
                break;
            default:
                // Any position other than 1 or 2 lands here. The inflated root must be a
                // ScrollingScrollView because of the cast below.
                view = inflater.inflate(R.layout.page_moreinfo_info, container, false);

                TextView validity = (TextView) view.findViewById(R.id.tv_minfopage_validity);
                TextView dealname = (TextView) view.findViewById(R.id.tv_minfopage_dealname);
                TextView description = (TextView) view.findViewById(R.id.tv_minfopage_description);
                TextView phone = (TextView) view.findViewById(R.id.tv_minfopage_phone);
                TextView website = (TextView) view.findViewById(R.id.tv_minfopage_website);
                TextViewEx terms = (TextViewEx) view.findViewById(R.id.tv_minfopage_terms);

                RelativeLayout phoneContainer = (RelativeLayout) view.findViewById(R.id.rl_minfopage_phone);
                RelativeLayout websiteContainer = (RelativeLayout) view.findViewById(R.id.rl_minfopage_website);
                // Looks up the same id as terms, so both names refer to one view.
                TextViewEx finePrintContainer = (TextViewEx) view.findViewById(R.id.tv_minfopage_terms);

                // The validity and website rows get fixed labels here instead of restaurant data.
                validity.setText( "Open hours");
                dealname.setText(this.restaurant.getName());
                description.setText(this.restaurant.getRestaurantDescription() + "\n");
                // The null check inside formatPhoneNumber means a missing number shows an empty
                // label rather than failing.
                phone.setText(formatPhoneNumber(this.restaurant.getPhoneNumber()));
                website.setText( "Website");
                finePrintContainer.setText(this.restaurant.getFineprint());

                validity.setTypeface(this.application.azulFonts.avenirMedium);
                dealname.setTypeface(this.application.azulFonts.avenirMedium);
                description.setTypeface(this.application.azulFonts.avenirMedium);
                phone.setTypeface(this.application.azulFonts.avenirMedium);
                website.setTypeface(this.application.azulFonts.avenirMedium);
                terms.setTypeface(this.application.azulFonts.avenirRegular);

                // A base size of 16 scaled by the app-wide multiplier; for example, a multiplier
                // of 0.9 gives 14.4 for every field.
                validity.setTextSize(16f * this.application.azulFonts.fontMultiplier);
                dealname.setTextSize(16f * this.application.azulFonts.fontMultiplier);
                description.setTextSize(16f * this.application.azulFonts.fontMultiplier);
                phone.setTextSize(16f * this.application.azulFonts.fontMultiplier);
                website.setTextSize(16f * this.application.azulFonts.fontMultiplier);
                terms.setTextSize(16f * this.application.azulFonts.fontMultiplier);

                phoneContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // Dials the raw stored number; the dialer only opens and does not place
                        // the call.
                        intent.setData(Uri.parse("tel:" + restaurant.getPhoneNumber()));
                        activity.startActivity(intent);
                    }
                });

                websiteContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        String url = "Yahoo.com";
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        i.setData(Uri.parse(url));
                        activity.startActivity(i);
                    }
                });

                ((ScrollingScrollView) view).setOnScrollListener(this.fragment);
                // The fragment keeps this reference until destroyItem sets it to null.
                this.fragment.setScrollingScrollView((ScrollingScrollView) view);
                break;
        }

        // Makes the page fill the pager.
        container.addView(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        return view;
    }

    /**
     * A null input returns an empty label. Otherwise the digits are grouped 3/3/rest, so "(555)
     * 123-4567" becomes "555 . 123 . 4567".
     */
    private String formatPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) return "";
        String temp = phoneNumber.replaceAll("[^\\d]", "");
        // With no digits it returns an empty label. From 1 to 5 digits, it returns the digits ungrouped.
        if(temp.equalsIgnoreCase( ""))return "";
        if (temp.length() < 6) return temp;
        return String.format("%s . %s . %s", temp.substring(0, 3), temp.substring(3, 6), temp.substring(6));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The matching fragment reference is cleared so the fragment never keeps a page the pager
        // has dropped; the image page needs nothing cleared.
        if (object instanceof ScrollingScrollView)
            this.fragment.setScrollingScrollView(null);
        else if (object instanceof ScrollingWebView) {
            this.fragment.setScrollingWebView(null);
        }
        container.removeView((View) object);
        ((View) object).destroyDrawingCache();
    }

    @Override
    public int getIconResId(int index) {
        // For example, with selected at 2, index 2 gives tabs_location_selected and the other
        // indexes get their plain icons.
        return (index == selected) ? selectedIcons[index] : icons[index];
    }

    @Override
    public int getCount() {
        return icons.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the view itself as the page key.
        return view == object;
    }

    public void changeTo(int i) {
        selected = i;
    }

}
