/*
 * Builds the data for a meeting-request step and looks up free time slots for its invitees.
 * prepareMeetRequest is the entry point: it fills MeetInputData from a template transaction, a
 * draft or account defaults, or reconciles contacts already filled in. It then calls inviteUsers
 * and queryTimeSlots directly, or through inviteParticipants, whose coroutine resolves ids, roles,
 * emails and phones before calling both. Observers get results through queryState and
 * contactCount, and timeSlots is written from the fetch callback. updateMeetRequestData turns the
 * input back into meetRequest (minutes and days become milliseconds), whose JSON the customData
 * getter returns and stores in options.customData.
 */
package app.scheduler

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.callbacks.CompletionRule
import app.callbacks.WaitingRoomAudience
import contact.ContactInfo
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.meet.parseMeetRequest
import app.model2.BoardUser
import app.model2.GroupMember
import app.model2.Transaction
import app.model2.User
import app.model2.WorkflowRole
import app.step.ActionStep
import app.util2.DisplayNameUtils
import app.util2.UserCapUtil
import app.util2.WorkflowUtil
import app.workspace.MepCoreManager
import com.google.gson.Gson
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.binder.ui.action.updateStepActions
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Tag for the debug log calls in this view model.
 */
private const val TAG = "MeetRequestViewModel"

class MeetRequestViewModel : TransactionViewModel() {

    /**
     * When true, getRequestTitle never replaces an empty title with options.defaultName.
     */
    private var defaultNameDisabled = false
    /**
     * Set by queryTimeSlots when any platform contact id is a workflow variable reference;
     * setUnresolved can override it until the next query.
     */
    private var unresolvedIds = false

    /**
     * Last list from fetchTimeSlots; set to null when ids are unresolved, but left as it was on
     * HIDE.
     */
    var timeSlots: List<TimeSlot>? = null

    /**
     * Set with postValue because it is written from a coroutine and from fetch callbacks.
     */
    val queryState = MutableLiveData<TimeSlotQueryState>()

    /**
     * Used by inviteUsers to load user records in batches.
     */
    private val userService = MepCoreManager.getInstance().presenceManager

    /**
     * Null until updateMeetRequestData first runs; while null, customData falls back to the base
     * class value.
     */
    private var meetRequest: MeetRequest? = null

    /**
     * Always posted as 1 after each successful batch load, so the value carries only the fact that
     * a batch finished.
     */
    val contactCount = MutableLiveData<Int>()

    /**
     * A duration of 0 marks input that is not filled yet; prepareMeetRequest branches on it and
     * may replace the whole object.
     */
    var meetInputData = MeetInputData()
        private set

    init {
        this.options.pageSize = 40
        this.options.completionRule = CompletionRule.ANYONE
    }

    /**
     * The host is the owner of the base class's tempBinder.
     */
    fun getHost(): User {
        return tempBinder.owner
    }

    /**
     * For example, a new request with no title returns an empty string, and a draft with no title
     * returns options.defaultName, or an empty string when that is null.
     */
    fun getRequestTitle(): String {
        var title = meetInputData.details?.title ?: ""

        if (title.isEmpty() && !defaultNameDisabled) {
            title = if (draft != null || isTemplateMode || isDirty || options.isReadOnly) {
                options.defaultName ?: ""
            } else ""
        }

        return title
    }

    fun isUnresolved(): Boolean {
        return unresolvedIds
    }

    fun setUnresolved(isUnresolved: Boolean) {
        unresolvedIds = isUnresolved
    }

    /**
     * disable use default name without title
     */
    fun setDefaultNameDisabled(disabled: Boolean) {
        defaultNameDisabled = disabled
    }

