/*
 * Parses the rule's key=value parts and the EXDATE list, then walks periods forward from dtStart.
 * Each period yields its candidate starts, which are counted against COUNT, checked against UNTIL
 * and the range end, and kept when they are not excluded and lie inside the range. The walk stops
 * at the first candidate past UNTIL or rangeEnd, when COUNT is used up, after MAX_STEPS periods,
 * or after the first period for an unknown FREQ. Results come out ascending because each period's
 * candidates are in order and periods only move forward.
 */
package recurrence;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Expands a repeating meet into the start times of its occurrences inside a time range. The rule
 * is RFC 5545 RRULE text (FREQ DAILY/WEEKLY/MONTHLY/YEARLY, INTERVAL, BYDAY, BYMONTHDAY, COUNT,
 * UNTIL), counted from the first start in the meet's time zone; EXDATE lists cancelled starts.
 */
public class RecurrenceCalculator {
    /**
     * Index i holds the code of the weekday Calendar.SUNDAY + i, so MO maps to Calendar.MONDAY
     * (2).
     */
    private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    /** Upper bound of occurrences walked through, against rules that never reach the range. */
    private static final int MAX_STEPS = 100000;

    /**
     * Start times (ms) of the occurrences within [rangeStart, rangeEnd], ascending; with inclusive
     * false the bounds themselves are left out.
     */
    public long[] calculateOccurrences(String timezone, String rrule, String exdate, long dtStart,
                                       long rangeStart, long rangeEnd, boolean inclusive) {
        // An empty timezone means the device default; UNTIL, EXDATE and the period walk all use
        // this zone.
        TimeZone tz = TextUtils.isEmpty(timezone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
        if (TextUtils.isEmpty(rrule)) {
            // With no rule the meet happens once, at dtStart.
            return inRange(dtStart, rangeStart, rangeEnd, inclusive) ? new long[]{dtStart} : new long[0];
        }
        String freq = null;
        int interval = 1;
        // -1 means no COUNT limit, and a COUNT that does not parse also leaves it unlimited.
        int count = -1;
        long until = Long.MAX_VALUE;
        List<Integer> byDay = new ArrayList<>();
        List<Integer> byMonthDay = new ArrayList<>();
        String text = rrule.startsWith("RRULE:") ? rrule.substring(6) : rrule;
        for (String part : text.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = part.substring(0, eq).trim().toUpperCase(Locale.US);
            String value = part.substring(eq + 1).trim();
            switch (key) {
                case "FREQ":
                    freq = value.toUpperCase(Locale.US);
                    break;
                case "INTERVAL":
                    // INTERVAL=0, a negative value or unreadable text all become 1.
                    interval = Math.max(1, parseInt(value, 1));
                    break;
                case "COUNT":
                    count = parseInt(value, -1);
                    break;
                case "UNTIL":
                    // An UNTIL that fails to parse leaves no end limit.
                    until = parseTime(value, tz, Long.MAX_VALUE);
                    break;
                case "BYDAY":
                    for (String d : value.split(",")) {
                        // Only the last two letters count, so an ordinal such as 2MO is dropped
                        // and every Monday matches.
                        String code = d.length() > 2 ? d.substring(d.length() - 2) : d;
                        for (int i = 0; i < DAYS.length; i++) {
                            if (DAYS[i].equalsIgnoreCase(code)) {
                                byDay.add(Calendar.SUNDAY + i);
                            }
                        }
                    }
                    break;
                case "BYMONTHDAY":
                    for (String d : value.split(",")) {
                        // Unreadable entries become 0, which no month has, so they never match.
                        byMonthDay.add(parseInt(d.trim(), 0));
                    }
                    break;
                default:
                    break;
            }
        }
        Set<Long> excluded = new HashSet<>();
        if (!TextUtils.isEmpty(exdate)) {
            // Entries that fail to parse fall back to -1 and are dropped; a cancelled start
            // matches only when its millisecond value equals a candidate exactly.
            for (String e : exdate.replace("EXDATE:", "").split(",")) {
                long t = parseTime(e.trim(), tz, -1);
                if (t >= 0) {
                    excluded.add(t);
                }
            }
        }

        List<Long> result = new ArrayList<>();
        Calendar period = Calendar.getInstance(tz);
        period.setTimeInMillis(dtStart);
        int produced = 0;
        for (int step = 0; step < MAX_STEPS; step++) {
            List<Long> candidates = occurrencesOfPeriod(period, freq, byDay, byMonthDay, tz);
            for (long t : candidates) {
                // A weekly period is scanned from the start of dtStart's week, so days earlier
                // than dtStart are skipped without being counted.
                if (t < dtStart) {
                    continue;
                }
                // Candidates arrive ascending, so the first one past UNTIL or rangeEnd, or any
                // candidate once COUNT is reached, ends the walk.
                if (t > until || t > rangeEnd || (count >= 0 && produced >= count)) {
                    return toArray(result);
                }
                // Counted before the EXDATE and range checks, so cancelled starts and those before
                // rangeStart still use up COUNT.
                produced++;
                if (!excluded.contains(t) && inRange(t, rangeStart, rangeEnd, inclusive)) {
                    result.add(t);
                }
            }
            // Each period is recomputed from dtStart instead of being added onto the last, so
            // month clamping does not drift: from the 31st, monthly gives the last day of February
            // and then the 31st of March, not the 28th.
            period.setTimeInMillis(dtStart);
            // For an unknown or missing FREQ, advance returns false, so only the first period,
            // dtStart itself, is considered.
            if (!advance(period, freq, interval * (step + 1))) {
                break;
            }
        }
        return toArray(result);
    }

    /** The starts within the period (day, week, month or year) that begins at period. */
    private static List<Long> occurrencesOfPeriod(Calendar period, String freq, List<Integer> byDay,
                                                  List<Integer> byMonthDay, TimeZone tz) {
        List<Long> out = new ArrayList<>();
        // BYDAY is used only with WEEKLY and BYMONTHDAY only with MONTHLY; otherwise each period
        // gives just its own start, at dtStart's time of day.
        if ("WEEKLY".equals(freq) && !byDay.isEmpty()) {
            Calendar c = (Calendar) period.clone();
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
            // If setting the first weekday moved the calendar past period onto another day, it
            // steps back a week so the seven days scanned start no later than period.
            if (c.after(period) && c.get(Calendar.DAY_OF_WEEK) != period.get(Calendar.DAY_OF_WEEK)) {
                c.add(Calendar.WEEK_OF_YEAR, -1);
            }
            for (int i = 0; i < 7; i++) {
                if (byDay.contains(c.get(Calendar.DAY_OF_WEEK))) {
                    out.add(c.getTimeInMillis());
                }
                c.add(Calendar.DATE, 1);
            }
        } else if ("MONTHLY".equals(freq) && !byMonthDay.isEmpty()) {
            int max = period.getActualMaximum(Calendar.DAY_OF_MONTH);
            List<Integer> days = new ArrayList<>(byMonthDay);
            java.util.Collections.sort(days);
            for (int d : days) {
                // Negative days count from the month's end, so -1 in a 30-day month is 30; days
                // beyond the month, such as 31 in April, are skipped.
                int day = d < 0 ? max + 1 + d : d;
                if (day >= 1 && day <= max) {
                    Calendar c = (Calendar) period.clone();
                    c.set(Calendar.DAY_OF_MONTH, day);
                    out.add(c.getTimeInMillis());
                }
            }
            java.util.Collections.sort(out);
        } else {
            out.add(period.getTimeInMillis());
        }
        return out;
    }

    private static boolean advance(Calendar period, String freq, int interval) {
        if ("DAILY".equals(freq)) {
            period.add(Calendar.DATE, interval);
        } else if ("WEEKLY".equals(freq)) {
            period.add(Calendar.WEEK_OF_YEAR, interval);
        } else if ("MONTHLY".equals(freq)) {
            period.add(Calendar.MONTH, interval);
        } else if ("YEARLY".equals(freq)) {
            period.add(Calendar.YEAR, interval);
        } else {
            return false;
        }
        return true;
    }

    private static boolean inRange(long t, long start, long end, boolean inclusive) {
        return inclusive ? t >= start && t <= end : t > start && t < end;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** yyyyMMdd'T'HHmmss with a trailing Z in UTC, else in tz; yyyyMMdd alone is the day's start. */
    private static long parseTime(String s, TimeZone tz, long fallback) {
        if (TextUtils.isEmpty(s)) {
            return fallback;
        }
        // A trailing Z means UTC; without it, the same text is read in tz and lands at another
        // instant whenever tz is not UTC.
        boolean utc = s.endsWith("Z");
        String v = utc ? s.substring(0, s.length() - 1) : s;
        SimpleDateFormat f = new SimpleDateFormat(v.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd", Locale.US);
        f.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : tz);
        try {
            return f.parse(v).getTime();
        } catch (ParseException e) {
            return fallback;
        }
    }

    private static long[] toArray(List<Long> list) {
        long[] a = new long[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }
}
