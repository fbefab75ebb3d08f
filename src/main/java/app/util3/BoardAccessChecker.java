package app.util3;

import app.model2.UserBinder;

/**
 * What the current user may do with one of their binders, from its userboard "status": 0 when
 * they are a member, 10 while they are only invited.
 */
public final class BoardAccessChecker {
    private static final int STATUS_MEMBER = 0;
    private static final int STATUS_INVITED = 10;

    private BoardAccessChecker() {
    }

    public static boolean isJoined(UserBinder binder) {
        return binder != null && binder.getStatus() == STATUS_MEMBER;
    }

    public static boolean canAccess(UserBinder binder) {
        return isJoined(binder);
    }

    public static boolean hasAccess(UserBinder binder) {
        return isJoined(binder);
    }

    /** Whether the binder is now joined, so that its default settings apply. */
    public static boolean isAcceptable(UserBinder binder) {
        return isJoined(binder);
    }

    /** Neither joined nor invited (left, removed or deleted). */
    public static boolean isHidden(UserBinder binder) {
        return binder == null || (binder.getStatus() != STATUS_MEMBER && binder.getStatus() != STATUS_INVITED);
    }
}
