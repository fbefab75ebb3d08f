package app.util2;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import core.AppContext;

/**
 * Times of items (created, due, expires) as text in the user's locale; relative wording comes
 * from the platform (DateUtils), so it needs no strings of the app's own.
 */
public class TimeFormatter {

    private static final long SOON_MS = 3 * DateUtils.DAY_IN_MILLIS;

    private static Context context() {
        return AppContext.getContext();
    }

    private static Context context(Context context) {
        return context != null ? context : AppContext.getContext();
    }

    // ---- checks ----

    public static boolean isToday(long time) {
        return DateFormatter.isToday(time);
    }

    public static boolean isDueToday(long dueTime) {
        return dueTime > 0 && DateFormatter.isToday(dueTime);
    }

    /** Due within the next three days. */
    public static boolean isDueSoon(long dueTime) {
        long now = System.currentTimeMillis();
        return dueTime > now && dueTime - now <= SOON_MS;
    }

    /** Within the last day. */
    public static boolean isRecent(long time) {
        long now = System.currentTimeMillis();
        return time <= now && now - time < DateUtils.DAY_IN_MILLIS;
    }

    // ---- dates and times ----

    public static String format(long time) {
        return DateFormatter.format(time, false, true);
    }

    /** The date, with the time of day when {@code showTime}. */
    public static String format(long time, boolean showTime) {
        return DateFormatter.format(time, false, showTime);
    }

    /** A value with a pattern of SimpleDateFormat; "m:ss"-like patterns format a length of time. */
    public static String format(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (!pattern.contains("d") && !pattern.contains("y") && !pattern.contains("M")) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.format(new Date(time));
    }

    public static String formatDate(long time) {
        return DateFormatter.formatDate(time);
    }

    public static String formatDate(long time, boolean showYear) {
        return DateFormatter.formatDate(time, showYear);
    }

    public static String formatDateTime(long time) {
        return DateFormatter.format(time, false, true);
    }

    public static String formatDateTime(long time, boolean showYear) {
        return DateFormatter.format(time, showYear, true);
    }

    public static String formatDateTime(Context context, long time, boolean showTime) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        if (showTime) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context(context), time, flags);
    }

    public static String formatTime(long time) {
        return DateFormatter.formatTimestamp(time);
    }

    public static String formatTime(long time, boolean alwaysDate) {
        return DateFormatter.formatTime(time, alwaysDate);
    }

    /** The day of the week for the coming week, else the date. */
    public static String formatDay(long time) {
        long now = System.currentTimeMillis();
        if (time >= DateFormatter.toStartOfDay(now) && time - now < 7 * DateUtils.DAY_IN_MILLIS) {
            return DateUtils.formatDateTime(context(), time, DateUtils.FORMAT_SHOW_WEEKDAY);
        }
        return formatDate(time);
    }

    /** Today's times as a time of day, older ones as a date ({@code showYear}), with time. */
    public static String formatTimestamp(long time, boolean showYear, boolean showTime) {
        if (DateFormatter.isToday(time)) {
            return DateFormatter.formatTime(time);
        }
        return DateFormatter.format(time, showYear, showTime);
    }

    public static String formatCreatedTime(long time) {
        return DateFormatter.formatTimestamp(time);
    }

    public static String formatCommentTime(long time) {
        return DateFormatter.formatTimestamp(time);
    }

    /** A date picked in a rule (stored at midnight UTC), as a date. */
    public static String formatCBRuleDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** A notification subject that carries a time (ms) reads as its date; other text as is. */
    public static String formatSubject(String subject) {
        if (TextUtils.isEmpty(subject) || !TextUtils.isDigitsOnly(subject)) {
            return subject != null ? subject : "";
        }
        try {
            return formatDate(Long.parseLong(subject));
        } catch (NumberFormatException e) {
            return subject;
        }
    }

    // ---- due dates ----

    /**
     * The due date; while not done, relative to now ("in 2 days", "yesterday") when it is near.
     */
    public static String formatDueDate(Context context, long dueTime, boolean done) {
        long now = System.currentTimeMillis();
        if (!done && Math.abs(dueTime - now) < 7 * DateUtils.DAY_IN_MILLIS) {
            return DateUtils.getRelativeTimeSpanString(dueTime, now, DateUtils.DAY_IN_MILLIS).toString();
        }
        return formatDateTime(context, dueTime, false);
    }

    /** The due date as it is in the zone {@code timeZoneId} (the local zone when none). */
    public static String formatDueDateWithZone(Context context, long dueTime, String timeZoneId) {
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy h:mm a z", Locale.getDefault());
        if (!TextUtils.isEmpty(timeZoneId)) {
            format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        return format.format(new Date(dueTime));
    }

    /**
     * With a timeframe set, {@code due} counts days from the start; otherwise it is a date.
     */
    public static String formatDueInTimeframe(Context context, long due, int dueInTimeframe) {
        if (dueInTimeframe == 0) {
            return formatDueDate(context, due, false);
        }
        long now = System.currentTimeMillis();
        return DateUtils.getRelativeTimeSpanString(now + due * DateUtils.DAY_IN_MILLIS, now, DateUtils.DAY_IN_MILLIS).toString();
    }

    public static String formatRelativeDueDate(Context context, long due, int dueInTimeframe) {
        return formatDueInTimeframe(context, due, dueInTimeframe);
    }

    public static String formatDuration(Context context, long due, int dueInTimeframe) {
        return formatDueInTimeframe(context, due, dueInTimeframe);
    }

    /** How long until {@code time}: "in 3 days", or its date when far off (or {@code showDate}). */
    public static String formatDuration(long time, boolean showDate) {
        long now = System.currentTimeMillis();
        if (showDate || Math.abs(time - now) >= 7 * DateUtils.DAY_IN_MILLIS) {
            return formatDate(time);
        }
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
    }

    /** A length of time (ms) in a pattern such as "m:ss". */
    public static String formatDuration(long durationMs, String pattern) {
        return format(Math.max(0, durationMs), pattern);
    }

    /** How long ago it expired, {@code days} whole days ago; the date once it is done. */
    public static String formatExpiration(Context context, long days, boolean done) {
        long now = System.currentTimeMillis();
        long time = now - days * DateUtils.DAY_IN_MILLIS;
        if (done) {
            return formatDateTime(context, time, false);
        }
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
    }
}
