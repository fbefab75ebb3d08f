/*
 * Null-safe emptiness tests for character sequences: isEmpty looks only at the length, while
 * isBlank also treats a sequence of nothing but whitespace as empty.
 */
package app.text;

public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** Null, empty or only white space. */
    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            // Character.isWhitespace decides, so a non-breaking space counts as text here.
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
