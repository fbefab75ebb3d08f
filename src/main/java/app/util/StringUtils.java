package app.util;

import java.util.Locale;

/**
 * Null-safe string tests used by the data layer and searches.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    /** Whether s contains part; false when either is null. */
    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /** Whether value matches a search query: contains it, ignoring case. */
    public static boolean matches(String value, String query) {
        return containsIgnoreCase(value, query);
    }
}
