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
}
