package app.label;

import calendar.CalendarDate;

/**
 * Classes implementing this interface provide a simple way to format the day-of-month of a date.
 */
public interface DayOfMonthFormatter {

    /**
     * Built once when the interface loads, so it keeps the locale in effect at that time.
     */
    DayOfMonthFormatter DEFAULT = new DayOfMonthPatternFormatter();

    /**
     * Formats the {@link CalendarDate}'s day-of-month into a string.
     *
     * @param date The {@link CalendarDate} to be formatted.
     * @return the formatted string
     */
    String format(CalendarDate date);

}
