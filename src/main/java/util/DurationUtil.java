package util;

import android.content.Context;

import app.util2.DateFormatter;

/**
 * How long something lasted, as shown in lists (an ended meeting's duration).
 */
public class DurationUtil {

    /**
     * Elapsed-time form ("12:05", "1:02:03"); negative durations show as zero.
     */
    public static String formatDuration(Context context, long durationMs) {
        return DateFormatter.formatDuration(durationMs);
    }
}