    /**
     * Template mode with no duration yet reads the transaction's stored request; no duration
     * outside template mode builds from the draft or from defaults; a set duration means the input
     * exists and only contacts and hosts are refreshed. The template path starts invites and slot
     * queries only when the stored request has participants.
     */
    fun prepareMeetRequest() {
        if (isTemplateMode && meetInputData.duration == 0) {
            (transaction)?.let {
                // Stored duration and days are in milliseconds; for example, 1,800,000 ms becomes
                // 30 minutes and 2,592,000,000 ms becomes 30 days.
                val metActionData = parseMeetRequest(it.customData)
                meetInputData.details = metActionData.details
                meetInputData.details?.let { d ->
                    if (d.waitingRoom == true && d.audience == null)
                        d.audience = WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUESTS.name
                }
                meetInputData.duration = (metActionData.duration / TimeUnit.MINUTES.toMillis(1)).toInt()
                meetInputData.days = (metActionData.days / TimeUnit.DAYS.toMillis(1)).toInt()
                meetInputData.owner = getHost()
                // Contacts start empty here; inviteParticipants adds the owner only when the owner
                // is the stored host.
                meetInputData.contacts = ArrayList()

                // Hosts are the users of the current members; members with no user are skipped.
                meetInputData.hosts = members
                    .filter { member ->
                        member.user != null
                    }
                    .map { member ->
                        member.user!!
                    }.toMutableList()

                metActionData.participants?.let {
                    // When the stored request has no host, the first host is used, so at least one
                    // member must have a user.
                    val hostId: String = metActionData.host?.userId
                        ?: meetInputData.hosts?.get(0)!!.userId
                    this@MeetRequestViewModel.inviteParticipants(hostId, it)
                }
            }
        } else {
            if (meetInputData.duration == 0) {
                // A fresh object, so nothing from earlier input survives.
                meetInputData = MeetInputData()

                if (draft != null) {
                    (draft as Transaction).let {
                        val metActionData = parseMeetRequest(it.customData)
                        meetInputData.details = (metActionData.details)
                        meetInputData.details?.let { d ->
                            if (d.waitingRoom == true && d.audience == null)
                                d.audience = WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUESTS.name
                        }
                        meetInputData.duration = (metActionData.duration / TimeUnit.MINUTES.toMillis(1)).toInt()
                        meetInputData.days = (metActionData.days / TimeUnit.DAYS.toMillis(1)).toInt()
                    }
                } else {
                    meetInputData.details = MeetRequest.MeetRequestDetails()
                    meetInputData.details?.run {
                        // Telephony wins over VoIP; with neither allowed, the meeting uses a
                        // waiting room for guests.
                        if (MepCoreManager.getInstance().accountManager.currentAccount.isTelephonyAllowed) {
                            telephony = true
                        } else if (MepCoreManager.getInstance().accountManager.currentAccount.isVoipAllowed) {
                            voip = true
                        } else { // no PSTN, no VOIP means waiting-room
                            waitingRoom = true
                            audience = WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUESTS.name
                        }
                    }
                    // Defaults: a 30-minute meeting, searched over the next 30 days.
                    meetInputData.duration = 30
                    meetInputData.days = 30
                }
                meetInputData.owner = getHost()
                meetInputData.host = meetInputData.owner
                meetInputData.contacts = ArrayList()
                // The host is always the first contact in a newly built input.
                meetInputData.contacts!!.add(ContactInfo.fromUserObject(meetInputData.host))

                members
                    .filter { member ->
                        member.user != null
                    }
                    .map { member ->
                        member.user!!
                    }.toMutableList().also {
                        meetInputData.hosts = it
                    }

            } else {
                // Removes at most one contact per call (the loop breaks), and only when it is a
                // host, is not the chosen host, and is missing from the participants of a
                // meetRequest that has a participant list.
                meetInputData.hosts?.let { meetHostList ->
                    meetInputData.contacts?.let {
                        val iterator = it.iterator()
                        while (iterator.hasNext()) {
                            val contact = iterator.next()
                            if (meetHostList.map { host -> host.userId }.contains(contact.userId)) {
                                if (contact.userId != meetInputData.host?.userId) {
                                    val requestParticipants = meetRequest?.participants
                                    if (requestParticipants != null &&
                                        requestParticipants.none { participant -> participant.userId == contact.userId }) {
                                        iterator.remove()
                                        break
                                    }
                                }
                            }
                        }
                    }
                }

                // Rebuilt from the current members.
                meetInputData.hosts = members
                    .filter { member ->
                        member.user != null
                    }
                    .map { member ->
                        member.user!!
                    }.toMutableList()

                val contactInfoList: MutableList<ContactInfo<*>> = ArrayList()
                meetInputData.hosts?.let { l ->
                    l.forEach { u ->
                        contactInfoList.add(ContactInfo(u))
                    }
                }

                // Drops email and phone contacts whose address matches one of the host users.
                removeDuplicateContacts(contactInfoList)
            }

            // Both run on the final contact list of either non-template path.
            inviteUsers(meetInputData.allContacts)

            queryTimeSlots()

        }
    }

