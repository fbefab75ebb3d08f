package app.clientgroup;

import app.model2.UserBinder;

/**
 * Orders of chat lists.
 */
public final class BinderComparators {

    private BinderComparators() {
    }

    /** By chat name, ignoring case; unnamed chats come first. */
    public static int byName(UserBinder lhs, UserBinder rhs) {
        String a = lhs.getName() == null ? "" : lhs.getName();
        String b = rhs.getName() == null ? "" : rhs.getName();
        return a.compareToIgnoreCase(b);
    }
}
