/*
 * Collects the inputs for a new flow conversation, turns them into a single create request, and
 * reports progress through LiveData. The board supplies the workflow, its roles and its steps, and
 * the role assignments come from the screen and from default-assignee lookups.
 * createFlowConversation builds the request, calls useTemplate, and on success may query the new
 * binder to apply default notification settings before it marks the commit done.
 * loadHeaderMembersData and initSFStepData run as coroutines on the main dispatcher and fill the
 * header summary and the per-step data from the same assignedRoles map. The lazy values read the
 * board on first access and then keep that value.
 */
package flow.ui

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import analytics.Analytics
import app.call.util.FeedIdCollector
import app.interactor.BizGroupInteractorImpl
import app.interactor.FlowCreateRequest
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.interactor.UserBinderInteractorImpl
import app.interactor.WorkflowInteractor
import app.interactor.WorkflowLibraryInteractor
import app.interactor.FlowField as WorkflowVariable
import app.model2.Board
import app.model2.BaseObject
import app.model2.BoardProperty
import app.model2.GroupMember
import app.model2.User
import app.model2.UserBinder
import app.model2.UserTeam
import app.model2.Workflow
import app.model2.WorkflowStep
import app.model2.WorkflowVariable as WorkspaceVariable
import app.placeholder.FlowSummary
import app.evreza.EvreZaParser
import app.evreza.EvreZaStepData
import app.util2.BinderActionUtil
import app.util2.ParticipantInfo
import app.util3.BoardAccessChecker
import app.workspace.MepCoreManager
import com.belrazo.util.Log
import contact.ContactInfo
import ddr.DdrUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import resource.Resource
import summary.toNames

/**
 * Callers set the public fields, chiefly board, assignedRoles and the duration, before they read
 * the lazy values or commit, because the lazy values and the request both read these fields.
 */
open class CreateFlowViewModel : ViewModel() {
    var flowName: String = ""
    var description: String = ""
    var topic: String = ""
    /**
     * Whole days; createFlowConversation turns this into milliseconds for the request's due date.
     */
    var durationDays: Long = 0
    var board: UserBinder? = null
    var binderName: String? = null
    private var extraMembers: List<ContactInfo<*>>? = null
    var steps: List<BoardProperty>? = null
    /**
     * Maps a role name, without the ${} wrapper, to the contact chosen for it. The LinkedHashMap
     * keeps insertion order, and that order carries into the role map of the request.
     */
    val assignedRoles: MutableMap<String, ContactInfo<*>> = LinkedHashMap()
    val roleLabels: MutableMap<String, String> = LinkedHashMap()
    /**
     * Filled by initSFStepData with one entry per workflow step, and serialized into the request's
     * evreZaConfig when the flow is created.
     */
    val teamDataList: MutableList<EvreZaStepData> = ArrayList()

    // job for coroutines
    private val job = SupervisorJob()
    /**
     * Coroutines run on the main thread, so they can set LiveData values directly; the
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    // Lazy initialization: values are computed on first access
    private val workflowVariables: Map<String, String> by lazy {
        board?.workflow?.roleLabelsByName ?: emptyMap()
    }

    private val title: String by lazy {
        board?.workflow?.welcomeMessage ?: ""
    }

    /**
     * Uses the board's own name when it is not empty and otherwise falls back to the workflow
     * name. It is an empty string when neither exists.
     */
    private val initTopic: String by lazy {
        val boardName = Board(binderId).name
        if (TextUtils.isEmpty(boardName)) {
            board?.workflow?.name ?: ""
        } else {
            boardName ?: ""
        }
    }

    private val initDescription: String by lazy {
        Board(binderId).description ?: ""
    }

    /**
     * Integer division drops any part day. For example, 7776000000 ms gives 90 days and 129600000
     * ms (1.5 days) gives 1. Any value of zero or less means no expiry, and the limit falls back
     * to 90 days.
     */
    private val daysLimit: Long by lazy {
        val workingBoard = Board(binderId)
        // Convert milliseconds to days: 1 day = 24 * 60 * 60 * 1000 = 86400000
        val archive = workingBoard.archiveAfter
        if (archive > 0) {
            archive / 86400000
        } else {
            90L // Default to 90 days
        }
    }

