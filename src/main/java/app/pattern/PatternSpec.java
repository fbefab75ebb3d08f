package app.pattern;

/** A regular expression that a text is matched against (e.g. a phone number pattern). */
public class PatternSpec {

    private final String pattern;

    public PatternSpec(String pattern) {
        this.pattern = pattern == null ? "" : pattern;
    }

    public String getPattern() {
        return pattern;
    }
}
