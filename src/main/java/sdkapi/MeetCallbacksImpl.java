package sdkapi;

import app.interactor.MeetSession2;
import meetstate.MeetEventListener;
import meetstate.MeetEventMonitor;

/**
 * The live session's listener (MepClientInternal.getMeetCallbacks): passes what the session
 * reports on to the MeetEventMonitor listener. The session calls onMessageReceived with the meet
 * key when it is ready, onConnected when it has ended, and onDurationChanged with the seconds
 * elapsed.
 */
public class MeetCallbacksImpl implements MeetSession2.MeetCallbacks {

    @Override
    public void onConnected() {
        MeetEventListener l = MeetEventMonitor.getListener();
        if (l != null) {
            l.onSessionEnded();
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onReconnecting() {
    }

    @Override
    public void onFailed() {
    }

    @Override
    public void onJoined() {
    }

    @Override
    public void onEnded() {
    }

    @Override
    public void onDurationChanged(long duration) {
        MeetEventListener l = MeetEventMonitor.getListener();
        if (l != null) {
            l.onSessionTick(duration);
        }
    }

    @Override
    public void onLocked() {
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onMessageReceived(String message) {
        MeetEventListener l = MeetEventMonitor.getListener();
        if (l != null) {
            l.onSessionJoined(message, System.currentTimeMillis());
        }
    }
}
