package app.label;

import calendar.CalendarDate;

/**
 * Classes implementing this interface provide a simple way to format a date as a label.
 */
public interface DateLabelFormatter {

    /**
     * Shared default. Its pattern captured the default locale when the interface first loaded, so
     * later locale changes do not reach it.
     */
    DateLabelFormatter DEFAULT = new MonthYearFormatter();

    /**
     * Formats the specified {@link CalendarDate} as a {@link CharSequence} label.
     *
     * @param date the calendar date to be formatted
     * @return a {@link CharSequence} representing the formatted date.
     */
    CharSequence format(CalendarDate date);

}