    private val hasExpiry: Boolean by lazy {
        val workingBoard = Board(binderId)
        workingBoard.archiveAfter > 0
    }

    private val hasName: Boolean by lazy {
        !binderName.isNullOrEmpty()
    }

    // binderObject: Lazily create a Board object from binderName when needed
    private val binderObjectLazy: Board? by lazy {
        // Null when binderName is null or empty, so callers treat a missing binder as having
        // neither cover nor banner.
        binderName?.takeIf { it.isNotEmpty() }?.let { Board(it) }
    }

    // binderName (from binderObject): Extract the name from binderObject when needed
    private val binderNameLazy: String by lazy {
        if (!binderName.isNullOrEmpty()) {
            val binderObject = Board(binderName)
            binderObject.name
        } else ""
    }

    // binderDescription (from binderObject): Extract the description from binderObject when needed
    private val descriptionLazy: String by lazy {
        if (!binderName.isNullOrEmpty()) {
            val binderObject = Board(binderName)
            binderObject.description
        } else ""
    }

    // Exposed getters for lazy properties
    open val binderId: String
        get() = board?.boardId ?: ""

    val binderObject: Board?
        get() = binderObjectLazy

    open val boardObject: Workflow?
        get() = board?.workflow

    val boardMembers: List<WorkflowStep>
        get() = board?.workflow?.sortedSteps ?: emptyList()

    val titleValue: String
        get() = title

    val initTopicValue: String
        get() = initTopic

    val initDescriptionValue: String
        get() = initDescription

    val daysLimitValue: Long
        get() = daysLimit

    val extraMembersList: List<ContactInfo<*>>?
        get() = extraMembers

    fun workflowVariablesMap(): Map<String, String> {
        return workflowVariables
    }

    fun hasExpiry(): Boolean {
        return hasExpiry
    }

    fun hasName(): Boolean {
        return hasName
    }

    private val teamMembersMap: MutableMap<UserTeam, List<GroupMember>> = LinkedHashMap()
    private val roleRules: MutableMap<String, ParticipantInfo> = LinkedHashMap()
    val summaryLiveData = MutableLiveData<FlowSummary>()
    val titleLiveData = MutableLiveData<String>()
    val errorLiveData = MutableLiveData<ApiError>()
    val statusLiveData = MutableLiveData<CommitState>()
    val searchResultsLiveData = MutableLiveData<Resource<Map<String, ContactInfo<*>>>>()
    val loadStatusLiveData = MutableLiveData<LoadState>()
    val requiredRoleIds = HashSet<String>()

