package app.workflow;

import app.model2.BoardUser;

/**
 * One member row of a chat's member list while the list is ordered (ConversationSettingsPresenter
 * .memberComparator): the board user with the flags the order reads. Rows are highlighted while they
 * are being sorted.
 */
public class ChatRow {
    private final BoardUser user;
    private boolean highlighted;

    private ChatRow(BoardUser user) {
        this.user = user;
    }

    public static ChatRow of(BoardUser user) {
        return new ChatRow(user);
    }

    public BoardUser getUser() {
        return user;
    }

    /** The member the row stands for. */
    public BoardUser build() {
        return user;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /** The member has left the chat (was removed from the board). */
    public boolean isLeft() {
        return user.isBoardUserDeleted();
    }

    public boolean isOnline() {
        return user.isOnline();
    }

    public boolean isOwner() {
        return user.isOwner();
    }

    /** The owner's delegate manages the chat with the owner. */
    public boolean isAdmin() {
        return user.isOwnerDelegate();
    }

    public String getName() {
        String name = user.getDisplayName();
        return name == null ? "" : name;
    }
}
