package app.util2;

import android.text.TextUtils;

import app.model2.Board;
import app.model2.BoardUser;
import app.model2.MediaItem;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.User;

/**
 * What the user may do with a file or item of a binder, from the user's place in it: the chat
 * menu (feed owner board + current user), the page viewer (its board + whether the user is an
 * owner delegate) and the e-sign page (board + current user) ask it.
 * Viewing and personal actions (open, favourite, bookmark) are always allowed; sending a copy out
 * (download, share, forward) is not for a restricted member; changing the binder's content needs
 * a writable binder and an unrestricted member; changing someone's item (remove a comment, delete
 * a to-do, edit a transaction's reminder) needs its creator or an owner.
 */
public class FileActionRules {
    private final Board binder;
    private final User user;
    private final boolean ownerDelegate;

    public FileActionRules(Board binder, User user) {
        this.binder = binder;
        this.user = user;
        this.ownerDelegate = false;
    }

    public FileActionRules(Board binder, boolean ownerDelegate) {
        this.binder = binder;
        this.user = null;
        this.ownerDelegate = ownerDelegate;
    }

    private BoardUser member() {
        if (binder == null || user == null || TextUtils.isEmpty(user.getUserId())) {
            return null;
        }
        return binder.getMember(user.getUserId());
    }

    private boolean isRestricted() {
        BoardUser member = member();
        // a viewer (access type 100; isAccessTypeRestricted is 200, an editor: ChatMemberImpl.resolveAccessType)
        return member != null && member.isAccessTypeOne();
    }

    private boolean isOwner() {
        if (ownerDelegate) {
            return true;
        }
        if (binder == null || user == null) {
            return false;
        }
        BoardUser owner = binder.getOwner();
        if (owner != null && TextUtils.equals(owner.getId(), user.getUserId())) {
            return true;
        }
        BoardUser member = member();
        return member != null && member.isOwnerDelegate();
    }

    private boolean isWritable() {
        return (binder == null || !binder.isReadOnly()) && !isRestricted();
    }

    private boolean isMine(BoardUser creator) {
        if (creator == null) {
            return false;
        }
        return user != null ? TextUtils.equals(creator.getId(), user.getUserId()) : creator.isMyself();
    }

    // ---- viewing and personal actions ----

    public boolean canOpen() {
        return true;
    }

    public boolean canOpenChat() {
        return true;
    }

    public boolean canViewChat() {
        return true;
    }

    public boolean canViewDetails() {
        return true;
    }

    public boolean canPreview() {
        return true;
    }

    public boolean canJoin() {
        return true;
    }

    public boolean canToggleFavorite() {
        return true;
    }

    public boolean canToggleBookmark() {
        return true;
    }

    public boolean canStar() {
        return true;
    }

    // ---- sending a copy out ----

    public boolean canDownload() {
        return !isRestricted();
    }

    public boolean canShare() {
        return !isRestricted();
    }

    public boolean canCopyLink() {
        return !isRestricted();
    }

    public boolean canLink() {
        return !isRestricted();
    }

    public boolean canForward() {
        return !isRestricted();
    }

    public boolean canSendToChat() {
        return !isRestricted();
    }

    public boolean canAddToBinder() {
        return !isRestricted();
    }

    /** A copy of the file may be put in a binder (this one or another). */
    public boolean canCopy() {
        return canAddToBinder();
    }

    // ---- changing the binder's content ----

    public boolean canAddComment() {
        return isWritable();
    }

    public boolean canSign() {
        return isWritable();
    }

    public boolean canEditItem() {
        return isWritable();
    }

    public boolean canMarkDone() {
        return isWritable();
    }

    public boolean canRename() {
        return isWritable();
    }

    public boolean canMove() {
        return isWritable();
    }

    public boolean canPin() {
        return isWritable();
    }

    public boolean canUnpin() {
        return isWritable();
    }

    public boolean canLock() {
        return isWritable();
    }

    public boolean canRequestLatest() {
        return isWritable();
    }

    public boolean canFlatten() {
        return isWritable();
    }

    public boolean canConvert() {
        return isWritable();
    }

    public boolean canDelete() {
        return isWritable();
    }

    /** Reassigning or deleting for everyone: an owner's right. */
    public boolean canReassign() {
        return isWritable() && isOwner();
    }

    // ---- someone's item ----

    public boolean canRemove(MediaItem comment) {
        return isWritable() && (isOwner() || (comment != null && isMine(comment.getActor())));
    }

    public boolean canTransfer(TodoItem todo) {
        return isWritable() && (isOwner() || (todo != null && todo.isMine()));
    }

    public boolean canViewTransaction(Transaction transaction) {
        return isWritable() && (isOwner() || (transaction != null && isMine(transaction.getCreator())));
    }
}
