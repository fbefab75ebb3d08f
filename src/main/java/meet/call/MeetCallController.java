package meet.call;

import app.model2.UserBinder;

/**
 * Starts or joins the meeting of the call screen (CallEvents).
 */
public interface MeetCallController {

    void attach(CallEvents view);

    void detach();

    void reset();

    void setMeetItem(UserBinder meetItem);

    void setMeetId(String meetId);

    /**
     * Joins the scheduled meet set by setMeetItem. A null joinWithVideo leaves the camera as the
     * meeting decides.
     */
    void startScheduledMeet(Boolean joinWithVideo, boolean joinWithAudio);

    void joinAudioCall(Boolean joinWithVideo, boolean joinWithAudio);

    void startMeet(String topic, String pin, String userName, String jid, Boolean joinWithVideo, boolean joinWithAudio);

    boolean isAutoMute();

    void setAutoMute(boolean flag);
}
