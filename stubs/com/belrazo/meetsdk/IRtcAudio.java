// Stand-in for the meeting media SDK's audio control (the SDK is a device/media service that can't be
// had here): turns this device's voice in the meeting on or off. No audio flows.
package com.belrazo.meetsdk;

public interface IRtcAudio {
    void setEnabled(boolean enabled);

    /** Mutes this device's voice; the callback (may be null) hears when done. */
    void mute(ApiCallback<Void> callback);

    void unmute(ApiCallback<Void> callback);
}
