/*
 * Backs a binder's sharing and member screen. It loads the binder, keeps its member, team, role
 * and share-link data, and publishes results through LiveData fields that a view observes. Loading
 * starts in init. The binder listener's load-success handler then subscribes members, attaches
 * action and workflow listeners, and calls refreshRoleAssignees. That method rebuilds the assigned
 * user and team ID sets, which refreshMembers uses to split people into sections before presence
 * is queried. Actions such as invite, rename and role assignment set their status field to 100,
 * then to a result value and straight back to 0.
 */
package binder.members

import app.account.AccountProvider
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.res.AppRegistry
import com.belrazo.util.Log
import app.workspace.MepCoreManager
import app.workspace.PresenceManager
import livechat.MepClientDelegate as MEPClientDelegateImpl
import app.interactor.BinderController
import app.interactor.BinderInteractor
import app.interactor.BinderRepository
import app.interactor.BizGroupInteractorImpl
import app.interactor.Callback
import app.interactor.MyProfileInteractorImpl
import app.interactor.PresenceInteractor
import app.interactor.ResultCallback
import app.interactor.WorkflowInteractor
import app.interactor.WorkflowListener
import app.model2.BaseObject
import app.model2.Board
import app.model2.BoardUser
import app.model2.Group2
import app.model2.ShareToken
import app.model2.User
import app.model2.Workflow
import app.model2.WorkflowRole
import app.util2.ActionCallback
import app.util2.ParticipantInfo
import app.util2.BinderActionUtil
import app.util2.BinderListenerHolder
import app.util2.BinderUtil
import invite.InviteRequest
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * Holds a Board for the given binder ID; the interactors, listeners and the member manager it
 * creates are released in onCleared.
 */
class BinderShareViewModel(binderId: String) : ViewModel() {

    private val userList = MutableLiveData<List<BoardUser>>(emptyList())
    /**
     * These status fields hold 0 when idle, 100 while a request runs and a result value after it.
     * Results are set and then reset to 0 at once, so an observer attached later sees 0 instead of
     * a stale result.
     */
    private val shareLinkStatus = MutableLiveData<Int>(0)
    private val userStatus = MutableLiveData<Int>(0)
    private val inviteStatus = MutableLiveData<Int>(0)
    private val assignStatus = MutableLiveData<Int>(0)
    private val renameStatus = MutableLiveData<Int>(0)
    private val roleStatus = MutableLiveData<Int>(0)
    /**
     * Holds 100 when the earliest active view token is member-only, else 0; written only by
     * updateLinkVisibility.
     */
    private val linkVisibility = MutableLiveData<Int>(0)
    /**
     * Participants from the last refreshMembers. getMembers hands out this same list, so callers
     * see it cleared and refilled on each refresh.
     */
    private val members: MutableList<BoardUser> = ArrayList<BoardUser>()
    /**
     * Participants followed by teams, rebuilt together with members in refreshMembers and returned
     * as-is by getAllMembers.
     */
    private val allMembers: MutableList<BoardUser> = ArrayList<BoardUser>()
    private val presenceStatus = MutableLiveData<PresenceStatus>()
    /**
     * Assignee status map from BinderActionUtil, cleared and refilled on each
     * refreshRoleAssignees.
     */
    private val roleMap: MutableMap<String, ParticipantInfo> = LinkedHashMap<String, ParticipantInfo>()
    private val unassignedRoles = MutableLiveData<List<RoleItem>>()
    private val presenceChanged = MutableLiveData<Boolean>()
    private val membersRefreshed = MutableLiveData<Boolean>()
    private val membersChanged = MutableLiveData<Boolean>()

    private val binder: Board = Board(binderId)
    /**
     * Starts from the board's workflow. If that is null, onWorkflowCreated fills it later and
     * attaches roleInteractor at that point.
     */
    private var currentBinder: Workflow? = binder.workflow
    /**
     * User and team IDs assigned in the workflow. refreshMembers and the one-to-one branch of
     * deletedMembersList read them, so they must be filled before either runs.
     */
    private val userIds: MutableSet<String> = LinkedHashSet<String>()
    private val teamIds: MutableSet<String> = LinkedHashSet<String>()

