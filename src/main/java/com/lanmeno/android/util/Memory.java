package com.lanmeno.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmeno.android.R;
import com.lanmeno.android.asyncTasks.DeleteFileOperation;
import com.lanmeno.android.pojos.Deals;
import com.lanmeno.android.pojos.OtherMerchants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What the app keeps between runs: strings in the app's preferences file (R.string.preferences),
 * and the search cache as serialized maps in files under the private "data" directory.
 */
public class Memory {

    public static final String KEY_AUTH_TOKEN = "auth_token";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_TEMP_USER_ID = "temp_user_id";
    public static final String KEY_LAST_EMAIL = "last_email";
    public static final String KEY_CURRENT_SEARCH = "current_search";
    private static final String KEY_GCM_REG_ID = "gcm_registration_id";

    public static final String FILE_DEALS = "deals.ser";
    public static final String FILE_OTHERMERCHANTS = "other_merchants.ser";
    public static final String FILE_BIDWINDOWS = "bid_windows.ser";

    private Context context;

    private Memory(Context context) {
        this.context = context;
    }

    public static Memory getInstance(Context context) {
        return new Memory(context.getApplicationContext());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    /**
     * null when nothing is stored under key.
     */
    public static String getSomeString(String key, Context context) {
        return preferences(context).getString(key, null);
    }

    public static void storeSomeString(String key, String value, Context context) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void removeSomeKey(String key, Context context) {
        preferences(context).edit().remove(key).apply();
    }

    /**
     * The signed-in account's id, 0 when none was ever stored.
     */
    public int getUserId() {
        return parseId(getSomeString(KEY_USER_ID, context));
    }

    /**
     * The id the server gave this device for searches while signed out, 0 when none.
     */
    public int getTempUserId() {
        return parseId(getSomeString(KEY_TEMP_USER_ID, context));
    }

    private static int parseId(String id) {
        return id == null ? 0 : Integer.parseInt(id);
    }

    public String getGCMRegId() {
        return getSomeString(KEY_GCM_REG_ID, context);
    }

    public void storeGCMRegId(String registrationId) {
        storeSomeString(KEY_GCM_REG_ID, registrationId, context);
    }

    public String getAuth() {
        return getSomeString(KEY_AUTH_TOKEN, context);
    }

    /**
     * The first argument only selects the map type. null when the file is missing or unreadable.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Deals> readHashFromFile(Deals type, File file) {
        return (HashMap<String, Deals>) readObject(file);
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, OtherMerchants> readHashFromFile(OtherMerchants type, File file) {
        return (HashMap<String, OtherMerchants>) readObject(file);
    }

    public static String readHashFromFile(String type, File file) {
        return (String) readObject(file);
    }

    /**
     * Takes the deal and merchant maps as well as the bid-window text.
     */
    public static void storeHashToFile(Serializable hash, File file) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(hash);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static Object readObject(File file) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Bid windows as JSON text, query id to the window's end in epoch milliseconds.
     */
    public static String calendarToString(HashMap<String, Calendar> calendars) {
        HashMap<String, Long> millis = new HashMap<String, Long>();
        for (Map.Entry<String, Calendar> entry : calendars.entrySet()) {
            millis.put(entry.getKey(), entry.getValue().getTimeInMillis());
        }
        return new JSONObject(millis).toString();
    }

    /**
     * The reverse of calendarToString; null when text is null or not that JSON.
     */
    public static HashMap<String, Calendar> stringToCalendar(String text) {
        if (text == null) {
            return null;
        }
        HashMap<String, Calendar> calendars = new HashMap<String, Calendar>();
        try {
            JSONObject obj = new JSONObject(text);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String queryId = keys.next();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(obj.getLong(queryId));
                calendars.put(queryId, calendar);
            }
        } catch (JSONException e) {
            return null;
        }
        return calendars;
    }

    /**
     * The files are removed in the background.
     */
    public static void deleteFiles(File deals, File otherMerchants, File bidWindows) {
        new DeleteFileOperation(deals, otherMerchants, bidWindows).execute();
    }
}
