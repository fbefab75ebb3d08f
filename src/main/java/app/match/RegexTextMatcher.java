/*
 * Tests text against a PatternSpec's regex, compiling it through a per-instance PatternCache of
 * 100 entries; an empty regex never matches.
 */
package app.match;

import app.pattern.PatternSpec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexTextMatcher implements TextMatcher {
    private final PatternCache patternCache;

    private RegexTextMatcher() {
        patternCache = new PatternCache(100);
    }

    public static TextMatcher create() {
        return new RegexTextMatcher();
    }

    // A prefix match counts only when fallback is set; a full match always counts.
    private static boolean matchPattern(CharSequence input, Pattern pattern, boolean fallback) {
        Matcher matcher = pattern.matcher(input);
        if (!matcher.lookingAt()) {
            return false;
        }
        return matcher.matches() || fallback;
    }

    @Override
    public boolean matches(CharSequence input, PatternSpec pattern, boolean allowPartial) {
        String regex = pattern.getPattern();
        if (regex.length() == 0) {
            return false;
        }
        // Example: regex "ab" on input "abc" passes lookingAt but fails matches, so the result
        // equals allowPartial; input "ab" returns true either way.
        return matchPattern(input, patternCache.getPattern(regex), allowPartial);
    }
}
