package app.label;

import org.threeten.bp.DayOfWeek;

import org.threeten.bp.format.TextStyle;

import java.util.Locale;

/**
 * A {@link WeekdayLabelFormatter} that provides the short form of a week day,
 * provided by {@link Locale#getDefault()}
 *
 */
public final class ShortWeekdayFormatter implements WeekdayLabelFormatter {

    /**
     * @see WeekdayLabelFormatter#format(DayOfWeek)
     */
    @Override
    public CharSequence format(DayOfWeek dayOfWeek) {
        // The default locale is read on every call, so a locale change applies to the next label.
        // In English, MONDAY gives "Mon".
        return dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault());
    }

}
