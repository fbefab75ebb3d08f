package app.call.base;

import com.belrazo.binder.ui.meet.EventBusUtils;
import com.belrazo.util.Log;

import java.util.List;

import app.api.CallParticipant;
import app.interactor.Callback2;
import app.session.CallSession;
import callapi.Call;
import peer.Peer;

/**
 * A call carried over a meet session (CallSession): the call's people are the session's
 * participants. Hanging up leaves the session, or ends it when this user may end the call (at
 * most the two of a one-to-one call are in it). A subclass says how its call is prepared, keeps
 * its state and listener, and schedules its ring timeout.
 */
public abstract class BaseCall implements Call {
    private static final String TAG = "BaseCall";

    protected final CallSession session;
    /** The same session, under the name the one-to-one call (PeerCall) reads it by. */
    protected final CallSession callSession;
    /** Hears the call's state, peer and end. */
    protected CallListener callListener;
    /** hangup was called: the leave or end that follows is this user's. */
    protected boolean hangupRequested;
    private boolean connected;
    private boolean released;
    private CallSession.ReconnectState reconnectState;

    protected BaseCall(CallSession session) {
        this.session = session;
        this.callSession = session;
    }

    /** Gets the call ready; the session is there already, so the listener hears it at once. */
    public void prepare(Callback2<Void> listener) {
        if (listener != null) {
            listener.onSuccess(null);
        }
    }

    @Override
    public void setListener(CallListener listener) {
        setCallListener(listener);
    }

    public void setCallListener(CallListener listener) {
        callListener = listener;
    }

    /** Joins the call's meet session (see onMeetJoined). */
    protected void connect() {
        onMeetJoined();
    }

    /** The call is neither hung up nor released. */
    protected boolean isCallActive() {
        return !hangupRequested && !released;
    }

    /** Invites the call's other person; a call that knows its peer overrides it. */
    public void invite(Callback2<Void> callback) {
        notifyInvited();
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /** The other person answered. */
    public void onAnswered() {
        onConnected();
    }

    /** The call became a meeting: its own one-to-one state is dropped. */
    protected void reset() {
        connected = false;
    }

    /** Sends the tone into the meeting's audio (MeetManager). */
    @Override
    public void sendDtmf(char code) {
        com.belrazo.binder.ui.meet.MeetManager.getInstance().sendDtmf(code);
    }

    /** Starts the wait after which an unanswered call ends. */
    protected abstract void scheduleTimeout();

    @Override
    public CallSession getSession() {
        return session;
    }

    /** The other person; a call that knows its peer better overrides it. */
    @Override
    public Peer getPeer() {
        return null;
    }

    @Override
    public void hangup(final Callback2<String> callback) {
        hangupRequested = true;
        if (session == null) {
            release();
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }
        Callback2<String> done = new Callback2<String>() {
            @Override
            public void onSuccess(String result) {
                release();
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "hangup: errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        };
        if (canEndCall()) {
            session.endMeet(done);
        } else {
            session.leaveMeet(done);
        }
    }

    /** This user may end the call for everyone: no more than the two of a one-to-one call are in it. */
    protected boolean canEndCall() {
        return getJoinedCount() <= 2;
    }

    /** The session's participants who joined. */
    protected int getJoinedCount() {
        int joined = 0;
        List<CallParticipant> participants = session != null ? session.getParticipants() : null;
        if (participants != null) {
            for (CallParticipant p : participants) {
                if (p != null && p.getState() == CallParticipant.State.JOINED) {
                    joined++;
                }
            }
        }
        return joined;
    }

    protected int getRosterCount() {
        return getInvitedCount();
    }

    /** The session's participants, joined or invited. */
    protected int getInvitedCount() {
        List<CallParticipant> participants = session != null ? session.getParticipants() : null;
        return participants != null ? participants.size() : 0;
    }

    /** The meet session is joined: the wait for the other person starts. */
    protected void onMeetJoined() {
        scheduleTimeout();
    }

    /** The other person joined. */
    protected void onConnected() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void onReconnectState(CallSession.ReconnectState state) {
        Log.i(TAG, "onReconnectState: {}", state);
        reconnectState = state;
    }

    public void onReconnectStateChanged(CallSession.ReconnectState state) {
        onReconnectState(state);
    }

    public CallSession.ReconnectState getReconnectState() {
        return reconnectState;
    }

    /**
     * Someone left. A one-to-one call ends when only this user is left, unless this user is
     * already hanging up; true when the call ends here.
     */
    protected boolean onRosterLeft() {
        if (!hangupRequested && connected && getJoinedCount() < 2) {
            hangup(null);
            return true;
        }
        return false;
    }

    /** Someone left the call's session (see onRosterLeft). */
    protected void onSessionClosed() {
        onRosterLeft();
    }

    /** The meet session ended. */
    public void onSessionEnded() {
        release();
    }

    /** The call becomes a meeting (more people were invited). */
    public void onSwitch() {
        Log.i(TAG, "onSwitch");
    }

    protected void handleEvent(EventBusUtils.TwoValueEvent event) {
        handleTwoValueEvent(event);
    }

    /** The meet events (257: the meet ended). */
    protected void handleTwoValueEvent(EventBusUtils.TwoValueEvent event) {
        if (event.getEventCode() == 257) {
            onSessionEnded();
        }
    }

    /** Releases the call once (see cleanup). */
    protected void release() {
        if (!released) {
            released = true;
            cleanup();
        }
    }

    /** Drops what the call holds; a subclass drops its own and calls this. */
    protected void cleanup() {
        if (session != null) {
            session.close();
        }
    }
}
