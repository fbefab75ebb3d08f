package app.util2;

import app.model2.Board;
import app.model2.UserBinder;

/**
 * Whether a chat is archived for all its members (its board is archived), not only in the user's
 * own list.
 */
public final class ArchiveUtils {
    private ArchiveUtils() {
    }

    public static boolean isArchivedForAllMembers(UserBinder binder) {
        Board board = binder == null ? null : binder.getInnerBoard();
        return board != null && board.isArchived();
    }

    public static boolean isArchiveForAllMembers(UserBinder binder) {
        return isArchivedForAllMembers(binder);
    }
}
