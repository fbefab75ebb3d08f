package util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;
import app.util2.DisplayNameUtils;

/** The members a note mentions ("@Name", as the mention input writes them). */
public class MentionUtils {

    /** The user ids of the binder's members named after an "@" in the text; the writer is left out. */
    public static List<String> parse(String text, User currentUser, UserBinder binder) {
        List<String> ids = new ArrayList<>();
        if (TextUtils.isEmpty(text) || binder == null || binder.getParticipants() == null) {
            return ids;
        }
        String myId = currentUser != null ? currentUser.getUserId() : null;
        for (BoardUser member : binder.getParticipants()) {
            String name = DisplayNameUtils.getDisplayName(member);
            String userId = member.getUserId();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(userId) || TextUtils.equals(userId, myId)) {
                continue;
            }
            if (mentions(text, name, binder) && !ids.contains(userId)) {
                ids.add(userId);
            }
        }
        return ids;
    }

    /** True if "@name" occurs where no longer member name that starts the same way also matches. */
    private static boolean mentions(String text, String name, UserBinder binder) {
        String tag = "@" + name;
        for (int i = text.indexOf(tag); i >= 0; i = text.indexOf(tag, i + 1)) {
            boolean longer = false;
            for (BoardUser other : binder.getParticipants()) {
                String otherName = DisplayNameUtils.getDisplayName(other);
                if (otherName != null && otherName.length() > name.length() && text.startsWith(otherName, i + 1)) {
                    longer = true;
                    break;
                }
            }
            if (!longer) {
                return true;
            }
        }
        return false;
    }
}
