package app.api;

/**
 * Settings of an ended meet, read from its statistics JSON (MeetInfo).
 */
public class MeetSettings {
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
