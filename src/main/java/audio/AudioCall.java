package audio;

import app.session.CallSession;
import callapi.Call;

/**
 * An audio call joined through MeetManager.joinAudioCall: a call whose meeting session is known.
 */
public interface AudioCall extends Call {
    CallSession getSession();
}
