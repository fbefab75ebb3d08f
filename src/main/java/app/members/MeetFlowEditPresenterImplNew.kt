/*
 * Edits, reschedules, invites people to and deletes a scheduled meet for a member-list screen.
 * Each view action becomes a chain of suspend calls that wrap callback-based repository and binder
 * APIs. Each public action launches on MainScope, usually moves to Dispatchers.IO for the remote
 * steps, and returns to the main thread to finish the view. Edits are sent as a diff:
 * buildMeetInfoChanges compares a MeetInfo with the current meet and leaves unchanged fields null,
 * then updateMeetInfoNew sends them. Member changes go through a short-lived BinderRepository that
 * is loaded, queried for members and teams, then released; each wrapper with an error callback
 * resumes with null or an empty list, so a failed step does not stop the steps after it.
 */
package app.members

import android.text.TextUtils
import com.belrazo.util.Log
import app.call.util.MeetUtil
import contact.ContactInfo
import contact.MeetInfo
import core.AppContext
import app.model2.UserBinder as Binder2
import app.model2.BoardUser as BinderMember
import app.model2.UserTeam
import app.interactor.BinderController
import app.interactor.BinderRepository
import app.interactor.VendorMeetRepository
import app.interactor.Callback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import recurrence.RecurrenceDate
import app.call.util.TimeZoneUtil
import com.belrazo.util.StringUtils
import invite.InviteRequest
import app.workspace.MepCoreManager
import java.util.ArrayList
import java.util.Comparator
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap

/**
 * Adapts the base MemberListPresenter to MeetFlowEditView. The meet, the snapshot and the
 * repository it works on are the base's binder, binderSnapshot and subscriptions, exposed below
 * under meet-specific names.
 */
class MeetFlowEditPresenterImplNew : MemberListPresenter(), MeetFlowEditView {
    /** The meet being edited: the base's binder. */
    internal var mMeet: Binder2
        get() = binder
        set(value) {
            binder = value
        }

    /** The meet's settings as loaded: the base's binderSnapshot (the same object as binder). */
    internal val mBinder: Binder2
        get() = binderSnapshot

    /**
     * Another name for binderSnapshot. It is read for isResetAcceptState both when diffing an edit
     * and when building a MeetInfo.
     */
    internal val meetBinder: Binder2
        get() = binderSnapshot

    /** The meet service: the base's subscriptions. */
    internal val meetRepository: VendorMeetRepository
        get() = subscriptions

    /**
     * Meets that share ownerName, sorted by start time. The value is null until bindView's fetch
     * returns, and it stays null when ownerName is empty or the fetch fails; in that case
     * deleteAllMeet deletes nothing.
     */
    internal var meets: List<Binder2>? =  null
    /**
     * Sorts by ascending startTime. For start times 900 and 300, the meet at 300 comes first.
     */
    internal val meetComparator: Comparator<Binder2> = Comparator { left, right -> left.startTime.compareTo(right.startTime) }

    override fun bindView(view: MemberListView?) {
        // Base binding runs first inside the coroutine, then the same-tag meets are fetched.
        // Because the work is launched, meets may still be null right after bindView returns.
        MainScope().launch {
            super.bindView(view)
            meets = fetchAllMeetsHasSameMeetTag()?.sortedWith(meetComparator)
        }
    }

    override fun deleteMeet() {
        MainScope().launch {
            // The delete runs on IO. The view finishes afterwards even when deleteNormalMeetNew
            // skipped a started or ended meet or the repository reported an error.
            launch(Dispatchers.IO) {
                deleteNormalMeetNew(mMeet)
                withContext(Dispatchers.Main) {
                    view?.finish()
                }
            }
        }
    }

    override fun deleteByType(type: Int) {
        // The flag is set for every type, including types other than 30 and 10, for which this
        // method does nothing else.
        deleted = true;
        // 30 deletes all meets with the same tag, 10 deletes the recurring meet
        if (type == 30) {
            deleteAllMeet();
        } else if (type == 10) {
            MainScope().launch {
                launch(Dispatchers.IO) {
                    // Nothing is deleted here: this occurrence's date is tagged in the original
                    // series, with notifications not skipped.
                    tagThisDateInOriginalRecurringMeet(false)
                    withContext(Dispatchers.Main) {
                        view?.finish()
                    }
                }
            }
        }
    }

