package app.util2;

import app.model2.MediaItem;

/**
 * The text a message row shows for a chat message: its rich text (BBCode), or its plain text.
 */
public final class TextFormatter {
    private TextFormatter() {
    }

    public static String format(MediaItem comment) {
        if (comment == null) {
            return "";
        }
        String text = comment.getRichText();
        if (android.text.TextUtils.isEmpty(text)) {
            text = comment.getText();
        }
        return text == null ? "" : text;
    }
}
