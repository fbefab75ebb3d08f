/*
 * Formats one NameParts into a single string. The constructor fixes a default prefix, suffix,
 * separator and locale, and format orders the words by the locale's language, drops blank ones and
 * joins the rest. A name's own prefix and suffix win over the formatter's defaults.
 */
package app.util3;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes a person's name in the order of a locale: family name first for Chinese, Japanese and
 * Korean, given name first otherwise.
 */
public class NameFormatter {

    private final String prefix;
    private final String suffix;
    private final String separator;
    private final Locale locale;
    private final List<NameParts> parts = new ArrayList<>();

    public NameFormatter(String prefix, String suffix, String separator, String middleSeparator, Locale locale) {
        this.prefix = prefix;
        this.suffix = suffix;
        // A null separator becomes one space; an empty one is kept and glues the words together.
        this.separator = separator == null ? " " : separator;
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    public void addParts(NameParts part) {
        parts.add(part);
    }

    /** The name of part; the middle name and the prefix/suffix are included when asked for. */
    public String format(NameParts part, boolean withMiddle, boolean withPrefixSuffix) {
        String lang = locale.getLanguage();
        // Compares the bare language code, so zh_TW and ko_KR count as well.
        boolean familyFirst = "zh".equals(lang) || "ja".equals(lang) || "ko".equals(lang);
        List<String> words = new ArrayList<>();
        if (withPrefixSuffix) {
            // A part's own prefix replaces the default even when it is blank; add then drops it,
            // and no prefix appears.
            add(words, part.prefix != null ? part.prefix : prefix);
        }
        if (familyFirst) {
            add(words, part.lastName);
            if (withMiddle) {
                add(words, part.middleName);
            }
            add(words, part.firstName);
        } else {
            add(words, part.firstName);
            if (withMiddle) {
                add(words, part.middleName);
            }
            add(words, part.lastName);
        }
        if (withPrefixSuffix) {
            add(words, part.suffix != null ? part.suffix : suffix);
        }
        // Chinese words join with nothing and others with the separator: first name Wei and last
        // name Li give LiWei for zh, Li Wei for ko, and Wei Li for en with the default space.
        return TextUtils.join(familyFirst && "zh".equals(lang) ? "" : separator, words);
    }

    private static void add(List<String> words, String word) {
        // Skips null, empty and whitespace-only words and stores the trimmed rest, so "  Ann " is
        // added as "Ann".
        if (!TextUtils.isEmpty(word) && !TextUtils.isEmpty(word.trim())) {
            words.add(word.trim());
        }
    }

    /** The parts of one name. */
    public static class NameParts {
        final String prefix;
        final String lastName;
        final String middleName;
        final String firstName;
        final String suffix;

        public NameParts(String prefix, String lastName, String middleName, String firstName, String suffix) {
            this.prefix = prefix;
            this.lastName = lastName;
            this.middleName = middleName;
            this.firstName = firstName;
            this.suffix = suffix;
        }
    }
}