    override fun updateMeetInfo(meetInfo: MeetInfo, invitees: MutableList<ContactInfo<*>>, addInvitees: MutableList<ContactInfo<*>>, removeMembers: MutableList<BinderMember>) {
        // These steps run one after another on the main scope. Each suspend call resumes before
        // the next begins, so the update is sent before the invites and removals. The progress
        // indicator stays up until all three return.
        MainScope().launch {
            view?.showProgress()
            // The diff is taken against mMeet, so only changed fields reach updateMeeting. The
            // binder accept state is not reset and notifications are not skipped.
            updateMeetInfoNew(mMeet, buildMeetInfoChanges(meetInfo), false, false)
            preInviteMember(mMeet, addInvitees, false, false)
            this@MeetFlowEditPresenterImplNew.removeMembers(mMeet, removeMembers)
            view?.hideProgress()
            view?.finish()
        }
    }

    // Only the values that differ from the current meet are set; null means unchanged.
    inner class MeetInfoChanges {
        var title: String? = null
        var binderId: String? = null
        var startDate: Date? = null
        var endDate: Date? = null
        var meetDescription: String? = null
        var hostVideoOn: Boolean? = null
        var location: String? = null
        /**
         * Carries the new time zone. buildMeetInfoChanges fills it from timeZone, and
         * updateMeetInfoNew passes it in the argument slot after the end time.
         */
        var sessionKeyTag: String? = null
        var participantVideoOn: Boolean? = null
        var muteOnEntry: Boolean? = null
        var repeatInterval: Long? = null
        var recordingEnabled: Boolean? = null
        var resetAcceptState: Boolean? = null
        var allowJoinBeforeHost: Boolean? = null
        var waitingRoomEnabled: Boolean? = null
        var maxParticipants: Int? = null
        var rrule: String? = null
    }

    override fun updateRecurringMeetInfoWithTypeThis(meetInfo: MeetInfo, addInvitees: MutableList<ContactInfo<*>>, removeMembers: MutableList<BinderMember>, type: Int) {
        MainScope().launch {
            launch(Dispatchers.IO) {
                // A single occurrence is edited by creating a separate meet from meetInfo. Only
                // when that succeeds is the occurrence tagged in the original series and are the
                // invitees sent directly to the new meet, with mMeet.binderId as the original
                // binder id. If scheduling returns null, nothing else changes and the view still
                // finishes.
                val newMeet = scheduleMeetNew(meetInfo)
                if (newMeet != null) {
                    tagThisDateInOriginalRecurringMeet(false)
                    preInviteMember(newMeet, addInvitees, true, false, mMeet.binderId)
                }
                withContext(Dispatchers.Main) {
                    view?.finish()
                }
            }
        }
    }

    override fun updateRecurringMeetInfoWithTypeAll(
        meetInfo: MeetInfo, addInvitees: List<ContactInfo<*>>, removeMembers: List<BinderMember>
    ) {
        MainScope().launch {
            launch(Dispatchers.IO) {
                val originalMeet = mMeet.originalRecurringMeet
                // The diff is taken against the occurrence being edited (mMeet) but is applied to
                // the series' original meet. The invites and removals below also target the
                // original meet.
                updateMeetInfoNew(originalMeet, buildMeetInfoChanges(meetInfo), false, false)
                preInviteMember(originalMeet, addInvitees, false, false)
                this@MeetFlowEditPresenterImplNew.removeMembers(originalMeet, removeMembers)
                withContext(Dispatchers.Main) {
                    view?.finish()
                }
            }
        }
    }

    override fun inviteMembers(addInvitees: MutableList<ContactInfo<*>>) {
        MainScope().launch {
            view?.showProgress()
            preInviteMember(mMeet, addInvitees, false, false)
            view?.hideProgress()
            // Editing is turned off before the view closes.
            view?.setEditable(false)
            view?.finish()
        }
    }

