package meetstate;

/**
 * The state of the app in the running meeting, as the meeting screen sets it.
 */
public class MeetState {

    public enum AppState {
        STARTED,
        PAUSED,
        RESUMED
    }
}
