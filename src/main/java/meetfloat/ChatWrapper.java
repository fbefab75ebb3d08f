package meetfloat;

import app.model2.BinderPage;
import app.model2.SessionRoster;
import app.mvp.BaseView;

import com.belrazo.meetsdk.MeetSession;

/**
 * The floating meeting window (MeetFloatViewImpl) as its presenter drives it: what is shared (a
 * page, the peer's avatar, a phone number or a message), the audio state, the unread chat count,
 * recording, and the meeting's start and end.
 */
public interface ChatWrapper extends BaseView {

    void showPhoneNumber(String number);

    void showMessage(int msg);

    void updateAudioStatus(SessionRoster roster);

    void showPeerAvatar(SessionRoster roster);

    void showSharingPage(BinderPage page);

    void onMeetStarted();

    void onMeetReconnecting();

    void onMeetEnded();

    void updateMeetInfo(Integer peerCount, float fltMeetDuration);

    void showError();

    void setChatBadge(int count);

    void setOrgId(String orgId);

    void setRecordingState(MeetSession.RecordingState state);

    void onSpeakerChanged(boolean speakerOn);
}
