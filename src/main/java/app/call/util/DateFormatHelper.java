/*
 * Formats an epoch-millisecond timestamp as a localized date/time string, using the application
 * context from AppContext and a fixed set of DateUtils flags.
 */
package app.call.util;

import android.text.format.DateUtils;

import java.util.Calendar;

import core.AppContext;

public class DateFormatHelper {
    public static String formatTimestamp(long j) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(j);
        return DateUtils.formatDateTime(AppContext.getInstance().getContext(), instance.getTimeInMillis(), 524308);
    }
}
