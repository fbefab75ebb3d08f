/*
 * Builds the participant and scheduling data for a meeting-request transaction and passes it to
 * the contract's view through onMeetDataReady. queryMeetRequestInfo collects participant ids from
 * the request host, the step assignees and the request participants, and can remap them through
 * workflow role arguments. It then launches a coroutine that branches on the transaction status
 * code. Status 10 resolves the ids into contacts with queryUserObjectByIds and can follow up with
 * calendar time slots. Status 30 fetches the existing meeting. Callback APIs are bridged into
 * suspend calls, and id resolution falls back from group data to board users to local contacts,
 * skipping deleted board members.
 */
package app.action.api

import org.parceler.Parcels
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import app.meet.parseMeetRequest
import app.interactor.Callback2
import app.core.UserActions
import app.interactor.MyProfileInteractorImpl as ProfileInteractor
import app.interactor.ResultCallback
import app.model2.BaseObject
import app.model2.Board
import app.model2.BoardUser
import app.model2.GroupMember
import app.model2.User
import app.model2.UserBinder
import app.model2.UserTeam
import app.model2.WorkflowRole
import app.scheduler.CalendarRepository
import app.scheduler.MeetRequest
import app.scheduler.TimeSlot
import app.evreza.StepViews
import app.util.StringUtils
import app.util2.WorkflowUtil
import app.workspace.MepCoreManager
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.util.Log
import contact.ContactInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.ArrayList
import java.util.Calendar

private const val TAG = "TransactionContractUtil"

/**
 * 过滤掉已经删除的成员
 */
suspend fun TransactionContract<SelectionListener>.filterValidUserIds(
    userIds : List<String>,
    binderObject : Board?
) : List<String> {
    // A null board gives no deleted-member list to check against, so the ids pass through
    // unchanged and in their original order.
    return if (binderObject == null){
        userIds
    } else {
        filterOutDeletedMembers(binderObject, userIds)
    }
}

/**
 * Returns the board's users whose id is in unfindIds, in board order, or an empty list when the
 * board has no user list. Callers compare the size of the result with unfindIds to decide whether
 * more fallback is needed.
 */
private fun findMembersByIds(binderObject : Board, unfindIds : List<String>): List<User> {
    val members = mutableListOf<User>()
    val users = binderObject.users?.filter { user ->
        unfindIds.contains(user.userId)
    }
    if (users != null) {
        members.addAll(users)
    }
    return members
}

/**
 * Resolves group members through the async group store. A failure resumes with null instead of
 * throwing, so callers treat it as no users found.
 */
private suspend fun queryUsersByIds(userIds : List<String>): List<GroupMember>? {
    return suspendCancellableCoroutine { cont ->
        MepCoreManager.getInstance().groupStore.getGroupInfosAsync(userIds, object : ResultCallback<List<GroupMember>> {
            override fun onSuccess(members : List<GroupMember>) {
                cont.resume(members, null)
            }
            override fun onFailure(errorCode: Int, errorMsg: String) {
                cont.resume(null, null)
            }
        })
    }
}

/**
 * 根据meetId查询会议
 */
private suspend fun TransactionContract<SelectionListener>.queryMeetByMeetId(meetId: String): MeetQueryResult {
    return suspendCancellableCoroutine { cont ->
        UserActions.fetchContact(meetId, object : Callback2<UserBinder> {
            override fun onSuccess(meet: UserBinder?) {
                Log.d(TAG, "queryMeetByMeetId: completed")
                cont.resume(MeetQueryResult(meet), null)
            }

            override fun onFailure(errorCode: Int, errorMsg: String) {
                Log.e(TAG, "queryMeetByMeetId: errorCode={}, errorMsg={}", errorCode, errorMsg)
                // Error code 7 resumes with true as the second MeetQueryResult argument, and any
                // other error resumes with false. No failure throws; each yields a result with a
                // null meet.
                if (errorCode == 7){
                    cont.resume(MeetQueryResult(null, true), null)
                } else {
                    cont.resume(MeetQueryResult(null, false), null)
                }
            }
        })
    }
}

/**
 * Flow type 100 reports to the view synchronously and returns. Other flow types report from a
 * coroutine on coroutineScope, but only for status codes 10 and 30; any other status code reports
 * nothing.
 */
