package recurrence;

import java.util.Locale;

/**
 * One occurrence's date and time as a recurrence rule lists it (the EXDATE form, yyyyMMdd'T'HHmmss),
 * month 1-based. MeetFlowEditPresenterImplNew tags the occurrences taken out of a series with it.
 */
public class RecurrenceDate {
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;

    public RecurrenceDate(int year, int month, int day, int hour, int minute, int second) {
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
