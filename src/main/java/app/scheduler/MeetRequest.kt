package app.scheduler

/**
 * A meeting request (the "find a time" action): how long the meeting is (ms), in how many days
 * (ms) it should take place, its host and participants, what the request asks for (details) and the
 * meeting's options once scheduled (sessionOption, meeting). Stored in the action's custom data as
 * {"meetRequest": {...}} (parseMeetRequest); two requests are equal when all their values are.
 */
data class MeetRequest(
    var duration: Long = 0,
    var days: Long = 0,
    var host: MeetRequestParticipant? = null,
    var organizer: MeetRequestParticipant? = null,
    var participants: MutableList<MeetRequestParticipant>? = null,
    var details: MeetRequestDetails? = null,
    var sessionOption: SessionOption? = null,
    var meeting: Meeting? = null,
    var timeZone: String? = null,
) {
    /** A person asked: a user (userId, displayName), or an email or phone contact. */
    data class MeetRequestParticipant(
        var userId: String? = null,
        var displayName: String? = null,
        var email: String? = null,
        var phone: String? = null,
    )

    /**
     * What the request asks for, the meeting's settings as the scheduler edits them: its title
     * (topic), how to join (telephony, VoIP), security (waiting room with its audience, members
     * only, locked) and media (auto-recording, host/participant video on, host mutes participants).
     * The scheduler reads and sets them under other names (topic, waitingRoomEnabled, ...).
     */
    data class MeetRequestDetails(
        var title: String? = null,
        var telephony: Boolean? = null,
        var voip: Boolean? = null,
        var waitingRoom: Boolean? = null,
        var audience: String? = null,
        var membersOnly: Boolean? = null,
        var locked: Boolean? = null,
        var autoRecording: Boolean? = null,
        var hostVideo: Boolean? = null,
        var participantVideo: Boolean? = null,
        var hostMutesParticipants: Boolean? = null,
    ) {
        val topic: String? get() = title
        fun setTopic(topic: String?) { title = topic }

        val waitingRoomEnabled: Boolean? get() = waitingRoom
        fun setWaitingRoomEnabled(enabled: Boolean?) { waitingRoom = enabled }

        val waitingRoomAudience: String? get() = audience
        fun setWaitingRoomAudience(audience: String?) { this.audience = audience }

        val memberOnly: Boolean? get() = membersOnly
        fun setMemberOnly(memberOnly: Boolean?) { membersOnly = memberOnly }

        val lockedMeeting: Boolean? get() = locked
        fun setLockedMeeting(lockedMeeting: Boolean?) { locked = lockedMeeting }

        val autoRecord: Boolean? get() = autoRecording
        fun setAutoRecord(autoRecord: Boolean?) { autoRecording = autoRecord }

        val hostVideoOn: Boolean? get() = hostVideo
        fun setHostVideoOn(on: Boolean?) { hostVideo = on }

        val participantVideoOn: Boolean? get() = participantVideo
        fun setParticipantVideoOn(on: Boolean?) { participantVideo = on }

        val hostMuteParticipants: Boolean? get() = hostMutesParticipants
        fun setHostMuteParticipants(mute: Boolean?) { hostMutesParticipants = mute }
    }

    /** The options of the meeting scheduled from the request. */
    data class SessionOption(
        var topic: String? = null,
        var autoRecording: Boolean? = null,
        var hostVideoOn: Boolean? = null,
        var participantVideoOn: Boolean? = null,
        var muteParticipantsUponEntry: Boolean? = null,
        var isPrivate: Boolean? = null,
        var passwordProtected: Boolean? = null,
        var enableWaitingRoom: Boolean? = null,
        var waitingRoomAudience: String? = null,
    )

    /** The meeting scheduled from the request. */
    data class Meeting(
        var sessionKey: String? = null,
    )
}

/** The free times of one day (start of the day, ms) on which everybody asked is available. */
data class TimeSlot(
    var date: Long = 0,
    var slots: MutableList<Long> = mutableListOf(),
)