fun TransactionContract<SelectionListener>.queryMeetRequestInfo(
    coroutineScope: CoroutineScope,
    flowType: Int,
    arguments: Bundle
) {
    // Requires transaction and its customData to be present; the !! throws otherwise.
    val meetRequest = parseMeetRequest(transaction!!.customData)
    // Holds ordered, de-duplicated ids: the host first, then non-group step assignees in step
    // order, then request participants. Blank host and participant ids are skipped, but assignee
    // ids are not checked for blankness.
    val participantIds = ArrayList<String>()
    // Holds the last group-type step assignee. In flow type 101 it can be replaced by a UserTeam
    // taken from the assigned roles. It is later inserted into the contact list and checked for
    // the current user's team membership.
    var userTeam: BaseObject? = null
    val hostId = meetRequest.host?.userId
    if (!hostId.isNullOrEmpty()) {
        participantIds.add(hostId)
    }
    val userSelfId = ProfileInteractor.getInstance().currentUser.userId
    val steps = transaction.steps
    // The starting value of isScheduleRequest for status 10; it is true when any step's assignee
    // is active.
    val isInProgress = steps.any { step ->
        StepViews.isAssigneeActive(step.assignee)
    }
    // Reflects only the last non-group step, because each such step overwrites it. With flow type
    // 102 it makes the request a reply request.
    var teamAssignee = false
    transaction.steps.onEach { step ->
        val assignee = step.assignee
        if (assignee.isGroupType){
            userTeam = assignee
        } else {
            val assigneeId = assignee.userId
            if (!participantIds.contains(assigneeId)) {
                participantIds.add(assigneeId)
            }
            teamAssignee = assignee.isFromTeam
        }
    }
    val participants = meetRequest.participants
    participants?.forEach { participantsItem ->
        val id = participantsItem.userId ?: ""
        if (id.isNotEmpty() && !participantIds.contains(id)) {
            participantIds.add(id)
        }
    }
    // Maps each participant id to the first role label whose key is a substring of the id; ids
    // with no matching key are dropped. Example: labels {"r1": "Buyer"} and ids ["x", "id_r1"]
    // give a single WorkflowRole("r1", "Buyer").
    if (flowType == 100) {
        val roleLabelsParcel: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
            arguments.getParcelable("workflow_role_labels", Parcelable::class.java)
        } else {
            arguments.getParcelable("workflow_role_labels")
        }
        // Only the Map type is checked at runtime by this cast; the key and value types are not
        // verified.
        val roleLabels = Parcels.unwrap(roleLabelsParcel) as Map<String, String>?
        val workflowParticipants = participantIds.mapNotNull { participantsItem ->
            var contactInfo: ContactInfo<*>? = null
            if (roleLabels != null) {
                // 取第一个匹配的角色
                for (key in roleLabels.keys) {
                    if (!StringUtils.isEmpty(participantsItem) && participantsItem.contains(key)) {
                        val contact = WorkflowRole(key, roleLabels[key]!!, null)
                        contactInfo = ContactInfo.wrap(contact)
                        break
                    }
                }
            }
            contactInfo
        }
        view.onMeetDataReady(
            meetRequest,
            null,
            null,
            false,
            false,
            workflowParticipants,
            true,
            false)
        return
    } else if (flowType == 101) {
        val assignedRolesParcel: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
            arguments.getParcelable("workflow_assigned_roles", Parcelable::class.java)
        } else {
            arguments.getParcelable("workflow_assigned_roles")
        }
        val contactInfos = Parcels.unwrap(assignedRolesParcel) as Map<String, ContactInfo<*>>?
        val userIds = ArrayList<String>()
        participantIds.forEach { participantsItem ->
            var roleUserId: String? = null
            if (contactInfos != null) {
                contactInfos.keys.forEach {
                    if (participantsItem.contains(it)) {
                        val info = contactInfos[it]
                        if (info != null) {
                            if (info.data is UserTeam) {
                                userTeam = info.data as UserTeam
                            } else {
                                roleUserId = info.userId
                            }
                        }
                    }
                }
            }
            if (!roleUserId.isNullOrEmpty()) {
                userIds.add(roleUserId!!)
            } else {
                userIds.add(participantsItem)
            }
        }
        // Refills the list in place, because participantIds is a val that the coroutine below
        // captures.
        participantIds.clear()
        participantIds.addAll(userIds)
    }

    // 当前用户不在参与者中
    var isUserSelfExcluded = false
    // Checked after the flow type 101 remapping, so a role resolved to the current user counts as
    // included. Adding the current user as a team member further down does not change this flag.
    if (!participantIds.contains(userSelfId)) {
        isUserSelfExcluded = true
    }

    // Runs after this function returns. participantIds and userTeam are captured and are still
    // mutated inside the coroutine.
    coroutineScope.launch {
        val workflow = transaction.statusCode

        when (workflow) {
            10 -> {
                // 判断任务的审批人是否有流程变量
                val reqCalendarInfos = participantIds.filter {
                    WorkflowUtil.isVariableReference(it)
                }
                // Moves variable-reference ids out of participantIds, so they are neither resolved
                // as users nor queried for calendars. Further down they are matched to workflow
                // roles instead.
                participantIds.removeAll(reqCalendarInfos)
                // 判断发起人是否是流程变量
                var isHost = false
                meetRequest.host?.userId?.let { id ->
                    isHost = WorkflowUtil.isVariableReference(id)
                }
                // 判断是否有处于激活中的任务节点
                var isScheduleRequest = isInProgress

                val latestWorkflow = binder.lastWorkflow
                // Scheduling stays on only when the latest workflow has status 10, the transaction
                // is not processed in parallel, and the first step's status is not 50. When there
                // is no latest workflow, the isInProgress value is kept.
                if (latestWorkflow != null) {
                    if (latestWorkflow.status != 10
                        || transaction.isProcessInParallel()
                        || transaction.firstStep.status == 50
                    ) {
                        isScheduleRequest = false
                    }
                }
                // Forces scheduling on for flow type 101, but the reply branch below can still
                // turn it off.
                if (flowType == 101) {
                    isScheduleRequest = true
                }
                // Whenever isReplyRequest is true, scheduling is cleared. Example: flow type 101
                // with one variable-reference approver first sets isScheduleRequest true, then
                // sets isReplyRequest true and isScheduleRequest false. For flow type 102 only a
                // variable-reference host or a team assignee counts.
                val isReplyRequest = if (flowType == 102) {
                    if (isHost || teamAssignee) {
                        isScheduleRequest = false
                        true
                    } else {
                        false
                    }
                } else if (reqCalendarInfos.isEmpty()) {
                    false
                } else {
                    isScheduleRequest = false
                    true
                }
                // The list holds resolved contacts first, then workflow roles matched to
                // variable-reference ids. userTeam is then inserted at index 1 when the list is
                // non-empty, or at index 0 when it is empty.
                val contactInfoList = ArrayList<ContactInfo<*>>()
                contactInfoList.addAll(queryUserObjectByIds(meetRequest, participantIds, binder))
                val roleLabelsParcel: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                    arguments.getParcelable("workflow_role_labels", Parcelable::class.java)
                } else {
                    arguments.getParcelable("workflow_role_labels")
                }
                val roleLabels = Parcels.unwrap(roleLabelsParcel) as Map<String, String>?
                // 流程变量对应的角色
                reqCalendarInfos.forEach { reqId ->
                    binder.lastWorkflow?.let { lastWorkflow ->
                        val contact = lastWorkflow.roles.firstOrNull { reqId.contains(it.roleId) }
                        // Adds only the first role whose roleId is a substring of the variable id;
                        // unmatched ids add nothing.
                        if (contact != null) {
                            contactInfoList.add(ContactInfo.wrap(contact))
                        }
                    }
                }
                userTeam?.let {
                    val index = if (contactInfoList.isNotEmpty()) 1 else 0
                    contactInfoList.add(index, ContactInfo.wrap(it))
                }
                if (flowType == 102) {
                    // 没有名称的本地联系人使用角色名称
                    contactInfoList.forEach { info ->
                        if (info.data is LocalContact) {
                            // For flow type 102, a local contact without a name takes the label of
                            // the first roleLabelsByName key that its userId contains. The contact
                            // already in the list is changed in place.
                            val name = (info.data as LocalContact).name
                            if (name.isNullOrEmpty()) {
                                val labels = binderObject.lastWorkflow.roleLabelsByName
                                for (key in labels.keys) {
                                    val roleId = (info.data as LocalContact).userId
                                    if (!StringUtils.isEmpty(roleId) && roleId.contains(key)) {
                                        (info.data as LocalContact).name = labels[key]
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
                // This first report never carries calendar slots, and it passes the negation of
                // isScheduleRequest where the follow-up passes true. When scheduling is on, a
                // second report with the slots follows.
                view.onMeetDataReady(
                    meetRequest,
                    emptyList(),
                    null,
                    false,
                    isUserSelfExcluded,
                    contactInfoList,
                    !isScheduleRequest,
                    isReplyRequest)
                if (isScheduleRequest) {
                    val assignee = userTeam as? BoardUser
                    // When userTeam is a BoardUser that includes the current user, the current
                    // user is added so their calendar is queried too. The contacts are already
                    // built at this point, so the contact list does not change.
                    if (assignee != null && assignee.isCurrentUserInTeam && !participantIds.contains(userSelfId)) {
                        participantIds.add(userSelfId)
                    }
                    // Suspends until the calendar query returns. A failed query yields null slots,
                    // which are still reported.
                    val userTimeSlots = queryUserCalendars(this@queryMeetRequestInfo, coroutineScope, meetRequest, participantIds)
                    view.onMeetDataReady(
                        meetRequest,
                        userTimeSlots,
                        null,
                        false,
                        isUserSelfExcluded,
                        contactInfoList,
                        true,
                        isReplyRequest)
                }
            }
            30 -> {
                // Requires meeting to be present; the !! throws otherwise. An empty session key
                // skips the remote lookup and reports no meet.
                val sessionKey = meetRequest.meeting!!.sessionKey
                val result = if (StringUtils.isEmpty(sessionKey)) {
                    MeetQueryResult(null)
                } else {
                    queryMeetByMeetId(sessionKey!!)
                }
                // The user counts as excluded when no meet was loaded, or when the meet's board
                // members do not include the current user.
                isUserSelfExcluded = if (result.meet != null) {
                    result.meet?.board?.members?.find {
                        it.userId == ProfileInteractor.getInstance().currentUser.userId
                    } == null
                } else {
                    true
                }
                view?.onMeetDataReady(
                    meetRequest,
                    null,
                    result.meet,
                    result.notFound,
                    isUserSelfExcluded,
                    null,
                    true,
                    false)
                // Calls onMeetLoaded only after the view has been told, and only when the view
                // exists and a meet was found.
                if (view != null && result.meet != null) {
                    onMeetLoaded(result.meet!!)
                }
            }
            else -> {}
        }
    }
}

/**
 * 查找与会者的日程安排
 */
private suspend fun queryUserCalendars(
    contract : TransactionContract<SelectionListener>,
    coroutineScope: CoroutineScope?,
    meetResultData : MeetRequest,
    userIds : List<String>
) : List<TimeSlot>? {
    // Bridges the callback-based CalendarRepository.queryCalendars into a suspend call; the error
    // callback resumes with null.
    return suspendCancellableCoroutine { cont ->
        val startTime: Long = Calendar.getInstance().timeInMillis + (60 * 60 * 1000 * 2)
        val eventEndTime: Long = startTime + meetResultData.days
        val beginOfDay: Calendar = Calendar.getInstance()
        // Moves the end to 23:59:59.999 of the day that holds startTime plus meetResultData.days,
        // in the device's default time zone. Example: if that sum falls at 14:00 on some day,
        // endTime becomes 23:59:59.999 of that same day.
        beginOfDay.timeInMillis = eventEndTime
        beginOfDay[Calendar.HOUR_OF_DAY] = 23
        beginOfDay[Calendar.MINUTE] = 59
        beginOfDay[Calendar.SECOND] = 59
        beginOfDay[Calendar.MILLISECOND] = 999
        val endTime: Long = beginOfDay.timeInMillis
        // coroutineScope must be non-null; the !! throws otherwise. The meeting's time zone is
        // passed separately from the default-zone Calendar used above.
        CalendarRepository.queryCalendars(
            coroutineScope!!,
            userIds,
            startTime, endTime, meetResultData.timeZone,
            { userTimeSlots ->
                // 日程安排
                if (contract.transaction.statusCode == 10) {
                    cont.resume(userTimeSlots, null)
                }
            },{errorCode, errorMsg ->
                cont.resume(null, null)
            })
    }
}

/**
 * 查询与会者信息
 */
suspend fun TransactionContract<SelectionListener>.queryUserObjectByIds(
    meetResultData : MeetRequest,
    userIds : List<String>,
    binderObject : Board
) : List<ContactInfo<*>> {
    // The result holds resolved users first, then local contacts for ids that are still unresolved
    // and not deleted from the board. After those come one GoogleContact per non-empty participant
    // email and one LocalContact per non-empty participant phone.
    val userObjects = ArrayList<ContactInfo<*>>()
    val localQueryIds = ArrayList<String>()
    if (userIds.isNotEmpty()) {
        val usersByIds = mutableListOf<User>()
        // Users who are not internal resolve ids synchronously from the group store. Internal
        // users go through the async queryUsersByIds instead.
        if (!ProfileInteractor.getInstance().currentUser.isInternalUser) {
            userIds.forEach { userId ->
                val user = if (userId == ProfileInteractor.getInstance().currentUser.userId) ProfileInteractor.getInstance().currentUser
                else MepCoreManager.getInstance().groupStore.run {
                    // Takes the current user straight from the profile. Other ids try group info,
                    // then group member, then user; an id matching none is left for the fallback
                    // below.
                    getGroupInfo(userId) ?: getGroupMember(userId) ?: getUser(userId)
                }
                user?.let { usersByIds.add(user) }
            }
            // 如果查询到 部分 用户信息, 遍历查询到的成员信息, 对比查询数量, 个人群成员人数不足使用项目成员
            if (usersByIds.size < userIds.size){
                val unFindIds = userIds.filter { id ->
                    !usersByIds.map { it.userId }.contains(id)
                }
                val membersByIds = findMembersByIds(binderObject, unFindIds)
                if (membersByIds.size == unFindIds.size) {
                    usersByIds.addAll(membersByIds)
                } else {
                    // 项目成员还是找不到,就查询本地联系人
                    usersByIds.addAll(membersByIds)
                    val remainIds = unFindIds.filter { id ->
                        !membersByIds.map { it.userId }.contains(id)
                    }
                    // Drops deleted board members here, so they never appear in the result.
                    localQueryIds.addAll(filterOutDeletedMembers(binderObject, remainIds))
                }
            }
        } else {
            val groupMembers = queryUsersByIds(userIds)
            // 如果查询到 全部 用户信息, 则直接使用
            if (groupMembers != null && groupMembers.size == userIds.size) {
                usersByIds.addAll(groupMembers)
            } else {
                // 如果查询到 部分 用户信息, 遍历查询到的成员信息, 对比查询数量, 个人群成员人数不足使用项目成员
                if (groupMembers != null) {
                    usersByIds.addAll(groupMembers)
                }
                val unFindIds = userIds.filter { id ->
                    !(groupMembers != null && groupMembers.map { it.userId }.contains(id))
                }
                val membersByIds = findMembersByIds(binderObject, unFindIds)
                if (membersByIds.size == unFindIds.size) {
                    usersByIds.addAll(membersByIds)
                } else {
                    // 项目成员还是找不到,就查询本地联系人
                    usersByIds.addAll(membersByIds)
                    val remainIds = unFindIds.filter { id ->
                        !membersByIds.map { it.userId }.contains(id)
                    }
                    localQueryIds.addAll(filterOutDeletedMembers(binderObject, remainIds))
                }
            }
        }
        usersByIds.forEach {
            ContactInfo.wrap(it).run {
                userObjects.add(this)
            }
        }
    }
    val participants = meetResultData.participants
    // Emails and phones come from all participants, separately from the id resolution above.
    val emails: List<String?>? = participants?.map { it.email }?.filter { !it.isNullOrEmpty() }
    val phones: List<String?>? = participants?.map { it.phone }?.filter { !it.isNullOrEmpty() }
    localQueryIds.forEach { id ->
        val localContact = LocalContact()
        // Uses the host's display name and id when the id belongs to the host, and otherwise the
        // matching participant's. An id found in neither yields a contact with an empty name and
        // id.
        val isHost = meetResultData.host?.userId == id
        if (isHost){
            localContact.setName(meetResultData.host?.displayName ?: "")
            localContact.userId = meetResultData.host?.userId ?: ""
        } else {
            val participant = meetResultData.participants?.find { it.userId == id }
            localContact.setName(participant?.displayName ?: "")
            localContact.userId = participant?.userId ?: ""
        }
        userObjects.add(ContactInfo.wrap(localContact))
        Log.d(TAG, "queryUserObjectByIds: unFindIds -> ${localContact.name}")
    }
    emails?.forEach {
        val googleContact = GoogleContact()
        googleContact.email = it
        userObjects.add(ContactInfo.wrap(googleContact))
    }
    phones?.forEach {
        val localContact = LocalContact()
        localContact.phoneNum = it
        userObjects.add(ContactInfo.wrap(localContact))
    }
    return userObjects
}

/**
 * 过滤掉已经删除的用户
 */
private fun filterOutDeletedMembers(binderObject : Board, unfindIds : List<String>): List<String> {
    // Keeps the input order, and a null deletedMembers list keeps every id. The deleted id list is
    // rebuilt for each id, so the cost grows with ids times deleted members.
    val diffUserIds = mutableListOf<String>()
    unfindIds.forEach { user ->
        val deletedMembers = binderObject.deletedMembers
        if (deletedMembers != null && deletedMembers.map { it.userId }.contains(user)) {
        } else {
            diffUserIds.add(user)
        }
    }
    return diffUserIds
}
