package meetstate;

/**
 * Holds the one listener that hears meeting events (set by MepClientInternal.initialize); the live
 * session's callbacks (sdkapi.MeetCallbacksImpl) pass their events to it.
 */
public class MeetEventMonitor {
    private static MeetEventListener listener;

    public static void setListener(MeetEventListener l) {
        listener = l;
    }

    public static MeetEventListener getListener() {
        return listener;
    }
}
