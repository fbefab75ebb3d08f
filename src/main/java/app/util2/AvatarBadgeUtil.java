package app.util2;

import app.model2.BoardUser;

/**
 * Whether a member's avatar carries the badge of a person from outside the organization.
 */
public final class AvatarBadgeUtil {
    private AvatarBadgeUtil() {
    }

    public static boolean shouldShowBadge(BoardUser user) {
        return user != null && user.isExternalUser();
    }
}
