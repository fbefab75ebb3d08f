package format;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Text emoticons turned into emoji before a message is sent: regular expression -> replacement,
 * applied in order with String.replaceAll. An emoticon is replaced only when it stands alone
 * (start/end of text or whitespace around it), so URLs and code are left as typed.
 */
public final class ReplacementMap {
    private static final String BEFORE = "(?<=^|\\s)";
    private static final String AFTER = "(?=$|\\s)";
    private static final Map<String, String> REPLACEMENTS;

    static {
        Map<String, String> m = new LinkedHashMap<>();
        put(m, ":-)", "\uD83D\uDE42");
        put(m, ":)", "\uD83D\uDE42");
        put(m, ":-(", "\uD83D\uDE41");
        put(m, ":(", "\uD83D\uDE41");
        put(m, ";-)", "\uD83D\uDE09");
        put(m, ";)", "\uD83D\uDE09");
        put(m, ":-D", "\uD83D\uDE00");
        put(m, ":D", "\uD83D\uDE00");
        put(m, ":-P", "\uD83D\uDE1B");
        put(m, ":P", "\uD83D\uDE1B");
        put(m, ":'(", "\uD83D\uDE22");
        put(m, "<3", "\u2764\uFE0F");
        REPLACEMENTS = Collections.unmodifiableMap(m);
    }

    private ReplacementMap() {
    }

    private static void put(Map<String, String> m, String emoticon, String emoji) {
        m.put(BEFORE + java.util.regex.Pattern.quote(emoticon) + AFTER, java.util.regex.Matcher.quoteReplacement(emoji));
    }

    public static Map<String, String> getReplacements() {
        return REPLACEMENTS;
    }
}
