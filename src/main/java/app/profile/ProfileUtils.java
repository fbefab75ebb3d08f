package app.profile;

import app.model2.User;

/**
 * Rules of the signed-in user's profile editing.
 */
public final class ProfileUtils {

    private ProfileUtils() {
    }

    /** The org locked this user's profile: name and photo can't be changed by the user. */
    public static boolean isProfileLocked(User user) {
        return user != null && user.getBoolean("is_profile_locked");
    }
}