    internal val binderInteractor = BinderController()
    /**
     * Action listener holder from the last binder load. It is null until the first load, which is
     * how onBinderLoadSuccess tells a first load from a reload.
     */
    private var pendingTask: BinderListenerHolder? = null
    internal val roleInteractor = WorkflowInteractor()
    private val teamInteractor = BizGroupInteractorImpl()
    /**
     * Member actions that memberManager reports back replace the contents of userList.
     */
    private val memberManager = MemberActionController(binderInteractor, object : UsersListener {
        override fun onUsersChanged(users: List<BoardUser>) {
            userList.value = users
        }
    })
    private val presenceManager: PresenceManager = MepCoreManager.getInstance().presenceManager
    /**
     * Evaluated once, on first use, from the current user's admin flag. It is false if myself is
     * null at that moment, and later changes are not seen by isFeatureEnabled.
     */
    private val adminLazy: Lazy<Boolean> = lazy(fun(): Boolean {
        val currentUser = binder.myself
        return currentUser != null && currentUser.isAdmin
    })

    /**
     * Every team member event triggers a full refreshMembers rather than applying the delivered
     * list.
     */
    private val teamsListener: BinderRepository.MembersDataListener = object : BinderRepository.MembersDataListener {
        public override fun onMembersLoaded(members: MutableList<BoardUser?>?) {
            refreshMembers()
        }

        public override fun onMembersUpdated(members: MutableList<BoardUser?>?) {
            refreshMembers()
        }

        public override fun onMembersRemovedData(members: MutableList<BoardUser?>?) {
            refreshMembers()
        }
    }

    /**
     * A change to binder actions may change who is assigned, so the assignee sets and member
     * sections are rebuilt.
     */
    private val actionsListener: ActionCallback = object : ActionCallback() {
        public override fun onItemsChanged(actions: List<BaseObject?>?) {
            refreshRoleAssignees()
        }
    }

    /** The flow's roles changed (one assigned, renamed or removed): the sections are worked out again. */
    private val rolesListener = WorkflowListener { refreshRoleAssignees() }

    private val stateListener: BinderRepository.BinderStateListener = object : BinderRepository.BinderStateListener {
        public override fun onBoardStateChanged() {
        }

        // Attaches only when no workflow was known yet, so rolesListener is not added a second
        // time after onBinderLoadSuccess has attached it.
        public override fun onWorkflowCreated() {
            // if the query current workflow API return null, used workflow object from board
            if (currentBinder == null && binder.workflow != null) {
                currentBinder = binder.workflow
                roleInteractor.attach(currentBinder, null, null)
                roleInteractor.addListener(rolesListener)
                refreshRoleAssignees()
            }
        }

        public override fun onWorkflowUpdated() {
            refreshRoleAssignees()
        }
    }

