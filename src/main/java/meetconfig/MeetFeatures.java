package meetconfig;

import app.res.R;
import feature.FeatureToggles;

/**
 * The meeting features this build offers, each a bool setting (values/meet.xml).
 */
public class MeetFeatures {

    /** The host may ask a muted participant to unmute. */
    public static boolean isHostUnmuteEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.meet_host_unmute_enabled);
    }

    /** The presenter may ask a muted participant to unmute. */
    public static boolean isPresenterUnmuteEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.meet_presenter_unmute_enabled);
    }

    /** A participant muted by the host may unmute themself. */
    public static boolean isSelfUnmuteEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.meet_self_unmute_enabled);
    }

    /** The meeting's audio can be joined over the internet. */
    public static boolean isVoipCallEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.meet_voip_call_enabled);
    }

    /** The meeting's audio can be joined by phone. */
    public static boolean isDialInEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.meet_dial_in_enabled);
    }

    /** The meeting's settings are read from the server when its audio is joined. */
    public static boolean isQueryMeetEnabled() {
        return FeatureToggles.getInstance().isEnabled(R.bool.meet_query_meet_enabled);
    }
}
