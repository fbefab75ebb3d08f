/*
 * Reports a comment either added, with its feed id, or failed.
 */
package app.interactor;

public interface CommentEvents {
    void onCommentAdded(String feedId, String text, String extra);

    void onCommentError(int errorCode, String message);
}
