package util;

import java.util.Date;

/**
 * Date comparisons for the meet editor, which asks whether a meet's times were changed.
 */
public class DateUtils {

    /** Two missing dates count as the same; one missing date does not. */
    public static boolean isSameTime(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.getTime() == b.getTime();
    }
}
