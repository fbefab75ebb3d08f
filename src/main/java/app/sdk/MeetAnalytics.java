package app.sdk;

/**
 * Holds the listener that hears the plan limits of meetings.
 */
public class MeetAnalytics {
    private static MeetListener listener = new MeetListenerImpl();

    public static MeetListener getListener() {
        return listener;
    }
}
