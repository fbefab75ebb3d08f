package callapi;

import app.interactor.Callback2;
import app.session.CallSession;
import call.CallConnection;
import call.CallState;
import peer.Peer;

/**
 * A one-to-one or audio call. The one listener set hears its progress.
 */
public interface Call {

    void setListener(CallListener listener);

    CallState getCallState();

    default CallState getState() {
        return getCallState();
    }

    /** The meeting or call this call is in. */
    CallConnection getConnection();

    /** The other person of a one-to-one call; null for a meeting. */
    Peer getPeer();

    CallSession getSession();

    /** Readies the call before it is handed out; a call that needs nothing is ready at once. */
    default void prepare(Callback2<Void> listener) {
        if (listener != null) {
            listener.onSuccess(null);
        }
    }

    /** Hangs up; the callback hears the call's id or the error. */
    void hangup(Callback2<String> callback);

    default void end(Callback2<String> callback) {
        hangup(callback);
    }

    /** Sends a keypad tone into the call. */
    void sendDtmf(char code);

    /**
     * Others were invited into this call. A one-to-one call that turns into a meeting on an invite
     * overrides it; a meeting needs nothing more.
     */
    default void notifyInvited() {
    }

    interface CallListener {
        void onCallStarted(Call call);

        void onCallPrepared(Call call);

        void onCallConnected(Call call);

        void onPeerUpdated();

        void onCallStateChanged(CallState state);

        void onCallEnded(Call call);

        default void onPeerChanged() {
            onPeerUpdated();
        }

        /** The call is over and gone (reaches onCallEnded). */
        default void onCallDestroyed(Call call) {
            onCallEnded(call);
        }

        /** The call's connection dropped and is being made again. */
        default void onReconnecting(Call call) {
        }

        default void onReconnected(Call call) {
        }

        /** The connection could not be made again: the call is lost. */
        default void onReconnectFailed(Call call) {
        }
    }
}
