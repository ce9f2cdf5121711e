/*
 * Shows one voucher: newInstance stores a voucher code and a parent flag as arguments, and onStart
 * loads the Voucher from VoucherDB by that code before calling initFragment. initFragment draws a
 * QR code of the voucher code, fills in price text and fonts, attaches a two-page info ViewPager
 * with a tab indicator, and places a new MapFragment in the map container. Selecting page 1 shows
 * the map, animates the pager container taller, fades in an overlay and sets the map up once; page
 * 0 reverses the animations. Tapping the top area returns the pager to page 0. qrBitmap caches the
 * encoded image per instance, and isMapInit guards map setup.
 */
package com.lanmeno.android.fragments;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeno.android.R;
import com.lanmeno.android.adapters.VoucherPageAdapter;
import com.lanmeno.android.animations.SizedHeightScaleAnimation;
import com.lanmeno.android.model.Voucher;
import com.lanmeno.android.model.VoucherDB;
import com.lanmeno.android.util.AzulFonts;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.viewpagerindicator.TabPageIndicator;

import java.util.EnumMap;
import java.util.Map;

/**
 * VoucherFragment
 * This fragment constructs the Voucher view.
 */

public class VoucherFragment extends AzulFragment {
    private static final String TAG = VoucherFragment.class.getSimpleName();

    /**
     * Argument keys shared by newInstance and onStart; both must use the same strings.
     */
    private static final String ARG_VOUCHER_CODE = "arg_voucher_code";
    private static final String ARG_PURCHASE_PARENT = "arg_purchase_parent";
    private Voucher voucher;
    private TextView value;
    private TextView deduct;
    private TextView valueRight;
    private TextView directions;
    /**
     * Screen height in pixels, used as the base for turning the action bar height into a
     * percentage.
     */
    private float pxheight;
    /**
     * Ends up as the action bar height expressed as a percentage of screen height.
     */
    private float actionBarHeight;
    //map
    private FrameLayout mapContain;
    private FrameLayout pagerContainer;
    private View overlay;
    private MapFragment mapFrag;
    /**
     * Set to false in initFragment; toggleMap sets the map up once, on the first call where the
     * map is available.
     */
    private Boolean isMapInit;
    private LinearLayout voucherTop;
    
    /**
     * Cache for encodeAsBitmap: once set, later calls return it and ignore their arguments.
     */
    private Bitmap qrBitmap;

    private ImageView QRView;

    TabPageIndicator tabs;
    VoucherPageAdapter infoAdapter;
    ViewPager infoPager;
    boolean myPurchasesIsParent;

    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Pixel colours for set and unset modules of the QR matrix.
     */
    private static int BLACK = 0xFF000000;

    /**
     * Creates a new VoucherFragment.
     *
     * @param voucherCode
     * @param myPurchasesIsParent
     * @return VoucherFragment
     */
    public static VoucherFragment newInstance(String voucherCode, boolean myPurchasesIsParent) {
        VoucherFragment frag = new VoucherFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VOUCHER_CODE, voucherCode);
        args.putBoolean(ARG_PURCHASE_PARENT, myPurchasesIsParent);
        // Values are passed through arguments, which are kept when the fragment is recreated.
        frag.setArguments(args);

