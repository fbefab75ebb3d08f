package app.terms;

import java.util.HashMap;
import java.util.Map;

/**
 * The org's term replacements (term key to text) per language, as the term download last imported them.
 */
public final class TermStore {
    private static final Map<String, Map<String, String>> TERMS = new HashMap<>();

    private TermStore() {
    }

    public static synchronized void clear() {
        TERMS.clear();
    }

    public static synchronized void putTerms(String lang, Map<String, String> terms) {
        TERMS.put(lang, new HashMap<>(terms));
    }
}
