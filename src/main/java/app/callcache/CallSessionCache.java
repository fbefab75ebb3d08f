package app.callcache;

import app.session.CallSession;

/**
 * The session of the audio call just joined, kept for the call screen.
 */
public class CallSessionCache {
    private static final CallSessionCache INSTANCE = new CallSessionCache();
    private CallSession session;

    public static CallSessionCache getInstance() {
        return INSTANCE;
    }

    public CallSession getSession() {
        return session;
    }

    public void setSession(CallSession session) {
        this.session = session;
    }
}
