package app.util2;

import app.model2.UserBinder;
import app.workspace.MepCoreManager;

/**
 * What the conversation settings offer for archiving a binder.
 */
public final class BinderTypeChecks {
    private BinderTypeChecks() {
    }

    /** A chat (not a meet, not the inbox) that the signed-in user's role lets them archive. */
    public static boolean canArchive(UserBinder binder) {
        return binder != null && !binder.isMeet() && !binder.isInbox()
                && MepCoreManager.getInstance().getAclManager().canArchive();
    }

    /**
     * The owner of a board shared with others chooses how archiving applies to its members; any
     * other binder archives (or unarchives) at once.
     */
    public static boolean hasArchiveOptions(UserBinder binder) {
        return binder != null && binder.isOwner() && BinderUtil.isMultiMember(binder);
    }
}
