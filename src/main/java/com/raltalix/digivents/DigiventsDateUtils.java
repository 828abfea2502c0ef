/*
 * Static formatting helpers that read the locale and the 12/24-hour choice from the given context
 * on every call.
 */
package com.raltalix.digivents;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Dates and times in the device's locale and 12/24-hour setting.
 */
public class DigiventsDateUtils {

    public static String formatTime(Context context, Date date, boolean withSeconds) {
        // For example, 14:05:09 gives "14:05" on a 24-hour device and "2:05 PM" otherwise; seconds
        // are added only when asked.
        String pattern = DateFormat.is24HourFormat(context) ? (withSeconds ? "HH:mm:ss" : "HH:mm") : (withSeconds ? "h:mm:ss a" : "h:mm a");
        return DateFormat.format(pattern, date).toString();
    }

    public static String formatDate(Context context, Date date, boolean longFormat) {
        return (longFormat ? DateFormat.getLongDateFormat(context) : DateFormat.getDateFormat(context)).format(date);
    }
}
