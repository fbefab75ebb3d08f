// Stand-in for the meeting media SDK's audio session (the SDK is a device/media service that can't be
// had here): it would report who is speaking. No audio flows, so no such report comes.
package com.belrazo.meetsdk;

public interface AudioSession {

    /**
     * The voice activity of one participant, as the audio session reports it.
     */
    final class AudioStatus {
    }
}
