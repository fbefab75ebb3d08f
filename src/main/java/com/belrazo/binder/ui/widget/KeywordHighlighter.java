/*
 * Builds styled text in which every case-insensitive occurrence of a keyword carries the spans set
 * on the highlighter. The style is bold unless changed, and a text colour or background colour is
 * added only once set. highlight and load mark one text. highlightMatches joins several texts with
 * ", " and can drop those without the keyword. Each method marks its text through mark and returns
 * a Highlighted, whose into or applyTo puts the result in a TextView. Setters return the
 * highlighter so calls chain, and its settings hold for every later call.
 */
package com.belrazo.binder.ui.widget;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Marks each occurrence of a keyword in a text (case-insensitive) with a colour and a typeface
 * style: highlight(text, keyword).into(textView).
 */
public class KeywordHighlighter {
    /**
     * Typeface.NORMAL adds no style span.
     */
    private int style = Typeface.BOLD;
    private int color;
    /**
     * Separate flags tell "never set" apart from a colour value of 0; an unset colour adds no
     * span.
     */
    private boolean hasColor;
    private int backgroundColor;
    private boolean hasBackground;

    public KeywordHighlighter setStyle(int style) {
        this.style = style;
        return this;
    }

    public KeywordHighlighter setTypefaceStyle(int style) {
        return setStyle(style);
    }

    public KeywordHighlighter setColor(int color) {
        this.color = color;
        this.hasColor = true;
        return this;
    }

    public KeywordHighlighter setHighlightColor(int color) {
        return setColor(color);
    }

    public KeywordHighlighter setTextColor(int color) {
        return setColor(color);
    }

    /** The keyword's background (the search screen marks hits this way). */
    public KeywordHighlighter setBackgroundColor(int color) {
        this.backgroundColor = color;
        this.hasBackground = true;
        return this;
    }

    public Highlighted load(CharSequence text, String keyword) {
        return highlight(text, keyword);
    }

    public Highlighted highlight(CharSequence text, String keyword) {
        // A null text is treated as empty; the builder copies the text together with any spans it
        // already has.
        SpannableStringBuilder out = new SpannableStringBuilder(text == null ? "" : text);
        mark(out, keyword);
        return new Highlighted(out);
    }

    /** The text with each keyword occurrence marked; onlyMatched gives "" when there is none. */
    public Highlighted highlightMatches(String text, String keyword, boolean onlyMatched) {
        // Goes through the list version; with onlyMatched and no hit the list contributes nothing,
        // and the result is "".
        return highlightMatches(java.util.Collections.singletonList(text), keyword, onlyMatched);
    }

    public Highlighted highlightText(String text, String keyword, boolean onlyMatched) {
        return highlightMatches(text, keyword, onlyMatched);
    }

    /** The texts joined by ", ", each keyword occurrence marked; onlyMatched leaves out texts without one. */
    public Highlighted highlightMatches(List<String> texts, String keyword, boolean onlyMatched) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Lower-casing with Locale.ROOT keeps the comparison the same in every device locale.
        String key = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        for (String text : texts) {
            // Null texts are always skipped. With onlyMatched, texts lacking the key are dropped,
            // but an empty keyword keeps them all: ["Ann", "Bob", "Joan"] with "an" gives "Ann,
            // Joan".
            if (text == null || (onlyMatched && !key.isEmpty() && !text.toLowerCase(Locale.ROOT).contains(key))) {
                continue;
            }
            // The separator goes only between kept texts, so none comes first.
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(text);
        }
        mark(out, keyword);
        return new Highlighted(out);
    }

    private void mark(SpannableStringBuilder text, String keyword) {
        // A null or blank keyword leaves the text unmarked; otherwise the trimmed keyword is
        // searched.
        if (keyword == null || keyword.trim().isEmpty()) {
            return;
        }
        String lower = text.toString().toLowerCase(Locale.ROOT);
        String key = keyword.trim().toLowerCase(Locale.ROOT);
        int from = lower.indexOf(key);
        while (from >= 0) {
            int to = from + key.length();
            if (hasColor) {
                // EXCLUSIVE_EXCLUSIVE spans don't grow over text inserted later at either edge of
                // a match.
                text.setSpan(new ForegroundColorSpan(color), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (hasBackground) {
                text.setSpan(new android.text.style.BackgroundColorSpan(backgroundColor), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (style != Typeface.NORMAL) {
                text.setSpan(new StyleSpan(style), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The search resumes after each match, so matches don't overlap: "aa" in "aaa" marks
            // only 0..2.
            from = lower.indexOf(key, to);
        }
    }

    /** A highlighted text. */
    public static final class Highlighted {
        /**
         * The builder that mark styled, with its spans.
         */
        private final CharSequence text;

        Highlighted(CharSequence text) {
            this.text = text;
        }

        public CharSequence getText() {
            return text;
        }

        public void into(TextView view) {
            view.setText(text);
        }

        public void applyTo(TextView view) {
            into(view);
        }
    }
}
