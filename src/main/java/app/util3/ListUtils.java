package app.util3;

import java.util.Collection;

public final class ListUtils {

    private ListUtils() {
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /** For logs: the size and the entries, or "null". */
    public static String describe(Collection<?> list) {
        return list == null ? "null" : list.size() + " " + list;
    }
}
