package settings;

/**
 * The user's settings of this device that the meeting screens read.
 */
public class SettingsManager {
    private static final SettingsManager INSTANCE = new SettingsManager();
    private final Settings settings = new Settings();

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    public Settings getSettings() {
        return settings;
    }

    public static class Settings {
        /**
         * Incoming meetings and calls ring (open the ring screen). On unless the user turns it off.
         */
        public boolean ringCallEnabled = true;

        /** Meets are joined with the camera on. Off unless the user turns it on. */
        public boolean videoOnByDefault;
    }
}
