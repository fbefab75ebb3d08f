/*
 * Cuts text at an ellipsis, then trims a trailing period and surplus closing parentheses.
 */
package app.call.util;

public class TextTrimmer {

    /**
     * Cuts before the first "..". Then, if "…" appears, cuts the original text before it instead,
     * whichever comes first, so "a..b…c" gives "a..b". A match at index 0 cuts nothing.
     */
    public static String abbreviate(String orignalText) {
        int index = orignalText.indexOf("..");
        String result = index > 0 ? orignalText.substring(0, index) : orignalText;
        index = orignalText.indexOf("…");
        if (index > 0) {
            result = orignalText.substring(0, index);
        }
        return stripUnbalancedParens(result);
    }

    /**
     * Drops one trailing period. Then, if the string ends in ')' and has more ')' than '('
     * overall, chops up to that surplus from the trailing run of ')' and repeats. Example:
     * "f(x))." becomes "f(x))", then "f(x)".
     */
    private static String stripUnbalancedParens(String s) {
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.endsWith(")")) {
            boolean end = true;
            int leftParen = 0;
            int rightParen = 0;
            int endParen = 0;

            char[] array = s.toCharArray();
            for (int idx = array.length - 1; idx >= 0; idx--) {
                char c = array[idx];

                if (c == ')') {
                    rightParen++;
                    if (end) {
                        endParen++;
                    }
                } else {
                    end = false;
                }
                if (c == '(') {
                    leftParen++;
                }
            }
            if (rightParen > leftParen) {
                int chopOff = Math.min(rightParen - leftParen, endParen);
                s = s.substring(0, s.length() - chopOff);
                s = stripUnbalancedParens(s);
            }

        }

        return s;
    }

}
