/*
 * Collects dialog settings on a Builder and turns them into a platform DatePickerDialog in show().
 * The dialog opens on the builder's date (now, unless setDate gave one) and can be held to a
 * minimum day; both ways of answering end in the same OnDateSetListener, and the flag tells them
 * apart. Buttons are added only for the texts given, and the accent colour is applied after the
 * dialog is shown.
 */
package datepicker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import java.util.Calendar;

/**
 * A date picker dialog: the day picked with the positive button (modifyTime true), or the neutral
 * button's answer (modifyTime false: the reminder page removes its date); the negative button
 * closes it. A button given no text is not shown.
 */
public class DatePickerSheet {

    /**
     * Month is zero-based, as in Calendar and DatePicker: a day in March arrives as month 2.
     */
    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day, boolean modifyTime);
    }

    public static class Builder {
        private final Context context;
        private int style;
        private int accentColor;
        private String positiveText;
        private String negativeText;
        private String neutralText;
        private DialogInterface.OnClickListener negativeListener;
        private String title;
        private Calendar minDate;
        /**
         * The day the picker opens on; it defaults to the moment the builder is created.
         */
        private Calendar date = Calendar.getInstance();
        private OnDateSetListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        /** The look asked for (1: the reminder sheet); every look is shown with the platform date dialog. */
        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setAccentColor(int color) {
            this.accentColor = color;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            this.neutralText = text;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMinDate(Calendar minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder setDate(Calendar date) {
            // A null date keeps the current default instead of clearing it, so show() always has a
            // calendar to read.
            if (date != null) {
                this.date = date;
            }
            return this;
        }

        public Builder setOnDateSetListener(OnDateSetListener listener) {
            this.listener = listener;
            return this;
        }

        public DatePickerDialog show() {
            // Runs when the dialog's own positive handling reports a day; with a null listener,
            // picking a day does nothing beyond closing.
            final DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, day) -> {
                if (listener != null) {
                    listener.onDateSet(year, month, day, true);
                }
            }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
            // The minimum is passed as epoch milliseconds, so days before it cannot be picked.
            if (minDate != null) {
                dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
            }
            if (title != null) {
                dialog.setTitle(title);
            }
            if (positiveText != null) {
                // The dialog itself is the click handler here, so the platform's positive handling
                // reports the picked day through the callback given to the constructor.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, dialog);
            }
            if (negativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (neutralText != null) {
                // Reads the picker at click time, so the day currently showing is reported even
                // though the positive button was not pressed.
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, (d, which) -> {
                    if (listener != null) {
                        listener.onDateSet(dialog.getDatePicker().getYear(), dialog.getDatePicker().getMonth(),
                                dialog.getDatePicker().getDayOfMonth(), false);
                    }
                });
            }
            dialog.show();
            // Tinting comes after show() because the platform creates the buttons then; getButton
            // returns null for a button never added, which the loop skips. An accent of 0 leaves
            // the default colours.
            if (accentColor != 0) {
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button button = dialog.getButton(which);
                    if (button != null) {
                        button.setTextColor(accentColor);
                    }
                }
            }
            return dialog;
        }
    }
}
