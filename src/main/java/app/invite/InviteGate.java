package app.invite;

import app.res.FeatureFlags;

/**
 * Whether more people may be invited into the running meeting (the "meet invite" feature).
 */
public class InviteGate {

    public boolean isInviteEnabled() {
        return FeatureFlags.isMeetInviteEnabled();
    }
}
