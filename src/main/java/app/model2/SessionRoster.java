/*
 * Represents one participant in a meeting roster. It reads identity, session flags and states from
 * server properties and exposes them through the ComposerView and Roster interfaces. In
 * getAudioStatus and isInVoipChannel, a locally set audio component status, when present,
 * overrides the server's voip properties. RSVP status, the audio and video enabled flags and the
 * display order are plain fields set by callers. Equality compares roster ids only.
 */
package app.model2;

import app.callbacks.WaitingStatus;
import app.client.SdkClient;
import com.belrazo.util.StringUtils;

import android.text.TextUtils;

import com.belrazo.meetsdk.ComposerView;
import com.belrazo.meetsdk.Roster;
import com.belrazo.util.Log;

import java.util.Objects;

public class SessionRoster extends User implements ComposerView, Roster {

    /** The participant's answer to the meet invitation (kept locally, from the meet's RSVP list). */
    private int rsvpStatus;

    public void setRsvpStatus(int rsvpStatus) {
        this.rsvpStatus = rsvpStatus;
    }

    public int getRsvpStatus() {
        return rsvpStatus;
    }

    /**
     * Null until setAudioComponentStatus is called; while it is null, audio state falls back to
     * server properties.
     */
    private MuteState audioComponentStatus = null;

    /**
     * Returns null when any argument is null; otherwise asks the client for the "id" property of
     * the given roster identity under the session key.
     */
    public static String lookupId(SdkClient boardClient, String sessionKey, String rosterIdentityId) {
        if (boardClient != null && sessionKey != null && rosterIdentityId != null) {
            return boardClient.getProperty(sessionKey, rosterIdentityId, "id");
        }
        return null;
    }

    /**
     * Returns the team of the roster
     *
     * @return User team
     */
    public UserTeam getTeam() {
        // The team is rebuilt only when the team id changes and is bound to the client's user
        // object id rather than the session. An empty id clears it.
        String teamId = getStringProperty("team");
        if (StringUtils.isEmpty(teamId)) {
            team = null;
        } else if (team == null || !teamId.equals(team.getId())) {
            team = new UserTeam();
            team.setId(teamId);
            team.setObjectId(client.getUserObjectId());
        }
        return team;
    }

    /**
     * Checks the bits in a fixed order and returns the first one set, so several flags collapse
     * into one type. For example, 6 (bits 0x2 and 0x4) gives Telephony and 12 gives Video. A value
     * with none of the four low bits, such as 16, gives None.
     */
    public UpdateType getUpdateType() {
        int type = getIntProperty("update_types");
        if (type == 0) {
            return UpdateType.None;
        } else if ((type & 0x1) == 0x1) {
            return UpdateType.Voip;
        } else if ((type & 0x2) == 0x2) {
            return UpdateType.Telephony;
        } else if ((type & 0x4) == 0x4) {
            return UpdateType.Video;
        } else if ((type & 0x8) == 0x8) {
            return UpdateType.Tag;
        }
        return UpdateType.None;
    }

    public WaitingStatus getWaitingUserStatus() {
        int status = getIntProperty("waiting_user_status");
        return WaitingStatus.fromCode(status);
    }

    public WaitingStatus getWaitingStatus() {
        return getWaitingUserStatus();
    }

    @Override
    public String getLastName() {
        return getStringProperty("last_name");
    }

    private boolean audioEnabled;

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean isWorkTitleEmpty() {
        return TextUtils.isEmpty(getWorkTitle());
    }

    /**
     * Follows getUpdateType's priority: 5 (voip and video bits) counts as in an audio call, while
     * 12 (video and tag bits) does not.
     */
    public boolean isInAudioCall() {
        UpdateType type = getUpdateType();
        return type == UpdateType.Voip || type == UpdateType.Telephony;
    }

    public boolean isHost() {
        return getBooleanProperty("is_host");
    }

    @Override
    public String getPhoneNumber() {
        return getStringProperty("phone_number");
    }

    public boolean isInTelephonySession() {
        return getBooleanProperty("is_in_telephony_session");
    }

    public boolean isInVideoSession() {
        return getBooleanProperty("is_in_video_session");
    }

