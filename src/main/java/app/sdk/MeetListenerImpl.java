package app.sdk;

import app.util2.UserCapUtil;
import meetstate.MeetEventListener;
import meetstate.MeetEventMonitor;

/**
 * Passes the plan limits UserCapUtil finds on to the meeting event listener (MeetEventMonitor),
 * which tells the user.
 */
public class MeetListenerImpl implements MeetListener {

    /**
     * The board users limit was reached.
     */
    @Override
    public void onLimitReached() {
        MeetEventListener l = MeetEventMonitor.getListener();
        if (l != null) {
            l.onLimitExceeded(null, UserCapUtil.getBoardUsersMax());
        }
    }

    @Override
    public void onUsersLimit(long limit, long count) {
        MeetEventListener l = MeetEventMonitor.getListener();
        if (l != null) {
            l.onParticipantLimitReached(limit, count);
        }
    }

    /**
     * limit is in seconds (UserCapUtil compares it with the meeting's seconds); the listener takes
     * milliseconds.
     */
    public void onDurationLimit(long limit) {
        MeetEventListener l = MeetEventMonitor.getListener();
        if (l != null) {
            l.onDurationLimitReached(limit * 1000L);
        }
    }

    public void onUsersLimitForSession(String sessionId, long limit) {
        MeetEventListener l = MeetEventMonitor.getListener();
        if (l != null) {
            l.onLimitExceeded(sessionId, limit);
        }
    }
}
