package app.label;

import org.threeten.bp.DayOfWeek;

/**
 * Classes implementing this interface provide a simple way to format weekday labels.
 */
public interface WeekdayLabelFormatter {

    /**
     * Shared default. Unlike the date defaults, it reads the current default locale on every call.
     */
    WeekdayLabelFormatter DEFAULT = new ShortWeekdayFormatter();

    /**
     * Format a single day of the week (the day name) into a {@link CharSequence}.
     *
     * @param dayOfWeek the day of the week to be formatted
     * @return a {@link CharSequence} representing the formatted day of week
     */
    CharSequence format(DayOfWeek dayOfWeek);

}
