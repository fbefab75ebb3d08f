package recurrence;

import java.util.Locale;

/**
 * A local date-time of a recurring meet (month 1-12), written as RFC 5545 date-time text
 * (yyyyMMdd'T'HHmmss), the form EXDATE lists hold and RecurrenceCalculator reads.
 */
public class DateValue {
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;

    public DateValue(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d%02d%02dT%02d%02d%02d", year, month, day, hour, minute, second);
    }
}
