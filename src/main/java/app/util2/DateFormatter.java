package app.util2;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import core.AppContext;

/**
 * Dates and times (milliseconds since the epoch) as text in the user's locale, and the date
 * checks the screens make. A value of 0 or less is "unset".
 */
public class DateFormatter {

    /** Due soon means within this long from now. */
    private static final long SOON_MS = DateUtils.DAY_IN_MILLIS;

    private static Context context() {
        return AppContext.getContext();
    }

    // ---- checks ----

    public static boolean isUnset(long time) {
        return time <= 0;
    }

    public static boolean isUnsetDate(long time) {
        return isUnset(time);
    }

    public static boolean isEmpty(long time) {
        return isUnset(time);
    }

    public static boolean isPast(long time) {
        return time > 0 && time < System.currentTimeMillis();
    }

    public static boolean isFuture(long time) {
        return time > System.currentTimeMillis();
    }

    public static boolean isExpired(long time) {
        return isPast(time);
    }

    /** Not expired yet, but expires within a day. */
    public static boolean isExpiringSoon(long time) {
        long now = System.currentTimeMillis();
        return time > now && time - now <= SOON_MS;
    }

    /** The day it is due has begun and it is not done (set times only). */
    public static boolean isOverdue(long dueTime) {
        return !isUnset(dueTime) && toStartOfDay(dueTime) <= System.currentTimeMillis();
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isToday(long time) {
        return isSameDay(time, System.currentTimeMillis());
    }

    public static boolean isYesterday(long time) {
        return isSameDay(time, System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
    }

    /** Midnight at the start of the day of {@code time}. */
    public static long toStartOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // ---- text ----

    /** The date and the time of day. */
    public static String format(long time) {
        return format(time, true, true);
    }

    /**
     * The date, with the year ({@code showYear}; always when it is not this year) and the time
     * of day ({@code showTime}).
     */
    public static String format(long time, boolean showYear, boolean showTime) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        if (showYear || !isSameYear(time)) {
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        if (showTime) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context(), time, flags);
    }

    public static String formatDate(long time) {
        return format(time, false, false);
    }

    public static String formatDate(long time, boolean showYear) {
        return format(time, showYear, false);
    }

    public static String formatDate(long time, boolean showYear, boolean showTime) {
        return format(time, showYear, showTime);
    }

    public static String formatDateTime(long time, boolean showYear) {
        return format(time, showYear, true);
    }

    public static String formatDateToString(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /** The time of day. */
    public static String formatTime(long time) {
        return DateUtils.formatDateTime(context(), time, DateUtils.FORMAT_SHOW_TIME);
    }

    /** The time of day, with the date too when it is not today ({@code alwaysDate}: always). */
    public static String formatTime(long time, boolean alwaysDate) {
        if (!alwaysDate && isToday(time)) {
            return formatTime(time);
        }
        return format(time, false, true);
    }

    /** The time of day for today, "yesterday", else the date. */
    public static String formatTimestamp(long time) {
        if (isToday(time)) {
            return formatTime(time);
        }
        if (isYesterday(time)) {
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
        }
        return formatDate(time);
    }

    /** A length of time in milliseconds as h:mm:ss (m:ss under an hour). */
    public static String formatDuration(long durationMs) {
        return DateUtils.formatElapsedTime(Math.max(0, durationMs) / 1000);
    }

    /** The current date and time in a form fit for a file name. */
    public static String formatNow(Context context) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /** The zone's offset from GMT now, as "GMT+08:00". */
    public static String getTzOffset(TimeZone timeZone) {
        int minutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    private static boolean isSameYear(long time) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time);
        return c1.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }
}