    /**
     * Returns whether the roster is connected to the Voip channel
     *
     * @return if the roster is in voip
     */
    public boolean isInVoipChannel() {
        // With a local audio status, this participant, or one not in telephony, is in voip unless
        // the status is None; another participant in telephony is reported as not in voip. Without
        // a local status, this participant is always reported out and others follow
        // is_in_voip_session.
        if (audioComponentStatus != null) {
            Log.d("SessionRoster", "isInVoipChannel: isInTelephonyChannel() = " + isInTelephonySession() + " isMyself() = " + isMyRoster());
            if (isMyRoster() || !isInTelephonySession()) {
                return audioComponentStatus != MuteState.None;
            } else {
                return false;
            }
        } else {
            if (isMyRoster()) {
                Log.i("SessionRoster", "isInVoipChannel: false");
                return false;
            } else {
                boolean isInVoip = getBooleanProperty("is_in_voip_session");
                Log.i("SessionRoster", "isInVoipChannel is_in_voip_session: " + isInVoip);
                return isInVoip;
            }
        }
    }

    public boolean isPresenter() {
        return getBooleanProperty("is_presenter");
    }

    public boolean isPureTelephonyRoster() {
        return getBooleanProperty("is_pure_telephony_roster");
    }

    public boolean isOnline() {
        return getBooleanProperty("isonline");
    }

    private boolean videoEnabled;

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isTeam() {
        return getBooleanProperty("is_team");
    }

    @Override
    public String getName() {
        return getStringProperty("name");
    }

    public boolean isTelephoneMuted() {
        return getBooleanProperty("is_telephone_muted");
    }

    public boolean isBroadcast() {
        return getBooleanProperty("is_broadcast");
    }

    public static enum InviteResponse {
        WAIT_FOR_RESPONSE(0),
        NO_RESPONSE(1),
        JOINED(2),
        LEFT(3);

        int code;

        InviteResponse(int i) {
            this.code = i;
        }

        /**
         * Linear search over the four codes; any unknown code, such as 7 or -1, maps to
         * WAIT_FOR_RESPONSE.
         */
        public static InviteResponse fromCode(int code) {
            for (InviteResponse response : values()) {
                if (response.getCode() == code) {
                    return response;
                }
            }
            return WAIT_FOR_RESPONSE;
        }

        public int getCode() {
            return code;
        }
    }

    private UserTeam team;
    private int order = 0;

    /** What identifies a guest besides the name: the email, else the phone number. */
    public String getDetailText() {
        // getDisplayPhone applies its own fallback, so the order is email, then phone number, then
        // display_phone_number.
        String email = getEmail();
        return !android.text.TextUtils.isEmpty(email) ? email : getDisplayPhone();
    }

    /** In the meeting's audio (muted or not). */
    public boolean hasJoinedAudio() {
        MuteState state = getAudioStatus();
        return state != null && state != MuteState.None;
    }

    public boolean isAudioMuted() {
        return getAudioStatus() == MuteState.Mute;
    }

    public SessionRoster(SdkClient boardClient, String rosterStr, String id) {
        super(rosterStr, id);
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    /**
     * Passing null hands audio state back to the server properties.
     */
    public void setAudioComponentStatus(MuteState status) {
        audioComponentStatus = status;
        Log.d("SessionRoster",
                "updateAudioComponentStatus mAudioComponentStatus=" + audioComponentStatus);
    }

    /**
     * Inside the video session, broadcasting means camera on and not broadcasting means camera
     * off. Outside it, the state is NotIn whatever the broadcast flag says.
     */
    @Override
    public VideoState getVideoState() {
        if (isInVideoSession()) {
            if (isBroadcast()) {
                return VideoState.InCameraOn;
            } else {
                return VideoState.InCameraOff;
            }
        } else {
            return VideoState.NotIn;
        }
    }

    /**
     * Calls isInVoipChannel, so building this string also writes that method's log lines. toString
     * builds the same string with the email added.
     */
    @Override
    public String getDebugInfo() {
        return "[RosterId=" + getRosterId() + ", identityId=" + getUniqueId() + ", isPresenter=" + isPresenter()
                + ", isHost=" + isHost() + ", inviteState=" + getInviteState() + ", orgId=" + getOrgId()
                + ", ssrc=" + getSsrc() + ",isInVoip=" + isInVoipChannel()
                + ", audioStatus=" + getAudioStatus() + "]";
    }

    @Override
    public String getRosterId() {
        return getStringProperty("id");
    }

    @Override
    public String getEmail() {
        return getStringProperty("email");
    }

    @Override
    public boolean isMyRoster() {
        return getBooleanProperty("is_myself");
    }
	
	/**
	 * Requires the exact same class and compares only getRosterId, so two entries that both have
	 * null roster ids are equal.
	 */
	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionRoster that = (SessionRoster) o;
        return Objects.equals(that.getRosterId(), getRosterId());
    }

