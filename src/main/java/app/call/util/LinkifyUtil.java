/*
 * Wraps pattern matches in a TextView's text with ThemedUrlSpan links. autoLinkText checks the
 * text against a built-in web and email pattern and turns off the view's own auto-linking. It then
 * goes through addLinks to addLinksToView, which copies the text into a SpannableString, lets
 * addLinksToSpannable add the spans, and sets the result back on the view. Matches that are not
 * mail addresses are shortened with TextTrimmer.abbreviate before linking. applyUrlScheme then
 * fixes or adds a scheme before each span is made.
 */
package app.call.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util2.StringUtils;

public class LinkifyUtil {

    public static final void addLinks(
            TextView text, Pattern pattern, String scheme,
            Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        // The scheme argument is not forwarded; the spannable pass uses its own fixed scheme list.
        addLinksToView(text, pattern, null, null, matchFilter, transformFilter);
    }


    /**
     * Applies links for the pattern's matches to the text of the given text view.
     */
    public static void addLinksToView(
            TextView text, Pattern pattern, String scheme, String[] schemes,
            Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        // Spans are added to this object. The view shows them only after setText, which runs
        // after every match has been handled.
        SpannableString spannable = SpannableString.valueOf(text.getText());

        addLinksToSpannable(
                text, spannable, pattern, scheme, schemes, matchFilter, transformFilter);
        text.setText(spannable);
    }


    /**
     * Adds link spans for the pattern's matches to the specified Spannable. Returns whether the
     * last handled match was linked.
     */
    public static boolean addLinksToSpannable(
            TextView text, Spannable spannable, Pattern pattern, String scheme, String[] schemes,
            Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter) {
        // applyUrlScheme always uses this list, whatever the scheme and schemes arguments hold.
        final String[] defaultSchemes =
                new String[] {"http://", "https://", "ftp://", "mailto:"};
        Matcher m = pattern.matcher(spannable);
        boolean linked = false;
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            String url = m.group(0);

            boolean allowed = true;
            if (matchFilter != null) {
                // A match filter can veto a match, which then gets no span and leaves linked as it
                // was.
                allowed = matchFilter.acceptMatch(spannable, start, end);
            }

            if (allowed && url != null) {
                // Mail addresses are linked exactly as matched. Other text is abbreviated first
                // and linked only if the shortened form still matches the whole pattern.
                if (!url.startsWith("mailto:") && !StringUtils.isEmail(url)) {
                    String abbreviated = TextTrimmer.abbreviate(url);
                    Matcher abbrMatcher = pattern.matcher(abbreviated);
                    if (!abbrMatcher.matches()) {
                        url = abbreviated;
                        linked = false;
                    } else {
                        // The span end moves back by the number of characters the abbreviation
                        // dropped. A 40-character match shortened to 30 gets a span over only its
                        // first 30 characters.
                        end = end - (url.length() - abbreviated.length());
                        url = abbreviated;
                        linked = true;
                    }
                } else {
                    linked = true;
                }

                if (linked) {
                    // The scheme is applied after abbreviation, so the span's target is the
                    // shortened text with a scheme in front.
                    url = applyUrlScheme(url, defaultSchemes, m, transformFilter);
                    ThemedUrlSpan urlSpan = new ThemedUrlSpan(url);
                    spannable.setSpan(urlSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return linked;
    }

    private static final String applyUrlScheme(String url, String[] schemes,
            Matcher matcher, Linkify.TransformFilter filter) {
        if (filter != null) {
            url = filter.transformUrl(matcher, url);
        }

        boolean hasPrefix = false;

        for (int i = 0; i < schemes.length; i++) {
            if (url.regionMatches(true, 0, schemes[i], 0, schemes[i].length())) {
                hasPrefix = true;


                // The prefix is rewritten only when its case differs; an exact match is left as
                // is.
                if (!url.regionMatches(false, 0, schemes[i], 0, schemes[i].length())) {
                    url = schemes[i] + url.substring(schemes[i].length());
                }

                break;
            }
        }

        if (!hasPrefix && schemes.length > 0) {
            if (url.contains("@")) {
                url = "mailto:" + url;
            } else {
                url = schemes[0] + url;
            }
        }

        return url;
    }

    public static void autoLinkText(TextView target) {
        String text = target.getText().toString();
        Pattern URL_PATTERN = Pattern
                .compile("\\b(?:mailto:)?([\\w.]+@[-a-z\\d]+(?:\\.[-a-z\\d]+){1,2})\\b|\\b((?:((?:ftp|file|https?):\\/\\/)|(www\\.))([-a-z\\d]+(?:\\.[-a-z\\d]*)*(?:\\:\\d+)?(\\?[^\\/\\{\\}\\s\\[\\]]+)?(?:\\/[^\\/\\{\\}\\s\\[\\]]*)*\\/?))(?=(?:$|[\\s\\n\\)\\]]))(?!([^\\[](.*?)|\\s*)\\[\\/(url|img)\\])",
                        Pattern.CASE_INSENSITIVE);
        // The view is changed only when at least one match exists; otherwise its text and link
        // settings stay as they were.
        if (URL_PATTERN.matcher(text).find()) {
            // Clearing the auto-link mask stops TextView's own linkifying on setText from
            // replacing these spans.
            target.setAutoLinkMask(0);
            target.setLinksClickable(true);

            addLinks(target, URL_PATTERN, "", null, null);
        }
    }


}