    /**
     * Returns true when any filtered step of type 70 lists an assignee whose id equals roleName
     * exactly. No board or workflow gives false.
     */
    fun isRoleIdAssigned(roleName: String): Boolean {
        val steps = board?.workflow?.filteredSteps
        if (steps != null) {
            for (step in steps) {
                if (step.type == 70) {
                    val assignees = step.assignees
                    val assigneeIds = assignees.map { item -> item.id }
                    if (assigneeIds.contains(roleName)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Loads the assignee status map once, on first use, and caches it in roleRules. If the loaded
     * map is empty, it is loaded again on the next call. Keys take the form ${name}, so "client"
     * is looked up as "${client}". A role with no entry counts as required.
     */
    fun isRoleRequired(roleName: String): Boolean {
        if (roleRules.isEmpty()) {
            val map = BinderActionUtil.getAssigneeStatusMap(Board(binderId))
            roleRules.putAll(map)
        }
        val key = String.format("\${%s}", roleName)
        val participant = roleRules[key]
        return if (participant != null) {
            participant.isRequired
        } else true
    }

    /**
     * Uses the same cached roleRules and ${name} key as isRoleRequired. A role with no entry
     * counts as optional.
     */
    fun isRoleOptional(roleName: String): Boolean {
        if (roleRules.isEmpty()) {
            val map = BinderActionUtil.getAssigneeStatusMap(Board(binderId))
            roleRules.putAll(map)
        }
        val key = String.format("\${%s}", roleName)
        val participant = roleRules[key]
        return if (participant != null) {
            participant.isOptional
        } else true
    }

    /**
     * Subclasses may override this. Its value is sent as isReadOnlyFlow in the create request.
     */
    open val isTemplateLocked: Boolean
        get() = false

    /**
     * Returns true as soon as an unassigned placeholder on a type 70 step has no matching key in
     * assignedRoles.
     */
    fun hasUnassignedMembers(): Boolean {
        val steps = board?.workflow?.filteredSteps
        if (steps != null) {
            for (step in steps) {
                if (step.type == 70) {
                    for (assignee in step.assignees) {
                        if (!assignee.isUnassigned) {
                            continue
                        }
                        // strip the "${" prefix and the "}" suffix of the role placeholder
                        val prefix2End =
                            assignee.userId.substring(2, assignee.userId.length - 1)
                        if (!assignedRoles.containsKey(prefix2End)) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    fun isLinkedBinder(): Boolean {
        // Returns the board's isDeleted flag, and false when there is no board.
        return board?.isDeleted ?: false
    }

    /**
     * Starts from 15 when the role is required and 5 otherwise. If the role is not optional, the
     * mask 0xc.inv() clears the bits worth 4 and 8. So required and not optional gives 15 and ~12
     * = 3, and not required and not optional gives 5 and ~12 = 1.
     */
    fun getRoleAccessLevel(roleName: String): Int {
        val num = if (isRoleRequired(roleName)) 15 else 5
        return if (!isRoleOptional(roleName)) num and 0xc.inv() else num
    }

    /**
     * True when any assigned role holds a User whose userId equals the signed-in user's
     * organization userId. Team and other contact objects never match.
     */
    fun hasEmailAssignedToUser(): Boolean {
        val myUserId =
            MyProfileInteractorImpl.getInstance().getOrganization().userId
        return assignedRoles.filter { (_, contactInfo) ->
            val obj = contactInfo.getObject()
            obj is User && TextUtils.equals(myUserId, obj.userId)
        }.isNotEmpty()
    }

    /**
     * Gives true only when the success callback has set result to true before the method returns;
     * unsubscribeAll then detaches the interactor. With no board or no workflow it gives false.
     */
    fun hasNotificationGroups(): Boolean {
        val workingBoard = board
        if (workingBoard != null) {
            val workflow = workingBoard.getWorkflow()
            if (workflow != null) {
                var result = false
                val interactor = WorkflowInteractor()
                interactor.attach(workflow)
                interactor.retrieveWorkspaceVariables2(object :
                    ResultCallback<List<WorkspaceVariable>> {
                    override fun onSuccess(response: List<WorkspaceVariable>?) {
                        result = response != null && response.isNotEmpty()
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        result = false
                    }
                })
                interactor.unsubscribeAll()
                return result
            }
        }
        return false
    }

    fun hasBoardMembers(): Boolean {
        val memberSteps = board?.workflow?.sortedSteps
        return memberSteps != null && memberSteps.isNotEmpty()
    }

    /**
     * Runs on the main dispatcher. Failures reach errorLiveData with status FAILED, and success
     * ends in COMMITTED through notifyCreated, except for the template-switch paths, which set
     * SWITCHING_TEMPLATE.
     */
    fun createFlowConversation() {
        scope.launch {
            Log.d("CreateFlowViewModel", "createFlowConversation: ")
            statusLiveData.value = CommitState.COMMITTING
            val interactor = WorkflowLibraryInteractor()
            val roleMap: MutableMap<String, BaseObject> =
                LinkedHashMap(assignedRoles.size)
            for (entry in assignedRoles.entries) {
                // The cast assumes every assigned contact wraps a BaseObject; any other object
                // throws ClassCastException inside the coroutine.
                roleMap[entry.key] = entry.value.getObject() as BaseObject
            }
            val finalSummary = summaryLiveData.value
            // Role names come from the summary posted by loadHeaderMembersData, so that job should
            // finish before this runs, or the list is empty.
            val roles = finalSummary?.roles?.map { it.roleName } ?: emptyList()
            val feedIds =
                FeedIdCollector.collectFeedIds(extraMembers)
            val items =
                FlowItemsHelper.buildFlowItems(boardObject, flowName)

            // Cover and banner are requested only when the existing binder lacks them, or when
            // there is no binder at all.
            val needsCover = !(binderObject?.hasCover() ?: false)
            val needsBanner = !(binderObject?.hasBanner() ?: false)

            val templateLockedFlag = isTemplateLocked

            // This suspends while team emails are fetched, one team at a time, so the request is
            // built only after every automation email variable is filled.
            val users = getVariablesForAutomationRoleEmail(
                boardObject,
                assignedRoles
            )
            // Long arithmetic, so large values do not overflow Int. For example, 7 days gives
            // 604800000 ms, and 0 days gives 0.
            val durationInMs =
                durationDays * 24 * 60 * 60 * 1000
            val evreZaConfig = EvreZaParser.toJsonArray(teamDataList)
            val request = FlowCreateRequest(
                binderId,
                flowName,
                description,
                roleMap,
                roles,
                roleLabels,
                emptyMap(),
                feedIds,
                items = items,
                topic = topic,
                binderName = binderName,
                needsCover = needsCover,
                needsBanner = needsBanner,
                isReadOnlyFlow = templateLockedFlag,
                variables = users,
                dueDate = durationInMs,
                milestoneProperties = steps,
                evreZaConfig = evreZaConfig
            )

            // The template sequence is copied only when the template's latest workflow has no
            // filtered steps and no milestones. Otherwise the status becomes SWITCHING_TEMPLATE,
            // but useTemplate is still called.
            if (!TextUtils.isEmpty(request.templateId())) {

                val temp = Board(request.templateId())
                val workflow = temp.latestWorkflow
                if (workflow != null) {
                    if (workflow.filteredSteps.isEmpty() && workflow.milestones.isEmpty()) {
                        request.setSequence(workflow.sequence)
                    } else {
                        Log.w("CreateFlowViewModel", "useTemplate: workflow is not empty!")
                        statusLiveData.setValue(CommitState.SWITCHING_TEMPLATE)
                    }
                }
            }
            interactor.useTemplate(request, object :
                ResultCallback<String> {
                // The parameter binderId shadows the property of the same name; from here down it
                // means the id returned for the created flow.
                override fun onSuccess(binderId: String?) {
                    if (TextUtils.isEmpty(binderId)) {
                        reportFailure(404, "failed to create flow conversation")
                        return
                    }
                    //Note:this is switch to a template.
                    if (!binderName.isNullOrEmpty()) {
                        Log.d("CreateFlowViewModel", "createFlowConversation: switch to template")
                        statusLiveData.value = CommitState.SWITCHING_TEMPLATE
                        return
                    }
                    // When the request reports that the binder was created, the notification setup
                    // below is skipped.
                    if (request.isBinderCreated) {
                        notifyCreated(request, binderId!!)
                        return
                    }
                    //if creat a new conversation ,set default notification
                    val interactor = UserBinderInteractorImpl()
                    interactor.queryUserBinder(binderId!!, object :
                        ResultCallback<UserBinder?> {
                        override fun onSuccess(userBinder: UserBinder?) {
                            if (userBinder != null) {
                                if (BoardAccessChecker
                                        .isAcceptable(userBinder)
                                ) {
                                    Log.d(
                                        "CreateFlowViewModel",
                                        "createFlowConversation: apply default notifications setting"
                                    )
                                    // notifyCreated runs whether applying the defaults succeeds or
                                    // fails, so a failed setting never blocks the commit.
                                    interactor.applyDefaultNotificationSettings(
                                        userBinder,
                                        object :
                                            ResultCallback<Void?> {
                                            override fun onSuccess(response: Void?) {
                                                notifyCreated(request, binderId)
                                            }

                                            override fun onError(errorCode: Int, message: String?) {
                                                notifyCreated(request, binderId)
                                            }
                                        }
                                    )
                                    return
                                }
                                // Reached when the binder is not acceptable, so it is reported as
                                // created without the default notification settings.
                                notifyCreated(request, binderId)
                            }
                            if (userBinder == null) {
                                reportFailure(404, "failed to create flow conversation")
                            }
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            reportFailure(errorCode, message)
                        }
                    })
                }

                override fun onError(errorCode: Int, message: String?) {
                    reportFailure(errorCode, message)
                }
            })
        }

    }

    /**
     * Returns the workflow variables of type AutomationRoleEmail. The same objects as in
     * boardObject.variables are kept, so setValue changes them in place. For an assigned team, the
     * value is its member emails joined by commas; for a user, it is the user's email; for any
     * other object or a missing email, it is an empty string. Variables whose role is unassigned
     * keep their current value.
     */
    private suspend fun getVariablesForAutomationRoleEmail(
        boardObject: Workflow?, assignedRoles: Map<String, ContactInfo<*>>
    ): List<WorkflowVariable> {
        val result = ArrayList<WorkflowVariable>()

        if (boardObject == null) return result

        //get all WorkflowVariables by AUTOMATION_ROLE_EMAIL
        boardObject.variables
            .filter { workflowVariable: WorkflowVariable -> workflowVariable.getType() == "AutomationRoleEmail" }
            .apply {
                result.addAll(this)
            }

        //fill the workflowVariables of assigned roles with their emails
        for (workflowVariable in result) {
            assignedRoles.filter { (key) -> key == workflowVariable.getRoleName() }.values.firstOrNull()
                ?.let { contactInfo: ContactInfo<*> ->
                    val objValue = contactInfo.getObject()
                    if (objValue != null) {
                        var emails: String? = when (objValue) {
                            is UserTeam -> {
                                getTeamEmailList(objValue)
                            }

                            is User -> {
                                objValue.email
                            }

                            else -> {
                                ""
                            }
                        }
                        if (emails == null) emails = ""
                        workflowVariable.setValue(emails)
                    }
                }
        }
        return result
    }

    /**
     * For each role, a default user id wins over a default team id. Users are queried
     * asynchronously and teams are read synchronously, and each path posts its own COMPLETED
     * result. An observer can therefore get two emissions, each holding only users or only teams.
     * When no role has a default, nothing is posted.
     */
    fun searchDefaultAssignees2() {
        val userIds = mutableSetOf<String>()
        val teamIds = mutableSetOf<String>()
        val roleToIdMap = mutableMapOf<String, String>()
        board?.workflow?.roles?.let { roles ->
            for (role in roles) {
                val defaultUserId = role.defaultUserId
                val defaultTeamId = role.defaultTeamId
                if (!defaultUserId.isNullOrEmpty()) {
                    roleToIdMap[role.roleName] = defaultUserId
                    userIds.add(defaultUserId)
                } else if (!defaultTeamId.isNullOrEmpty()) {
                    roleToIdMap[role.roleName] = defaultTeamId
                    teamIds.add(defaultTeamId)
                }
            }
        }
        Log.d(
            "CreateFlowViewModel",
            "searchDefaultAssignees() userIds=$userIds teamIds=$teamIds"
        )

        if (userIds.isNotEmpty()) {
            //查询用户
            MepCoreManager.getInstance().groupStore.queryMembers(
                userIds.toList(),
                object :
                    ResultCallback<List<GroupMember>> {
                    override fun onSuccess(response: List<GroupMember>?) {
                        Log.d(
                            "CreateFlowViewModel",
                            "searchGroupMembers onComplete"
                        )

                        val bizGroupMembers = response ?: emptyList()
                        // Matches each role's default id to a fetched member. Disabled members and
                        // ids that were not returned are left out of the result.
                        val membersById = bizGroupMembers.associateBy { it.userId }
                        val contactInfo: Map<String, ContactInfo<*>> =
                            roleToIdMap.entries
                                .mapNotNull { (key, value) ->
                                    membersById[value]?.takeIf { !it.isDisabled }
                                        ?.let { key to ContactInfo.fromBizGroupMember(it) }
                                }
                                .toMap()
                        searchResultsLiveData.value = Resource(
                            contactInfo,
                            Resource.ResourceStatus.COMPLETED
                        )
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(
                            "CreateFlowViewModel",
                            "searchGroupMembers onError, errorCode=" + errorCode + " message=" + message
                        )
                        searchResultsLiveData.value = Resource(
                            Resource.ResourceStatus.FAILED,
                            errorCode,
                            message
                        )
                    }
                })
        }

        if (teamIds.isNotEmpty()) {
            //查询团队
            val teams = MepCoreManager.getInstance().groupStore.getBots(teamIds.toList())
            val teamsById = teams.associateBy { it.teamId }
            val contactInfo: Map<String, ContactInfo<*>> =
                roleToIdMap.entries
                    .mapNotNull { (key, value) ->
                        teamsById[value]?.let { key to ContactInfo.fromUserTeam(it) }
                    }
                    .toMap()
            Log.d("CreateFlowViewModel", "searchTeams onComplete")
            val resource =
                Resource(contactInfo, Resource.ResourceStatus.COMPLETED)
            searchResultsLiveData.setValue(resource)
        }
    }

    /**
     * Null when the team members cannot be fetched; getVariablesForAutomationRoleEmail then stores
     * an empty string.
     */
    private suspend fun getTeamEmailList(team: UserTeam): String? {
        val teamEmailList = fetchTeamMembers(team)
        return teamEmailList?.joinToString(separator = ",") { it.email }
    }

    /**
     * True when any assigned role or extra member is pending and its user id is in
     * requiredRoleIds. It decides only whether the extra analytics event is sent.
     */
    private fun hasAnyAssignedRole(): Boolean {
        return assignedRoles.any { isPendingRole(it.value) } || extraMembers.orEmpty()
            .any { isPendingRole(it) }
    }

    private fun isPendingRole(ci: ContactInfo<*>): Boolean {
        val obj = ci.userObject
        val isPending = obj != null && obj.isPending
        return isPending && ci.getUserId() in requiredRoleIds
    }

    /**
     * Resumes with the members that are neither disabled nor hidden, turned into contacts. It
     * resumes with null on error or when the callback gets a null list.
     */
    private suspend fun fetchContactsByUserIds(userIds: List<String>): List<ContactInfo<*>>? =
        suspendCancellableCoroutine { cont ->
            val manager = MepCoreManager.getInstance().groupStore
            manager.queryMembers(userIds, object : ResultCallback<List<GroupMember>> {
                override fun onSuccess(items: List<GroupMember>?) {
                    cont.resume(
                        items?.filter { !it.isDisabled && !it.isHidden }
                            ?.map { ContactInfo.fromBizGroupMember(it) }, null)
                }

                override fun onError(errCode: Int, msg: String?) {
                    cont.resume(null, null)
                }
            })
        }

    /**
     * Destroys the interactor in both callbacks before resuming. An error resumes with null, which
     * callers treat as no members.
     */
    private suspend fun fetchTeamMembers(userTeam: UserTeam): List<GroupMember>? =
        suspendCancellableCoroutine { cont ->
            val interactor = BizGroupInteractorImpl()
            interactor.fetchTeamMembers2(userTeam, object :
                ResultCallback<List<GroupMember>> {
                override fun onSuccess(items: List<GroupMember>) {
                    interactor.destroy()
                    cont.resume(items, null)
                }

                override fun onError(errCode: Int, msg: String) {
                    interactor.destroy()
                    cont.resume(null, null)
                }
            })
        }


    /**
     * Sets titleLiveData to the new board id before COMMITTED, so observers of the status can
     * already read it. Analytics events are sent only when the request does not report the binder
     * as created.
     */
    private fun notifyCreated(request: FlowCreateRequest, boardId: String) {
        titleLiveData.value = boardId
        if (!request.isBinderCreated) {
            Log.d(
                "CreateFlowViewModel",
                "onSuccess: sending LAUNCHED_FROM_PLUS_NEW event..."
            )
            Analytics.getInstance().trackEvent("new_flow_workspace", "launched_from_plus_new")
            if (hasAnyAssignedRole()) {
                Log.d(
                    "CreateFlowViewModel",
                    "onSuccess: sending LAUNCHED_FROM_PLUS_NEW_WITH_NEWLY_INVITED_CLIENT event..."
                )
                Analytics.getInstance()
                    .trackEvent("new_flow_workspace", "launched_from_plus_new_with_newly_invited_client")
            }
        }
        statusLiveData.value = CommitState.COMMITTED
    }

    private fun reportFailure(errorCode: Int, message: String?) {
        statusLiveData.value = CommitState.FAILED
        errorLiveData.value = ApiError(errorCode, message)
    }

    /**
     * Fetches each assigned or extra team one after another, and a failed fetch counts as an empty
     * member list. It then replaces teamMembersMap and posts a summary. The summary maps team ids
     * to user ids, lists assigned objects without duplicates, lists extra members, and lists the
     * unassigned workflow roles sorted by label text.
     */
    fun loadHeaderMembersData(): Job {
        return scope.launch {
            // 1.get group members
            val allTeams = mutableMapOf<UserTeam, List<GroupMember>>()
            val contactInfos =
                mutableListOf<ContactInfo<*>>().also { list ->
                    list.addAll(assignedRoles.values)
                    list.addAll(extraMembers.orEmpty())
                }
            for (contactInfo in contactInfos) {
                val team = contactInfo.getObject() as? UserTeam
                if (team != null) {
                    val members = fetchTeamMembers(team)
                    allTeams[team] = members ?: emptyList()
                }
            }
            //2.get summary data
            teamMembersMap.clear()
            teamMembersMap.putAll(allTeams)
            val allGroupMembers =
                allTeams.mapKeys { it.key.teamId }.mapValues { it.value.map { m -> m.userId } }

            val rolesInSummary =
                assignedRoles.values.mapNotNull { it.getObject() as? BaseObject }.distinct()
            val participants = extraMembers?.mapNotNull { it.getObject() as? BaseObject } ?: emptyList()

            val filteredRoles =
                board?.workflow?.roles?.filter { it -> !assignedRoles.containsKey(it.roleName) }
                    ?.toMutableList()?.sortedWith(compareBy { it.labelText })
                    ?: mutableListOf()

            val summary = FlowSummary(
                filteredRoles,
                rolesInSummary.toNames(),
                participants.toNames(),
                allGroupMembers
            )
            //3.set header data
            summaryLiveData.postValue(summary)
        }
    }

    fun setExtraMembersIfAny(extraMembers: List<ContactInfo<*>>?) {
        this.extraMembers = extraMembers
    }

    fun initSFStepData(): Job {
        return scope.launch {
            // With SUCCESS already set, only the assignees of required roles are refreshed from
            // assignedRoles in the existing teamDataList. Nothing is fetched again.
            if (loadStatusLiveData.value == LoadState.SUCCESS) {
                //需要更新 SFStepData 数据
                teamDataList.forEach inner@{ data ->
                    data.data.roles.forEach role@{ role ->
                        role.roleId?.let { variable ->
                            val roleNames = DdrUtil.extractVariableNames(variable)
                            if (roleNames.isNotEmpty() && role.isRequired) {
                                role.assignee = assignedRoles[roleNames[0]]
                            }
                        }
                    }
                }
                loadStatusLiveData.value = LoadState.SUCCESS
            } else {
                // The first load parses each step's config in sorted order. A roleId that holds
                // variable names takes the assignee from assignedRoles for its first name. Any
                // other roleId is treated as a user id and fetched. A teamId that resolves to a
                // team then replaces that assignee.
                loadStatusLiveData.value = LoadState.INIT
                boardMembers.forEach { member ->
                    val data = EvreZaParser.parse(member.evreZaConfig)
                    data.roles.forEach { role ->
                        role.roleId?.let { variable ->
                            val roleNames = DdrUtil.extractVariableNames(variable)
                            if (roleNames.isNotEmpty()) {
                                role.setAssigned(true)
                                role.assignee = assignedRoles[roleNames[0]]
                            } else {
                                val userIds = listOf(variable)
                                val contactList = fetchContactsByUserIds(userIds)
                                role.assignee = contactList?.firstOrNull()
                            }
                        }
                        role.teamId?.let { teamId ->
                            val teams = MepCoreManager.getInstance().groupStore.getBots(
                                listOf(teamId)
                            )
                            teams.firstOrNull()?.let { team ->
                                role.assignee = ContactInfo.fromUserTeam(team)
                            }
                        }
                    }
                    val contactList = mutableListOf<ContactInfo<*>>()
                    val userContacts = fetchContactsByUserIds(data.userIds)
                    val teamContacts =
                        MepCoreManager.getInstance().groupStore.getBots(data.teamIds).map { team ->
                            ContactInfo.fromUserTeam(team)
                        }
                    userContacts?.let { contactList.addAll(it) }
                    contactList.addAll(teamContacts)
                    teamDataList.add(EvreZaStepData(member, data, contactList))
                    // SUCCESS is set after each step is appended. With no steps the state stays
                    // INIT.
                    loadStatusLiveData.value = LoadState.SUCCESS
                }
            }
        }
    }

    /**
     * Cancelling the job stops coroutines that are still suspended, such as the team and contact
     * fetches, when the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        // Cancel all coroutines when ViewModel is cleared
        job.cancel()
    }
}