    private val membersListener: BinderRepository.BinderEventListener = object : BinderRepository.BinderEventListener {
        override fun onMembersUpdated(members: List<BoardUser>) {
            // An update that includes the current user only raises membersChanged and skips the
            // refresh; any other update rebuilds the member sections.
            if (members.any { it.isMyself }) {
                membersChanged.value = true
            } else {
                refreshMembers()
            }
        }

        // For group binders the link visibility is checked again. Then membersRefreshed is raised
        // and the role data is rebuilt, which also refreshes the members.
        override fun onBoardUpdated() {
            if (isGroupBinder()) {
                updateLinkVisibility()
            }
            membersRefreshed.value = true
            refreshRoleAssignees()
        }

        override fun onMembersAdded(members: List<BoardUser>) {
            refreshMembers()
        }

        // Runs on every successful load, not only the first. It subscribes members again, fetches
        // teams when isFeatureEnabled holds, and swaps in a fresh action listener holder.
        override fun onBinderLoadSuccess(upToDate: Boolean) {
            binderInteractor.subscribeMembers(null)
            if (isFeatureEnabled()) {
                binderInteractor.setMembersDataListener(teamsListener)
                binderInteractor.retrieveTeams(null)
            }
            if (isGroupBinder()) {
                if (isFeatureEnabled()) {
                    memberManager.refresh()
                }
                updateLinkVisibility()
            }
            // Must be read before pendingTask is replaced below. On a reload the old holder is
            // detached first so that actions are not heard twice.
            val firstLoad = pendingTask == null
            pendingTask?.detachListeners()
            val holder = BinderListenerHolder(binder, actionsListener)
            holder.attachListeners()
            pendingTask = holder
            // The result of the workflow query arrives through stateListener, which is registered
            // just before the query.
            binderInteractor.setWorkflowListener(stateListener)
            binderInteractor.queryWorkflow()
            // roleInteractor is attached only on the first load, which keeps rolesListener from
            // being added once per reload.
            if (currentBinder != null && firstLoad) {
                roleInteractor.attach(currentBinder, null, null)
                roleInteractor.addListener(rolesListener)
            }
            refreshRoleAssignees()
        }

        override fun onMyselfUpdated() {
            membersChanged.value = true
        }

        override fun onMembersDeleted(members: List<BoardUser>) {
            refreshMembers()
        }

        override fun onBinderSettingsUpdated() {
            if (isGroupBinder()) {
                updateLinkVisibility()
            }
            refreshRoleAssignees()
        }
    }

    /**
     * Presence pushes patch the objects already held in presenceStatus rather than rebuilding the
     * sections.
     */
    private val presenceListener: PresenceManager.PresenceListener = object : PresenceManager.PresenceListener {
        override fun onPresenceUpdated(presences: Collection<PresenceInteractor.PresenceData>) {
            applyPresences(presences)
        }
    }

    /**
     * Builds the view link from the account domain and the given token. It serves both an existing
     * token in ensureShareLink and a newly created one in ViewLinkCallback.
     */
    internal fun buildViewLink(token: String): String {
        return "https://" + AccountProvider.getInstance().domain + "/applink/binder?action=view&t=" + token
    }

    /**
     * Makes sure a share link exists, then returns a link built from the account domain and
     * shareLinkId. The result is null when shareLinkId is still empty, and errors are forwarded
     * unchanged.
     */
    fun fetchShareLink(callback: ResultCallback<String?>) {
        ensureShareLink(false, object : Callback<Void?> {
            override fun onCompleted(response: Void?) {
                val id = binder.shareLinkId
                val link = if (id.isNullOrEmpty()) null else "https://${AccountProvider.getInstance().domain}/w?id=$id"
                callback.onCompleted(link)
            }

            override fun onError(errorCode: Int, message: String?) {
                callback.onError(errorCode, message)
            }
        })
    }


    /**
     * Sets inviteStatus to 100 and hands the user to memberManager. RoleAssignCallback then
     * assigns assignedRoles to the returned user ID and sets the final status; isFromInvite
     * chooses between two error values.
     */
    fun inviteUser(user: BoardUser, isClient: Boolean = true, assignedRoles: List<WorkflowRole> = emptyList(), isFromInvite: Boolean = false) {
        inviteStatus.value = 100
        memberManager.setMemberSelected(user, isClient, RoleAssignCallback(assignedRoles, this, isFromInvite))
    }

    /**
     * Get all members.
     */
    fun getMembers(): List<BoardUser> {
        return members
    }

    /**
     * Sends the invite with fixed extra arguments; assignRoles uses this as its first step.
     */
    fun inviteMembersTo(invitees: InviteRequest, callback: Callback<Void?>) {
        binderInteractor.inviteMembers(invitees, 200, null, false, false, callback)
    }


    fun blockMember(member: BoardUser, callback: Callback<Void?>) {
        binderInteractor.blockMember(member, callback)
    }