    /**
     * Needs both the organization flag and the ACL permission.
     */
    fun canCreateMeetRequest(): Boolean {
        return MyProfileInteractorImpl.getInstance().organization.isMeetRoomEnabled &&
                MepCoreManager.getInstance().aclManager.isMeetRequestAllowed
    }

    /**
     * Reads this view model's transaction, not the receiver; the result is true when meetRequest
     * and the parsed stored request are not equal by !=.
     */
    override fun Transaction.isCustomDataChanged(): Boolean {
        return (meetRequest !=
                this@MeetRequestViewModel.transaction?.let {
                    parseMeetRequest(it.customData)
                })
    }

    fun canEditMeetRequest(): Boolean {
        return MyProfileInteractorImpl.getInstance().organization.isMeetRoomEnabled &&
                MepCoreManager.getInstance().aclManager.isMeetRequestEditAllowed
    }

    fun queryTimeSlots() {
        Log.d(TAG, "queryMeetRequestTimeSlots: ")
        viewModelScope.launch {
            // The search window starts two hours from now.
            val tmpStartTime = Calendar.getInstance().timeInMillis +
                    TimeUnit.HOURS.toMillis(2)// at least +2 hours
            // The end is moved to 23:59:59.999 local time of its day; for example, starting at
            // 12:00 on day 1 with 30 days ends at 23:59:59.999 on day 31.
            val tmpEndTime = tmpStartTime +
                    meetInputData.days * TimeUnit.DAYS.toMillis(1)

            val calendar = Calendar.getInstance()
            calendar.timeInMillis = tmpEndTime
            calendar[Calendar.HOUR_OF_DAY] = 23
            calendar[Calendar.MINUTE] = 59
            calendar[Calendar.SECOND] = 59
            calendar[Calendar.MILLISECOND] = 999
            val endTime = calendar.timeInMillis

            Log.d(TAG, "tmpEndTime=$tmpEndTime, endTime=$endTime")

            // Only contacts with platform user ids are sent; email, phone and group-type board
            // user contacts are left out.
            val contactInfoUserIds = meetInputData.allContacts.filter {
                if (it.`object`is GoogleContact
                    || (it.`object`is BoardUser && (it.`object` as BoardUser).isGroupType)
                    || it.`object`is LocalContact
                ) {
                    return@filter false
                }
                true
            }.map {
                return@map it.userId
            }

            // Counts every contact, including those left out above; for example, the host plus one
            // email contact gives 2, so the query runs with only the host's id.
            val size = meetInputData.allContacts.size
            // Caps the group at 10; a session maximum of 0 also gives 10, and a maximum of 6 gives
            // 6.
            val maxTimeSlotUserCount = if (UserCapUtil.getSessionUsersMax().toInt() == 0)
                10
            else
                min(10, UserCapUtil.getSessionUsersMax().toInt())

            unresolvedIds =
                contactInfoUserIds.isNotEmpty() && contactInfoUserIds.find { id ->
                    WorkflowUtil.isVariableReference(id)
                } != null

            // With a cap of 10, one contact or eleven contacts hide the slot picker.
            if (size <= 1 || size > maxTimeSlotUserCount
            ) {
                queryState.postValue(TimeSlotQueryState.HIDE)
            } else {
                // Unresolved variable ids cannot be queried, so old slots are cleared and no fetch
                // runs.
                if (unresolvedIds) {
                    timeSlots = null
                    queryState.postValue(TimeSlotQueryState.NONEEDQUERY)
                } else {
                    queryState.postValue(TimeSlotQueryState.QUERYING)

                    // Duration goes from minutes to milliseconds, for example 30 becomes
                    // 1,800,000.
                    fetchTimeSlots(
                        viewModelScope,
                        contactInfoUserIds,
                        tmpStartTime,
                        endTime,
                        meetInputData.duration.toLong() * TimeUnit.MINUTES.toMillis(1), {
                            // An empty result is reported as FAILED, the same as an error.
                            timeSlots = it
                            queryState.postValue(
                                if (timeSlots.isNullOrEmpty())
                                    TimeSlotQueryState.FAILED
                                else TimeSlotQueryState.SUCCESS
                            )
                        }, { _, _ ->
                            queryState.postValue(TimeSlotQueryState.FAILED)
                        })
                }
            }

        }
    }

