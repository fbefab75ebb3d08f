package meeting;

import app.model2.UserBinder;

/**
 * Settings of meetings started from the app.
 */
public class MeetConfig {

    /** How an instant meeting (or a 1:1 call) is started from the call-now screen. */
    public static class MeetStartOptions {
        /** Started now, not scheduled. */
        public boolean instantMeet;
        /** Recording starts with the meeting. */
        public boolean recordingEnabled;
        /** The org starts its meetings with recording on. */
        public boolean startFlag;
        /** The chat the meeting is started from, if any. */
        public UserBinder userBinder;
        /** An ACD (routed) call. */
        public boolean isAcd;
        /** The invitees are outside this org. */
        public boolean isExternal;
        /** The chat the single invitee belongs to (a 1:1 call in that chat), if any. */
        public UserBinder binder;
        /** The invitee may be picked (not a restricted member). */
        public boolean selectable;
        /** The call starts as soon as it is set up (a 1:1 call from a chat). */
        public boolean autoStart;
        /** The call starts with video on. */
        public boolean video;
        /** The call's audio plays on the loudspeaker. */
        public boolean speakerOn;
        /** The call's audio is joined together with the meeting. */
        public boolean bindAudio;
    }
}
