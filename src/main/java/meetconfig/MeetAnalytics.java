package meetconfig;

import analytics.Analytics;

/**
 * The meeting screens' usage events.
 */
public class MeetAnalytics {

    /** A participant who left or declined was invited again. */
    public static void onInviteAgain() {
        Analytics.getInstance().trackEvent("meet", "invite_again");
    }

    public static void trackInviteAgain() {
        onInviteAgain();
    }

    /** A deleted member was left out of the meet's contacts. */
    public static void logRestrictedMember() {
        Analytics.getInstance().trackEvent("meet", "restricted_member");
    }

    /** The meeting was left or ended. */
    public static void logMeetEvent() {
        Analytics.getInstance().trackEvent("meet", "meet_ended");
    }

    /** The chat screen's layout changed (tabs, split view). */
    public static void onLayoutChanged() {
        Analytics.getInstance().trackEvent("meet", "layout_changed");
    }

    /** Loading something a screen asked the server for failed. */
    public static void reportError() {
        Analytics.getInstance().trackEvent("meet", "error");
    }
}
