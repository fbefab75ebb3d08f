// Stand-in for the meeting media SDK's roster entry view (the SDK is a device/media service that
// can't be had here): what a roster entry (app.model2.SessionRoster) tells about a person in the
// meeting. The participant states are read from the same roster values; no media flows.
package com.belrazo.meetsdk;

public interface ComposerView extends Participant, Roster {

    String getRosterId();

    String getName();

    String getFirstName();

    String getLastName();

    String getDisplayName();

    String getEmail();

    String getPhoneNumber();

    String getDisplayPhone();

    String getOrgId();

    String getSortKey();

    String getDebugInfo();

    boolean isMyRoster();

    boolean isOnlineState();

    VideoState getVideoState();

    MicState getMicState();

    MuteState getAudioStatus();

    @Override
    default String getParticipantId() {
        return getRosterId();
    }

    @Override
    default MuteState getMuteState() {
        MuteState state = getAudioStatus();
        return state == null ? MuteState.None : state;
    }

    /**
     * A roster whose voice is neither muted nor unmuted is not in the audio conference.
     */
    @Override
    default Participant.AudioState getAudioState() {
        MuteState state = getAudioStatus();
        return state == null || state == MuteState.None ? Participant.AudioState.None : Participant.AudioState.VoIP;
    }

    @Override
    default Participant.VideoStatus getVideoStatus() {
        VideoState state = getVideoState();
        return state == null ? Participant.VideoStatus.NotIn : Participant.VideoStatus.valueOf(state.name());
    }

    enum VideoState {
        NotIn,
        InCameraOff,
        InCameraOn
    }

    enum MicState {
        None,
        Mute,
        Unmute
    }
}
