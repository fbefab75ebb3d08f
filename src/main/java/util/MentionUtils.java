package util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;
import app.util2.DisplayNameUtils;
import app.util2.MemberListUtils;

/** The members a note mentions ("@Name", as the mention input writes them). */
public class MentionUtils {

    /** The user ids of the binder's members named after an "@" in the text; the writer is left out. */
    public static List<String> parse(String text, User currentUser, UserBinder binder) {
        List<String> ids = new ArrayList<>();
        if (TextUtils.isEmpty(text) || binder == null || binder.getParticipants() == null) {
            return ids;
        }
        String myId = currentUser != null ? currentUser.getUserId() : null;
        List<String> names = new ArrayList<>();
        for (BoardUser member : binder.getParticipants()) {
            names.add(DisplayNameUtils.getDisplayName(member));
        }
        for (BoardUser member : binder.getParticipants()) {
            String name = DisplayNameUtils.getDisplayName(member);
            String userId = member.getUserId();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(userId) || TextUtils.equals(userId, myId)) {
                continue;
            }
            if (MemberListUtils.mentions(text, name, names) && !ids.contains(userId)) {
                ids.add(userId);
            }
        }
        return ids;
    }
}