    private fun deleteAllMeet() {
        MainScope().launch {
            launch(Dispatchers.IO) {
                // Meets are deleted one at a time in start-time order. deleteNormalMeetNew skips
                // any that have started or ended.
                meets?.forEach { deleteNormalMeetNew(it) }
                withContext(Dispatchers.Main) {
                    view?.finish()
                }
            }
        }
    }


    companion object {
        private const val TAG = "MeetFlowEditPresenterImpl"
    }

    // The steps that run outside this class (OnViewCreateLauncher, the Delete*/Update* steps) reach
    // its private work through these.

    /** The meet's attendees: the members the base has loaded. */
    internal val mAttendeeList: List<BinderMember>
        get() = allMembers

    /**
     * Calls the base bindView directly, so no same-tag fetch runs and meets is left unchanged.
     */
    internal fun superAttachViewBridge(view: MemberListView?) = super.bindView(view)

    internal suspend fun updateOriginalSessionKeyPreBridge(userBinder: Binder2, sessionKeyTag: String) =
        updateOriginalSessionKeyPre(userBinder, sessionKeyTag)

    internal suspend fun fetchAllMeetsBridge(): Collection<Binder2>? = fetchAllMeetsHasSameMeetTag()

    internal suspend fun deleteNormalMeetBridge(meet: Binder2): Void? = deleteNormalMeetNew(meet)

    internal suspend fun scheduleMeetBridge(meetInfo: MeetInfo): Binder2? = scheduleMeetNew(meetInfo)

    internal suspend fun preInviteMemberBridge(
        userBinder: Binder2, addInvitees: List<ContactInfo<*>>, directly: Boolean, skipNotification: Boolean,
        originalBinderId: String? = null
    ) = preInviteMember(userBinder, addInvitees, directly, skipNotification, originalBinderId)

    internal suspend fun tagRecurringMeetBridge(skipNotification: Boolean) =
        tagThisDateInOriginalRecurringMeet(skipNotification)

    internal suspend fun removeMembersBridge(userBinder: Binder2, removeMembers: List<BinderMember>) =
        removeMembers(userBinder, removeMembers)

    internal fun buildMeetInfoChangesBridge(meetInfo: MeetInfo): MeetInfoChanges = buildMeetInfoChanges(meetInfo)

    internal suspend fun updateMeetInfoBridge(
        meet: Binder2, meetInfo: MeetInfoChanges, resetBinderAcceptState: Boolean, skipNotification: Boolean
    ): Void? = updateMeetInfoNew(meet, meetInfo, resetBinderAcceptState, skipNotification)

    internal suspend fun setUserRemindBridge(interval: Long): Void? = setUserRemindNew(interval)

    internal fun toMeetInfo(meet: Binder2): MeetInfo = buildMeetInfo(meet)


    private suspend fun fetchMemberList(binderInteractor: BinderRepository): List<BinderMember> {
        // Reads the binder's teams with fetchTeams. A null response and an error both give an
        // empty list, so callers treat a failure as having no teams.
        return suspendCancellableCoroutine { continuation ->
            binderInteractor.fetchTeams(object : Callback<List<BinderMember>> {
                override fun onCompleted(response: List<BinderMember>?) {
                    continuation.resume(response ?: emptyList(), null)
                }

                override fun onError(errorCode: Int, message: String) {
                    continuation.resume(emptyList(), null)
                }
            })
        }
    }


