/*
 * Holds one meeting's settings as plain fields, with many accessor names mapped onto the same
 * field so every screen and request builder reads one value. Writing through any alias changes
 * what the other aliases return: setTitle, setName and setTopic all replace topic, and eight
 * accessors share reminderInterval. A few names look alike but go to different fields, as
 * isPassword (a boolean) and getPassword (the service password). The object crosses screens as a
 * Parcelable by writing the whole instance as one Gson JSON string and reading it back.
 */
package contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.Date;

/**
 * The editable record of one meeting while it is scheduled or edited: topic, times, repeat,
 * reminders, security and media options. Several names read or set the same value (the screens
 * call them by different names): e.g. getStartTime and getStartDate.
 */
public class MeetInfo implements Parcelable {

    /** The meeting's subject (also read as its title). */
    private String topic;
    /** The agenda (the meeting's description). */
    private String agenda;
    /**
     * getName and setName use topic, not this field.
     */
    private String name;
    /** Start of the meeting (also read as its start date). */
    private Date startTime;
    /** End of the meeting (also read as its end date). */
    private Date endTime;
    /** The time zone id the times are shown in. */
    private String timeZone;
    /**
     * Written only by setTimeZoneName, which also writes timeZone; setTimeZone and setTimezone
     * leave this field as it was, so the two can differ.
     */
    private String timeZoneName;
    /**
     * Separate from timeZone; no alias writes both.
     */
    private String ownerTimezone;
    /** The repeat rule (an RRULE); null for a one-time meeting. */
    private String recurrenceRule;
    /** Dates left out of the repeat. */
    private String exdate;
    /**
     * Kept apart from recurrenceRule; setting either does not change the other.
     */
    private String repeatText;
    /**
     * The getRepeatInterval and setRepeatInterval accessors go to reminderInterval, not to this
     * field.
     */
    private long repeatInterval;
    /** How long before the start the user is reminded. */
    private long remindMeOffset;
    /** How long before the start the invitees are reminded. */
    private long reminderInterval;
    /**
     * A value of its own: changing reminderInterval through any alias leaves it as it is.
     */
    private long reminderTime;
    /** Only invitees may join. */
    private boolean privateMeet;
    /**
     * publicMeet and internalMeet are independent of privateMeet; setting one does not clear the
     * others, so all three can be true at once.
     */
    private boolean publicMeet;
    private boolean internalMeet;
    /** Joining needs the password. */
    private boolean passwordProtected;
    /** Guests wait to be admitted. */
    private boolean waitingRoom;
    /** Who waits to be admitted. */
    private int waitingRoomAudience;
    /** Recording is allowed for the meeting. */
    private boolean recordingEnabled;
    /** The meeting is recorded from its start (recording allowed and chosen). */
    private boolean recordingOn;
    private boolean recordLocked;
    /**
     * Read by getRecordingType and getVendorRecordingType, written only by setVendorRecordingType.
     */
    private String recordingType;
    /**
     * Independent of recordingEnabled and recordingOn.
     */
    private String vendorAutoRecordType;
    /** The meeting service (SERVICE_DEFAULT, SERVICE_ZOOM). */
    private String vendorServiceType;
    /**
     * Also read as getMeetingId.
     */
    private String vendorMeetId;
    private String vendorJoinUrl;
    /**
     * The password string of the outside service; getPassword returns it, while isPassword and
     * setPassword work on the passwordProtected flag.
     */
    private String vendorPassword;
    /**
     * Also read as getType.
     */
    private int meetType;
    private int createSource;
    /**
     * audioOption and videoOption are integers kept apart from the audioEnabled and videoEnabled
     * flags; no accessor links them.
     */
    private int audioOption;
    private int videoOption;
    private boolean audioEnabled;
    private boolean videoEnabled;
    /** The host's camera is on at the start. */
    private boolean videoOn;
    /** The participants' cameras are on at the start. */
    private boolean participantVideoOn;
    /**
     * Read under four names: isMuteOnEntry, getMuteOnEntry, isMuteParticipantsUponEntry and
     * getMuteUponEntry.
     */
    private boolean muteOnEntry;
    private boolean shareEnabled;
    /**
     * Also read as getAllowJoinBeforeHost and isAttendeeCanJoin.
     */
    private boolean allowJoinBeforeHost;
    private boolean attendeeOnly;
    private boolean resetAcceptState;
    private boolean syncing;
    private boolean editable;
    private boolean invitable;
    private boolean manageable;
    /**
     * 0 until set; no range is checked.
     */
    private int maxParticipants;
    private String location;
    /** The meet's board, once scheduled. */
    private String binderId;
    /** The meet's session key, once scheduled. */
    private String sessionKey;
    /**
     * setSessionKey leaves this field unchanged, so it can keep an earlier key beside the current
     * one.
     */
    private String originalSessionKey;
    private String hostUserId;

