package util;

import android.text.TextUtils;

import app.model2.MediaItem;

/** The one-line text of a message for lists: its text, or its rich text when it has no plain text. */
public final class MediaTextFormatter {

    private MediaTextFormatter() {
    }

    public static String format(MediaItem item) {
        if (item == null) {
            return "";
        }
        String text = item.getText();
        if (TextUtils.isEmpty(text)) {
            text = item.getRichText();
        }
        return text == null ? "" : text.replace('\n', ' ');
    }
}
