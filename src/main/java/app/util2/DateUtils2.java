/*
 * Converts between epoch milliseconds and zero-padded year-month-day text in the device's default
 * time zone; parseDate reads the form formatDate writes, landing on that day's local midnight.
 */
package app.util2;

import java.util.Calendar;
import java.util.Date;

/**
 * A helper class for Date
 */

public class DateUtils2 {

    public static String formatDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        // Calendar months run from 0, so month index 2 becomes 3 and prints as "03"; the year is
        // not padded.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        StringBuilder sb = new StringBuilder();
        sb.append(calendar.get(Calendar.YEAR)).append("-")
                .append(month < 10 ? "0" + month : month).append("-")
                .append(day < 10 ? "0" + day : day);

        return sb.toString();
    }

    public static Date parseDate(String theDate) {
        Calendar calendar = Calendar.getInstance();

        String[] parts = theDate.split("-");

        calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                Integer.parseInt(parts[2]), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }
}