    private fun buildMeetInfoChanges(meetInfo: MeetInfo): MeetInfoChanges {
        val currentResetAcceptState = meetBinder.isResetAcceptState
        val currentHostVideoOn = mBinder.isHostVideoOn
        val currentParticipantVideoOn = mBinder.isParticipantVideoOn
        val currentMuteOnEntry = mBinder.isMuteOnEntry
        // The current rrule goes through the repeat service and back, so both sides of the
        // comparison use the service's rule format. Without appState, the incoming rule is
        // compared with an empty string.
        val factory = AppContext.getInstance().appState
        val repeatRule: String = if (factory != null) {
            val repeatEntity = factory.repeatService.toRepeatEntity(mMeet.rrule)
            factory.repeatService.toRrule(repeatEntity)
        } else {
            ""
        }
        return MeetInfoChanges().apply {
            // Every field follows one rule: the new value when it differs from the current meet,
            // otherwise null. For example, a meet starting at 1000 that is edited to start at 2000
            // sets startDate to the Date for 2000, while an unchanged title leaves title null.
            title = if (mMeet.title != meetInfo.title) meetInfo.title else null
            startDate = if (mMeet.startTime != meetInfo.startTime.time) meetInfo.startTime else null
            endDate = if (mMeet.endTime != meetInfo.endTime.time) meetInfo.endTime else null
            sessionKeyTag = if (mMeet.timeZone != meetInfo.timeZone) meetInfo.timeZone else null
            location = if (mMeet.location != meetInfo.location) meetInfo.location else null
            // The reset-accept, host-video, participant-video and mute values are compared with
            // the snapshot values read above, not with mMeet.
            resetAcceptState = if (currentResetAcceptState != meetInfo.isResetAcceptState) meetInfo.isResetAcceptState else null;
            rrule =
                if (repeatRule != meetInfo.rrule) meetInfo.rrule else null;
            meetDescription = if (mMeet.meetDescription != meetInfo.meetDescription) meetInfo.meetDescription else null;
            hostVideoOn = if (currentHostVideoOn != meetInfo.isHostVideoOn) meetInfo.isHostVideoOn else null
            participantVideoOn = if (currentParticipantVideoOn != meetInfo.isParticipantVideoOn) meetInfo.isParticipantVideoOn else null
            repeatInterval = if (mMeet.repeatInterval != meetInfo.repeatInterval) meetInfo.repeatInterval else null;
            muteOnEntry = if (currentMuteOnEntry != meetInfo.isMuteOnEntry) meetInfo.isMuteOnEntry else null;
            this.recordingEnabled = if (mMeet.isRecordingEnabled != meetInfo.isRecordingEnabled) {
                meetInfo.isRecordingEnabled
            } else {
                null
            }
            allowJoinBeforeHost =
                if (mMeet.isAllowJoinBeforeHost != meetInfo.isAllowJoinBeforeHost) meetInfo.isAllowJoinBeforeHost else null
            waitingRoomEnabled =
                if (mMeet.isWaitingRoomEnabled != meetInfo.isWaitingRoomEnabled) meetInfo.isWaitingRoomEnabled else null
            maxParticipants =
                if (mMeet.maxParticipants != meetInfo.maxParticipants) meetInfo.maxParticipants else null
            binderId = if (mMeet.binderId != meetInfo.binderId) meetInfo.binderId else null
        }
    }

    private suspend fun removeMembers(userBinder: Binder2, removeMembers: List<BinderMember>) {
        Log.d(TAG, "removeMembers Start")
        val binderInteractor = createBinderInteractor(userBinder)
        // Each entry to remove is reduced to one key: groupId for group-type entries, displayName
        // for the rest. Members are then filtered by displayName and teams by groupId against this
        // one key list.
        val removeEmails = removeMembers.map {
                if (it.isGroupType) it.groupId else it.displayName
        }.toList()
        // Both lookups share the freshly loaded interactor, which is released only after the
        // delete call returns.
        val members = fetchBinderMembers(binderInteractor)
        val mbrs = members.filter {removeEmails.contains(it.displayName)}
        val teams = fetchMemberList(binderInteractor)
        val tms = teams.filter {removeEmails.contains(it.groupId)}
        removeMembersFromBinder(binderInteractor, mbrs + tms)
        binderInteractor.release()
        Log.d(TAG, "removeMembers End")
    }

