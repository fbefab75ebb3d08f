package badge;

import app.model2.User;
import app.model2.UserBinder;

/**
 * Whether a binder's cover carries the badge of a person from outside the organization (as
 * AvatarBadgeUtil does for a member's avatar): the other party of a 1:1 chat is external.
 */
public final class BinderBadges {
    private BinderBadges() {
    }

    public static boolean hasBadge(UserBinder binder) {
        User peer = binder == null ? null : binder.getPeer();
        return peer != null && peer.isExternalUser();
    }
}
