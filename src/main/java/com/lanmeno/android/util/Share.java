/*
 * Builds Android share choosers prefilled with promotional text about a deal, a voucher, a
 * restaurant discount or an amount saved, and also offers direct Twitter, Facebook, email and SMS
 * shares. Most public methods first log an analytics event to Flurry, unless AzulApp.debug is set.
 * The event carries the user id from Memory and a device token read from default shared
 * preferences. The chooser builders then compose per-channel messages and call getShareIntent once
 * per channel keyword, in the order facebook, twitter, gmail, mms, keeping only the non-null
 * results. getShareIntent asks the package manager which activities accept plain-text ACTION_SEND
 * and pins the intent to the first one whose package or activity name contains the keyword.
 */
package com.lanmeno.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.lanmeno.android.R;
import com.lanmeno.android.model.Voucher;
import com.lanmeno.android.pojos.Deal;
import com.lanmeno.android.pojos.Restaurant;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Share {

    /**
     * Preference key under which the device token is stored; every logging path reads it with an
     * empty-string default, so a missing token is logged as an empty value.
     */
    private static final String DEVICE_ID = "com.lanmeno.deviceID";

    /**
     * Generic app share: delegates with a null deal and an empty type and link, so the
     * Share_Navigation event and the no-deal messages are used, and the link slot in the text
     * stays empty.
     */
    public static void startShareActivity(Context context) {
        startShareActivity(context, (Deal) null, "", "");
    }


    /**
     * Shares a restaurant's percentage discount. The event is logged only outside debug and only
     * for a non-null restaurant; with a null restaurant nothing is logged and no chooser starts,
     * though the user id is still read.
     */
    public static void startShareMoreInfoMealPlanActivity(Context context, Restaurant restaurant) {

        int user_id = Memory.getInstance(context).getUserId();
        Map<String, String> map = new HashMap<String, String>();
        map.put("User_ID", String.valueOf(user_id));

        if (!AzulApp.debug) {
            if(restaurant != null) {
                map.put("Restaurant_ID", restaurant.getRestaurant_id());
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String deviceID = preferences.getString(DEVICE_ID, "");
                map.put("device_token", deviceID);
                // Logged under the same event name the voucher share uses, but with Restaurant_ID
                // in place of Deal_ID.
                FlurryAgent.logEvent("Shared_Voucher", map);
            }
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_default_subject));

        if (restaurant != null) {
            // The discount is a whole percentage, for example "20".
            String messageEmail = restaurant.getName()+" has a " + String.format("%d", restaurant.getDiscount()) + "% off deal right now on TasteBud. Let’s go!";
            String messageTwitter = restaurant.getName()+ " has a " + String.format("%d", restaurant.getDiscount()) + "% off deal right now on TasteBud. Let’s go! #trytastebud";
            String messageFb = restaurant.getName()+" has a " + String.format("%d", restaurant.getDiscount()) + "% off deal right now on TasteBud. Let’s go!";
            List<Intent> targetedShareIntents = new ArrayList<Intent>();

            Intent intent;
            // Each getShareIntent call returns null when no matching app is installed, so the list
            // ends up holding zero to four intents, in facebook, twitter, gmail, mms order.
            if((intent = getShareIntent(context, "facebook", " facebook subject", messageFb)) != null) {
                targetedShareIntents.add(intent);
            }
            if((intent = getShareIntent(context, "twitter", "twitter subject", messageTwitter)) != null) {
                targetedShareIntents.add(intent);
            }
            if((intent = getShareIntent(context, "gmail", " Just got this deal at " + restaurant.getName() + " on TasteBud", messageEmail)) != null) {
                targetedShareIntents.add(intent);
            }
            if((intent = getShareIntent(context, "mms", "", messageEmail)) != null) {
                targetedShareIntents.add(intent);
            }

            // The list must hold at least one intent here, because remove(0) on an empty ArrayList
            // throws IndexOutOfBoundsException. The removed intent becomes the chooser's main
            // target, and the rest go into EXTRA_INITIAL_INTENTS, which the chooser lists ahead of
            // its own matches.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            context.startActivity(chooserIntent);
        }
    }

    /**
     * Shares either the app in general (deal null) or one specific deal, embedding bitLyUrl in the
     * text. type matters only when deal is non-null, and then it must be non-null because
     * equalsIgnoreCase is called on it.
     */
    public static void startShareActivity(Context context, Deal deal, String type, String bitLyUrl) {

        int user_id = Memory.getInstance(context).getUserId();

        if (!AzulApp.debug) {
            // The event name records where the share came from: Share_Detail with the deal id when
            // a deal is given, Share_Navigation otherwise.
            Map<String, String> map = new HashMap<String, String>();
            map.put("User_ID", String.valueOf(user_id));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String deviceID = preferences.getString(DEVICE_ID, "");
            map.put("device_token", deviceID);
            if (deal != null) {
                map.put("Deal_ID", deal.getDealID());
                FlurryAgent.logEvent("Share_Detail", map);
            } else {
                FlurryAgent.logEvent("Share_Navigation", map);
            }
        }

        String messageEmail = "";
        String messageTwitter = "";

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent intent;
        if (deal == null) {
            messageTwitter = "Friends don't let friends pay full price for food...so go check out TasteBud! "
                + bitLyUrl + " @dealsapp #sharingiscaring";
            messageEmail = "TasteBud lets local restaurants bid for my business.  Friends don't let friends pay full price! " + bitLyUrl;

            // Facebook is handed the Twitter text, but getShareIntent replaces the text for the
            // facebook keyword with its own fixed string.
            if((intent = getShareIntent(context, "facebook", " facebook subject", messageTwitter)) != null) {
                targetedShareIntents.add(intent);
            }
            if((intent = getShareIntent(context, "twitter", "twitter subject", messageTwitter)) != null) {
                targetedShareIntents.add(intent);
            }
            if((intent = getShareIntent(context, "gmail", "Check out a new app called TasteBud", messageEmail)) != null) {
                targetedShareIntents.add(intent);
            }
            if((intent = getShareIntent(context, "mms", "", messageEmail)) != null) {
                targetedShareIntents.add(intent);
            }
        }
        else {

            // Prices are formatted to two decimals in the default locale. For example, a current
            // price of 10 and a regular price of 20 give "$10.00 for $20.00", while a
            // comma-decimal locale prints "10,00". %.2f accepts only floating-point or BigDecimal
            // values; anything else makes format throw.
            messageTwitter = deal.getMerchant() + " is offering $" + String.format("%.2f", (deal.getPriceNow())) + " for $" +
                    String.format("%.2f", (deal.getPriceReg())) + " worth of food via the TasteBud app. Try it out! " + bitLyUrl + " @dealsapp";

            messageEmail = "There's a deal on TasteBud where you can get $" + String.format("%.2f", (deal.getPriceReg())) + " worth of food for just $" +
                    String.format("%.2f", (deal.getPriceNow())) + " at " + deal.getMerchant() + "! Go get your great deals by getting the free app at " +
                    bitLyUrl;

            // A purchase share rewrites both messages in the first person; any other type keeps
            // the third-person wording built just above.
            if (type.equalsIgnoreCase("Purchase")) {
                messageTwitter = "I'm paying $" + String.format("%.2f", (deal.getPriceNow())) + " for $" + String.format("%.2f", (deal.getPriceReg())) + " worth of food at " + deal.getMerchant() +
                        " via the TasteBud app. Try it out! " + bitLyUrl + " @dealsapp";
                messageEmail = "I'm getting $" + String.format("%.2f", (deal.getPriceReg())) + " worth of food for just $" + String.format("%.2f", (deal.getPriceNow())) +
                        " through this new app called TasteBud! Go get your great deals by getting the free app at " + bitLyUrl;
            }

            if((intent = getShareIntent(context, "facebook", " facebook subject", messageTwitter)) != null) {
                targetedShareIntents.add(intent);
            }
            if((intent = getShareIntent(context, "twitter", "twitter subject", messageTwitter)) != null) {
                targetedShareIntents.add(intent);
            }
            if((intent = getShareIntent(context, "gmail", "Check out this deal at " + deal.getMerchant()
                    + " on TasteBud", messageEmail)) != null) {
                targetedShareIntents.add(intent);
            }
            if((intent = getShareIntent(context, "mms", "", messageEmail)) != null) {
                targetedShareIntents.add(intent);
            }

        }

        // This runs after both branches, so at least one of the four keywords must match an
        // installed app for remove(0) to succeed.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toArray(new Parcelable[]{}));
        context.startActivity(chooserIntent);
    }

    /**
     * Shares a bought voucher. Unlike Deal, the voucher holds its prices as strings and they are
     * parsed here, so a null or non-numeric price makes Double.parseDouble throw before any
     * chooser appears. Nothing is shared when voucher is null.
     */
    public static void startShareActivity(Context context, Voucher voucher) {

        int user_id = Memory.getInstance(context).getUserId();

        Map<String, String> map = new HashMap<String, String>();
        map.put("User_ID", String.valueOf(user_id));

        // Logging needs both a non-debug build and a voucher; the user id map is built either way.
        if (!AzulApp.debug && voucher != null) {
            map.put("Deal_ID", voucher.getDealId());
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String deviceID = preferences.getString(DEVICE_ID, "");
            map.put("device_token", deviceID);
            FlurryAgent.logEvent("Shared_Voucher", map);
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_default_subject));

        if (voucher != null) {
            String tagLine = voucher.getCategory();
            if (!(tagLine == null || tagLine.equals("null") || tagLine.isEmpty())) {
            }
            // Savings are the regular price minus the current price. For example, "25.00" and
            // "20.00" give 5.0, which prints as "5.00" in the Facebook text.
            double money_saved = (Double.parseDouble(voucher.getPriceReg())
                    - Double.parseDouble(voucher.getPriceNow()));

            // The voucher messages use a fixed download link instead of a caller-supplied one.
            String messageEmail = "I just got $" + String.format("%.2f", (Double.parseDouble(voucher.getPriceReg()))) + " worth of food for just $"
                    + String.format("%.2f", (Double.parseDouble(voucher.getPriceNow()))) +
                    " through this new app called TasteBud! Go get your great deals by getting the free app at http://dealsapp.example/get";

            String messageTwitter = "I'm paying $" + String.format("%.2f", (Double.parseDouble(voucher.getPriceNow())))
                + " for $" + String.format("%.2f", (Double.parseDouble(voucher.getPriceReg()))) + " worth of food at "
                + voucher.getMerchant() + " via the TasteBud app. Try it out! http://dealsapp.example/get @dealsapp";

            String messageFb = "I saved $" + String.format("%.2f", (money_saved)) + " just by eating at my favorite restaurants & using the TasteBud app! How much did you save?! @dealsapp #savorthesavings #tasteaustin ";

            Intent intent;
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            if ((intent = getShareIntent(context, "facebook", " facebook subject", messageFb)) != null) {
                targetedShareIntents.add(intent);
            }
            if ((intent = getShareIntent(context, "twitter", "twitter subject", messageTwitter)) != null) {
                targetedShareIntents.add(intent);
            }
            if ((intent = getShareIntent(context, "gmail", " Just got this deal at " + voucher.getMerchant()
                    + " on TasteBud", messageEmail)) != null) {
                targetedShareIntents.add(intent);
            }
            if((intent = getShareIntent(context, "mms", "", messageEmail)) != null) {
                targetedShareIntents.add(intent);
            }

            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            context.startActivity(chooserIntent);
        }
    }

    /**
     * Shares a total-savings figure already formatted by the caller. moneySaved is inserted
     * verbatim with no currency sign added, and a null value skips the log and appears as the word
     * null in every message.
     */
    public static void startShareActivity(Context context, String moneySaved) {

        int user_id = Memory.getInstance(context).getUserId();

        Map<String, String> map = new HashMap<String, String>();
        map.put("User_ID", String.valueOf(user_id));

        if (!AzulApp.debug && moneySaved != null) {
            map.put("Total_save", moneySaved);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String deviceID = preferences.getString(DEVICE_ID, "");
            map.put("device_token", deviceID);
            FlurryAgent.logEvent("Share_Money_Saved", map);
        }

        String messageEmail = "I saved " + moneySaved + " just by eating at my favorite restaurants & using the TasteBud app!" +
                " Start saving today by going to http://dealsapp.example/get and downloading the app!";
        String messageTwitter = "I saved " + moneySaved + " just by eating at my favorite restaurants & using TasteBud! How much did u save?! @dealsapp #savorthesavings #tasteaustin";
        String messageFb = "I saved " + moneySaved + " just by eating at my favorite restaurants & using the TasteBud app! How much did you save?! @dealsapp #savorthesavings #tasteaustin ";

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent intent;
        if((intent = getShareIntent(context, "facebook", " facebook subject", messageFb)) != null){
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.setPackage("com.katana.facebook");
            shareIntent.putExtra(Intent.EXTRA_TEXT, messageFb);
            targetedShareIntents.add(intent);
        }

        // Same channel order as the other builders, so Facebook, when found, becomes the chooser's
        // main target.
        if((intent = getShareIntent(context, "twitter", "twitter subject", messageTwitter)) != null) {
            targetedShareIntents.add(intent);
        }
        if((intent = getShareIntent(context, "gmail", "Saved some money using TasteBud", messageEmail)) != null) {
            targetedShareIntents.add(intent);
        }
        if((intent = getShareIntent(context, "mms", "", messageEmail)) != null) {
            targetedShareIntents.add(intent);
        }

        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toArray(new Parcelable[] {}));
        context.startActivity(chooserIntent);
    }

    /**
     * Same logging, wording and event name as the money-saved share above, so the two calls look
     * the same in analytics.
     */
    public static void startShareMealPlanActivity(Context context, String moneySaved) {

        int user_id = Memory.getInstance(context).getUserId();

        Map<String, String> map = new HashMap<String, String>();
        map.put("User_ID", String.valueOf(user_id));

        if (!AzulApp.debug && moneySaved != null) {
            map.put("Total_save", moneySaved);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String deviceID = preferences.getString(DEVICE_ID, "");
            map.put("device_token", deviceID);
            FlurryAgent.logEvent("Share_Money_Saved", map);
        }

        String messageEmail = "I saved " + moneySaved + " just by eating at my favorite restaurants & using the TasteBud app!" +
                " Start saving today by going to http://dealsapp.example/get and downloading the app!";
        String messageTwitter = "I saved " + moneySaved + " just by eating at my favorite restaurants & using TasteBud! How much did u save?! @dealsapp #savorthesavings #tasteaustin";
        String messageFb = "I saved " + moneySaved + " just by eating at my favorite restaurants & using the TasteBud app! How much did you save?! @dealsapp #savorthesavings #tasteaustin ";

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent intent;
        if((intent = getShareIntent(context, "facebook", " facebook subject", messageFb)) != null){
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.setPackage("com.katana.facebook");
            shareIntent.putExtra(Intent.EXTRA_TEXT, messageFb);
            targetedShareIntents.add(intent);
        }

        if((intent = getShareIntent(context, "twitter", "twitter subject", messageTwitter)) != null) {
            targetedShareIntents.add(intent);
        }
        if((intent = getShareIntent(context, "gmail", "Saved some money using TasteBud", messageEmail)) != null) {
            targetedShareIntents.add(intent);
        }
        if((intent = getShareIntent(context, "mms", "", messageEmail)) != null) {
            targetedShareIntents.add(intent);
        }

        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toArray(new Parcelable[] {}));
        context.startActivity(chooserIntent);
    }

    /**
     * Shares straight to the first Twitter-matching app. With exactly one intent, the chooser gets
     * an empty initial-intent array; when no app matches, an alert is shown instead.
     */
    public static void shareTwitter(Context context, String messageTwitter) {

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent intent;
        if ((intent = getShareIntent(context, "twitter", "twitter subject", messageTwitter)) != null) {
            targetedShareIntents.add(intent);

            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    targetedShareIntents.toArray(new Parcelable[]{}));
            context.startActivity(chooserIntent);
        }
        else {
            // Showing an AlertDialog needs an Activity context; the OK button only dismisses it.
            new AlertDialog.Builder(context).setMessage("Your device does not have Twitter!").setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog,int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the handlers to email apps, and the empty address
     * leaves the recipient for the user to fill in. The subject and chooser title are fixed.
     */
    public static void shareEmail(Context context, String messageEmail) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Here's $5 on me");
        emailIntent.putExtra(Intent.EXTRA_TEXT, messageEmail);
        context.startActivity(Intent.createChooser(emailIntent, "Here's $5 on me"));
    }

    public static void shareSMS(Context context, String messageEmail) {
        // API 19 introduced the default SMS app. From that level on, the smsto: intent is pinned
        // to that app when one is set, and left open to any handler when getDefaultSmsPackage
        // returns null.
        if(Build.VERSION.SDK_INT >= 19) {
            String  defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            sendIntent.putExtra("sms_body", messageEmail);
            if (defaultSmsPackageName != null)
            {
                sendIntent.setPackage(defaultSmsPackageName);
            }
            context.startActivity(sendIntent);
        }
        else {
            // Older releases open the messaging app through ACTION_VIEW with the mms-sms content
            // type; both branches pass the text in the sms_body extra.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("sms_body", messageEmail);
            context.startActivity(sendIntent);
        }
    }
    /**
     * Facebook counterpart of shareTwitter, showing an alert when no app matches. The intent
     * actually launched is the one from getShareIntent, which carries the fixed text it sets for
     * the facebook keyword.
     */
    public static void shareFB(Context context, String messageFb) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent intent;
        if ((intent = getShareIntent(context, "facebook", " facebook subject", messageFb)) != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.setPackage("com.katana.facebook");
            shareIntent.putExtra(Intent.EXTRA_TEXT, messageFb);
            targetedShareIntents.add(intent);

            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    targetedShareIntents.toArray(new Parcelable[]{}));
            context.startActivity(chooserIntent);
        }
        else {
            new AlertDialog.Builder(context).setMessage("Your device does not have Facebook!").setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog,int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * Resource-id overload: resolves both string resources through the context, then delegates. An
     * unknown id makes getString throw Resources.NotFoundException.
     */
    private static Intent getShareIntent(Context context, String type, int subject, int text){
        return getShareIntent(context, type, context.getString(subject), context.getString(text));
    }

    // Returns a text SEND intent aimed at the first app whose package or activity name contains type, or null.
    private static Intent getShareIntent(Context context, String type, String subject, String text) {
        boolean found = false;
        // One intent object serves as both the query and the result, so its action and type decide
        // which activities are listed and what the chosen app receives.
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");

        // gets the list of activities that can handle the intent.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);

        // An empty query result and a result with no match both yield null.
        if (!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
                // Only the names are lowercased, so type must be lowercase to match, and every
                // caller passes a lowercase keyword. Matching is by substring, so "mms" matches
                // any package or activity name containing those letters, and the first hit in
                // query order wins.
                if (info.activityInfo.packageName.toLowerCase().contains(type) ||
                        info.activityInfo.name.toLowerCase().contains(type) ) {
                    share.putExtra(Intent.EXTRA_SUBJECT,  subject);
                    // For the facebook keyword the text argument is ignored and a fixed site
                    // string is sent, whatever message the caller built.
                    if(type.equalsIgnoreCase("facebook")) {
                        share.putExtra(Intent.EXTRA_TEXT,  "dealsapp.example");
                    }
                    else
                        share.putExtra(Intent.EXTRA_TEXT,  text);
                    // Pinning the package makes the intent go directly to that app instead of
                    // being resolved again.
                    share.setPackage(info.activityInfo.packageName);
                    found = true;
                    // Stopping at the first match keeps its subject, text and package on the
                    // intent; later matches never overwrite them.
                    break;
                }
            }
            if (!found)
                return null;

            return share;
        }
        return null;
    }
}
