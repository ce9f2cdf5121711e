package com.lanmeno.android.util;

import com.lanmeno.android.adapters.PaymentsAdapter;
import com.lanmeno.android.adapters.RestaurantArrayAdapter;
import com.lanmeno.android.asyncTasks.StoreCashOperation;
import com.lanmeno.android.model.MealPlanStats;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.Deals;
import com.lanmeno.android.pojos.Message;
import com.lanmeno.android.pojos.OtherMerchants;
import com.lanmeno.android.pojos.PartyDeeplink;
import com.lanmeno.android.pojos.ReferralDeepLink;
import com.lanmeno.android.pojos.Restaurant;
import com.lanmeno.android.pojos.Restaurants;
import com.lanmeno.android.pojos.Transaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * What the screens share while the app runs: search results per query id, the item a screen was
 * opened for, pending deep links and the stats waiting to be uploaded. Deal searches (deals, other
 * merchants and bid windows per query id) are also written to the file cache that AzulApp loads
 * at start.
 */
public class DataStore {

    private static DataStore instance;

    private AzulApp application;

    private String currentSearchQuery;
    private HashMap<String, Deals> dealsList = new HashMap<String, Deals>();
    private HashMap<String, OtherMerchants> otherMerchantsList = new HashMap<String, OtherMerchants>();
    private HashMap<String, Calendar> bidWindowsList = new HashMap<String, Calendar>();
    private HashMap<String, Restaurants> restaurantsList = new HashMap<String, Restaurants>();
    private RestaurantArrayAdapter restaurantAdapter;
    private boolean searchType;

    private Deal focusedDeal;
    private Deal origDeal;
    private BigDecimal lockedInPrice;
    private Message focusedMessage;
    private Restaurant focusedRestaurant;
    private Transaction focusedTransaction;
    private String focus_purchase_id;

    private PartyDeeplink partyDeeplink;
    private ReferralDeepLink referralDeeplink;
    private String party_id;
    private String r_code;
    private String pwr_deal = "";

    private List<MealPlanStats> deal_views = new ArrayList<MealPlanStats>();
    private List<MealPlanStats> click_thoughs = new ArrayList<MealPlanStats>();

    private PaymentsAdapter.OnPaymentAddFinishListener addCardFinishListener;
    private int numberOfPurchases;

    private DataStore() {
    }