        return frag;
    }

    /**
     * Returns UTF-8 when any character is above 0xFF, that is, outside the single-byte range;
     * otherwise null, so no hints are built. For example, a code of only digits gives null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voucher, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getArguments is used without a null check, so the fragment is expected to come from
        // newInstance.
        String voucherCode = getArguments().getString(ARG_VOUCHER_CODE);
        if (VoucherDB.getInstance(getActivity()).checkIfColumExist() > 0) {
            voucher = VoucherDB.getInstance(getActivity()).getVoucherByVoucherCode(voucherCode);
        } else {
            voucher = VoucherDB.getInstance(getActivity()).getVoucherByVoucherCode(voucherCode);
        }

        // initFragment reads voucher, so it must run after the lookup. A voucher that isn't found
        // leaves the price text unset.
        myPurchasesIsParent = getArguments().getBoolean(ARG_PURCHASE_PARENT);
        // initFragment reads voucher, so it must run after the lookup. A voucher that isn't found
        // leaves the price text unset.
        initFragment();
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Shows the share item, which other screens may hide.
        menu.findItem(R.id.mi_main_share).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * initFragment
     * Main Fragment initializer, sets up location for QR/bar code etc.
     */
    public void initFragment() {
        View v = getView();

        // generateBarcode fills qrBitmap through encodeAsBitmap; the next lines then show that
        // cached bitmap, or clear the image when it is still null.
        generateBarcode();

        QRView = (ImageView) v.findViewById(R.id.iv_voucher_qr_code);
        QRView.setImageBitmap(qrBitmap);

        deduct = (TextView) v.findViewById(R.id.tv_voucher_price_deduct);
        valueRight = (TextView) v.findViewById(R.id.tv_voucher_price_end);
        directions = (TextView) v.findViewById(R.id.tv_voucher_directions);

        overlay = v.findViewById(R.id.v_voucher_overlay);
        voucherTop = (LinearLayout) v.findViewById(R.id.ll_voucher_top);
        voucherTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only acts when the map page is showing; this moves back to the info page with a
                // smooth scroll.
                if (infoPager.getCurrentItem() == 1) {
                    infoPager.setCurrentItem(0, true);
                }
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        pxheight = metrics.heightPixels;

        TypedValue tv = new TypedValue();
        // Resolves the theme's action bar size to pixels, or 0 when the theme has no such
        // attribute.
        actionBarHeight = activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
                ? TypedValue.complexToDimensionPixelSize(tv.data, metrics) : 0f;
        // Example: a 168 px action bar on a 1920 px tall screen gives 168 * 100 / 1920 = 8.75.
        actionBarHeight = (float) (actionBarHeight * 100.0 / pxheight);

        pagerContainer = (FrameLayout) v.findViewById(R.id.fl_voucher_pager_container);
        //viewpager
        infoPager = (ViewPager) v.findViewById(R.id.vp_voucher_info);
        tabs = (TabPageIndicator) v.findViewById(R.id.tpi_voucher_tabs);

        // The voucher may be null here if the lookup found nothing; the adapter receives it as is.
        infoAdapter = new VoucherPageAdapter(activity, voucher, application.azulFonts.avenirMedium, application.azulFonts.fontMultiplier);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The map is hidden first and shown again only for page 1, so any other page
                // leaves it hidden.
                mapContain.setVisibility(View.GONE);
                // The adapter is told the selected position before the indicator is redrawn from
                // it.
                infoAdapter.changeTo(position);
                tabs.notifyDataSetChanged();
                if (position == 1) {
                    mapContain.setVisibility(View.VISIBLE);
                    // Grows the pager container from 26 to 62 in SizedHeightScaleAnimation's units
                    // over 300 ms, while the overlay fades in over the same time.
                    SizedHeightScaleAnimation expand = new SizedHeightScaleAnimation(pagerContainer, 26, 62);
                    expand.setDuration(300);
                    AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setDuration(300);
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The overlay is made visible only when the fade ends, so it stays
                            // shown once the alpha animation finishes.
                            overlay.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    overlay.startAnimation(fadeIn);
                    pagerContainer.startAnimation(expand);
                    // Sets the map up the first time page 1 is shown; later calls do nothing once
                    // isMapInit is true.
                    toggleMap(null);
                } 
                if (position == 0) {
                    // Reverses the expansion from 62 back to 26 in the same 300 ms.
                    SizedHeightScaleAnimation collapse = new SizedHeightScaleAnimation(pagerContainer, 62, 26);
                    collapse.setDuration(300);
                    AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
                    fadeOut.setDuration(300);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Hidden when the fade-out ends so the overlay doesn't return at full
                            // opacity after the animation.
                            overlay.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    overlay.startAnimation(fadeOut);
                    pagerContainer.startAnimation(collapse);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The adapter must be on the pager before tabs.setViewPager, since the indicator reads its
        // pages from the pager's adapter.
        infoPager.setAdapter(infoAdapter);

        tabs.setViewPager(infoPager);

        value = (TextView) v.findViewById(R.id.tv_voucher_price_value);
        if (voucher != null) {
            // getPriceReg is parsed as a number, so a non-numeric string throws; for example
            // "12.5" formats as "$12.50".
            double priceReg = Double.parseDouble(voucher.getPriceReg());

            value.setText(String.format("$%.02f", priceReg));
            value.setText(String.format("$%.02f", Double.valueOf(voucher.getPriceReg())));
        }

        // A new MapFragment replaces whatever is in the container each time initFragment runs, and
        // isMapInit is reset so the new map gets set up.
        mapFrag = new MapFragment();
        mapContain = (FrameLayout) getView().findViewById(R.id.fl_voucher_map);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_voucher_map, mapFrag).commit();

        isMapInit = false;

        setFonts();
    }

    public void toggleMap(View v) {
        
        // isMapInit becomes true only once the map is set up; when Play Services is missing or
        // getMap returns null, setup is retried on the next call.
        if (!isMapInit) {
            // When Play Services is missing or getMap returns null, isMapInit stays false and the
            // next call tries again.
            if (activity.isGMSInstalled()) {
                GoogleMap map = mapFrag.getMap();
                if (map != null) {
                    setUpMap(map);
                    isMapInit = true;
                }
            }
        }
    }

    public void setFonts() {
        value.setTypeface(application.azulFonts.avenirBold);
        deduct.setTypeface(application.azulFonts.avenirMedium);
        valueRight.setTypeface(application.azulFonts.avenirMedium);
        directions.setTypeface(application.azulFonts.avenirRegular, Typeface.ITALIC);

    	// Example: with a multiplier of 1.2, the price texts become 17 * 1.2 = 20.4 sp and the
    	// directions 12 * 1.2 = 14.4 sp.
    	float multiplier = AzulFonts.getInstance(activity).fontMultiplier;
    	
    	value.setTextSize(17*multiplier);
    	deduct.setTextSize(17*multiplier);
    	valueRight.setTextSize(17*multiplier);
    	directions.setTextSize(12*multiplier);
    }

    private void setUpMap(GoogleMap googleMap) {
        // Showing the device location needs location permission at runtime.
        googleMap.setMyLocationEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The location map must hold Double values under "lat" and "lon"; any other type fails the
        // cast.
        LatLng nMarker = new LatLng((Double) voucher.getLocation().get("lat"), (Double) voucher.getLocation().get("lon"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(nMarker));
        // moveCamera centres on the voucher at once; the zoom to level 18 is then animated.
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(18));
        MarkerOptions options = new MarkerOptions();
        googleMap.addMarker(options.position(nMarker).title(voucher.getMerchant()));
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Open directions to the voucher location
                Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/?daddr=" + voucher.getLocation().get("lat") + "," + voucher.getLocation().get("lon")));
                // The listener is only set from setUpMap, which runs before isMapInit becomes
                // true, so this call does nothing.
                toggleMap(null);
                startActivity(directions);

                // Returning true consumes the click, so the map's default marker behaviour doesn't
                // run.
                return true;
            }
        });
    }

    private void generateBarcode() {
        if (voucher == null) return;
        // matches needs the whole string to match, so only codes of exactly 13 digits get a QR
        // code; for example "1234567890123" passes and "12345" returns.
        if (!voucher.getVoucherCode().matches("(\\d{13})$")) return;

        try {
            // Encodes a 300 by 300 QR code and shows it right away; the result is also cached in
            // qrBitmap.
            Bitmap bitmap = encodeAsBitmap(voucher.getVoucherCode(), BarcodeFormat.QR_CODE, 300, 300);
            ImageView iv = (ImageView) getView().findViewById(R.id.iv_voucher_qr_code);
            iv.setImageBitmap(bitmap);
        } catch (WriterException e) {
        }
    }

    Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        if (qrBitmap != null)
            return qrBitmap;
        if (contents == null)
            return null;
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
            // A zero margin is only set when hints are built, that is, for content with characters
            // above 0xFF; otherwise the writer uses its default margin.
            hints.put(EncodeHintType.MARGIN, 0);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // Asks for a square of the smaller side; with 300 and 300 that is 300.
            result = writer.encode(contents, format, Math.min(img_width, img_height), Math.min(img_width, img_height), hints);
        } catch (IllegalArgumentException iae) {
            // Content the writer rejects yields no bitmap rather than an exception.
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // The pixel array is filled row by row, matching setPixels with a stride of width.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        // RGB_565 is enough for pure black and white pixels and needs no alpha.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // Cached so later calls return this bitmap without encoding again.
        qrBitmap = bitmap;
        return bitmap;
    }

    public Voucher getVoucher() {
        return voucher;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the map on pause; selecting page 1 shows it again.
        mapContain.setVisibility(View.GONE);
    }

    @Override
    public String getTitle() {
        // Returns an empty title when no voucher was found.
        return voucher == null ? "" : voucher.getMerchant();
    }

}
