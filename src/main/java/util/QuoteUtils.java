package util;

import app.model2.MediaItem;

/** Text of a quoted message, rich text preferred. */
public final class QuoteUtils {
    private QuoteUtils() {}

    public static String getQuoteText(MediaItem item) {
        if (item == null) return "";
        String rich = item.getRichText();
        if (rich != null && !rich.isEmpty()) return rich;
        String text = item.getText();
        return text != null ? text : "";
    }
}
