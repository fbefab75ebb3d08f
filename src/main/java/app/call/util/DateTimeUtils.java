/*
 * Works with epoch-millisecond times and Dates in the device's default time zone. It can step
 * forward a number of weekdays and snap the result to 9:00, floor a time to midnight, round a time
 * up to a five-minute mark, and turn a duration into localized text. Each method builds its own
 * Calendar from Calendar.getInstance(), so calls share no state. addWeekdays ends by passing its
 * result through getNineAmOfDay. formatDuration wraps the comma-joined text that
 * formatDurationParts builds from month, week, day, hour and minute parts.
 */
package app.call.util;

import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

import app.res.StringRes;

public class DateTimeUtils {

    /**
     * Steps one calendar day at a time, counts only Monday to Friday, then moves the result to
     * 9:00 that day. Example: a Friday start with daysToAdd 1 passes Saturday and Sunday uncounted
     * and returns Monday 9:00. With daysToAdd 0 or negative the loop never runs, and the result is
     * 9:00 of the start day itself.
     */
    public static long addWeekdays(long startTime, long daysToAdd) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        int daysAdded = 0;
        while (daysAdded < daysToAdd) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            if (isWeekday(calendar)) {
                daysAdded++;
            }
        }
        return getNineAmOfDay(calendar.getTimeInMillis());
    }

    private static boolean isWeekday(Calendar calendar) {
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY;
    }

    /** Midnight at the start of that day, in the default time zone. */
    public static long toStartOfDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Keeps the calendar date of the input and replaces only its time of day, so a 23:30 input
     * gives 9:00 earlier on that same day.
     */
    public static long getNineAmOfDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);

        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Rounds up a given Date to the next 5-minute mark.
     *
     * If the time is 23:55 or later, it sets the time to 23:55.
     * If the minute is 55 or later in an earlier hour, it moves to the start of the next hour.
     * Otherwise, it rounds up to the next 5-minute mark.
     *
     * @param date Original Date instance.
     * @return Date rounded up to the next 5-minute mark.
     */
    public static Date roundUpToFiveMinutes(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // If it's 23:55 or later, default to 23:55
        if (hour == 23 && minute >= 55) {
            calendar.set(Calendar.MINUTE, 55);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }

        // Round up to the next 5-minute mark
        if (minute < 55) {
            // Example: minute 07 gives remainder 7, so 3 is added to reach 10. Minute 53 gives
            // remainder 3, so 2 is added to reach 55. A minute already on a 0 or 5 mark adds
            // nothing, so 10:05:40 becomes 10:05:00 once seconds are cleared.
            int remainder = minute % 10;
            int minutesToAdd = (remainder == 0 || remainder == 5) ? 0 :
                    (remainder < 5 ? 5 - remainder : 10 - remainder);

            calendar.add(Calendar.MINUTE, minutesToAdd);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }

        // Otherwise, move to the start of the next hour
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The values -1 and 0 have their own strings. Every other value goes to formatDurationParts
     * and is inserted into the duration_value template. A negative value other than -1 produces an
     * empty parts string, because every threshold check there fails and the minute count is not
     * positive.
     */
    public static String formatDuration(Resources res, long duration) {
        String diff;

        if (duration == -1) {
            diff = res.getString(StringRes.duration_unset);
        } else if (duration == 0) {
            diff = res.getString(StringRes.duration_zero);
        } else {
            String timeValue = formatDurationParts(res, duration);
            diff = res.getString(StringRes.duration_value, timeValue);
        }

        return diff;
    }

    private static final long MILLISECONDS_IN_MINUTE = 60 * 1000;
    private static final long MILLISECONDS_IN_HOUR = 60 * MILLISECONDS_IN_MINUTE;
    private static final long MILLISECONDS_IN_DAY = 24 * MILLISECONDS_IN_HOUR;
    private static final long MILLISECONDS_IN_WEEK = 7 * MILLISECONDS_IN_DAY;
    /**
     * A month is counted as a fixed 30 days, whatever the calendar month's length.
     */
    private static final long MILLISECONDS_IN_MONTH = 30 * MILLISECONDS_IN_DAY;

    /**
     * Takes the largest unit first and passes the remainder on to the next, so each unit appears
     * at most once. Example: 38 days, 2 hours and 5 minutes gives 1 month (30 days), then 1 week
     * from the 8 days left, then 1 day, 2 hours and 5 minutes. Seconds and milliseconds are
     * dropped, so any duration under one minute returns an empty string.
     */
    public static String formatDurationParts(Resources res, long duration) {
        final StringBuffer sb = new StringBuffer();

        long remaining = duration;

        // If duration is at least 30 days, convert it to months
        if (remaining >= MILLISECONDS_IN_MONTH) {
            int months = (int) (remaining / MILLISECONDS_IN_MONTH);

            if (months == 1) {
                sb.append(res.getString(StringRes.months_one, months)).append(", ");
            } else if (months > 1) {
                sb.append(res.getString(StringRes.months_many, months)).append(", ");
            }

            remaining = remaining % MILLISECONDS_IN_MONTH;
        }

        // If duration is at least 7 days, convert it to weeks
        if (remaining >= MILLISECONDS_IN_WEEK) {
            int weeks = (int) (remaining / MILLISECONDS_IN_WEEK);

            if (weeks == 1) {
                sb.append(res.getString(StringRes.weeks_one, weeks)).append(", ");
            } else {
                sb.append(res.getString(StringRes.weeks_many, weeks)).append(", ");
            }

            remaining = remaining % MILLISECONDS_IN_WEEK;
        }

        if (remaining >= MILLISECONDS_IN_DAY) {
            int days = (int) (remaining / MILLISECONDS_IN_DAY);

            if (days == 1) {
                sb.append(res.getString(StringRes.days_one, days)).append(", ");
            } else if (days > 1){
                sb.append(res.getString(StringRes.days_many, days)).append(", ");
            }

            remaining = remaining % MILLISECONDS_IN_DAY;
        }

        if (remaining >= MILLISECONDS_IN_HOUR) {
            int hours = (int) (remaining / MILLISECONDS_IN_HOUR);

            if (hours == 1) {
                sb.append(res.getString(StringRes.hours_one, hours)).append(", ");
            } else if (hours > 1){
                sb.append(res.getString(StringRes.hours_many, hours)).append(", ");
            }

            remaining = remaining % MILLISECONDS_IN_HOUR;
        }

        int minutes = (int) (remaining / MILLISECONDS_IN_MINUTE);
        if (minutes > 0) {
            if (minutes == 1) {
                sb.append(res.getString(StringRes.minutes_one, minutes)).append(", ");
            } else if (minutes > 1) {
                sb.append(res.getString(StringRes.minutes_many, minutes)).append(", ");
            }
        }

        // Every part is appended with a trailing ", ", so the last two characters are cut once any
        // part exists.
        String output = sb.toString();
        if (!TextUtils.isEmpty(output)) {
            output = output.substring(0, output.length() - 2);
        }

        return output;
    }

}