    @Override
    public String getOrgId() {
        return getStringProperty("org_id");
    }

    public static enum UpdateType {
        None,
        Voip,
        Telephony,
        Video,
        Tag
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Mic state follows the telephony session only. Not being in it gives None; otherwise the
     * telephone mute flag picks Mute or Unmute.
     */
    @Override
    public MicState getMicState() {
        if (!isInTelephonySession()) {
            return MicState.None;
        } else if (isTelephoneMuted()) {
            return MicState.Mute;
        } else {
            return MicState.Unmute;
        }
    }

    @Override
    public MuteState getAudioStatus() {

        // When no local status is set, this participant reports None, and others report Mute or
        // Unmute from is_voip_muted.
        if (audioComponentStatus != null) {
            return audioComponentStatus;
        }

        if (isMyRoster()) {
            return MuteState.None;
        } else {
            return getBooleanProperty("is_voip_muted") ? MuteState.Mute : MuteState.Unmute;
        }
    }

    @Override
    public boolean isOnlineState() {
        return getBooleanProperty("isonline");
    }

    @Override
    public String toString() {

        return "[RosterId=" + getRosterId() + ", identityId=" + getUniqueId() + ", email=" + getEmail() + ", isPresenter=" + isPresenter()
                + ", isHost=" + isHost() + ", inviteState=" + getInviteState() + ", orgId=" + getOrgId()
                + ", ssrc=" + getSsrc() + ",isInVoip=" + isInVoipChannel()
                + ", audioStatus=" + getAudioStatus() + "]";
    }

    public InviteResponse getInviteState() {
        return InviteResponse.fromCode(getIntProperty("invite_response"));
    }

    /**
     * Returns the email, or display_email when the email is empty, rather than the name property.
     */
    @Override
    public String getDisplayName() {
        String email = getEmail();
        if (!StringUtils.isEmpty(email)) {
            return email;
        } else {
            return getStringProperty("display_email");
        }
    }

    /**
     * Uses the phone number first, then display_phone_number when the phone number is empty.
     */
    @Override
    public String getDisplayPhone() {
        String phone = getPhoneNumber();
        if (!StringUtils.isEmpty(phone)) {
            return phone;
        } else {
            return getStringProperty("display_phone_number");
        }
    }

    /**
     * Returns the participant number in the meet.
     *
     * @return participant number
     */
    public long getParticipantNumber() {
        return getLongProperty("participant_number");
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String getFirstName() {
        return getStringProperty("first_name");
    }

    public long getSsrc() {
        return getLongProperty("ssrc");
    }

    /**
     * The name goes into the key only when this roster has a non-empty id; otherwise an empty
     * string takes its place.
     */
    @Override
    public String getSortKey() {
        return app.util3.StringUtils.buildSortKey(getFirstName(), getLastName(), getEmail(), getPhoneNumber(),
                TextUtils.isEmpty(id) ? "" : getName());
    }


    public String getUniqueId() {
        return getStringProperty("unique_id");
    }

    public boolean isMe() {
        return isMyRoster();
    }

    public boolean isTelephonyJoined() {
        return isInTelephonySession();
    }

    public boolean isVoipJoined() {
        return isInVoipChannel();
    }

    public boolean isTelephonyMuted() {
        return isTelephoneMuted();
    }

    /**
     * Goes through getAudioStatus, so a local status of Mute counts as muted whatever
     * is_voip_muted says.
     */
    public boolean isVoipMuted() {
        return isAudioMuted();
    }
}
