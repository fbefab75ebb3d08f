/*
 * Picks and loads a user's avatar image or avatar label, and builds server URIs for member photos
 * and initials images. A deleted user gets an error or an empty label. A user with a photo uses it
 * at a size code (1 original, 2 small, 4 large), and one without falls back to lowercase initials.
 * Server URIs start from the session's base URL in the AppContext singleton. A concurrent map
 * keyed by user id holds local small-avatar paths, filled by putAvatarPath and read by
 * getAvatarPath.
 */
package app.util2;

import android.net.Uri;

import java.util.Locale;

import com.google.common.base.Strings;
import core.AppContext;
import app.model2.BaseObject;
import app.model2.GroupMember;
import app.model2.User;

public final class AvatarUtil {

    /**
     * Loads the original-size photo, or the initials avatar when the user has no photo.
     */
    public static void loadAvatar(User user, BaseObject.Callback listener) {
        loadAvatarBySize(user, listener, 1);
    }

    public static void loadAvatarSmall(User user, BaseObject.Callback listener) {
        loadAvatarBySize(user, listener, 2);
    }

    /**
     * Size code 2 loads the small photo, 4 the large one, and any other value the original. The
     * error paths check the listener for null, while the load calls receive it as given.
     */
    private static void loadAvatarBySize(User user, BaseObject.Callback listener, int avatarSize) {
        if (user.isDeleted()) {
            // the deleted user has no avatar
            if (listener != null)
                listener.onError("", -1, "deleted user has no avatar");
            return;
        }
        if (hasAvatar(user)) {
            switch (avatarSize) {
                case 2:
                    user.loadSmallAvatar(listener);
                    break;
                case 4:
                    user.loadLargeAvatar(listener);
                    break;
                default:
                    user.loadOriginalAvatar(listener);
                    break;
            }
        } else if (hasInitials(user)) {
            user.loadInitialsAvatar(getInitials(user), listener);
        } else if (listener != null) {
            listener.onError("", -1, "user has no avatar");
        }
    }

    public static Uri getMemberPhotoUri(GroupMember member, String token) {
        if (member.isMember()) {
            return Uri.parse(String.format(Locale.US,
                    "%s/group/%s/member/%d/%d?t=%s",
                    AppContext.getInstance().getSession().getServerInfo().getBaseUrl(),
                    member.getGroupId(), member.getUserId(), member.getMemberId(), token));
        }
        return null;
    }

    public static String getAvatarLabel(User user) {
        return getAvatarLabelBySize(user, 1);
    }

    public static String getAvatarLabelSmall(User user) {
        return getAvatarLabelBySize(user, 2);
    }

    public static String getAvatarLabelLarge(User user) {
        return getAvatarLabelBySize(user, 4);
    }

    /**
     * Uses the same size codes as loadAvatarBySize; without a photo the label comes from the
     * initials, or is "" when they are empty.
     */
    private static String getAvatarLabelBySize(User user, int avatarSize) {
        if (user.isDeleted()) {
            // no avatar label
            return "";
        }
        if (hasAvatar(user)) {
            switch (avatarSize) {
                case 2:
                    return user.getShortName();
                case 4:
                    return user.getLongName();
                default:
                    return user.getNameLabel();
            }
        } else {
            return getInitialsLabel(user);
        }
    }

    private static String getInitialsLabel(User user) {
        String initials = getInitials(user);
        if (Strings.isNullOrEmpty(initials)) {
            return "";
        }
        return user.getLabelForInitials(initials);
    }

    private static String getInitials(User user) {
        // Lowercased with Locale.ROOT, so file names and labels do not depend on the device
        // language.
        return DisplayNameUtils.getInitials(user).toLowerCase(Locale.ROOT);
    }

    public static Uri getInitialsUri(User user) {
        String initials = getInitials(user);
        if (Strings.isNullOrEmpty(initials)) {
            return null;
        }
        return Uri.parse(String.format("%s/web/assets/initials/%s.png",
                AppContext.getInstance().getSession().getServerInfo().getBaseUrl(), initials));
    }

    public static Uri getRoleUri(User user) {
        String initials = getInitials(user);
        if (Strings.isNullOrEmpty(initials)) {
            return null;
        }
        // Builds the same initials-based file name as getInitialsUri, under the roles folder
        // instead.
        return Uri.parse(String.format("%s/web/assets/roles/%s.png",
                AppContext.getInstance().getSession().getServerInfo().getBaseUrl(), initials));
    }

    private static boolean hasInitials(User user) {
        return !Strings.isNullOrEmpty(getInitials(user));
    }

    private static boolean hasAvatar(User user) {
        return user.hasPhoto();
    }

    /** The local paths of the small avatars loaded so far, by user id. */
    private static final java.util.Map<String, String> smallAvatarPaths = new java.util.concurrent.ConcurrentHashMap<>();

    /** The local path of the user's small avatar once it was loaded (ImageLoader.loadUserAvatar); "" before. */
    public static String getAvatarPath(User user) {
        // A null user or id yields "" without a lookup, since ConcurrentHashMap rejects null keys.
        String path = user == null || user.getUserId() == null ? null : smallAvatarPaths.get(user.getUserId());
        return path == null ? "" : path;
    }

    static void putAvatarPath(User user, String path) {
        // ConcurrentHashMap rejects null keys and values, hence the guard; a later path for the
        // same id replaces the earlier one.
        if (user != null && user.getUserId() != null && path != null) {
            smallAvatarPaths.put(user.getUserId(), path);
        }
    }
}
