/*
 * Turns presence data into display values: a relative "last seen" string, the delay until that
 * string changes, colors and string resources for status codes, and a localized date.
 * getRelativeTime and getNextUpdateDelay use the same buckets (minute, hour, day, week, four
 * weeks). A caller can therefore show the text and schedule a refresh after the returned delay.
 * formatPendingTime and getRefreshDelay only delegate to these two.
 */
package app.call.util;

import android.content.Context;
import android.text.format.DateUtils;

import core.AppContext;

import androidx.core.content.ContextCompat;

import app.color.ThemeColors;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.StringRes;

public final class PresenceTimeUtils {

    public static String getRelativeTime(long timestamp) {
        long now = System.currentTimeMillis();
        long diff = now - timestamp;
        // Any difference under a minute reads as one minute ago, including a timestamp in the
        // future.
        if (diff < DateUtils.MINUTE_IN_MILLIS) {
            return AppContext.getString(StringRes.minutes_ago, 1);
        }
        if (diff < DateUtils.HOUR_IN_MILLIS) {
            long minutes = Math.floorDiv(diff, DateUtils.MINUTE_IN_MILLIS);
            return AppContext.getString(StringRes.minutes_ago, minutes);
        }
        if (diff < DateUtils.DAY_IN_MILLIS) {
            long hr = Math.floorDiv(diff, DateUtils.HOUR_IN_MILLIS);
            return AppContext.getString(StringRes.hours_ago, hr);
        }
        if (diff < DateUtils.WEEK_IN_MILLIS) {
            long days = Math.floorDiv(diff, DateUtils.DAY_IN_MILLIS);
            return AppContext.getString(StringRes.days_ago, days);
        }
        // Four weeks (28 days) is the last relative bucket. Older timestamps show the numeric date
        // with the year instead.
        if (diff < DateUtils.WEEK_IN_MILLIS * 4){
            long weeks = Math.floorDiv(diff, DateUtils.WEEK_IN_MILLIS);
            return AppContext.getString(StringRes.weeks_ago, weeks);
        }

        String formattedDateTime = DateUtils.formatDateTime(AppContext.getContext(), timestamp,
                DateUtils.FORMAT_NUMERIC_DATE
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR);
        return AppContext.getString(StringRes.on_date, formattedDateTime);
    }

    /**
     * Returns the milliseconds until the current bucket's count next increases. Example: a diff of
     * 90 seconds falls in the minute bucket, so the result is 60000 - 30000 = 30000 ms, when the
     * text moves from 1 to 2 minutes ago. From 28 days on, the text is a fixed date and -1 is
     * returned.
     */
    public static long getNextUpdateDelay(long timestamp) {
        long now = System.currentTimeMillis();
        long diff = now - timestamp;
        if (diff < DateUtils.MINUTE_IN_MILLIS) {
            return DateUtils.MINUTE_IN_MILLIS - diff;
        }

        if (diff < DateUtils.HOUR_IN_MILLIS) {
            return DateUtils.MINUTE_IN_MILLIS - (diff % DateUtils.MINUTE_IN_MILLIS);
        }

        if (diff < DateUtils.DAY_IN_MILLIS) {
            return DateUtils.HOUR_IN_MILLIS - (diff % DateUtils.HOUR_IN_MILLIS);
        }

        if (diff < DateUtils.WEEK_IN_MILLIS) {
            return DateUtils.DAY_IN_MILLIS - (diff % DateUtils.DAY_IN_MILLIS);
        }

        if (diff < DateUtils.WEEK_IN_MILLIS * 4) {
            return DateUtils.WEEK_IN_MILLIS - (diff % DateUtils.WEEK_IN_MILLIS);
        }

        return -1;
    }

    // status codes: 100 and 200 have their own colors, anything else uses the theme color
    public static int getStatusColor(Context context, int status) {
        switch (status) {
            case 100:
                return ContextCompat.getColor(context, ColorRes2.presence_online);

            case 200:
                return ContextCompat.getColor(context, ColorRes2.presence_busy);

            default:
                return ThemeColors.getColor(context, ColorRes.default_presence_color, 0);
        }
    }

    /**
     * Code 200 depends on the status text: exactly "away" gives the away string, and anything else
     * gives busy. Code 400 has its own string but no color of its own in getStatusColor.
     */
    public static int getStatusStringRes(int deviceStatus, String deviceStatusText) {
        switch (deviceStatus) {
            case 100:
                return StringRes.presence_online;

            case 200:
                if ("away".equals(deviceStatusText)) {
                    return StringRes.presence_away;
                }
                return StringRes.presence_busy;

            case 400:
                return StringRes.presence_unreachable;

            default:
                return StringRes.presence_offline;
        }
    }

    /** How long ago the user was last seen. */
    public static String formatPendingTime(long timestamp) {
        return getRelativeTime(timestamp);
    }

    /** When formatPendingTime's text next changes; -1 when it no longer does. */
    public static long getRefreshDelay(long timestamp) {
        return getNextUpdateDelay(timestamp);
    }

    /** A start or end of an out-of-office period. */
    public static String formatTime(long timestamp) {
        return formatFullDateTime(timestamp);
    }

    /**
     * No time flag is passed, so the result is the date alone, with an abbreviated month and the
     * year, in the device locale.
     */
    public static String formatFullDateTime(long timestamp) {
        return DateUtils.formatDateTime(AppContext.getContext(), timestamp,
                DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_ABBREV_MONTH);
    }

}
