package app.label;

import org.threeten.bp.format.DateTimeFormatter;

import calendar.CalendarDate;

/**
 * An implementation of {@link DateLabelFormatter} that formats a date as month and year in the form
 * "{@code LLLL yyyy}".
 *
 */
public class MonthYearFormatter implements DateLabelFormatter {

    private final DateTimeFormatter formatter;

    public MonthYearFormatter() {
        // "LLLL" gives the full standalone month name and "yyyy" the year. The default locale is
        // captured when this formatter is built.
        this(DateTimeFormatter.ofPattern("LLLL yyyy"));
    }

    public MonthYearFormatter(DateTimeFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * @see DateLabelFormatter#format(CalendarDate)
     */
    @Override
    public CharSequence format(CalendarDate date) {
        return formatter.format(date.getDate());
    }

}
