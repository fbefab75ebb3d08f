package meetsettings;

/**
 * How this user enters a meeting: with audio, and with the camera on or off.
 */
public class MeetOptions {

    public static class Builder {
        /** Whether joinWithVideo says anything; without it the meeting's own setting decides. */
        public boolean hasJoinWithVideo;
        public boolean joinWithVideo;
        public boolean joinWithAudio;
    }
}