    /**
     * Only non-deleted User contacts are loaded; a null or empty list does nothing.
     */
    fun inviteUsers(contactInfoList: List<ContactInfo<*>>?) {
        if (contactInfoList != null && contactInfoList.isNotEmpty()) {
            val contactList: MutableList<User> = ArrayList()

            contactInfoList.forEach {
                if (it.`object` is User) {
                    val user = it.`object` as User
                    if (user.isDeleted) {
                        return@forEach
                    }
                    contactList.add(user)
                }
            }

            // users are loaded in batches of 500
            val size = contactList.size
            var fromIndex = 0
            // For example, 1,200 users load as 0–500, 500–1000 and 1000–1200, which is three calls
            // and up to three contactCount posts.
            while (fromIndex < size) {
                val toIndex = min(size, fromIndex + 500)
                userService.loadUsers(contactList.subList(fromIndex, toIndex), object :
                    ResultCallback<Void?> {
                    override fun onSuccess(response: Void?) {
                        contactCount.postValue(1)
                    }

                    // Errors are ignored and post nothing.
                    override fun onError(errorCode: Int, errorMessage: String) {
                    }
                })
                fromIndex += 500
            }
        }
    }

    /**
     * Turns the callback lookup into a suspend call; on error it resumes with null, so callers add
     * no users.
     */
    private suspend fun queryUserObjectsByIds(userIds: List<String>): List<GroupMember>? {
        return suspendCancellableCoroutine { continuation ->
            MepCoreManager.getInstance().groupStore.getGroupInfosAsync(
                userIds,
                object : ResultCallback<List<GroupMember>> {
                    override fun onSuccess(result: List<GroupMember>) {
                        continuation.resume(result, null)
                    }

                    override fun onError(errCode: Int, errMessage: String) {
                        continuation.resume(null, null)
                    }
                })
        }
    }

