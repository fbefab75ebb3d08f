package app.session;

import android.os.Parcelable;

import java.util.List;

import app.api.CallParticipant;
import app.interactor.Callback2;
import call.CallConnection;

/**
 * A joined meeting or call: its info, its participants, and leaving or ending it. The callbacks of
 * leaveMeet and endMeet get the meet id.
 */
public interface CallSession extends Parcelable {

    CallConnection getMeetInfo();

    List<CallParticipant> getParticipants();

    void leaveMeet(Callback2<String> callback);

    void endMeet(Callback2<String> callback);

    void close();

    enum ShareState {
        SCREEN_SHARE_STARTED,
        SCREEN_SHARE_STOPPED
    }

    enum ReconnectState {
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED,
        RECONNECT_TIMEOUT
    }

    enum VideoState {
        VIDEO_STARTED,
        VIDEO_STOPPED
    }

    enum AudioState {
        VoIP_JOINED,
        VoIP_LEFT
    }
}
