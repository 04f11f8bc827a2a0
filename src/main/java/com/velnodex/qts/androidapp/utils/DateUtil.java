/*
 * Converts between epoch milliseconds, Timestamp objects and formatted date strings with
 * SimpleDateFormat, and holds shared pattern constants that other code reads. Each method builds
 * its own formatter on every call, so no formatter state is shared between calls or threads. Parse
 * and format failures are logged and replaced by a fallback value instead of being thrown: zero,
 * an empty string or the current time, depending on the method.
 */
package com.velnodex.qts.androidapp.utils;

import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    private static final String DATE_UTIL_DEBUG_TAG = "DateUtil";

    /**
     * Formats in the device's default time zone with DEFAULT_DATE_FORMAT, whose trailing Z appends
     * a numeric offset such as -0500, so getDateFromString can read the result back to the same
     * instant.
     */
    public static String getDateString(long lDateTime) {
        SimpleDateFormat newSimpeDateFormat =
                new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.CANADA);
        return newSimpeDateFormat.format(new Date(lDateTime));
    }

    /**
     * Returns 0 when parsing fails, including when the text lacks the offset that the pattern's Z
     * requires; callers cannot tell such a failure from the epoch itself.
     */
    public static long getDateFromString(String date) {
        long lDate = 0;
        SimpleDateFormat newSimpeDateFormat =
                new SimpleDateFormat(DEFAULT_DATE_FORMAT, DEFAULT_LOCALE);
        try {
            Date convertedDate = newSimpeDateFormat.parse(date);

            Timestamp timestamp = new Timestamp(convertedDate.getTime());

            lDate = timestamp.getTime();
        } catch (Exception e) {
            Log.e(DATE_UTIL_DEBUG_TAG, e.getMessage(), e);
        }
        return lDate;
    }

    /**
     * Uses the device's default zone, so the same Timestamp prints with different offsets on
     * devices set to different zones.
     */
    public static String getDateTimeZoneString(Timestamp timestampDateTime) {
        String dateStr = DateUtil.getDateString(timestampDateTime, DEFAULT_DATE_FORMAT,
                TimeZone.getDefault());
        return dateStr;
    }

    /**
     * Returns an empty string for a null timestamp or an invalid pattern. The zone is set before
     * formatting so that the printed fields are wall-clock values in that zone.
     */
    public static String getDateString(Timestamp timestampDate, String formatStr, TimeZone timeZone) {
        SimpleDateFormat dateFormat;
        String strDate = "";
        if (timestampDate != null) {
            try {
                dateFormat = new SimpleDateFormat(formatStr, DEFAULT_LOCALE);
                dateFormat.setTimeZone(timeZone);
                strDate = dateFormat.format(timestampDate);
            } catch (Exception ex) {
                Log.e(DateUtil.DATE_UTIL_DEBUG_TAG,
                        "An error occurred while processing date. " + ex.getMessage(), ex);
            }
        }
        return strDate;
    }

    /**
     * Gets the current DateTime.
     */
    public static Timestamp getNow() {
        Date dateNow = new Date();
        Timestamp timestampNow = new Timestamp(dateNow.getTime());
        return timestampNow;
    }

    public static long getNowLong() {
        return new Date().getTime();
    }

    /**
     * Returns the value of a timestamp object that is created with a
     * date/time/timeZone
     */
    public static Timestamp getTimestamp(String date, String time, TimeZone timeZone) {
        String fullDateStr = "";
        SimpleDateFormat dateFormat;
        Date newDate;
        // The current time is the fallback: it is returned when date or time is null, or when the
        // combined text fails to parse.
        Timestamp timeStamp = getNow();
        if (date == null || time == null) return timeStamp;
        try {
            fullDateStr = date + " " + time;
            Log.d(DateUtil.DATE_UTIL_DEBUG_TAG, "Date to convert:" + fullDateStr);
            // The date must be yyyy-MM-dd and the time HH:mm:ss, joined by one space. The text
            // carries no offset, so the timeZone argument decides which instant it denotes.
            String dateFormatStr = "yyyy-MM-dd HH:mm:ss";
            dateFormat = new SimpleDateFormat(dateFormatStr, DEFAULT_LOCALE);
            dateFormat.setTimeZone(timeZone);
            newDate = dateFormat.parse(fullDateStr);
            timeStamp = new Timestamp(newDate.getTime());
            Log.d(DateUtil.DATE_UTIL_DEBUG_TAG,
                    "Converted timestamp: " + getDateTimeZoneString(timeStamp));
        } catch (Exception ex) {
            Log.e(DateUtil.DATE_UTIL_DEBUG_TAG,
                    "An error occurred while processing date. " + ex.getMessage(), ex);
        }
        return timeStamp;
    }

    public static final String SURVEY_DATE_FORMAT = "MMM d, yyyy 'at' HH:mm:ss Z";
    public static final String PHONE_DATE_PICKER_FORMAT = "MMM d, yyyy";
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
    public static final String UNFINISHED_RESPONSE_DATE_FORMAT = "MMM d, yyyy 'at' HH:mm:ss Z";
    public static final String F2F_RESPONSE_DATE_FORMAT = "yyyy-MM-dd";
    public static final String PHONE_RESPONSE_DATE_FORMAT = "yyyy-MM-dd";
    public static final String SIMPLE_DATE_FORMAT = "MM/dd/yyyy";
    public static final Locale DEFAULT_LOCALE = Locale.CANADA;
    public static final String TIME_STAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
}
