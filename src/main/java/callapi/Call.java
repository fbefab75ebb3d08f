package callapi;

import call.CallState;

/**
 * A one-to-one or audio call. The one listener set hears its progress.
 */
public interface Call {

    void setListener(CallListener listener);

    interface CallListener {
        void onCallStarted(Call call);

        void onCallPrepared(Call call);

        void onCallConnected(Call call);

        void onPeerUpdated();

        void onCallStateChanged(CallState state);

        void onCallEnded(Call call);
    }
}
