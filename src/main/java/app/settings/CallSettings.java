package app.settings;

import settings.SettingsManager;

/**
 * The user's call settings.
 */
public class CallSettings {

    /** Meets are joined with the camera on. */
    public static boolean isVideoOnByDefault() {
        return SettingsManager.getInstance().getSettings().videoOnByDefault;
    }
}