    /**
     * Remove a member from the binder.
     *
     * @param member   the member to be removed
     * @param callback async callback to be invoked on success or error.
     */
    fun removeMember(member: BoardUser, callback: Callback<Void?>?) {
        binderInteractor.removeBinder(member, callback)
    }


    fun getUnassignedRoles(): MutableLiveData<List<RoleItem>> {
        return unassignedRoles
    }

    /**
     * Clears the assignee of the role, looked up by role name. roleStatus goes to 100, then to 200
     * or mapError's value, then to 0.
     */
    fun updateRole(role: WorkflowRole) {
        roleStatus.value = 100
        roleInteractor.removeRoleAssignee(role.roleName, object : Callback<Void> {
            override fun onCompleted(v: Void?) {
                roleStatus.value = 200
                roleStatus.value = 0
            }

            override fun onError(errorCode: Int, message: String?) {
                roleStatus.setValue(mapError(errorCode))
                roleStatus.setValue(0)
            }
        })
    }

    /**
     * Changes the role's label by role name and reports on renameStatus the same way updateRole
     * reports on roleStatus.
     */
    fun renameRole(role: WorkflowRole, newName: String) {
        renameStatus.value = 100
        roleInteractor.updateRoleLabel(role.roleName, newName, object : Callback<Void> {
            override fun onCompleted(v: Void?) {
                renameStatus.value = 200
                renameStatus.value = 0
            }

            override fun onError(errorCode: Int, message: String?) {
                renameStatus.setValue(mapError(errorCode))
                renameStatus.setValue(0)
            }
        })
    }

    /**
     * Removes the user through memberManager. Any error sets 300 and ignores the error code,
     * unlike the role methods, which use mapError.
     */
    fun updateUser(user: BoardUser) {
        userStatus.setValue(100)
        memberManager.removeMember(user, object : Callback<Void?> {
            override fun onCompleted(v: Void?) {
                userStatus.setValue(200)
                userStatus.setValue(0)
            }

            override fun onError(errorCode: Int, message: String?) {
                userStatus.setValue(300)
                userStatus.setValue(0)
            }
        })
    }

    /**
     * Calls refreshConfig on the client delegate before reading the ACL flag. The result is true
     * only when the binder is not read-only, org sharing is on and isFeatureEnabled holds.
     */
    fun canShareWithOrg(): Boolean {
        (AppRegistry.getDelegate() as MEPClientDelegateImpl).refreshConfig()
        val sessionManager = MepCoreManager.getInstance().aclManager
        return !BinderUtil.isReadOnly(binder) && sessionManager.isOrgShareEnabled && isFeatureEnabled()
    }

    private fun isFeatureEnabled(): Boolean {
        return adminLazy.value
    }

    /**
     * Unlike isFeatureEnabled, this reads the current user again on each call and also requires
     * the user to be internal. A read-only binder always yields false.
     */
    fun isCurrentUserAdmin(): Boolean {
        if (!BinderUtil.isReadOnly(binder)) {
            val currentUser = binder.myself
            return currentUser != null && currentUser.isInternal && currentUser.isAdmin
        }
        return false
    }

    fun canManageRoles(): Boolean {
        return !BinderUtil.isReadOnly(binder) && isFeatureEnabled()
    }

    fun isMyselfClient(): Boolean {
        return MyProfileInteractorImpl.getInstance().myself.isClient
    }

    /**
     * Number of actions that use the role, looked up by role name.
     */
    fun queryRoleUsage(role: WorkflowRole): Int {
        return roleInteractor.getRoleActionCount(role.roleName)
    }

    /**
     * Each side is sent either as a user ID or as a team ID, never both. For example, a user u1
     * replaced by a team t9 calls reassignMember(u1, null, null, t9).
     */
    fun replaceMember(from: BoardUser, to: User, callback: Callback<Void?>) {
        val fromTeam = from.isTeam
        // A plain User counts as a team when its teamId is non-empty.
        val toTeam: Boolean = if (to is BoardUser) {
            to.isTeam
        } else {
            !to.teamId.isNullOrEmpty()
        }
        binderInteractor.reassignMember(
            if (fromTeam) null else from.userId,
            if (toTeam) null else to.userId,
            if (fromTeam) from.teamId else null,
            if (toTeam) to.teamId else null,
            callback
        )
    }

