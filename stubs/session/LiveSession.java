// Stand-in for the meeting media SDK's joined live session (the SDK is a device/media service that can't
// be had here): a MeetSession over the app's live session (LiveSessionInteractor) it was joined through;
// its board, participants and key are that live session's. No media flows.
package session;

import com.belrazo.meetsdk.MeetSession;

import java.util.List;

import app.client.SdkClient;
import app.interactor.LiveSessionInteractor;
import app.model2.Board;

public class LiveSession extends MeetSession {
    private final LiveSessionInteractor liveSession;
    private String meetUrl;

    public LiveSession(SdkClient sdk, LiveSessionInteractor liveSession) {
        super(sdk, liveSession.getPasscode());
        this.liveSession = liveSession;
    }

    /** The app's live session this session was joined through. */
    public LiveSessionInteractor getLiveSession() {
        return liveSession;
    }

    /** The link the meeting was opened from. */
    public void setMeetUrl(String meetUrl) {
        this.meetUrl = meetUrl;
    }

    public String getMeetUrl() {
        return meetUrl;
    }

    /** The meeting's board. */
    public Board getBoard() {
        Board board = new Board();
        board.setBoardId(getBinderId());
        return board;
    }

    public List<com.belrazo.meetsdk.Participant> getParticipants() {
        return liveSession.getParticipants();
    }

    public String getSessionKey() {
        return liveSession.getMeetId();
    }
}
