package call;

import app.model2.UserBinder;

/**
 * The meet the app is ringing for or in right now (null when none); a notification for the same
 * meet is then ignored.
 */
public final class CurrentCallHolder {
    public static volatile UserBinder currentMeet;

    private CurrentCallHolder() {
    }
}