    /**
     * Sign all participants into a group of roles in the context of a binder.
     *
     * @param roleName2UserIds role name -> user ID
     * @param roleName2TeamIds role name -> team ID
     */
    fun assignRoles(roleName2UserIds: Map<String, String>, roleName2TeamIds: Map<String, String>) {
        // 1. Participant invitation
        val workflowVariable = InviteRequest()
        // Only the map values are used, so every mapped user and team is invited before any role
        // is touched.
        workflowVariable.setUserIds(roleName2UserIds.values.toList())
        workflowVariable.setTeamIds(roleName2TeamIds.values.toList())
        // One callback instance serves both the success path and the tolerated error path below.
        val assignCallback: RoleSyncCallback = RoleSyncCallback(roleName2UserIds, roleName2TeamIds, this)
        assignStatus.value = 100
        inviteMembersTo(workflowVariable, object : Callback<Void?> {
            override fun onCompleted(v: Void?) {
                // 2. Role assignment
                roleInteractor.updateRoleAssignees(roleName2UserIds.toMutableMap(), roleName2TeamIds.toMutableMap(), assignCallback)
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                // With code 409 the flow goes on to the assignment exactly as on success. Any
                // other code stops here and reports mapError's value on assignStatus.
                if (errorCode == 409) {
                    // Ignore the duplicated ID error
                    // 2. Role assignment
                    roleInteractor.updateRoleAssignees(roleName2UserIds.toMutableMap(), roleName2TeamIds.toMutableMap(), assignCallback)
                } else {
                    assignStatus.setValue(mapError(errorCode))
                    assignStatus.setValue(0)
                }
            }
        })
    }

