package com.lanmeno.android.util;

import android.app.Application;

import com.amazon.insights.AmazonInsights;
import com.facebook.FacebookSdk;
import com.lanmeno.android.abtesting.AzulABTesting;
import com.lanmeno.android.adapters.BrowsePageAdapter;
import com.lanmeno.android.asyncTasks.GetCardsOperation;
import com.lanmeno.android.asyncTasks.GetMyTransactionsOperation;
import com.lanmeno.android.asyncTasks.LoadCacheOperation;
import com.lanmeno.android.pojos.ActiveTransaction;
import com.lanmeno.android.pojos.InActiveTransaction;
import com.lanmeno.android.pojos.PaymentCard;
import com.lanmeno.android.yozio.YozioNewInstallMetaDataCallback;
import com.mixpanel.android.mpmetrics.MPConfig;
import com.mixpanel.android.util.OfflineMode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseObject;
import com.stripe.android.Stripe;
import com.stripe.exception.AuthenticationException;
import com.yozio.android.Yozio;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/**
 * The application object: the signed-in user and auth token, flags the screens pass to each
 * other, and the start-up of the outside libraries and the search cache.
 */
public class AzulApp extends Application {

    /** While true no analytics events are sent. */
    public static boolean debug = false;

    // Placeholders: no Parse, Stripe, Amazon Insights, Yozio or Mixpanel account belongs to this build.
    private static final String PARSE_APPLICATION_ID = "lanmeno-local";
    private static final String PARSE_CLIENT_KEY = "lanmeno-local";
    private static final String STRIPE_PUBLISHABLE_KEY = "pk_test_lanmeno_local";
    private static final String INSIGHTS_PUBLIC_KEY = "lanmeno-local";
    private static final String INSIGHTS_PRIVATE_KEY = "lanmeno-local";
    private static final String YOZIO_APP_KEY = "lanmeno-local";
    private static final String YOZIO_SECRET_KEY = "lanmeno-local";

    /** The libraries keep their set-up in static state, and Parse refuses a second set-up. */
    private static boolean librariesStarted;

    private boolean started;

    public AzulFonts azulFonts;
    public BrowsePageAdapter dealsAdapter;
    public String device_id;
    public String gcmRegistrationId;

    public boolean refesh = true;
    public boolean after_login;
    public boolean fromMoreInfo;
    public boolean gotoLocationSetting;
    public boolean message_locked;
    public boolean showCongrats;

    private User currentUser;
    private String authToken;
    private boolean locked;
    private boolean schoolChange;
    private int purchases;
    private String meProfileFirstName;
    private String meProfileLastName;
    private Stripe stripe;

