package app.invite;

import app.res.FeatureFlags;

/**
 * Whether more people may be invited into the running meeting (the "meet invite" feature).
 */
public class InviteGate {

    private boolean endEvent = true;

    /**
     * The meeting's session parts (its chat, its end) are shown in the meeting's controls; true
     * unless the controls' layout turned them off.
     */
    public boolean getEndEvent() {
        return endEvent;
    }

    public void setEndEvent(boolean endEvent) {
        this.endEvent = endEvent;
    }

    public boolean isInviteEnabled() {
        return FeatureFlags.isMeetInviteEnabled();
    }
}
