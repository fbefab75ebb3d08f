/*
 * Builds and shows a platform date picker dialog from settings gathered by a builder. Builder
 * setters only store values. show() reads them all once, creates the dialog at the selected date
 * or today, applies the earliest date and the title, and installs its own button handlers. The
 * positive and neutral handlers read the picker's current year, month and day and pass them to the
 * date listener, with the neutral case marked as no date, before calling the caller's own click
 * listener. Accent tinting is applied after the dialog is shown.
 */
package app.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import java.util.Calendar;

/**
 * A date picker dialog made by a builder: title, earliest date, the date shown first, and an
 * optional neutral button that reports "no date" (validDate false) instead of a picked date.
 */
public class DatePickerDialog {

    /** {@code validDate} is false when the neutral button was chosen (no date). */
    public interface OnDateSetListener {
        /**
         * The month is zero-based, as read from the picker, so March arrives as 2.
         */
        void onDateSet(int year, int month, int dayOfMonth, boolean validDate);
    }

    public static class Builder {
        private final Context context;
        /**
         * Defaults to 1, so the calendar is used unless setMode is given another value.
         */
        private int mode = 1;
        /**
         * Boxed so that null can mean no tint; show() recolors the buttons only when this is set.
         */
        private Integer accentColor;
        private CharSequence title;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;
        private Calendar minDate;
        private Calendar selectedDate;
        private OnDateSetListener onDateSetListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** 1: the calendar; any other value: the spinners. */
        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setAccentColor(int color) {
            this.accentColor = color;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /** A null text leaves the dialog without a neutral button. */
        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.neutralText = text;
            this.neutralListener = listener;
            return this;
        }

        public Builder setMinDate(Calendar minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder setSelectedDate(Calendar selectedDate) {
            this.selectedDate = selectedDate;
            return this;
        }

        public Builder setOnDateSetListener(OnDateSetListener listener) {
            this.onDateSetListener = listener;
            return this;
        }

        public android.app.DatePickerDialog show() {
            // Without a selected date, the picker opens on the current date in the default time
            // zone.
            Calendar shown = selectedDate != null ? selectedDate : Calendar.getInstance();
            // Theme 0 keeps the context's default date picker theme; any other mode switches to
            // the Holo light dialog theme.
            int theme = mode == 1 ? 0 : android.R.style.Theme_Holo_Light_Dialog;
            // No dialog listener is passed, because the button handlers below read the date
            // straight from the picker.
            final android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(context, theme, null,
                    shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
            if (minDate != null) {
                // The picker takes epoch milliseconds, so only the Calendar's instant matters, not
                // its fields.
                dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
            }
            if (title != null) {
                dialog.setTitle(title);
            }
            // Falls back to the platform OK label. The date listener runs before the caller's
            // positive listener.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText != null ? positiveText : context.getText(android.R.string.ok), (d, which) -> {
                if (onDateSetListener != null) {
                    onDateSetListener.onDateSet(dialog.getDatePicker().getYear(), dialog.getDatePicker().getMonth(),
                            dialog.getDatePicker().getDayOfMonth(), true);
                }
                if (positiveListener != null) {
                    positiveListener.onClick(d, which);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText != null ? negativeText : context.getText(android.R.string.cancel), (d, which) -> {
                if (negativeListener != null) {
                    negativeListener.onClick(d, which);
                }
            });
            if (neutralText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, (d, which) -> {
                    if (onDateSetListener != null) {
                        // The picker's current values are passed here too, so listeners must check
                        // validDate rather than the numbers.
                        onDateSetListener.onDateSet(dialog.getDatePicker().getYear(), dialog.getDatePicker().getMonth(),
                                dialog.getDatePicker().getDayOfMonth(), false);
                    }
                    if (neutralListener != null) {
                        neutralListener.onClick(d, which);
                    }
                });
            }
            // getButton only returns buttons after show(), so the tinting below has to come after
            // this call.
            dialog.show();
            if (accentColor != null) {
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button button = dialog.getButton(which);
                    // Skips any button the dialog does not return.
                    if (button != null) {
                        button.setTextColor(accentColor);
                    }
                }
            }
            return dialog;
        }
    }
}
