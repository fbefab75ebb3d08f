/*
 * Contract for testing input against a PatternSpec, with a flag that may accept prefix matches.
 */
package app.match;

import app.pattern.PatternSpec;

public interface TextMatcher {
    boolean matches(CharSequence input, PatternSpec pattern, boolean fallback);
}
