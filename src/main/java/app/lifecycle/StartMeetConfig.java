package app.lifecycle;

import app.model2.UserBinder;

/**
 * How a meeting is started (LiveSessionInteractor START_MEET).
 */
public class StartMeetConfig {

    public static class Options {
        public String topic;
        /** The chat the meeting is started from. */
        public String originalBinderId;
        /** The board of a scheduled meet that is started now. */
        public String meetBinderId;
        /** The scheduled meet that is started now, if any. */
        public UserBinder userBinder;
        public boolean autoRecording;
        public boolean callEnabled;
        public boolean isCall;
        public boolean allVideoOn;
        public boolean hostVideoOn;
        public boolean participantVideoOn;
        public boolean muteParticipantsUponEntry;
        public boolean disableVideo;
        public boolean hideRecordingCtrl;
        public boolean isRestart;
        /** The relation chat with the peer of a 1:1 meet, if there is one. */
        public UserBinder relationBinder;
        /** The session the meet is started from. */
        public String sessionKey;
        /** The meet opens with its meet features (false: a plain 1:1 call). */
        public boolean meetEnabled = true;
    }
}
