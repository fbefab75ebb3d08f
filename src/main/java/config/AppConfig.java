package config;

import app.res.FeatureFlags;
import feature.FeatureToggles;

/**
 * App-wide switches the chat reads.
 */
public final class AppConfig {
    private AppConfig() {
    }

    /** Voice messages can be recorded and sent (the voice input feature). */
    public static boolean isVoiceMessageEnabled() {
        return FeatureToggles.getInstance().isEnabled(FeatureFlags.voiceInput);
    }

    /** Annotating pages is locked app-wide: the org does not let attendees annotate. */
    public static boolean isAnnotationLocked() {
        return !app.workspace.MepCoreManager.getInstance().getOrgConfig().isAttendeeAnnotateEnabled();
    }
}
