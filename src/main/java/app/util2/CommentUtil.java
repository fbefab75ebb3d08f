package app.util2;

import android.text.TextUtils;

import app.model2.BaseObject;
import app.model2.Board;
import app.model2.MediaItem;

/**
 * What a chat message (a comment, MediaItem) allows and the text taken from it: for copy, for
 * editing, and whether it may still be edited or deleted (created within the chat's window).
 */
public final class CommentUtil {
    private CommentUtil() {
    }

    /** No message, or one with neither text nor media. */
    public static boolean isEmpty(MediaItem comment) {
        return comment == null || (TextUtils.isEmpty(comment.getText()) && !comment.hasMedia());
    }

    public static String getText(MediaItem comment) {
        return comment == null ? null : comment.getText();
    }

    /** The text put on the clipboard by Copy. */
    public static String getCopyText(MediaItem comment) {
        return getText(comment);
    }

    /** What Copy of a position comment puts on the clipboard. */
    public static String getLink(MediaItem comment) {
        return getCopyText(comment);
    }

    /** The text the edit page starts with. */
    public static String getEditableText(MediaItem comment) {
        String text = getText(comment);
        return text == null ? "" : text;
    }

    public static boolean isPinned(MediaItem comment) {
        return comment != null && !TextUtils.isEmpty(comment.getPin());
    }

    /** Created within the window that starts at earliest (0 or less: no window). */
    public static boolean canActOn(MediaItem comment, long earliest) {
        return comment != null && (earliest <= 0 || comment.getCreatedTime() >= earliest);
    }

    public static boolean canUseFeedAction(BaseObject object, long earliest) {
        return object instanceof MediaItem && canActOn((MediaItem) object, earliest);
    }

    /** A deleted message, or none, takes no actions. */
    public static boolean isReadOnly(BaseObject object) {
        return !(object instanceof MediaItem) || ((MediaItem) object).isDeleted();
    }

    /** Messages of a chat that is not read-only can be pinned and unpinned. */
    public static boolean canTogglePin(Board binder) {
        return binder != null && !BinderUtil.isReadOnly(binder);
    }

    /** The sender removes the link preview of a message of theirs. */
    public static boolean canDeleteUrlPreview(BaseObject object) {
        if (!(object instanceof MediaItem)) {
            return false;
        }
        MediaItem comment = (MediaItem) object;
        return !TextUtils.isEmpty(comment.getUrlPreview()) && comment.getActor() != null && comment.getActor().isMyself();
    }
}
