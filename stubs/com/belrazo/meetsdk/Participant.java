// Stand-in for the meeting media SDK's participant (the SDK is a device/media service that can't be
// had here): one person in a live meeting with the state of their audio and camera, as the roster
// reports it. No media flows: the states come from the roster kept by the server stand-in.
package com.belrazo.meetsdk;

public interface Participant extends AudioComponent {

    /**
     * The key a session keeps this participant under.
     */
    String getParticipantId();

    String getName();

    boolean isMyself();

    MuteState getMuteState();

    AudioState getAudioState();

    VideoStatus getVideoStatus();

    enum AudioState {
        None,
        VoIP
    }

    enum VideoStatus {
        NotIn,
        InCameraOff,
        InCameraOn
    }

    enum VideoState {
        None
    }
}
