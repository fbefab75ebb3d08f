package app.label;

import android.text.SpannableStringBuilder;

import calendar.CalendarDate;

/**
 * An implementation of a {@link DateLabelFormatter} that uses a {@code CharSequence[]} to provide
 * month names instead of using an algorithm. The format of the date will be "{@code Month-Name
 * Year}".
 */
public class MonthArrayFormatter implements DateLabelFormatter {

    private final CharSequence[] labels;

    /**
     * Creates a new {@link MonthArrayFormatter} with the given month {@code labels}. The labels
     * length must be at least 12 long, and each label should represent the month at the offset of
     * it's position.
     *
     * @param labels The month labels.
     */
    public MonthArrayFormatter(CharSequence[] labels) {
        if (labels == null) {
            throw new IllegalArgumentException("Label array cannot be null");
        }
        // Only the first 12 entries are read, and any extra entries are ignored.
        if (labels.length < 12) {
            throw new IllegalArgumentException("Label array is too short");
        }
        // The array is stored as given, so changes made by the caller later show up in the output.
        this.labels = labels;
    }

    /**
     * Returns a {@link CharSequence} representing the specified {@code date}. The format of the
     * date will be "{@code Month-Name Year}"
     *
     * @see DateLabelFormatter#format(CalendarDate)
     */
    @Override
    public CharSequence format(CalendarDate date) {
        // Months are 1-based, so month 3 reads labels[2], followed by a space and the year. Spans
        // on a label are kept.
        return new SpannableStringBuilder()
                .append(labels[date.getMonth() - 1])
                .append(" ")
                .append(String.valueOf(date.getYear()));
    }

}
