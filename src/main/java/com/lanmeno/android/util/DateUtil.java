package com.lanmeno.android.util;

import org.json.JSONArray;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date patterns shared with the server, and the conversions from server values to display text.
 * A value that does not parse is returned unchanged.
 */
public class DateUtil {

    /** Server timestamps, always in UTC: 2016-01-05T18:30:00.000Z. */
    public static final String FORMAT_ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /** How a user's birth date is stored: 1994-03-21. */
    public static final String FORMAT_DATE_DOB = "yyyy-MM-dd";
    /** How a birth date is shown: Mar 21, 1994. */
    public static final String FORMAT_DOB = "MMM d, yyyy";

    private static final String FORMAT_MILITARY = "HHmm";
    private static final String FORMAT_TIME = "h:mm a";
    private static final String FORMAT_DATE = "MMM d, yyyy";

    /**
     * "0930" gives "9:30 AM", "2200" gives "10:00 PM".
     */
    public static String convertTimeFromMilitary(String militaryTime) {
        try {
            Date time = new SimpleDateFormat(FORMAT_MILITARY, Locale.US).parse(militaryTime);
            return new SimpleDateFormat(FORMAT_TIME, Locale.US).format(time);
        } catch (ParseException e) {
            return militaryTime;
        }
    }

    /**
     * Both ends in military time: "1100", "1400" gives "11:00 AM - 2:00 PM".
     */
    public static String getTimeWindow(String start, String end) {
        return convertTimeFromMilitary(start) + " - " + convertTimeFromMilitary(end);
    }

    /**
     * A UTC timestamp in FORMAT_ISO, shown as the local calendar date.
     */
    public static String convertISODateToDate(String isoDate) {
        SimpleDateFormat iso = new SimpleDateFormat(FORMAT_ISO, Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat(FORMAT_DATE, Locale.US).format(iso.parse(isoDate));
        } catch (ParseException e) {
            return isoDate;
        }
    }

    /**
     * Only the leading yyyy-MM-dd of the search value is read, so the day shown is the one the
     * server wrote, whatever the time zone.
     */
    public static String convertDateSearchtoDate(String searchDate) {
        try {
            Date date = new SimpleDateFormat(FORMAT_DATE_DOB, Locale.US).parse(searchDate);
            return new SimpleDateFormat(FORMAT_DATE, Locale.US).format(date);
        } catch (ParseException e) {
            return searchDate;
        }
    }

    /**
     * The days a deal can be redeemed, as numbers 0 (Sunday) to 6 (Saturday): [1,2,3] gives
     * "Mon, Tue, Wed", all seven give "Every day", and no array gives "".
     */
    public static String convertIntoDays(JSONArray days) {
        if (days == null) {
            return "";
        }
        if (days.length() == 7) {
            return "Every day";
        }
        String[] names = new DateFormatSymbols(Locale.US).getShortWeekdays();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < days.length(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(names[Calendar.SUNDAY + days.optInt(i)]);
        }
        return text.toString();
    }
}
