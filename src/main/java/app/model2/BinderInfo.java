package app.model2;

import android.text.TextUtils;

/**
 * A relation of the current user (an entry of the user's relations list): the peer user and the
 * conversation binder between them. object = the user, id = the relation item.
 */
public class BinderInfo extends User {

    public BinderInfo() {
    }

    public BinderInfo(String objectId, String id) {
        super(objectId, id);
    }

    /** The info of the binder of that id. */
    public BinderInfo(String objectId) {
        super(objectId, null);
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public int getStatusCode() {
        return getStatus();
    }

    public boolean isPendingInvite() {
        return getStatus() == 0 || getStatus() == 100; // as PendingInvitesPresenter.isPendingRelation
    }

    public String getBinderId() {
        // the info of a binder itself (BinderInfo(binderId), no relation item) is that binder's
        return TextUtils.isEmpty(getItemId()) ? getObjectId() : super.getString("board_id");
    }

    @Override
    public void setBinderId(String binderId) {
        super.setBinderId(binderId);
    }

    public int getBinderType() {
        return super.getInt("board_type");
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    public long getInviteTime() {
        return super.getLong("invited_time");
    }

    public long getTimestamp() {
        return super.getLong("updated_time");
    }

    public int getPageIndex() {
        return super.getInt("page_index");
    }

    public String getEmail2() {
        return getEmail();
    }

    public boolean isAcd() {
        return super.getBoolean("is_acd");
    }

    public boolean isTypeOne() {
        return getBinderType() == 1;
    }

    public boolean isDeleteAllowed() {
        return !isMyself();
    }

    public boolean isEditAllowed() {
        return !isMyself();
    }

    /** The user pinned this relation (it shows first on the dashboard). */
    public boolean isPinned() {
        return super.getBoolean("is_pinned");
    }

    public boolean isOnline() {
        return getPresenceStatus() != 0;
    }

    /** The conversation binder as a userboard of the current user, or null before it exists. */
    public UserBinder getUserBoard() {
        String boardId = getBinderId();
        return TextUtils.isEmpty(boardId) ? null : new UserBinder(objectId, super.getString("user_board"));
    }

    public Board getBoard() {
        String boardId = getBinderId();
        return TextUtils.isEmpty(boardId) ? null : new Board(boardId);
    }

    public BoardUser getOwner() {
        return new BoardUser(getBinderId(), super.getString("owner"));
    }

    public Workflow getLatestWorkflow() {
        Board board = getBoard();
        return board == null ? null : board.getLatestWorkflow();
    }

    /** The members of the binder's board; empty without a board. */
    public java.util.List<BoardUser> getMembers() {
        return getUsersFiltered(false);
    }

    public java.util.List<BoardUser> getUsersFiltered(boolean filter) {
        Board board = getBoard();
        return board == null ? new java.util.ArrayList<>() : board.getUsersFiltered(filter);
    }

    public int getMembersCount() {
        Board board = getBoard();
        return board == null ? 0 : board.getMembersCount();
    }

    public boolean isAnonymousBoard() {
        Board board = getBoard();
        return board != null && board.isAnonymousBoard();
    }

    /** A one-to-one chat: a relation chat or a board in one-to-one mode. */
    public boolean isIndividual() {
        Board board = getBoard();
        return board != null && (board.isRelation() || board.isOneToOneMode());
    }
}