    private suspend fun fetchBinderMembers(binderInteractor: BinderRepository): List<BinderMember> {
        // Works like fetchMemberList but reads the binder's members. A null response or an error
        // gives an empty list, so no member matches and nothing is counted as already present.
        return suspendCancellableCoroutine { continuation ->
            binderInteractor.fetchBinderMembers(object : Callback<List<BinderMember>> {
                override fun onCompleted(response: List<BinderMember>?) {
                    continuation.resume(response ?: emptyList(), null)
                }

                override fun onError(errorCode: Int, message: String) {
                    continuation.resume(emptyList(), null)
                }
            })
        }
    }

    private suspend fun addInviteesToMeet(
        meet: Binder2,
        inviteesVO: InviteRequest,
        directly: Boolean,
        skipNotification: Boolean,
        originalBinderId: String?
    ): Void? {
        // Sends the assembled InviteRequest for the given meet. Success resumes with the
        // repository's response and an error resumes with null, so the caller continues either
        // way.
        return suspendCancellableCoroutine { continuation ->
            meetRepository.inviteAttendees(
                meet,
                null,
                inviteesVO,
                directly,
                skipNotification,
                false,
                originalBinderId,
                object : Callback<Void?> {
                    override fun onCompleted(response: Void?) {
                        continuation.resume(response, null)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        continuation.resume(null, null)
                    }
                }
            )
        }
    }

    private suspend fun createBinderInteractor(userBinder: Binder2): BinderRepository {
        // Creates a new controller and suspends until it reports onBinderLoaded for userBinder.
        // The listener is registered before fetchBinderDetails, so a load reported during that
        // call still resumes the coroutine. The caller owns the returned interactor and releases
        // it, as removeMembers, updateOriginalSessionKeyPre and preInviteMember each do.
        return suspendCancellableCoroutine { continuation ->
            val binderInteractor: BinderRepository = BinderController()
            binderInteractor.registerListener(object : BinderRepository.BinderEventListener {
                override fun onBinderLoaded() {
                    continuation.resume(binderInteractor, null)
                }
            })
            binderInteractor.fetchBinderDetails(userBinder, null)
        }
    }

    private suspend fun updateOriginalSessionKeyPre(userBinder: Binder2, sessionKeyTag: String) {
        Log.d(TAG, "updateOriginalSessionKeyPre Start")
        // Loads userBinder's binder, stores sessionKeyTag as its API_originalSessionKey property,
        // then releases the interactor.
        val binderInteractor = createBinderInteractor(userBinder)
        updateOriginalSessionKey(binderInteractor, sessionKeyTag)
        binderInteractor.release()
        Log.d(TAG, "updateOriginalSessionKeyPre End")
    }

    private suspend fun preInviteMember(
        userBinder: Binder2, addInvitees: List<ContactInfo<*>>, directly: Boolean, skipNotification: Boolean, originalBinderId: String? = null
    ) {
        Log.d(TAG, "inviteMembers addInvitees = {}, directly = {}, skipNotification = {}", addInvitees, directly, skipNotification)
        // The current members and teams are loaded once and used to filter every invitee below.
        // Only contacts not already present end up in the request.
        val binderInteractor = createBinderInteractor(userBinder)
        val binderMembers = fetchBinderMembers(binderInteractor)
        val binderMemberEmails = binderMembers.map {it.displayName}
        val teams = fetchMemberList(binderInteractor)
        val teamIds = teams.map { it.groupId }
        val inviteMembers: MutableList<String> = ArrayList()
        val inviteMemberIds: MutableList<String> = ArrayList()
        val inviteTeamIds: MutableList<String> = ArrayList()
        val inviteContacts: MutableList<String> = ArrayList()
        for (ci in addInvitees) {
            // Contacts already in the meeting are never re-invited.
            if (binderMembers.any { !it.isGroupType && it.userId == ci.userId }) {
                continue
            }
            // Teams are invited by team id unless that id is already among the binder's teams. A
            // team can arrive either as a UserTeam or as a group-type BinderMember.
            if (ci.`object` is UserTeam) {
                val teamId = (ci.`object` as UserTeam).teamId
                if (!teamIds.contains(teamId)) {
                    inviteTeamIds.add(teamId)
                }
            } else if (ci.`object` is BinderMember && (ci.`object` as BinderMember).isGroupType) {
                val teamId: String = (ci.`object` as BinderMember).statistics.teamId
                if (!teamIds.contains(teamId)) {
                    inviteTeamIds.add(teamId)
                }
            } else if (ci.`object` is BinderMember && (ci.`object` as BinderMember).isDeletedFromBoard) {
                continue
            } else {
                val email = ci.email
                val userId = ci.userId
                val phone = ci.phoneNumber
                // An individual contact is invited through one channel only, in the order user id,
                // email, phone. A contact with no user id but both an email and a phone is invited
                // by email; a contact with none of the three is dropped.
                if (!TextUtils.isEmpty(userId)) {
                    if (!binderMemberEmails.contains(userId)) {
                        inviteMemberIds.add(userId)
                    }
                } else if (!TextUtils.isEmpty(email)) {
                    inviteMembers.add(email)
                } else if (!TextUtils.isEmpty(phone)) {
                    inviteContacts.add(phone)
                }
            }
        }
        val inviteesVO = InviteRequest()
        inviteesVO.setEmails(inviteMembers)
        inviteesVO.setUserIds(inviteMemberIds)
        inviteesVO.setTeamIds(inviteTeamIds)
        inviteesVO.setPhoneNumbers(inviteContacts)
        // The request is sent only when at least one list is non-empty. With nothing new to
        // invite, no repository call is made, but the interactor is still released.
        if (inviteMembers.size > 0 || inviteMemberIds.size > 0 || inviteTeamIds.size > 0 || inviteContacts.size > 0) {
            addInviteesToMeet(userBinder, inviteesVO, directly, skipNotification, originalBinderId)
        }
        binderInteractor.release()
    }

