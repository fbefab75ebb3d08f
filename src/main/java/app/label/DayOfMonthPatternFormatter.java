package app.label;

import org.threeten.bp.format.DateTimeFormatter;

import calendar.CalendarDate;

import java.util.Locale;

/**
 * An implementation of {@link DayOfMonthFormatter} that formats the day of the month according to
 * the pattern specified in a {@link DateTimeFormatter} object.
 */
public class DayOfMonthPatternFormatter implements DayOfMonthFormatter {

    private final DateTimeFormatter formatter;

    public DayOfMonthPatternFormatter() {
        // Pattern "d" prints the day without padding, for example 5 rather than 05. The locale is
        // fixed when this formatter is built.
        this(DateTimeFormatter.ofPattern("d", Locale.getDefault()));
    }

    /**
     * formatter is not checked here. A null value fails only when format runs.
     */
    public DayOfMonthPatternFormatter(DateTimeFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * @see DayOfMonthFormatter#format(CalendarDate)
     */
    @Override
    public String format(CalendarDate date) {
        return formatter.format(date.getDate());
    }

}
