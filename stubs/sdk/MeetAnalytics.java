package sdk;

/**
 * Stands in for the meeting SDK's analytics settings (outside code). The stand-in meeting layer
 * has no forced tablet layout, so the device's own size decides.
 */
public class MeetAnalytics {

    public static boolean isTabletMode() {
        return false;
    }
}
