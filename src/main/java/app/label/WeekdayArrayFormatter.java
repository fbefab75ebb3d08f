package app.label;

import org.threeten.bp.DayOfWeek;

/**
 * An implementation of a {@link WeekdayLabelFormatter} that provides a static array of labels for
 * each weekday.
 */
public class WeekdayArrayFormatter implements WeekdayLabelFormatter {

    private final CharSequence[] labels;

    /**
     * Creates a new {@link WeekdayArrayFormatter} with the provided array of labels
     *
     * @param labels the weekday labels
     */
    public WeekdayArrayFormatter(CharSequence[] labels) {
        if (labels == null) {
            throw new IllegalArgumentException("Cannot be null");
        }
        // Index 0 is MONDAY and index 6 is SUNDAY, following DayOfWeek values 1 to 7.
        if (labels.length != 7) {
            throw new IllegalArgumentException("Array must contain exactly 7 elements");
        }
        // The array is stored as given, so changes made by the caller later show up in the labels.
        this.labels = labels;
    }

    /**
     * @see WeekdayLabelFormatter#format(DayOfWeek)
     */
    @Override
    public CharSequence format(DayOfWeek dayOfWeek) {
        // For example, SUNDAY has value 7 and reads labels[6].
        return labels[dayOfWeek.getValue() - 1];
    }

}
