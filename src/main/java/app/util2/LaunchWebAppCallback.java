package app.util2;

import android.text.TextUtils;

import app.model2.MediaItem;

/**
 * The text a chat shows for a comment (a message, a page comment or a voice/video record): its
 * plain text, else its rich text.
 */
public class LaunchWebAppCallback {

    public static String getCommentText(MediaItem comment) {
        if (comment == null) {
            return "";
        }
        String text = comment.getText();
        return TextUtils.isEmpty(text) ? (comment.getRichText() == null ? "" : comment.getRichText()) : text;
    }

    public static String getDisplayText(MediaItem comment) {
        return getCommentText(comment);
    }

    public static String getMediaTitle(MediaItem comment) {
        return getCommentText(comment);
    }

    public static String describeFile(MediaItem comment) {
        return getCommentText(comment);
    }
}