    private suspend fun removeMembersFromBinder(binderInteractor: BinderRepository, removeMembers: List<BinderMember>): Void? {
        val removeMemberEmails: MutableList<String> = ArrayList()
        val removeMemberIds: MutableList<String> = ArrayList()
        // Group-type members go to the id list and everyone else to the email list; both lists are
        // filled from user.id.
        for (user in removeMembers) {
            if (user.isGroupType) {
                removeMemberIds.add(user.id)
            } else {
                removeMemberEmails.add(user.id)
            }
        }
        return suspendCancellableCoroutine { continuation ->
            binderInteractor.deleteMembers(removeMemberEmails, removeMemberIds, object : Callback<Void?> {
                override fun onCompleted(response: Void?) {
                    continuation.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    continuation.resume(null, null)
                }
            })
        }
    }

    private suspend fun tagThisDateInOriginalRecurringMeet(skipNotification: Boolean) {
        Log.i(TAG, "tagThisDateInOriginalRecurringMeet skipNotification = {}", skipNotification)
        // The occurrence's start time is split into calendar fields in the meet's own time zone,
        // so the tag matches the local date and time for that zone.
        val timeZoneInfo = TimeZoneUtil.createZoneInfo(mMeet.timeZone)
        val calendar = GregorianCalendar(timeZoneInfo.timeZone)
        calendar.timeInMillis = mMeet.startTime
        // The indexes are the java.util.Calendar constants for year, month, day of month, hour of
        // day, minute and second. Calendar months are zero-based, which is why one is added to the
        // month.
        val tagDate = RecurrenceDate(
            calendar[1],
            calendar[2] + 1,
            calendar[5],
            calendar[11],
            calendar[12],
            calendar[13]
        )
        val sessionKeyTag = mMeet.meetDescription
        // Tags build up as a comma-separated list. An empty description becomes the tag alone, and
        // an existing description A becomes A, a comma and the new tag.
        val sessionKeyTagOfNewMeet = if (TextUtils.isEmpty(sessionKeyTag)) tagDate.toString() else "$sessionKeyTag,$tagDate"
        val meetInfoChanges = MeetInfoChanges().apply { this.meetDescription = sessionKeyTagOfNewMeet }
        // Only meetDescription is set in the diff, so the original series receives no other
        // change.
        updateMeetInfoNew(mMeet.originalRecurringMeet, meetInfoChanges, false, skipNotification)
    }