    public static DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
        }
        return instance;
    }

    /**
     * Without an application nothing is written to the file cache.
     */
    void setApplication(AzulApp application) {
        this.application = application;
    }

    public String getCurrentSearchQuery() {
        return currentSearchQuery;
    }

    public void setCurrentSearchQuery(String queryId) {
        this.currentSearchQuery = queryId;
    }

    public Deals getDeals(String queryId) {
        return dealsList.get(queryId);
    }

    public void addDealsList(Deals deals, String queryId) {
        dealsList.put(queryId, deals);
    }

    public void setDealsList(HashMap<String, Deals> dealsList) {
        this.dealsList = dealsList;
    }

    public OtherMerchants getOtherMerchants(String queryId) {
        return otherMerchantsList.get(queryId);
    }

    public void addOtherMerchantsList(OtherMerchants otherMerchants, String queryId) {
        otherMerchantsList.put(queryId, otherMerchants);
    }

    public void setOtherMerchantsList(HashMap<String, OtherMerchants> otherMerchantsList) {
        this.otherMerchantsList = otherMerchantsList;
    }

    public void removeMerchantFromList(String queryId, String merchantId) {
        OtherMerchants otherMerchants = otherMerchantsList.get(queryId);
        if (otherMerchants != null) {
            otherMerchants.getOtherMerchants().remove(merchantId);
        }
    }

    /**
     * The bid window is the last part of a deal search to arrive, so the search is complete here
     * and the three maps go to the file cache. Copies are written, because the store drops
     * expired queries from what it is given.
     */
    public void addBidWindow(Calendar bidWindow, String queryId) {
        bidWindowsList.put(queryId, bidWindow);
        if (application != null) {
            new StoreCashOperation(application, new HashMap<String, Deals>(dealsList),
                    new HashMap<String, OtherMerchants>(otherMerchantsList),
                    new HashMap<String, Calendar>(bidWindowsList)).execute();
        }
    }

    public void setBidWindowsList(HashMap<String, Calendar> bidWindowsList) {
        this.bidWindowsList = bidWindowsList;
    }

    public Restaurants getRestaurants(String key) {
        return restaurantsList.get(key);
    }

    public void addRestaurantsList(Restaurants restaurants, String key) {
        restaurantsList.put(key, restaurants);
    }

    /**
     * Replaces the restaurant with the same id in the current search's list.
     */
    public void updateRestaurantsList(Restaurant restaurant) {
        Restaurants restaurants = restaurantsList.get(currentSearchQuery);
        if (restaurants != null) {
            restaurants.replaceRestautant(restaurant);
        }
    }

    public RestaurantArrayAdapter getRestaurantAdapter() {
        return restaurantAdapter;
    }

    public void setRestaurantAdapter(RestaurantArrayAdapter restaurantAdapter) {
        this.restaurantAdapter = restaurantAdapter;
    }

    public boolean getSearchType() {
        return searchType;
    }

    /**
     * With copy, the screen works on a copy and the list's own deal is kept as the original, so
     * a change can be mirrored back to the list. The price is locked in as it is now.
     */
    public void addFocusedDeal(Deal deal, boolean copy) {
        focusedDeal = copy ? new Deal(deal) : deal;
        origDeal = copy ? deal : null;
        lockedInPrice = deal.getPriceNow();
    }

    public Deal getFocusedDeal() {
        return focusedDeal;
    }

    public Deal getOrigDeal() {
        return origDeal;
    }

    public BigDecimal getLockedInPrice() {
        return lockedInPrice;
    }

    public void addFocusedMessage(Message message, boolean copy) {
        focusedMessage = copy ? new Message(message) : message;
    }

    public Message getFocusedMessage() {
        return focusedMessage;
    }

    public void resetFocusedMessage() {
        focusedMessage = null;
    }

    public void addFocusedRestaurant(Restaurant restaurant, boolean copy) {
        focusedRestaurant = copy ? new Restaurant(restaurant) : restaurant;
    }

    public Restaurant getFocusedRestaurant() {
        return focusedRestaurant;
    }

    /**
     * A Transaction has no copy constructor, so it is always kept as given.
     */
    public void addFocusedTransaction(Transaction transaction, boolean copy) {
        focusedTransaction = transaction;
    }

    public Transaction getFocusedTransaction() {
        return focusedTransaction;
    }

    public void addFocusPurchaseId(String purchaseId) {
        focus_purchase_id = purchaseId;
    }

    public String getFocus_purchase_id() {
        return focus_purchase_id;
    }

    public PartyDeeplink getPartyDeeplink() {
        return partyDeeplink;
    }

    public void setPartyDeeplink(PartyDeeplink partyDeeplink) {
        this.partyDeeplink = partyDeeplink;
    }

    public ReferralDeepLink getReferralDeeplink() {
        return referralDeeplink;
    }

    public void setReferralDeeplink(ReferralDeepLink referralDeeplink) {
        this.referralDeeplink = referralDeeplink;
    }

    public String getParty_id() {
        return party_id;
    }

    public void setParty_id(String party_id) {
        this.party_id = party_id;
    }

    public String getR_code() {
        return r_code;
    }

    public void setR_code(String r_code) {
        this.r_code = r_code;
    }

    /**
     * The restaurant id a push asked to open, "" when none is pending.
     */
    public String getPwr_deal() {
        return pwr_deal;
    }

    public void setPwr_deal(String pwr_deal) {
        this.pwr_deal = pwr_deal;
    }

    public List<MealPlanStats> getDeal_views() {
        return deal_views;
    }

    public void resetDealView() {
        deal_views = new ArrayList<MealPlanStats>();
    }

    public List<MealPlanStats> getClick_thoughs() {
        return click_thoughs;
    }

    public void updateClick_thoughs(List<MealPlanStats> click_thoughs) {
        this.click_thoughs = click_thoughs;
    }

    public void resetClickThrough() {
        click_thoughs = new ArrayList<MealPlanStats>();
    }

    public PaymentsAdapter.OnPaymentAddFinishListener getAddCardFinishListener() {
        return addCardFinishListener;
    }

    public void setAddCardFinishListener(PaymentsAdapter.OnPaymentAddFinishListener addCardFinishListener) {
        this.addCardFinishListener = addCardFinishListener;
    }

    public int getNumberOfPurchases() {
        return numberOfPurchases;
    }

    public void setNumberOfPurchases(int numberOfPurchases) {
        this.numberOfPurchases = numberOfPurchases;
    }
}
