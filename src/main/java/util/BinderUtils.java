package util;

import app.model2.Board;
import app.model2.BoardUser;

/** Rules on a binder the page viewer asks. */
public class BinderUtils {

    /** Whether the signed-in user may not record in this binder (their member record says so). */
    public static boolean isRecordingRestricted(Board binder) {
        BoardUser me = binder != null ? binder.getMyself() : null;
        return me != null && me.isRecordingRestricted();
    }
}
