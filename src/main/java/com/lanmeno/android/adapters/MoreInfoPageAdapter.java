/*
 * Builds the three pages of a swipeable detail screen for one deal: position 0 inflates a text
 * page filled from the deal, position 1 is a scrolling web view, and position 2 is a plain white
 * image view. The pager creates and removes pages through instantiateItem and destroyItem. Each
 * scrolling page is registered with the fragment, which also receives its scroll events, and is
 * cleared from the fragment again when it is destroyed. The icon arrays fix the page count and the
 * tab icons, and changeTo only records which index shows its selected icon; nothing is redrawn
 * here.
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
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.util.AzulApp;
import com.lanmeno.android.views.ScrollingScrollView;
import com.lanmeno.android.views.ScrollingWebView;
import com.viewpagerindicator.IconPagerAdapter;

public class MoreInfoPageAdapter extends PagerAdapter implements IconPagerAdapter {
    private AzulMainActivity activity;
    private AzulApp application;
    private Deal deal;
    private MoreInfoFragment fragment;
    /**
     * Parallel arrays indexed by page position. Their length, 3, is what getCount returns, so
     * adding a page means adding an entry to both arrays and a case to instantiateItem.
     */
    int[] icons;
    int[] selectedIcons;
    /**
     * Index of the tab that shows its selected icon. It starts at 0, so the first tab is
     * highlighted until changeTo is called.
     */
    int selected;


    public MoreInfoPageAdapter(AzulApp application, AzulMainActivity activity, Deal deal, MoreInfoFragment fragment) {
        this.application = application;
        this.activity = activity;
        this.deal = deal;
        this.fragment = fragment;
        icons = new int[] {R.drawable.tabs_moreinfo, R.drawable.tabs_menu, R.drawable.tabs_location};
        selectedIcons = new int[] {R.drawable.tabs_moreinfo_selected, R.drawable.tabs_menu_selected, R.drawable.tabs_location_selected};
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The inflater is only used by the default branch below.
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = null;
        switch (position) {
            case 1:
                // No URL is loaded here. The view is handed to the fragment through
                // setScrollingWebView further down.
                ScrollingWebView tview = new ScrollingWebView(this.activity, null);
                tview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Any load error shows the same no-internet toast, whatever the error code
                        // or URL.
                        Toast.makeText(activity, activity.getString(R.string.e_failed_no_internet), Toast.LENGTH_LONG).show();
                    }
                });
                tview.setOnScrollListener(this.fragment);
                tview.setBackgroundColor(Color.WHITE);
                view = tview;
                // Gives the fragment a reference to the live web view. destroyItem sets it back to
                // null when this page leaves the pager.
                fragment.setScrollingWebView(tview);
                break;
            case 2:
                // Position 2 is a bare white placeholder and is not registered with the fragment.
                view = new ImageView(activity);
                view.setBackgroundResource(R.color.white);
                break;
            default:
                // Position 0, and any position other than 1 or 2, inflates the info page.
                // attachToRoot is false because the view is added to the container at the end. The
                // layout's root must be a ScrollingScrollView, since it is cast to one below.
                view = inflater.inflate(R.layout.page_moreinfo_info, container, false);

                TextView validity = (TextView) view.findViewById(R.id.tv_minfopage_validity);
                TextView dealname = (TextView) view.findViewById(R.id.tv_minfopage_dealname);
                TextView description = (TextView) view.findViewById(R.id.tv_minfopage_description);
                TextView phone = (TextView) view.findViewById(R.id.tv_minfopage_phone);
                TextView website = (TextView) view.findViewById(R.id.tv_minfopage_website);
                TextViewEx terms = (TextViewEx) view.findViewById(R.id.tv_minfopage_terms);

                RelativeLayout phoneContainer = (RelativeLayout) view.findViewById(R.id.rl_minfopage_phone);
                RelativeLayout websiteContainer = (RelativeLayout) view.findViewById(R.id.rl_minfopage_website);
                // Same id as terms, so this is the same view: its text is set through this
                // reference and its font and size through terms.
                TextViewEx finePrintContainer = (TextViewEx) view.findViewById(R.id.tv_minfopage_terms);

                // Joins the deal's days and redeemable window, so "Mon-Fri" and "11am-2pm" become
                // "Valid Mon-Fri, 11am-2pm".
                validity.setText(String.format("Valid %s, %s", this.deal.getDays(),
                        this.deal.getRedeemableWindow()));
                dealname.setText(this.deal.getName());
                description.setText(this.deal.getDescription() + "\n");
                phone.setText(formatPhoneNumber(this.deal.getPhoneNumber()));
                website.setText(this.deal.getWebsite());
                finePrintContainer.setText(this.deal.getFineprint());

                validity.setTypeface(this.application.azulFonts.avenirMedium);
                dealname.setTypeface(this.application.azulFonts.avenirMedium);
                description.setTypeface(this.application.azulFonts.avenirMedium);
                phone.setTypeface(this.application.azulFonts.avenirMedium);
                website.setTypeface(this.application.azulFonts.avenirMedium);
                terms.setTypeface(this.application.azulFonts.avenirRegular);

                // Every field uses a 16 base size scaled by the app-wide multiplier; for example,
                // a multiplier of 1.25 gives 20.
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
                        // Dials the raw number from the deal, not the grouped label shown on
                        // screen. ACTION_DIAL opens the dialer with the number filled in and does
                        // not place the call.
                        intent.setData(Uri.parse("tel:" + deal.getPhoneNumber()));
                        activity.startActivity(intent);
                    }
                });

                websiteContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        String url = deal.getWebsite();
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        i.setData(Uri.parse(url));
                        activity.startActivity(i);
                    }
                });

                ((ScrollingScrollView) view).setOnScrollListener(this.fragment);
                // Registered here for the same reason as the web view; destroyItem clears it.
                this.fragment.setScrollingScrollView((ScrollingScrollView) view);
                break;
        }

        // Makes the page fill the pager in both directions.
        container.addView(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // The view itself is the key object, which is why isViewFromObject compares by identity
        // and destroyItem casts it back to View.
        return view;
    }

    /**
     * Strips everything but digits, then splits the result 3/3/rest: "(555) 123-4567" gives
     * "5551234567", which becomes "555 . 123 . 4567". Fewer than 6 digits returns the input as is.
     */
    private String formatPhoneNumber(String phoneNumber) {
        String temp = phoneNumber.replaceAll("[^\\d]", "");
        if (temp.length() < 6)
            return phoneNumber;
        return String.format("%s . %s . %s", temp.substring(0, 3), temp.substring(3, 6), temp.substring(6));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The type check picks which fragment reference to clear. The image page matches neither
        // type, so nothing is cleared for it.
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
        // For example, with selected at 1, index 1 returns tabs_menu_selected and indexes 0 and 2
        // return their plain icons.
        return (index == selected) ? selectedIcons[index] : icons[index];
    }

    @Override
    public int getCount() {
        return icons.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the page view itself as its key.
        return view == object;
    }

    public void changeTo(int i) {
        selected = i;
    }

}