    private suspend fun updateMeetInfoNew(
        meet: Binder2,
        meetInfo: MeetInfoChanges,
        resetBinderAcceptState: Boolean,
        skipNotification: Boolean
    ): Void? {
        return suspendCancellableCoroutine { continuation ->
            Log.d(TAG, "updateMeetInfoNew start $meet")
            // A missing start or end date is sent as 0L.
            val startTime = if (meetInfo.startDate != null) meetInfo.startDate!!.time else 0L
            var endTime = 0L
            if (meetInfo.endDate != null) {
                endTime = meetInfo.endDate!!.time
            }
            meetRepository.updateMeeting(
                meet,
                meet.meetId,
                meetInfo.title,
                startTime,
                endTime,
                meetInfo.sessionKeyTag,
                meetInfo.location,
                meetInfo.resetAcceptState,
                meetInfo.rrule,
                meetInfo.meetDescription,
                resetBinderAcceptState,
                skipNotification,
                meetInfo.hostVideoOn,
                meetInfo.participantVideoOn,
                meetInfo.repeatInterval,
                meetInfo.muteOnEntry,
                meetInfo.recordingEnabled,
                meetInfo.allowJoinBeforeHost,
                meetInfo.waitingRoomEnabled,
                meetInfo.maxParticipants,
                meetInfo.binderId,
                object : Callback<Binder2?> {
                    // Completion and error both resume with null, so callers cannot tell success
                    // from failure and continue either way.
                    override fun onCompleted(response: Binder2?) {
                        continuation.resume(null, null)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        continuation.resume(null, null)
                    }
                }
            )
        }
    }

    private suspend fun updateOriginalSessionKey(binderInteractor: BinderRepository, sessionKeyTag: String): Void? {
        return suspendCancellableCoroutine { continuation ->
            Log.d(TAG, "updateOriginalSessionKey")
            val properties: MutableMap<String, String> = HashMap()
            properties["API_originalSessionKey"] = sessionKeyTag
            binderInteractor.updateProperties(properties, object : Callback<Void?> {
                override fun onCompleted(result: Void?) {
                    Log.d(TAG, "updateOriginalSessionKey onCompleted")
                    // On success, ownerName becomes this meet's meetTag, the value that
                    // fetchAllMeetsHasSameMeetTag later uses to find related meets.
                    ownerName = mMeet.meetTag
                    continuation.resume(result, null)
                }

                override fun onError(error: Int, message: String) {
                    Log.d(TAG, "updateOriginalSessionKey onError {}", message)
                    continuation.resume(null, null)
                }
            })
        }
    }


