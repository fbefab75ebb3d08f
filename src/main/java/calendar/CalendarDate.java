/*
 * Wraps a threetenbp LocalDate as an immutable value, with equality, hash and text all taken from
 * the wrapped date, so two instances for the same day are equal and can serve as map or set keys.
 */
package calendar;

import org.threeten.bp.LocalDate;

/** One day of the calendar. Months run from 1 (January) to 12. */
public final class CalendarDate {

    private final LocalDate date;

    public CalendarDate(LocalDate date) {
        this.date = date;
    }

    /**
     * LocalDate.of rejects out-of-range values with a DateTimeException, e.g. month 13 or day 30
     * in February.
     */
    public static CalendarDate from(int year, int month, int day) {
        return new CalendarDate(LocalDate.of(year, month, day));
    }

    public static CalendarDate today() {
        // Reads the system clock in the device's default time zone.
        return new CalendarDate(LocalDate.now());
    }

    public LocalDate getDate() {
        return date;
    }

    public int getYear() {
        return date.getYear();
    }

    public int getMonth() {
        return date.getMonthValue();
    }

    public int getDay() {
        return date.getDayOfMonth();
    }

    @Override
    public boolean equals(Object o) {
        // Null or any other type gives false.
        return o instanceof CalendarDate && date.equals(((CalendarDate) o).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return "CalendarDate{" + date + "}";
    }
}
