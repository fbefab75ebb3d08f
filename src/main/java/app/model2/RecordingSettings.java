/*
 * Exposes a board's auto_recording property as a boolean for recording setup.
 */
package app.model2;

import java.util.concurrent.atomic.AtomicReference;

public class RecordingSettings extends Board {
    private AtomicReference<String> cache = new AtomicReference<>();

    public boolean isAutoRecordingEnabled() {
        return getBooleanProperty("auto_recording");
    }
}
