package app.invite;

import app.res.FeatureFlags;

/**
 * Whether more people may be invited into the running meeting (the "meet invite" feature).
 */
public class InviteGate {

    private boolean sessionShown = true;

    /**
     * The meeting's session parts (its chat, its end) are shown in the meeting's controls; true
     * unless the controls' layout turned them off.
     */
    public boolean isSessionShown() {
        return sessionShown;
    }

    public void setSessionShown(boolean sessionShown) {
        this.sessionShown = sessionShown;
    }

    public boolean isInviteEnabled() {
        return FeatureFlags.isMeetInviteEnabled();
    }
}