    /**
     * Rebuilds members and allMembers, then splits participants, deleted members and teams into
     * assigned and unassigned sections using userIds and teamIds. The result is posted only after
     * the presence query returns, whether it succeeds or fails.
     */
    private fun refreshMembers() {
        val participants: List<BoardUser> = binderInteractor.retrieveMembers()

        val teams: MutableList<BoardUser> = ArrayList<BoardUser>()
        // MembersCollector appends the retrieved teams into the teams list.
        binderInteractor.retrieveTeams(MembersCollector(teams))
        members.clear()
        members.addAll(participants)
        allMembers.clear()
        allMembers.addAll(participants)
        allMembers.addAll(teams)
        // Deleted users kept according to the binder's mode; see deletedMembersList.
        val deletedMembers: List<BoardUser> = deletedMembersList

        // Split into MEMBERS and NON_MEMBERS, and then query their presence status
        val binderUsers: MutableList<BoardUser> = ArrayList<BoardUser>()
        val binderNonUsers: MutableList<BoardUser> = ArrayList<BoardUser>()
        val users: List<BoardUser> = participants + deletedMembers
        // Email-only users become non-members, except in a relation binder, where they are left
        // out. Hidden users are left out. Everyone else is a member when their userId is assigned.
        // For example, assigned A, unassigned B and an email-only C in a relation binder give
        // members [A] and non-members [B].
        for (u in users) {
            if (u.isEmailOnly) {
                if (!binder.isRelation) {
                    binderNonUsers.add(u)
                }
            } else if (!u.isHidden) {
                if (userIds.contains(u.userId)) {
                    binderUsers.add(u)
                } else {
                    binderNonUsers.add(u)
                }
            }
        }
        // Teams are split the same way by teamId and are never dropped.
        for (t in teams) {
            if (teamIds.contains(t.teamId)) {
                binderUsers.add(t)
            } else {
                binderNonUsers.add(t)
            }
        }
        // Each count is the size of the list that is passed to RoleSummary.build beside it.
        val status: PresenceStatus = PresenceStatus(
            RoleSummary.build(binderUsers),
            binderUsers.size,
            RoleSummary.build(binderNonUsers),
            binderNonUsers.size
        )
        // Presence is queried only for current participants, not for deleted members or teams.
        presenceManager.queryPresences(participants, object : Callback<Void?> {
            override fun onCompleted(v: Void?) {
                Log.d(TAG, "query presence status successfully.")
                presenceStatus.setValue(status)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, message)
                presenceStatus.setValue(status)
            }
        })
    }

    /**
     * Does nothing until refreshMembers has posted a status. Otherwise it sets presence on
     * matching section members in place and raises presenceChanged only when at least one userId
     * matched.
     */
    private fun applyPresences(presences: Collection<PresenceInteractor.PresenceData>) {
        val status: PresenceStatus? = presenceStatus.getValue()
        if (status == null) {
            return
        }

        // Generate a map <User ID -> User Object>
        val members: List<BoardUser> = status.members + status.nonMembers
        // Keyed by userId, so a later entry with the same userId overwrites an earlier one.
        val memberMap: MutableMap<String, BoardUser> = HashMap<String, BoardUser>()
        for (m in members) {
            memberMap.put(m.userId, m)
        }
        var updated = false
        for (p in presences) {
            val m = memberMap.get(p.userId)
            if (m != null) {
                m.setPresenceStatus(p.status)
                updated = true
            }
        }
        if (updated) {
            presenceChanged.setValue(true)
        }
    }

    /**
     * Rebuilds the assigned ID sets from the workflow, or leaves them empty when there is none. It
     * then refreshes roleMap, the member sections and the unassigned roles, in that order;
     * refreshMembers must run after the sets are filled.
     */
    private fun refreshRoleAssignees() {
        userIds.clear()
        teamIds.clear()
        val workflow = currentBinder
        if (workflow != null) {
            val assignees = workflow.getAssignees(true)
            if (assignees != null) {
                for (assignee in assignees) {
                    if (assignee.isTeam) {
                        teamIds.add(assignee.teamId)
                    } else {
                        userIds.add(assignee.userId)
                    }
                }
            }
        }
        roleMap.clear()
        roleMap.putAll(BinderActionUtil.getAssigneeStatusMap(binder))
        refreshMembers()
        updateUnassignedRoles()
    }

    fun updateShareLinkType(type: Int) {
        // Only type 100 selects member-only. After ensuring a link exists, every active view token
        // whose member-only flag differs from this target is switched over.
        val targetOnlyMember: Boolean = (type == 100)
        shareLinkStatus.setValue(100)
        ensureShareLink(targetOnlyMember, object : Callback<Void?> {
            override fun onCompleted(v: Void?) {
                val allTokens = binderInteractor.retrieveViewTokens()
                val tokens: MutableList<ShareToken> = ArrayList<ShareToken>()
                for (token in allTokens) {
                    // For example, with a member-only target, the active tokens that are not
                    // member-only are collected. Inactive tokens are never changed.
                    if (token.isActive && token.isMemberOnly != targetOnlyMember) {
                        tokens.add(token)
                    }
                }
                val ids: MutableList<String> = ArrayList<String>(tokens.size)
                for (token in tokens) {
                    ids.add(token.getId())
                }
                // Having nothing to change counts as success and still refreshes linkVisibility.
                if (ids.isEmpty()) {
                    Log.d(
                        TAG,
                        "updateShareLinkType, No view_token with different type retrieved after creation!"
                    )
                    shareLinkStatus.setValue(200)
                    shareLinkStatus.setValue(0)
                    updateLinkVisibility()
                    return
                }
                // linkVisibility is refreshed only when this update succeeds; on failure only the
                // status is reported.
                binderInteractor.updateViewTokens(ids, targetOnlyMember, object : Callback<Void?> {
                    override fun onCompleted(v: Void?) {
                        shareLinkStatus.setValue(200)
                        shareLinkStatus.setValue(0)
                        updateLinkVisibility()
                    }

                    override fun onError(errorCode: Int, errorMsg: String?) {
                        shareLinkStatus.setValue(300)
                        shareLinkStatus.setValue(0)
                    }
                })
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                shareLinkStatus.setValue(300)
                shareLinkStatus.setValue(0)
            }
        })
    }

    /**
     * When shareLinkId is already set, it completes at once and ignores memberOnly. Otherwise it
     * reuses the earliest active view token, or creates one and lets ViewLinkCallback build the
     * link. Both paths finish through updateShareLink and ForwardingCallback.
     */
    private fun ensureShareLink(memberOnly: Boolean, callback: Callback<Void?>) {
        if (!TextUtils.isEmpty(binder.shareLinkId)) {
            callback.onCompleted(null)
            return
        }
        val outerCallback = ForwardingCallback(callback)
        val tokenCallback = ViewLinkCallback(callback, this, outerCallback)
        val token = findEarliestViewToken()
        if (token == null) {
            // Create view-binder link
            binderInteractor.createViewToken(true, memberOnly, tokenCallback)
        } else {
            // Refresh existing view-binder link
            val link = buildViewLink(token.token)
            binderInteractor.updateShareLink(link, outerCallback)
        }
    }

    /**
     * Returns the same list that refreshMembers rebuilds, not a snapshot.
     */
    fun getAllMembers(): List<BoardUser> {
        return allMembers
    }

    /**
     * Returns the active token with the smallest createdTime, or null when none is active. On a
     * tie the first token in list order stays: times 50, 20, 20 pick the first 20.
     */
    private fun findEarliestViewToken(): ShareToken? {
        val tokens = binderInteractor.retrieveViewTokens()
        val allTokens = ArrayList<ShareToken>()
        for (token in tokens) {
            if (token.isActive) {
                allTokens.add(token)
            }
        }
        var earliest: ShareToken? = null
        for (token in allTokens) {
            if (earliest == null || earliest.createdTime > token.createdTime) {
                earliest = token
            }
        }
        return earliest
    }

    fun getPresenceStatus(): MutableLiveData<PresenceStatus> {
        return presenceStatus
    }

    fun getUserList(): MutableLiveData<List<BoardUser>> {
        return userList
    }

    fun getShareLinkStatus(): MutableLiveData<Int> {
        return shareLinkStatus
    }

    fun getUserStatus(): MutableLiveData<Int> {
        return userStatus
    }

    fun getInviteStatus(): MutableLiveData<Int> {
        return inviteStatus
    }

    fun getAssignStatus(): MutableLiveData<Int> {
        return assignStatus
    }

    fun getRenameStatus(): MutableLiveData<Int> {
        return renameStatus
    }

    fun getRoleStatus(): MutableLiveData<Int> {
        return roleStatus
    }

    fun getLinkVisibility(): MutableLiveData<Int> {
        return linkVisibility
    }

    fun getPresenceChanged(): MutableLiveData<Boolean> {
        return presenceChanged
    }

    fun getMembersRefreshed(): MutableLiveData<Boolean> {
        return membersRefreshed
    }

    fun getMembersChanged(): MutableLiveData<Boolean> {
        return membersChanged
    }

    fun getBinder(): Board {
        return binder
    }

    /**
     * roleInteractor is unsubscribed only when a workflow is known. The listener holder from the
     * last load is detached before the interactor is cleaned up.
     */
    override fun onCleared() {
        super.onCleared()
        presenceManager.removeListener(presenceListener)
        if (currentBinder != null) {
            roleInteractor.unsubscribeAll()
        }
        memberManager.release()
        pendingTask?.detachListeners()
        binderInteractor.cleanup()
    }

    /**
     * Collects the workflow roles whose string value is empty, wraps them as RoleItem and sorts
     * them by display name, ignoring case. Nothing is posted when there is no workflow.
     */
    private fun updateUnassignedRoles() {
        val workflow = currentBinder
        if (workflow == null) {
            return
        }
        val roles: MutableList<WorkflowRole> = ArrayList<WorkflowRole>()
        for (wr in workflow.roles) {
            if (wr.isRoleStringValueEmpty()) {
                roles.add(wr)
            }
        }
        val items: MutableList<RoleItem> = ArrayList<RoleItem>()
        for (wr in roles) {
            items.add(RoleItem(wr))
        }

        val sortedList: List<RoleItem> = items.sortedWith(LocaleNameComparator())
        Log.d(TAG, "updateUnassignedRoles, " + sortedList)
        unassignedRoles.setValue(sortedList)
    }

    /**
     * Returns the live roleMap, which refreshRoleAssignees clears and refills.
     */
    fun getRoleMap(): Map<String, ParticipantInfo> {
        return roleMap
    }

    /**
     * Starts from the binder's deleted users. When BinderUtil allows, it adds deactivated deleted
     * group members that are not already present. It then keeps internal users plus a
     * mode-specific extra: deactivated users in participant mode, the owner in group mode,
     * deactivated users in org mode only when isFeatureEnabled holds, and assigned users in
     * one-to-one mode.
     */
    private val deletedMembersList: List<BoardUser>
        get() {
            val deletedUsers: List<BoardUser> = binder.deletedUsers
            val deleted: MutableList<BoardUser> = deletedUsers.toMutableList()
            if (BinderUtil.includesDeletedMembers(binder)) {
                val groupMembers: List<BoardUser> = binder.deletedMembers
                for (member in groupMembers) {
                    if (member.isDeactivated && !deleted.contains(member)) {
                        deleted.add(member)
                    }
                }
            }
            val filtered: MutableList<BoardUser> = ArrayList<BoardUser>()
            if (binder.isParticipantMode) {
                for (user in deleted) {
                    if (user.isInternal || user.isDeactivated) {
                        filtered.add(user)
                    }
                }
            } else if (binder.isGroupMode) {
                for (user in deleted) {
                    if (user.isInternal || (user == binder.owner)) {
                        filtered.add(user)
                    }
                }
            } else if (binder.isOrgMode) {
                for (user in deleted) {
                    if (user.isInternal || (isFeatureEnabled() && user.isDeactivated)) {
                        filtered.add(user)
                    }
                }
            } else if (binder.isOneToOneMode) {
                for (user in deleted) {
                    // Depends on userIds, so refreshRoleAssignees must fill the set before this is
                    // read.
                    if (user.isInternal || userIds.contains(user.userId)) {
                        filtered.add(user)
                    }
                }
            } else {
                for (user in deleted) {
                    if (user.isInternal) {
                        filtered.add(user)
                    }
                }
            }
            return filtered
        }

    /**
     * Posts 100 when the earliest active view token is member-only, and 0 when it is not or when
     * no active token exists.
     */
    private fun updateLinkVisibility() {
        val token = findEarliestViewToken()
        linkVisibility.setValue(if (token != null && token.isMemberOnly) 100 else 0)
    }

    /** The org lets binders be shared by a workspace link. */
    fun isLinkEnabled(): Boolean {
        return MepCoreManager.getInstance().groupManager.groupObject.isWorkspaceLinkEnabled
    }

    /**
     * Reads only the org group object's enabled flag; the binder itself is not consulted.
     */
    fun isGroupBinder(): Boolean {
        val group: Group2 = MepCoreManager.getInstance().groupManager.groupObject
        return group.isEnabled
    }

    /**
     * Declared after every listener property, so all of them are initialized when registered;
     * Kotlin runs property initializers and init blocks in declaration order.
     */
    init {
        binderInteractor.addBinderListener(membersListener)
        binderInteractor.loadBinder(binderId, null)
        presenceManager.addListener(presenceListener)
    }

    companion object {
        internal val TAG: String = BinderShareViewModel::class.java.getSimpleName()

        /**
         * Maps two codes to their own status values and everything else to 300. For example, 120
         * gives 312, 3000 gives 313 and 404 gives 300.
         */
        internal fun mapError(errorCode: Int): Int {
            if (errorCode == 120) {
                return 312
            }

            if (errorCode == 3000) {
                return 313
            }
            return 300
        }
    }
}