    /**
     * Sorts stored participants into workflow variable references and plain user ids, settles the
     * host, then resolves everything in a coroutine and appends the results to contacts. Because
     * of the coroutine, contacts keep growing after prepareMeetRequest returns.
     */
    private fun inviteParticipants(
        hostId: String,
        participants: List<MeetRequest.MeetRequestParticipant>
    ) {
        val participantIds = participants.map {
            it.userId
        }.filterNotNull().filter {
            it.isNotEmpty()
        }

        // The first part holds variable references and the second (below) holds plain ids.
        val varRefAddresses = participantIds.partition { idOrVariable ->
            WorkflowUtil.isVariableReference(
                idOrVariable
            )
        }.first.toMutableList()

        val singleAddresses = participantIds.partition { idOrVariable ->
            WorkflowUtil.isVariableReference(
                idOrVariable
            )
        }.second.toMutableList()

        var mepRole: WorkflowRole? = null
        // meetInputData.owner must be set before this call, as prepareMeetRequest does.
        if (meetInputData.owner!!.userId != hostId) {
            if (WorkflowUtil.isVariableReference(hostId)) { // the host is a variable
                // A variable host maps to the first workflow role whose name appears in the
                // reference; it stays null if none matches.
                mepRole = workflow?.roles?.find {
                    hostId.contains(it.roleName)
                }
            } else {
                // A plain host id is resolved with the other ids so the loop below can match it
                // and set it as host.
                singleAddresses.add(hostId)
            }
        } else { // the host is me
            meetInputData.host = meetInputData.owner
            // The owner becomes host and contact at once; other hosts are set only if their lookup
            // succeeds.
            meetInputData.contacts!!.add(ContactInfo.fromUserObject(meetInputData.host))
        }

        val emails = participants.map {
            it.email
        }.filterNotNull().filter {
            it.isNotEmpty()
        }
        val phones = participants.map {
            it.phone
        }.filterNotNull().filter {
            it.isNotEmpty()
        }

        viewModelScope.launch {
            val inviteeObjects = mutableListOf<User>()

            mepRole?.let {
                inviteeObjects.add(it)
            }
            // References that match no role are skipped.
            varRefAddresses.forEach {
                inviteeObjects.add(workflow?.roles?.find { role ->
                    it.contains(role.roleName)
                } ?: return@forEach)
            }
            if (singleAddresses.isNotEmpty()) {
                // With meet rooms enabled, one remote lookup resolves all ids; otherwise each id
                // is tried locally as group info, then group member, then user, and the first
                // non-null result wins.
                if (MyProfileInteractorImpl.getInstance().organization.isMeetRoomEnabled) {
                    queryUserObjectsByIds(
                        singleAddresses
                    )?.let { users ->
                        inviteeObjects.addAll(users)
                    }
                } else {
                    singleAddresses.forEach { id ->
                        val user =  MepCoreManager.getInstance().groupStore.getGroupInfo(id)?:MepCoreManager.getInstance().groupStore.getGroupMember(id)?:MepCoreManager.getInstance().groupStore.getUser(id)
                        user?.let {
                            inviteeObjects.add(it)
                        }
                    }
                }
            }

            // WorkflowRole is added to a User list, so roles can be the host and contacts too;
            // contacts are kept unique by userId.
            inviteeObjects.forEach { inviteeObject ->
                if (inviteeObject.userId == hostId) {
                    meetInputData.host = inviteeObject
                }

                meetInputData.contacts?.let { contacts ->
                    if (contacts.none { contact ->
                            contact.userId == inviteeObject.userId
                        }) {
                        contacts.add(ContactInfo.fromUserObject(inviteeObject))
                    }
                }
            }

            // Emails that belong to a host user are skipped; others become email contacts without
            // checking existing contacts, and nothing is added when hosts is null.
            emails.forEach { email ->
                meetInputData.hosts?.let { hosts ->
                    if (!hosts.map { it.email }.contains(email)) {
                        meetInputData.contacts!!.add(
                            ContactInfo.fromGoogleContact(
                                GoogleContact().apply {
                                    this.email = email
                                }
                            )
                        )
                    }
                }
            }
            // Phones follow the same rule as emails, compared with each host's phoneNumber.
            phones.forEach { phone ->
                meetInputData.hosts?.let { hosts ->
                    if (!hosts.map { it.phoneNumber }.contains(phone)) {
                        meetInputData.contacts!!.add(
                            ContactInfo.fromLocalContact(
                                LocalContact().apply {
                                    phoneNum = phone
                                }
                            )
                        )
                    }
                }
            }

            // Run again so loading and the slot query see the resolved contacts.
            inviteUsers(meetInputData.allContacts)
            queryTimeSlots()
        }
    }

