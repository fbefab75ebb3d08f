/*
 * Collects a date and then a time from two picker dialogs and reports the combined moment, in
 * milliseconds, to a callback. The date dialog is shown first. When a date is set, its listener
 * writes year, month and day into a shared Calendar and opens the time dialog. That dialog's
 * result writes hour and minute into the same Calendar before the callback fires. Both dialogs use
 * the theme accent color and, on Android 10 and later, follow dark mode.
 */
package app.datetime;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.fragment.app.Fragment;

import app.res.ColorRes;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;

import app.color.ThemeColors;
import app.todo2.DateTimeDialogFragment;
import app.util2.TimeSetProxy;

public class DateTimePickers {
    public static void showDateTimePicker(
            Context context,
            Fragment parentFragment,
            long existingTime,
            String tag,
            DateTimeDialogFragment.Listener cancelListener,
            DateTimeCallback callback) {
        DateTimeDialogFragment dateDlgFragment = new DateTimeDialogFragment();
        final Calendar calendar = Calendar.getInstance();
        // With a positive existing time the pickers start from it and the dialog fragment gets a
        // showCustomButton argument; otherwise they start from now.
        if (existingTime > 0) {
            calendar.setTimeInMillis(existingTime);
            Bundle args = new Bundle();
            args.putBoolean("showCustomButton", true);
            dateDlgFragment.setArguments(args);
        }
        dateDlgFragment.setListener(cancelListener);
        dateDlgFragment.setDateSetListener(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePickerDialog view, int y, int m, int d) {
                calendar.set(y, m, d);
                // The time dialog opens at the calendar's hour and minute in 12-hour mode; its
                // listener is built through TimeSetProxy.createProxy and cast to the library's
                // listener type.
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimeSetProxy.createProxy((hourOfDay, minute, second) -> setHourAndMinute(
                        calendar,
                        callback,
                        hourOfDay,
                        minute,
                        second)), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                timePickerDialog.vibrate(false);
                // Hours step by 1 and minutes by 5.
                timePickerDialog.setTimeInterval(1, 5);
                final Calendar now = Calendar.getInstance();
                // When today was chosen, times earlier than now are blocked; any other day allows
                // times from midnight.
                if (DateUtils.isToday(calendar.getTimeInMillis())) {
                    timePickerDialog.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                } else {
                    timePickerDialog.setMinTime(0, 0, 0);
                }
                timePickerDialog.setAccentColor(ThemeColors.getThemeColor(context, ColorRes.accentColor, 0));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    timePickerDialog.setThemeDark(AndroidUtils.isDarkMode(context));
                }
                AndroidUtils.showTimePicker(parentFragment, timePickerDialog, "REMIND_TIME_PICKER_DLG");
            }

            public void ac(DatePickerDialog view, Calendar calendar) {}

            // Writes only hour and minute into the shared calendar; with a null callback the
            // choice stays in the calendar and nothing is reported.
            private static void setHourAndMinute(Calendar calendar, DateTimeCallback callback, int hourOfDay, int minute, int second) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                if (callback != null) {
                    callback.onDateTimeSet(calendar.getTimeInMillis());
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Dates before today cannot be chosen.
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(new Date());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dateDlgFragment.setDarkTheme(AndroidUtils.isDarkMode(context));
        }
        dateDlgFragment.setMinDate(minDate);
        dateDlgFragment.setAccentColor(ThemeColors.getThemeColor(context, ColorRes.accentColor, 0));
        // The date dialog is shown under the caller's tag, while the time dialog always uses
        // REMIND_TIME_PICKER_DLG.
        AndroidUtils.showDatePicker(parentFragment, dateDlgFragment, tag);
    }

    public interface DateTimeCallback {
        void onDateTimeSet(long millis);
    }
}
