package meet.call;

import android.os.Bundle;

import app.meet.MeetInfo;
import app.mvp.BaseView;

/**
 * The call screen as its presenter (MeetCallPresenter) drives it.
 */
public interface CallEvents extends BaseView {

    /**
     * The meeting was started or joined; sessionId is its session key.
     */
    void onMeetStarted(String sessionId);

    /**
     * The scheduled meeting can be joined now.
     */
    void onMeetReady();

    void showMessage(String message);

    /**
     * The meeting was joined as an audio call; args carry the peer ("call_peer_user").
     */
    void onAudioCallJoined(MeetInfo info, Bundle args);
}
