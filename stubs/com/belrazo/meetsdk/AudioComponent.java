// Stand-in for the meeting media SDK's audio part (the SDK is a device/media service that can't be
// had here): the mute state of a voice in the meeting. No audio flows.
package com.belrazo.meetsdk;

public interface AudioComponent {

    enum MuteState {
        None,
        Mute,
        Unmute
    }
}
