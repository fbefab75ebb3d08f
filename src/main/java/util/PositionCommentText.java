package util;

import app.model2.PositionComment;

/** Text shown for a position comment (a comment pinned to a spot on a page). */
public final class PositionCommentText {
    private PositionCommentText() {}

    public static String getText(PositionComment comment) {
        if (comment == null) return "";
        String text = comment.getText();
        return text != null ? text : "";
    }
}
