package files;

import android.text.TextUtils;

import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Submission;
import app.model2.User;

/**
 * Rules about board files and their e-sign submissions.
 */
public class FileUtil {

    /** The signee is the signed-in user and has not submitted yet. */
    public static boolean isMyTurnToSign(Submission signee) {
        User actor = signee == null ? null : signee.getActor();
        return actor != null && actor.isCurrentUser() && !signee.isSubmitted() && !signee.isDone();
    }

    /** The submission is the signed-in user's own (its actor is the current user). */
    public static boolean isMySubmission(Submission submission) {
        User actor = submission == null ? null : submission.getActor();
        return actor != null && actor.isCurrentUser();
    }

    /** The signee is the signed-in user. */
    public static boolean isCurrentSignee(Submission signee) {
        return isMySubmission(signee);
    }

    /** The submission is assigned to the signed-in user. */
    public static boolean isAssignedToMe(Submission submission) {
        return isMySubmission(submission);
    }

    /** A signee that stands for the signed-in user's pending signature (the home action items). */
    public static boolean isValidSignee(Submission signee) {
        return isMyTurnToSign(signee);
    }

    private static BoardUser memberOf(String boardId, String userId) {
        if (TextUtils.isEmpty(boardId) || TextUtils.isEmpty(userId)) {
            return null;
        }
        Board board = new Board(boardId);
        board.setContext(boardId);
        return board.findBoardUser(userId);
    }

    /** The user is a member of the board. */
    public static boolean hasUser(String boardId, String userId) {
        return memberOf(boardId, userId) != null;
    }

    /** The user as a member of the board (with the member's role, team...); the user itself when not a member. */
    public static User findBoardUser(String boardId, User user) {
        BoardUser member = user == null ? null : memberOf(boardId, user.getId());
        return member != null ? member : user;
    }

    /** The user as seen in the board named by filter (see findBoardUser); no filter: the user. */
    public static User applyFilter(String filter, User user) {
        return TextUtils.isEmpty(filter) ? user : findBoardUser(filter, user);
    }

    /**
     * The element's svg tag type is one of a sign field's (as SignAction reads them: 60 signature,
     * 70 initials, 90 and 110 text, 120 image), not a plain annotation.
     */
    public static boolean isSignatureTag(int svgTagType) {
        return svgTagType == 60 || svgTagType == 70 || svgTagType == 90 || svgTagType == 110 || svgTagType == 120;
    }

    /** An image page type (10, as FileRules.isImage reads it). */
    public static boolean isImageType(int pageType) {
        return pageType == 10;
    }

    /** The user as a member of the board (see findBoardUser). */
    public static User resolveUser(String boardId, User user) {
        return findBoardUser(boardId, user);
    }

    /** The signed-in user can act on this signee now (see isMyTurnToSign). */
    public static boolean isActionable(Submission signee) {
        return isMyTurnToSign(signee);
    }
}
