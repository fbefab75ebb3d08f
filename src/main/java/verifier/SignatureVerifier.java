/*
 * Decides whether an SVG string holds a drawing and returns a Result wrapping one SignatureResult.
 * Its flag is true with a reason ("empty", "not an svg element", "no strokes") when nothing is
 * drawn, and false with no reason once a stroke with data is found.
 */
package verifier;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import signature.SignatureResult;

/**
 * Checks that a signature element's SVG holds a drawing: an {@code <svg>} element with at least
 * one path (or polyline) that has points.
 */
public final class SignatureVerifier {

    /**
     * DOTALL lets the body span line breaks; the greedy group runs to the last closing svg tag.
     */
    private static final Pattern SVG = Pattern.compile("<svg\\b[^>]*>(.*)</svg>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Group 3 captures the double-quoted d or points value of a path or polyline tag.
     */
    private static final Pattern STROKE = Pattern.compile("<(path|polyline)\\b[^>]*\\b(d|points)\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private SignatureVerifier() {
    }

    public static Result verify(String svgTag) {
        List<SignatureResult> results = new ArrayList<>();
        if (TextUtils.isEmpty(svgTag)) {
            results.add(new SignatureResult(true, "empty"));
            return new Result(results);
        }
        Matcher svg = SVG.matcher(svgTag);
        if (!svg.find()) {
            results.add(new SignatureResult(true, "not an svg element"));
            return new Result(results);
        }
        Matcher stroke = STROKE.matcher(svg.group(1));
        boolean drawn = false;
        while (stroke.find()) {
            // A blank value such as d="  " doesn't count; the first non-blank one ends the search.
            if (stroke.group(3).trim().length() > 0) {
                drawn = true;
                break;
            }
        }
        results.add(drawn ? new SignatureResult(false, null) : new SignatureResult(true, "no strokes"));
        return new Result(results);
    }

    public static final class Result {
        private final List<SignatureResult> results;

        Result(List<SignatureResult> results) {
            this.results = Collections.unmodifiableList(results);
        }

        public List<SignatureResult> getResults() {
            return results;
        }
    }
}