    private suspend fun deleteNormalMeetNew(meet: Binder2): Void? {
        return suspendCancellableCoroutine { continuation ->
            Log.d(TAG, "deleteNormalMeetNew $meet")
            // A meet that has started or ended is left in place, and the call resumes at once with
            // null.
            if (meet.isMeetStarted || meet.isMeetEnded) {
                Log.d(TAG, "deleteNormalMeetNew meet.isMeetStarted || meet.isMeetEnded")
                continuation.resume(null, null)
                return@suspendCancellableCoroutine
            }
            // getMeeting is the repository's DELETE_USERBOARD (deleteMeeting is an RSVP update)
            meetRepository.getMeeting(meet, object : Callback<Binder2?> {
                override fun onCompleted(response: Binder2?) {
                    continuation.resume(null, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    continuation.resume(null, null)
                }
            })
        }
    }

    private suspend fun fetchAllMeetsHasSameMeetTag(): Collection<Binder2>? {
        return suspendCancellableCoroutine { continuation ->
            if (!StringUtils.isEmpty(ownerName)) {
                Log.d(TAG, "fetchAllMeetsHasSameMeetTag")
                meetRepository.fetchMeetingsByUser(ownerName, object : Callback<Collection<Binder2>> {
                    override fun onCompleted(response: Collection<Binder2>?) {
                        continuation.resume(response, null)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        continuation.resume(null, null)
                    }
                })
            } else {
                continuation.resume(null, null)
            }
        }
    }

    private suspend fun setUserRemindNew(interval: Long): Void? {
        return suspendCancellableCoroutine { continuation ->
            Log.d(TAG, "setUserRemindNew $interval")
            // The reminder is always set on mMeet. Success and error both resume the caller.
            meetRepository.createMeetReminder(mMeet, interval, object : Callback<Void?> {
                override fun onCompleted(response: Void?) {
                    continuation.resume(response, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    continuation.resume(null, null)
                }
            })
        }
    }

    private suspend fun scheduleMeetNew(meetInfo: MeetInfo): Binder2? {
        return suspendCancellableCoroutine { cont ->
            Log.d(TAG, "scheduleMeetNew")
            // The duration is end minus start in milliseconds. When MeetUtil.isEmpty reports it
            // empty, no meeting is created and null is returned, so
            // updateRecurringMeetInfoWithTypeThis skips tagging and inviting.
            val duration = meetInfo.endTime.time - meetInfo.startTime.time
            if (MeetUtil.isEmpty(duration)) { cont.resume(null, null); return@suspendCancellableCoroutine }
            val properties: MutableMap<String, String> = HashMap()
            // Each property is added only when it applies, with the value "1". Video is disabled
            // whenever the ACL manager reports video as off.
            if (!MepCoreManager.getInstance().aclManager.isVideoEnabled) {
                Log.d(TAG, "schedule: video disabled")
                properties["API_disable_video"] = "1"
            }
            if (meetInfo.isHostVideoOn) {
                properties["API_host_video_on"] = "1"
            }
            if (meetInfo.isParticipantVideoOn) {
                properties["API_participant_video_on"] = "1"
            }
            if (meetInfo.isMuteOnEntry) {
                properties["API_mute_participants_upon_entry"] = "1"
            }
            // The new meet takes the original session key from the loaded snapshot.
            val sessionKeyTag = mBinder.originalSessionKey
            properties["API_originalSessionKey"] = sessionKeyTag
            // mMeet's meetTag is passed along. When join-before-host is on, mMeet's hostId is
            // passed as well; otherwise that argument is null.
            meetRepository.createMeeting(
                meetInfo.title,
                meetInfo.startTime.time,
                meetInfo.endTime.time,
                meetInfo.timeZone,
                null,
                meetInfo.location,
                meetInfo.isRecordingEnabled,
                meetInfo.rrule,
                meetInfo.repeatInterval,
                meetInfo.isRecordingEnabled,
                meetInfo.isAllowJoinBeforeHost,
                meetInfo.isWaitingRoomEnabled,
                meetInfo.maxParticipants,
                properties,
                mMeet.meetTag,
                true,
                if (meetInfo.isAllowJoinBeforeHost) mMeet.hostId else null,
                meetInfo.binderId,
                null,
                object : Callback<Binder2> {
                    override fun onCompleted(response: Binder2?) {
                        cont.resume(response, null)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        cont.resume(null, null)
                    }
                }
            )
        }
    }

    private fun buildMeetInfo(meet: Binder2): MeetInfo {
        // Does the reverse of buildMeetInfoChanges: it copies the meet's current settings into a
        // new MeetInfo, except the reset-accept state, which comes from the snapshot. binderId and
        // maxParticipants are not set here.
        val meetInfo = MeetInfo().apply {
            setTitle(meet.title)
            setLocation(meet.location)
            setStartTime(Date(meet.startTime))
            setEndTime(Date(meet.endTime))
            setRrule(meet.rrule)
            setTimeZone(meet.timeZone)
            setMeetDescription(meet.meetDescription)
            setHostVideoOn(meet.isHostVideoOn)
            setParticipantVideoOn(meet.isParticipantVideoOn)
            setResetAcceptState(meetBinder.isResetAcceptState)
            setRepeatInterval(meet.repeatInterval)
            setMuteOnEntry(meet.isMuteOnEntry)
            setWaitingRoomEnabled(meet.isWaitingRoomEnabled)
            setAllowJoinBeforeHost(meet.isAllowJoinBeforeHost)
            setRecordingEnabled(meet.isRecordingEnabled)
        }
        return meetInfo
    }


}