    /**
     * The deal screens call this again on every resume, so only the first call does anything.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (started) {
            return;
        }
        started = true;

        if (!librariesStarted) {
            librariesStarted = true;
            useParseServer(Server.URL_BASE + "/parse");
            Parse.initialize(this, PARSE_APPLICATION_ID, PARSE_CLIENT_KEY);
            // Stripe's token service can't be had here either: the backend makes the card tokens.
            com.stripe.Stripe.overrideApiBase(Server.URL_BASE + "/stripe");
            Yozio.initialize(this, YOZIO_APP_KEY, YOZIO_SECRET_KEY, new YozioNewInstallMetaDataCallback());
            // Without a Mixpanel project its events have nowhere to go: they stay on the device.
            MPConfig.getInstance(this).setOfflineMode(new OfflineMode() {
                @Override
                public boolean isOffline() {
                    return true;
                }
            });
            FacebookSdk.sdkInitialize(this);
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
            AmazonInsights insights = AmazonInsights.newInstance(AmazonInsights.newCredentials(INSIGHTS_PUBLIC_KEY, INSIGHTS_PRIVATE_KEY), this);
            AzulABTesting.initialize(insights, this).loadABTestingVariation();
        }

        azulFonts = AzulFonts.getInstance(this);
        gcmRegistrationId = Memory.getInstance(this).getGCMRegId();
        restoreSession();

        DataStore store = DataStore.getInstance();
        store.setApplication(this);
        store.setCurrentSearchQuery(Memory.getSomeString(Memory.KEY_CURRENT_SEARCH, this));
        new LoadCacheOperation(this).execute();
    }

    /**
     * Parse 1.10 keeps its server's address in a field it offers no setter for, and the hosted
     * service it names (api.parse.com) is closed: the backend answers Parse's requests instead.
     */
    private static void useParseServer(String url) {
        try {
            Field server = ParseObject.class.getDeclaredField("server");
            server.setAccessible(true);
            server.set(null, url);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A token kept from the last run signs the same account in again. Only the id and email are
     * known until the screens fetch the profile.
     */
    private void restoreSession() {
        String token = Memory.getSomeString(Memory.KEY_AUTH_TOKEN, this);
        String userId = Memory.getSomeString(Memory.KEY_USER_ID, this);
        if (token != null && userId != null) {
            authToken = token;
            currentUser = new User(Integer.parseInt(userId), Memory.getSomeString(Memory.KEY_LAST_EMAIL, this));
            currentUser.setToken(token);
            // A sign-in loads the cards; a restored session fetches them.
            new GetCardsOperation(this, new GetCardsOperation.OnGetCardsListener() {
                @Override
                public void onGetCardsSuccess(HashMap<Integer, PaymentCard> cards) {
                    if (currentUser != null && currentUser.getCards() == null) {
                        currentUser.setPaymentCards(cards);
                    }
                }

                @Override
                public void onGetCardsError(String message) {
                }
            }).execute();
        }
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public boolean isLoggedIn() {
        return currentUser != null;
    }

    /**
     * The account id is remembered, so the next run can restore the session and a later sign-in
     * can tell whether the account changed.
     */
    public void logIn(User user) {
        // A fetched profile comes without the cards: the same account keeps the ones loaded.
        if (user.getCards() == null && currentUser != null && currentUser.getUserId() == user.getUserId()) {
            user.setPaymentCards(currentUser.getCards());
            user.setDefaultCardId(currentUser.getDefaultCardId());
        }
        currentUser = user;
        Memory.storeSomeString(Memory.KEY_USER_ID, "" + user.getUserId(), this);
    }

    /**
     * The stored token goes too, so the next run starts signed out. The account id stays.
     */
    public void logOut() {
        currentUser = null;
        authToken = null;
        Memory.removeSomeKey(Memory.KEY_AUTH_TOKEN, this);
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Kept in Memory as well, where the card and purchase requests read it.
     */
    public void setAuthToken(String token) {
        authToken = token;
        Memory.storeSomeString(Memory.KEY_AUTH_TOKEN, token, this);
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setMessage_locked(boolean message_locked) {
        this.message_locked = message_locked;
    }

    public void setAfter_login(boolean after_login) {
        this.after_login = after_login;
    }

    public boolean getSchoolChange() {
        return schoolChange;
    }

    public void setSchoolChange(boolean schoolChange) {
        this.schoolChange = schoolChange;
    }

    public String getMeProfileFirstName() {
        return meProfileFirstName;
    }

    public void setMeProfileFirstName(String meProfileFirstName) {
        this.meProfileFirstName = meProfileFirstName;
    }

    public String getMeProfileLastName() {
        return meProfileLastName;
    }

    public void setMeProfileLastName(String meProfileLastName) {
        this.meProfileLastName = meProfileLastName;
    }

    /**
     * The number of purchases the signed-in user has made.
     */
    public int getPurchases() {
        return purchases;
    }

    public void setPurchases(int purchases) {
        this.purchases = purchases;
    }

    public void resetPurchasese() {
        purchases = 0;
    }

    /**
     * Fetches the user's transactions and counts the purchases among them, as the transactions
     * screens do. A failed request leaves the count as it was.
     */
    public void userPurchases() {
        new GetMyTransactionsOperation(this, new GetMyTransactionsOperation.OnGetMyTransationsListener() {
            @Override
            public void onGetMyTransactionsSuccess(List<ActiveTransaction> activeTransactions, List<InActiveTransaction> inActiveTransactions) {
                int count = 0;
                for (InActiveTransaction transaction : inActiveTransactions) {
                    if (transaction.getType().equalsIgnoreCase("Purchase")) {
                        count++;
                    }
                }
                setPurchases(count);
            }

            @Override
            public void onGetMyTransactionsError(String message) {
            }
        }).execute();
    }

    public Stripe getStripe() {
        if (stripe == null) {
            try {
                stripe = new Stripe(STRIPE_PUBLISHABLE_KEY);
            } catch (AuthenticationException e) {
                e.printStackTrace();
            }
        }
        return stripe;
    }
}