    /**
     * Removes from meetInputData.contacts, not from the argument, any email or phone contact whose
     * address matches a User in the given list; User contacts are always kept.
     */
    fun removeDuplicateContacts(contacts: List<ContactInfo<*>>) {
        val iterator = meetInputData.contacts?.iterator()
        if (iterator != null) {
            while (iterator.hasNext()) {
                val contact = iterator.next()

                when (contact.`object`) {
                    is GoogleContact -> {
                        if (contacts.any { c ->
                                c.`object` is User &&
                                        (c.`object` as User).email == (contact.`object` as GoogleContact).email
                            }) {
                            iterator.remove()
                        }
                    }
                    is LocalContact -> {
                        if (contacts.any { c ->
                                c.`object` is User &&
                                        (c.`object` as User).phoneNumber == (contact.`object` as LocalContact).phoneNum
                            }) {
                            iterator.remove()
                        }
                    }
                }
            }
        }
    }

    /**
     * Reuses one meetRequest, clearing and refilling its participants on each call.
     */
    fun updateMeetRequestData() {
        if (meetRequest == null) {
            meetRequest = MeetRequest()
        }

        meetRequest!!.apply {
            // Minutes and days go back to milliseconds; for example, 30 minutes is 1,800,000 ms.
            // hosts must be set before this runs.
            duration = meetInputData.duration.toLong() * TimeUnit.MINUTES.toMillis(1)
            days = meetInputData.days.toLong() * TimeUnit.DAYS.toMillis(1)

            // The host is only overwritten when one is set.
            meetInputData.host?.let { h ->
                host = MeetRequest.MeetRequestParticipant(
                    userId = h.userId,
                    displayName = DisplayNameUtils.getContactName(h)
                )
            }

            details = meetInputData.details

            participants = participants ?: mutableListOf()
            participants!!.clear()

            val removed = mutableListOf<ContactInfo<*>>()
            // The chosen host and all hosts are left out of participants; BoardUser hosts match by
            // identifier. For example, host A, hosts A and B, and contacts A, C and an email x
            // give participants C and x.
            meetInputData.allContacts.forEach { contact ->
                if (meetInputData.host?.let { h -> h.userId == contact.userId } == true ||
                    meetInputData.hosts!!.map {
                        if (it is BoardUser) it.identifier else it.userId
                    }.contains(contact.userId)) {
                    return@forEach
                }
                removed.add(contact)
            }

            val contactList = removed
            for (contact in contactList) {
                // Contacts of any other type are dropped.
                when (val user = contact.`object`) {
                    is User -> {
                        participants!!.add(
                            MeetRequest.MeetRequestParticipant(user.userId, DisplayNameUtils.getContactName(user))
                        )
                    }
                    is GoogleContact -> {
                        participants!!.add(
                            MeetRequest.MeetRequestParticipant(email = user.email)
                        )
                    }
                    is LocalContact -> {
                        participants!!.add(
                            MeetRequest.MeetRequestParticipant(phone = user.phoneNum)
                        )
                    }
                }
            }
        }

        // Stores the JSON from the customData getter.
        options.customData = customData
    }

    /**
     * Adds one confirm button through updateStepActions.
     */
    override fun reloadData() {
        Log.d(TAG, "generateSteps: ")

        updateStepActions {
            it.add(ConfirmButtonFactory.createConfirmButton())
        }
    }

    /**
     * Builds a new step holding a confirm button on every access.
     */
    override val actionTemplate: ActionStep
        get() {
            return ActionStep().apply {
                actions.add(ConfirmButtonFactory.createConfirmButton())
            }
        }

    /**
     * Wraps Gson's JSON of meetRequest under a "meetRequest" key, for example
     * {"meetRequest":{...}}.
     */
    override val customData: String
        get() {
            return meetRequest?.let {
                val jsonObject = JSONObject()
                jsonObject.put("meetRequest", JSONObject(Gson().toJson(it)))
                jsonObject.toString()
            } ?: super.customData
        }

    /**
     * Each call builds a new StepAction, so no steps share an instance.
     */
    companion object ConfirmButtonFactory {
        fun createConfirmButton(): Transaction.StepAction {
            return Transaction.StepAction(
                "Button1",
                "branding",
                "Confirm",
                "this is payload field",
                "Confirmed",
                false,
                false,
                false,
                "ACTION_TYPE_CONFIRM"
            )
        }
    }
}
