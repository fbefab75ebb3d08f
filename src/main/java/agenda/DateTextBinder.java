/*
 * Fills a meeting-slot row with date text, colored by whether the slot falls today, later or
 * earlier, using colors resolved from the view's theme. bindDate finds the two text views through
 * a new DateViewHolder on each call, writes one combined date-and-time string into the date view,
 * and hides the time view.
 */
package agenda;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import app.res.ColorRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.google.android.material.color.MaterialColors;

import java.util.Calendar;
import java.util.Date;

import contact.MeetSlot;

public class DateTextBinder {
    private Context context;

    public DateTextBinder(Context context) {
        this.context = context;
    }

    /**
     * A null slot leaves the row untouched.
     */
    public void bindDate(View view, MeetSlot item, int pos) {
        if (item == null) {
            return;
        }

        DateViewHolder holder = createHolder(view);
        final Date date = item.getDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int future = MaterialColors.getColor(view, ColorRes.future_date_color);
        int past = MaterialColors.getColor(view, ColorRes.past_date_color);

        // The today check comes first, so a slot later today gets the today color. Anything
        // strictly after the current instant gets the future color, and everything else gets the
        // past color.
        if (DateUtils.isToday(date.getTime())) {
            int today = MaterialColors.getColor(view, ColorRes.today_date_color);
            holder.dateText.setTextColor(today);
            holder.timeText.setTextColor(today);
        } else if (date.getTime() > (new Date()).getTime()) {
            holder.dateText.setTextColor(future);
            holder.timeText.setTextColor(future);
        } else {
            holder.dateText.setTextColor(past);
            holder.timeText.setTextColor(past);
        }

        final long time = date.getTime();
        String prefix;
        String dateText;

        // Today's slots start with the localized "today" word and omit the weekday; other days
        // show the weekday and have no prefix. The hour format flag comes from AndroidUtils for
        // this context.
        if (DateUtils.isToday(time)) {
            int dayFlags = DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
            prefix = context.getResources().getString(StringRes.today) + " ";
            dateText = DateUtils.formatDateTime(context, time, dayFlags | com.belrazo.binder.ui.util.AndroidUtils.getHourFormatFlag(context));
        } else {
            int dateTime = DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY;
            dateText = DateUtils.formatDateTime(context, time, dateTime | com.belrazo.binder.ui.util.AndroidUtils.getHourFormatFlag(context));
            prefix = "";
        }
        dateText = prefix + dateText;
        holder.dateText.setText(dateText);
        holder.timeText.setVisibility(View.GONE);
    }

    public DateViewHolder createHolder(View view) {
        return new DateViewHolder(view);
    }

    static class DateViewHolder {
        TextView dateText;
        TextView timeText;

        public DateViewHolder(View view) {
            dateText = view.findViewById(ViewIds2.tv_date);
            timeText = view.findViewById(ViewIds2.tv_time);
        }

    }
}