    public String getTopic() {
        return topic;
    }

    /**
     * Same field as getTopic and getName.
     */
    public String getTitle() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * setTopic, setTitle and setName overwrite one another: whichever runs last is what all three
     * getters return.
     */
    public void setTitle(String topic) {
        this.topic = topic;
    }

    public String getAgenda() {
        return agenda;
    }

    /** The dates taken out of a recurring series (exdate), as the meet editor names them. */
    public String getMeetDescription() {
        return exdate;
    }

    /**
     * Writes exdate, so it replaces what setExdate stored and the other way round; agenda is not
     * touched.
     */
    public void setMeetDescription(String meetDescription) {
        this.exdate = meetDescription;
    }

    /**
     * Goes through setVideoOn, so isVideoOn, isHostVideo, isHostVideoOn, getHostVideoOn and
     * getHostVideo all report the new value.
     */
    public void setHostVideoOn(boolean hostVideoOn) {
        setVideoOn(hostVideoOn);
    }

    public void setAgenda(String agenda) {
        this.agenda = agenda;
    }

    /** The meet editor's name field: the topic (MeetFlowEditFragment sets it, its presenter reads the title). */
    public String getName() {
        return topic;
    }

    public void setName(String name) {
        this.topic = name;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Same Date object as getStartTime; it is returned as is, not copied.
     */
    public Date getStartDate() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Same field as setStartTime.
     */
    public void setStartDate(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Same field as getEndTime; no check keeps it after the start.
     */
    public Date getEndDate() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setEndDate(Date endTime) {
        this.endTime = endTime;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Lower-case alias of getTimeZone.
     */
    public String getTimezone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setTimezone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }

    /** The zone picked on the editor's time zone row (its id): the meeting's zone, as getTimeZone reads it. */
    public void setTimeZoneName(String timeZoneName) {
        // After setTimeZoneName("UTC") both getTimeZone and getTimeZoneName give "UTC"; a later
        // setTimeZone("GMT") changes only getTimeZone.
        this.timeZoneName = timeZoneName;
        this.timeZone = timeZoneName;
    }

    public String getOwnerTimezone() {
        return ownerTimezone;
    }

    public void setOwnerTimezone(String ownerTimezone) {
        this.ownerTimezone = ownerTimezone;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    /**
     * Same rule as getRecurrenceRule; null means a one-time meeting.
     */
    public String getRrule() {
        return recurrenceRule;
    }

    public void setRecurrenceRule(String recurrenceRule) {
        this.recurrenceRule = recurrenceRule;
    }

    /**
     * Same field as setRecurrenceRule.
     */
    public void setRrule(String recurrenceRule) {
        this.recurrenceRule = recurrenceRule;
    }

    public String getExdate() {
        return exdate;
    }

    public void setExdate(String exdate) {
        this.exdate = exdate;
    }

    public String getRepeatText() {
        return repeatText;
    }

    public void setRepeatText(String repeatText) {
        this.repeatText = repeatText;
    }

    // The reminder has three names here: the meet editor's presenter calls it repeatInterval,
    // the reminder picker remindMeOffset; both are the reminderInterval that is sent.
    public long getRepeatInterval() {
        return reminderInterval;
    }

    public void setRepeatInterval(long repeatInterval) {
        this.reminderInterval = repeatInterval;
    }

    public long getRemindMeOffset() {
        return reminderInterval;
    }

    public void setRemindMeOffset(long remindMeOffset) {
        this.reminderInterval = remindMeOffset;
    }

    public long getReminderInterval() {
        return reminderInterval;
    }

    /**
     * The fourth read name of reminderInterval: after setRemindMeOffset(900), getRepeatInterval,
     * getReminderInterval and getReminder all return 900.
     */
    public long getReminder() {
        return reminderInterval;
    }

    public void setReminderInterval(long reminderInterval) {
        this.reminderInterval = reminderInterval;
    }

    /**
     * Same field as setReminderInterval, setRepeatInterval and setRemindMeOffset.
     */
    public void setReminder(long reminderInterval) {
        this.reminderInterval = reminderInterval;
    }

    public long getReminderTime() {
        return reminderTime;
    }

    public void setReminderTime(long reminderTime) {
        this.reminderTime = reminderTime;
    }

    public boolean isPrivate() {
        return privateMeet;
    }

    /**
     * Invite-only is the private flag: isInviteOnly, getInviteOnly and isPrivate read one field,
     * and setInviteOnly, setPrivate and setPrivateMeet write it.
     */
    public boolean isInviteOnly() {
        return privateMeet;
    }

    public boolean getInviteOnly() {
        return privateMeet;
    }

    public void setPrivate(boolean privateMeet) {
        this.privateMeet = privateMeet;
    }

    public void setPrivateMeet(boolean privateMeet) {
        this.privateMeet = privateMeet;
    }

    public boolean isPublicMeet() {
        return publicMeet;
    }

    public void setPublicMeet(boolean publicMeet) {
        this.publicMeet = publicMeet;
    }

    public boolean isInternalMeet() {
        return internalMeet;
    }

    public void setInternalMeet(boolean internalMeet) {
        this.internalMeet = internalMeet;
    }

    /**
     * A boolean that says whether a password is needed; the password text itself comes from
     * getPassword, which reads vendorPassword.
     */
    public boolean isPassword() {
        return passwordProtected;
    }

    public boolean isPasswordProtected() {
        return passwordProtected;
    }

    /**
     * Same flag as isPassword and isPasswordProtected; setPasswordRequired writes it too.
     */
    public boolean getPasswordRequired() {
        return passwordProtected;
    }

    public void setPassword(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public boolean isWaitingRoom() {
        return waitingRoom;
    }

    /**
     * The three waiting-room getters and both setters share one flag.
     */
    public boolean isWaitingRoomEnabled() {
        return waitingRoom;
    }

    public boolean getWaitingRoomEnabled() {
        return waitingRoom;
    }

    public void setWaitingRoom(boolean waitingRoom) {
        this.waitingRoom = waitingRoom;
    }

    public void setWaitingRoomEnabled(boolean waitingRoom) {
        this.waitingRoom = waitingRoom;
    }

    public int getWaitingRoomAudience() {
        return waitingRoomAudience;
    }

    /**
     * Stored as given; no value is checked.
     */
    public void setWaitingRoomAudience(int waitingRoomAudience) {
        this.waitingRoomAudience = waitingRoomAudience;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    /**
     * Same flag as isRecordingEnabled and getAutoRecording.
     */
    public boolean getRecordingEnabled() {
        return recordingEnabled;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    /**
     * Writes recordingEnabled, not recordingOn, though isAutoRecordingOn has a similar name and
     * reads recordingOn.
     */
    public void setAutoRecording(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public boolean getRecordLocked() {
        return recordLocked;
    }

    public void setRecordLocked(boolean recordLocked) {
        this.recordLocked = recordLocked;
    }

    public String getRecordingType() {
        return recordingType;
    }

    /**
     * Same field as getRecordingType.
     */
    public String getVendorRecordingType() {
        return recordingType;
    }

    public void setVendorRecordingType(String recordingType) {
        this.recordingType = recordingType;
    }

    public String getVendorAutoRecordType() {
        return vendorAutoRecordType;
    }

    public void setVendorAutoRecordType(String vendorAutoRecordType) {
        this.vendorAutoRecordType = vendorAutoRecordType;
    }

    public String getVendorServiceType() {
        return vendorServiceType;
    }

    public void setVendorServiceType(String vendorServiceType) {
        this.vendorServiceType = vendorServiceType;
    }

    /** The meeting's id on its outside service. */
    public String getMeetingId() {
        // Same value as getVendorMeetId.
        return vendorMeetId;
    }

    public String getVendorMeetId() {
        return vendorMeetId;
    }

    public void setVendorMeetId(String vendorMeetId) {
        this.vendorMeetId = vendorMeetId;
    }

    public String getVendorJoinUrl() {
        return vendorJoinUrl;
    }

    public void setVendorJoinUrl(String vendorJoinUrl) {
        this.vendorJoinUrl = vendorJoinUrl;
    }

    public String getVendorPassword() {
        return vendorPassword;
    }

    /**
     * Returns the service password string, not the passwordProtected flag that isPassword reads.
     */
    public String getPassword() {
        return vendorPassword;
    }

    public void setVendorPassword(String vendorPassword) {
        this.vendorPassword = vendorPassword;
    }

    public int getMeetType() {
        return meetType;
    }

    public void setMeetType(int meetType) {
        this.meetType = meetType;
    }

    public int getCreateSource() {
        return createSource;
    }

    public void setCreateSource(int createSource) {
        this.createSource = createSource;
    }

    public int getAudioOption() {
        return audioOption;
    }

    public void setAudioOption(int audioOption) {
        this.audioOption = audioOption;
    }

    public int getVideoOption() {
        return videoOption;
    }

    public void setVideoOption(int videoOption) {
        this.videoOption = videoOption;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean getAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    /**
     * isHostVideo, isHostVideoOn, getHostVideoOn and getHostVideo all read videoOn.
     */
    public boolean isHostVideo() {
        return videoOn;
    }

    public boolean isHostVideoOn() {
        return videoOn;
    }

    public boolean getHostVideoOn() {
        return videoOn;
    }

    public void setVideoOn(boolean videoOn) {
        this.videoOn = videoOn;
    }

    public boolean isParticipantVideoOn() {
        return participantVideoOn;
    }

    public boolean getParticipantVideoOn() {
        return participantVideoOn;
    }

    /**
     * Reads participantVideoOn; there is no separate participant-enabled flag, and
     * setParticipantEnabled writes the same field.
     */
    public boolean isParticipantEnabled() {
        return participantVideoOn;
    }

    public void setParticipantVideoOn(boolean participantVideoOn) {
        this.participantVideoOn = participantVideoOn;
    }

    public void setParticipantEnabled(boolean participantVideoOn) {
        this.participantVideoOn = participantVideoOn;
    }

    public boolean isMuteOnEntry() {
        return muteOnEntry;
    }

    public boolean getMuteOnEntry() {
        return muteOnEntry;
    }

    /**
     * Another name for the mute-on-entry flag.
     */
    public boolean isMuteParticipantsUponEntry() {
        return muteOnEntry;
    }

    public void setMuteOnEntry(boolean muteOnEntry) {
        this.muteOnEntry = muteOnEntry;
    }

    public boolean getShareEnabled() {
        return shareEnabled;
    }

    public void setShareEnabled(boolean shareEnabled) {
        this.shareEnabled = shareEnabled;
    }

    public boolean isAllowJoinBeforeHost() {
        return allowJoinBeforeHost;
    }

    public boolean getAllowJoinBeforeHost() {
        return allowJoinBeforeHost;
    }

    /**
     * Reads allowJoinBeforeHost.
     */
    public boolean isAttendeeCanJoin() {
        return allowJoinBeforeHost;
    }

    public void setAllowJoinBeforeHost(boolean allowJoinBeforeHost) {
        this.allowJoinBeforeHost = allowJoinBeforeHost;
    }

    public boolean isAttendeeOnly() {
        return attendeeOnly;
    }

    public void setAttendeeOnly(boolean attendeeOnly) {
        this.attendeeOnly = attendeeOnly;
    }

    public boolean isResetAcceptState() {
        return resetAcceptState;
    }

    /**
     * Same flag as isResetAcceptState.
     */
    public boolean getResetAcceptState() {
        return resetAcceptState;
    }

    public void setResetAcceptState(boolean resetAcceptState) {
        this.resetAcceptState = resetAcceptState;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isInvitable() {
        return invitable;
    }

    public void setInvitable(boolean invitable) {
        this.invitable = invitable;
    }

    public boolean isManageable() {
        return manageable;
    }

    public void setManageable(boolean manageable) {
        this.manageable = manageable;
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    public void setMaxParticipants(int maxParticipants) {
        this.maxParticipants = maxParticipants;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getBinderId() {
        return binderId;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Returns sessionKey itself.
     */
    public String getSessionKeyTag() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getOriginalSessionKey() {
        return originalSessionKey;
    }

    public void setOriginalSessionKey(String originalSessionKey) {
        this.originalSessionKey = originalSessionKey;
    }

    public String getHostUserId() {
        return hostUserId;
    }

    public void setHostUserId(String hostUserId) {
        this.hostUserId = hostUserId;
    }

    // The names the Zoom request builder (app.zoom.ZoomClient) reads the same values under.

    public boolean getHostVideo() {
        // Reads videoOn, the host's camera at the start.
        return videoOn;
    }

    /**
     * Reads participantVideoOn.
     */
    public boolean getParticipantVideo() {
        return participantVideoOn;
    }

    /**
     * Reads muteOnEntry.
     */
    public boolean getMuteUponEntry() {
        return muteOnEntry;
    }

    /**
     * Reads recordingEnabled, whether recording is allowed, not recordingOn.
     */
    public boolean getAutoRecording() {
        return recordingEnabled;
    }

    /**
     * Returns meetType, the same value as getMeetType.
     */
    public int getType() {
        return meetType;
    }

    public boolean getRecordingOn() {
        return recordingOn;
    }

    /**
     * Reads recordingOn, the same as getRecordingOn.
     */
    public boolean isAutoRecordingOn() {
        return recordingOn;
    }

    public void setRecordingOn(boolean recordingOn) {
        this.recordingOn = recordingOn;
    }

    /**
     * Writes privateMeet, shared with setPrivate and setPrivateMeet.
     */
    public void setInviteOnly(boolean inviteOnly) {
        this.privateMeet = inviteOnly;
    }

    /**
     * Writes passwordProtected, shared with setPassword and setPasswordProtected.
     */
    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordProtected = passwordRequired;
    }

    /**
     * getServiceType and setServiceType are aliases of the vendorServiceType accessors.
     */
    public String getServiceType() {
        return vendorServiceType;
    }

    public void setServiceType(String serviceType) {
        this.vendorServiceType = serviceType;
    }

    /** Parcelled as its JSON (all fields are plain values). */
    @Override
    public int describeContents() {
        // 0: no file descriptors are carried.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole object goes as one JSON string, so createFromParcel must read exactly one
        // string back; Gson skips static fields such as CREATOR.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<MeetInfo> CREATOR = new Creator<MeetInfo>() {
        @Override
        public MeetInfo createFromParcel(Parcel in) {
            // Gson fills the fields directly rather than calling setters, so alias writes like
            // setTimeZoneName's are not rerun; both zone fields arrive from the JSON as they were.
            return new Gson().fromJson(in.readString(), MeetInfo.class);
        }

        @Override
        public MeetInfo[] newArray(int size) {
            // The array's slots start out null.
            return new MeetInfo[size];
        }
    };
}
