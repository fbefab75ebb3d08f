package zoomapi;

import integration.model.ZoomBaseResponse;

/**
 * The connected meeting account's settings, as the integration server answers them.
 */
public class ZoomSettingsResponse extends ZoomBaseResponse {
    public Settings settings;

    public Settings getSettings() {
        return settings;
    }

    public static class Settings {
        public MeetRequestCallback recording;

        public MeetRequestCallback getRecording() {
            return recording;
        }
    }
}
