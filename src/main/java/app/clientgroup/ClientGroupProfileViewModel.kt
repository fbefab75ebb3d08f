/*
 * Backs a client-group profile screen: it loads the group's members and the conversations shared
 * with the group, queries their presence, and runs remove, add, chat and meet actions.
 * Callback-based interactor calls are wrapped as suspend functions with
 * suspendCancellableCoroutine and awaited in order inside viewModelScope. Results land in the
 * public lists, and progress is posted as Resource statuses on separate LiveData fields. The team
 * stored by loadMembers or loadMemberAndManagers is shared state that every later repository call
 * reads, so one of those must run first.
 */
package app.clientgroup

import app.interactor.Callback2
import callapi.Call
import app.lifecycle.StartMeetConfig.Options as MeetConfig
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.call3.CallManager
import app.chat3.PrivateChatAction
import resource.Resource
import resource.Resource.ResourceStatus
import app.core.UserModel
import livechat.MepClientDelegate as MEPClientDelegateImpl
import app.interactor.BinderMemberInteractor
import app.interactor.BizGroupInteractorImpl
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.interactor.UserTeamsInteractor
import app.model2.BinderInfo
import app.model2.Group2
import app.model2.GroupMember
import app.model2.User
import app.model2.UserBinder
import app.model2.UserTeam
import app.res.AppRegistry
import app.res.MepClientInternal
import app.util2.DisplayNameUtils
import app.workspace.ConversationManager
import app.workspace.MepCoreManager
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class ClientGroupProfileViewModel : ViewModel() {
    /**
     * Assigned only by the two load methods; removeMember, awaitRemoveMember and addMembers
     * force-unwrap it, so calling them before a load throws NullPointerException.
     */
    var team: UserTeam? = null
        private set
    /**
     * These three lists are cleared at the start of each load and filled from a coroutine; the
     * screen reads them directly once the matching status turns COMPLETED.
     */
    val managers: MutableList<GroupMember> = ArrayList()
    val members: MutableList<GroupMember> = ArrayList()
    val conversations: MutableList<UserBinder> = ArrayList()

    /**
     * Each status goes REQUESTING, then COMPLETED or FAILED, for one action.
     */
    val membersStatus = MutableLiveData<Resource<Boolean>>()
    val removeStatus = MutableLiveData<Resource<Boolean>>()
    val updateStatus = MutableLiveData<Resource<Boolean>>()
    val chatStatus = MutableLiveData<Resource<Boolean>>()
    val meetStatus = MutableLiveData<Resource<Boolean>>()

    /**
     * Only ever set to COMPLETED; a presence error is just logged, so observers never see FAILED
     * here.
     */
    val presenceStatus = MutableLiveData<Resource<Boolean>>()

    val selectedMember = MutableLiveData<User?>()

    private val repository: BinderMemberInteractor = UserTeamsInteractor()

    /**
     * Owners sort before non-owners, then names compare case-insensitively; e.g. an owner "zed"
     * precedes a non-owner "Amy", and non-owners "bob" and "Amy" give Amy first.
     */
    val memberComparator = Comparator<GroupMember> { o1, o2 ->
        if (o1.isOwner && !o2.isOwner) {
            return@Comparator -1
        }
        if (!o1.isOwner && o2.isOwner) {
            return@Comparator 1
        }

        val s1 = DisplayNameUtils.getDisplayName(o1)
        val s2 = DisplayNameUtils.getDisplayName(o2)
        s1.compareTo(s2, ignoreCase = true)
    }

    /**
     * Four tiers in order: conversations, relations with nonzero socialType, relations with
     * socialType 0, then everything else. Within a tier the newest lastFeedTimestamp comes first
     * (200 before 100). Because the arguments are swapped, compareValues places null timestamps
     * last.
     */
    private val conversationComparator = Comparator<UserBinder> { o1, o2 ->
        if (o1.isConversation && o2.isConversation) {
            return@Comparator compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)
        }
        if (o1.isConversation) {
            return@Comparator -1
        }
        if (o2.isConversation) {
            return@Comparator 1
        }
        if (o1.isRelation && o1.socialType != 0 && o2.isRelation && o2.socialType != 0) {
            return@Comparator compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)
        }
        if (o1.isRelation && o1.socialType != 0) {
            return@Comparator -1
        }
        if (o2.isRelation && o2.socialType != 0) {
            return@Comparator 1
        }
        if (o1.isRelation && o1.socialType == 0 && o2.isRelation && o2.socialType == 0) {
            return@Comparator compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)
        }
        if (o1.isRelation && o1.socialType == 0) {
            return@Comparator -1
        }
        if (o2.isRelation && o2.socialType == 0) {
            return@Comparator 1
        }
        compareValues(o2.lastFeedTimestamp, o1.lastFeedTimestamp)
    }

    /**
     * A failed query resumes with null, the same value as a null response, so callers see both as
     * "no members".
     */
    private suspend fun queryMembers(): List<GroupMember>? = suspendCancellableCoroutine { continuation ->
        repository.retrieveClientGroupMembersAndManagers(team, object : ResultCallback<List<GroupMember>> {
            override fun onCompleted(response: List<GroupMember>?) {
                continuation.resume(response)
            }

            override fun onError(errorCode: Int, message: String?) {
                continuation.resume(null)
            }
        }, false)
    }

    /**
     * A fresh BizGroupInteractorImpl is made for each call; an error resumes with null, so the
     * caller skips the conversation list.
     */
    private suspend fun queryConversations(): List<UserBinder>? = suspendCancellableCoroutine { continuation ->
        val repository = BizGroupInteractorImpl()
        repository.fetchSharedBinders2(team, object : ResultCallback<List<UserBinder>> {
            override fun onCompleted(response: List<UserBinder>?) {
                continuation.resume(response as MutableList<UserBinder>)
            }

            override fun onError(errorCode: Int, message: String?) {
                continuation.resume(null)
            }
        })
    }

    /**
     * Paused or client groups disabled gives false. An admin always gets true, and anyone else
     * only if their user id is in members; managers are not checked.
     */
    fun canManageMembers(): Boolean {
        if (paused) {
            return false
        }
        // The group-wide client-group flag gates everything below; when it is off nobody, admins
        // included, can manage.
        if (MepCoreManager.getInstance().groupManager.groupObject.isClientGroupEnabled) {
            if (!MyProfileInteractorImpl.getInstance().currentUser.isAdmin) {
                // Compares the current user's id against the ids in members only.
                val uniqueIds = members.map {
                    it.userId
                }
                if (!uniqueIds.contains(MyProfileInteractorImpl.getInstance().currentUser.userId)) {
                    return false
                }
            }
            return true
        }
        return false
    }

    /**
     * Runs the member query, then the conversation query, then presence, one after another. Both
     * membersStatus and loadStatus end as COMPLETED even when a query resolved to null; the
     * affected list then stays empty.
     */
    fun loadMemberAndManagers(team: UserTeam) {
        this.team = team
        managers.clear()
        members.clear()
        conversations.clear()

        membersStatus.value = Resource(ResourceStatus.REQUESTING)
        viewModelScope.launch {
            val users = queryMembers()
            // Each returned entry goes into exactly one of managers or members, chosen by its
            // isManager flag.
            users?.forEach {
                if (!it.isManager) {
                    managers.add(it)
                } else {
                    members.add(it)
                }
            }
            managers.sortWith(memberComparator)
            members.sortWith(memberComparator)

            queryConversations()?.also {
                conversations.addAll(it.sortedWith(conversationComparator))
            }

            // Presence is asked for every returned user, not just those in one list; it is skipped
            // only when the member query gave null.
            if (users != null) {
                queryPresence(users)
            }

            membersStatus.value = Resource(ResourceStatus.COMPLETED)

            loadStatus.value = Resource(ResourceStatus.COMPLETED)
        }
    }

    /**
     * Completed by both load methods; nothing ever posts REQUESTING or FAILED on it.
     */
    val loadStatus = MutableLiveData<Resource<Boolean>>()
    /**
     * Keeps only entries with isManager true, in managers. members and conversations stay empty,
     * no conversation query runs, and only loadStatus is completed.
     */
    fun loadMembers(team: UserTeam) {
        this.team = team
        managers.clear()
        members.clear()
        conversations.clear()

        membersStatus.value = Resource(ResourceStatus.REQUESTING)
        viewModelScope.launch {
            val users = queryMembers()
            users?.forEach {
                if (it.isManager) {
                    managers.add(it)
                }
            }
            managers.sortWith(memberComparator)

            // Presence is queried for the filtered managers list, not for every returned user.
            if (users != null) {
                queryPresence(managers)
            }
            loadStatus.value = Resource(ResourceStatus.COMPLETED)
        }
    }

    /**
     * Both casts throw ClassCastException if the registered delegate is of another type; the
     * method returns false in every case.
     */
    fun resetCallListeners(userObject: User): Boolean {
        (AppRegistry.getDelegate() as MEPClientDelegateImpl).resetMeetingListener()
        (AppRegistry.getDelegate() as MEPClientDelegateImpl).resetUserListener()
        return false
    }


    fun queryPresence(users: List<User>) {
        MepCoreManager.getInstance().presenceManager.queryPresence(users, object : ResultCallback<Void> {
            override fun onCompleted(response: Void?) {
                Log.d(TAG, "queryPresenceStatus onCompleted.")
                presenceStatus.value = Resource(ResourceStatus.COMPLETED)
            }

            // Errors are logged and presenceStatus is left as it was.
            override fun onError(errorCode: Int, message: String) {
                Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message)
                // not handle
            }
        })
    }

    /**
     * Fire-and-forget removal: only removeStatus changes, and the local managers and members lists
     * are not updated.
     */
    fun removeMember(member: User) {
        removeStatus.value = Resource(ResourceStatus.REQUESTING)
        repository.removeMember(member, team!!, object : ResultCallback<Void> {
            override fun onCompleted(response: Void?) {
                removeStatus.value = Resource(ResourceStatus.COMPLETED)
            }

            override fun onError(errorCode: Int, message: String?) {
                removeStatus.value = Resource(ResourceStatus.FAILED)

            }

        })
    }

    /**
     * Read by canManageMembers, which returns false while this is true.
     */
    private var paused = false
    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    /**
     * Suspending form of removeMember that reports success as a Boolean instead of posting
     * removeStatus.
     */
    private suspend fun awaitRemoveMember(member: User): Boolean {
        return suspendCancellableCoroutine { continuation ->
            repository.removeMember(member, team!!, object : ResultCallback<Void> {
                override fun onCompleted(response: Void?) {
                    continuation.resume(true)
                }

                override fun onError(errorCode: Int, message: String?) {
                    continuation.resume(false)
                }
            })
        }
    }

    /**
     * Sends all ids in one request and resumes true or false from the callback.
     */
    private suspend fun addMembers(userIds: List<String>): Boolean {
        return suspendCancellableCoroutine { continuation ->
            repository.addMembers(userIds, team!!, object : ResultCallback<Void> {
                override fun onCompleted(response: Void?) {
                    continuation.resume(true)
                }

                override fun onError(errorCode: Int, message: String?) {
                    continuation.resume(false)
                }

            })
        }
    }

    /**
     * Diffs the chosen users against managers. Additions go as one batch first, then removals one
     * by one, and the first failure posts FAILED and stops. Steps that already succeeded are not
     * undone, and the local lists are not refreshed.
     */
    fun updateClientMembers(members: List<User>) {
        updateStatus.value = Resource(ResourceStatus.REQUESTING)
        val newMemberIds = members.map {
            it.userId
        }

        val oldMemberIds = managers.map {
            it.userId
        }

        // Example: managers {a, b} and chosen {b, c} give addMembers {c} and removeMembers {a}.
        val addMembers = newMemberIds.subtract(oldMemberIds.toSet())
        val removeMembers = oldMemberIds.subtract(newMemberIds.toSet())
        viewModelScope.launch {
            if (addMembers.isNotEmpty()) {
                if (!addMembers(addMembers.toList())) {
                    updateStatus.value = Resource(ResourceStatus.FAILED)
                    return@launch
                }
            }
            if (removeMembers.isNotEmpty()) {
                for (id in removeMembers) {
                    // Removal needs the GroupMember object, so the id is looked up in managers
                    // again; an id not found there is skipped.
                    managers.firstOrNull {
                        id == it.userId
                    }?.also {
                        if (!awaitRemoveMember(it)) {
                            updateStatus.value = Resource(ResourceStatus.FAILED)
                            return@launch
                        }
                    }
                }
            }

            updateStatus.value = Resource(ResourceStatus.COMPLETED)
        }
    }

    /**
     * When exactly one side is internal, an existing relation board with the peer is looked up. If
     * one exists the chat opens on it; otherwise the chat action gets the user.
     */
    fun startChat(userObject: User) {
        Log.d(TAG, "startChat: ")
        chatStatus.value = Resource(ResourceStatus.REQUESTING)
        val chatAction = PrivateChatAction(object : Callback2<String> {
            override fun onCompleted(feedId: String?) {
                AppRegistry.openChat(feedId!!, 0, null)
                chatStatus.value = Resource(ResourceStatus.COMPLETED)
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                chatStatus.value = Resource(ResourceStatus.FAILED)
            }
        })

        val currentUser: User = MyProfileInteractorImpl.getInstance().getCurrentUser()
        var binderInfo: BinderInfo? = null

        if (currentUser.isInternal != userObject.isInternal) {
            binderInfo = MepCoreManager.getInstance().relationManager.getBoard(userObject.uniqueId)
        }

        if (binderInfo != null) {
            chatAction.execute(binderInfo)
        } else {
            chatAction.execute(userObject)
        }
    }

    /**
     * A shared board is fetched first so its binder can ride along in the meet config. Cross-side
     * peers use level 7, but only when a relation board exists; otherwise nothing further runs.
     * Same-side peers use level 1.
     */
    fun startMeet(peer: User, topic: String) {
        meetStatus.value = Resource(ResourceStatus.REQUESTING)
        val config = MeetConfig()
        val callback: ResultCallback<UserBinder?> = object : ResultCallback<UserBinder?> {
            // Either outcome still starts the meet; on error the config just has no
            // relationBinder.
            override fun onCompleted(response: UserBinder?) {
                config.relationBinder = response
                startMeetWithConfig(config, topic, peer)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "queryMyRelationConversation: errorCode=$errorCode, message=$message")
                startMeetWithConfig(config, topic, peer)
            }
        }
        val syncManager = MepCoreManager.getInstance().conversationManager
        val currentUser = MyProfileInteractorImpl.getInstance().getCurrentUser()
        if (currentUser.isInternal != peer.isInternal) {
            if (MepCoreManager.getInstance().relationManager.getBoard(peer.uniqueId) != null) {
                syncManager.fetchSharedBoard(peer.uniqueId, 7, callback)
            }
        } else {
            syncManager.fetchSharedBoard(peer.uniqueId, 1, callback)
        }
    }

    /**
     * Fills the session key from the ACL manager and forces meetEnabled off before starting. On
     * success the call is registered with CallManager and the peer is published as selectedMember.
     */
    private fun startMeetWithConfig(config: MeetConfig, topic: String, peer: User) {
        val sessionManager = MepCoreManager.getInstance().aclManager
        config.sessionKey = sessionManager.sessionKey

        val meetManager = MeetManager.getInstance()
        config.meetEnabled = false
        meetManager.startMeet(topic, UserModel(peer), config, object : Callback2<Call?> {
            override fun onCompleted(meet: Call?) {
                CallManager.getInstance().setCall(meet)
                meetStatus.value = Resource(ResourceStatus.COMPLETED)
                selectedMember.value = peer
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                meetStatus.value = Resource(ResourceStatus.FAILED)
            }

        })

    }

    /** A member whose invite is still pending gets no call. */
    fun isPendingInvite(user: User): Boolean = user.isPending

    /** True when the meet can't start (the member's invite is pending), so the click is consumed. */
    fun handleMeetRestriction(user: User): Boolean = isPendingInvite(user)

    /**
     * False when the user is disabled or the current user is a manager. Otherwise it is false only
     * if the current user is internal, the target is a manager, collaborator conversations are
     * disabled and no private board exists. E.g. an internal non-manager viewing a manager with
     * that setting off and no board gets false.
     */
    fun canEditMember(user: User): Boolean {
        val groupConfig: Group2 = MepCoreManager.getInstance().groupManager.groupObject
        val isPrivateChatExist =
            MepCoreManager.getInstance().relationManager.getBoard(user.uniqueId) != null
        return (!MyProfileInteractorImpl.getInstance().currentUser.isInternal || !user.isManager
                || !groupConfig.isCreateCollaboratorConversationDisabled
                || isPrivateChatExist) && !user.isDisabled && !MyProfileInteractorImpl.getInstance().currentUser.isManager
    }

    /**
     * Needs both the ACL call flag and a non-guest target.
     */
    fun canCallUser(user: User): Boolean {
        return MepCoreManager.getInstance().aclManager.isCallAvailable && !user.isGuest
    }

    /**
     * True when a shared board comes back. When the board is null, or the fetch fails, the result
     * falls back to whether the meet feature is enabled and the user is not a guest. The level
     * comes from ConversationManager for this user.
     */
    suspend fun awaitConversation(user: User): Boolean {

        return suspendCancellableCoroutine { continuation ->
            MepCoreManager.getInstance().conversationManager.fetchSharedBoard(
                user.uniqueId,
                ConversationManager.getNotificationLevel(user),
                object : ResultCallback<UserBinder?> {

                    override fun onCompleted(response: UserBinder?) {
                        val isInCall =
                            response != null || (MepClientInternal.isMeetFeatureEnabled() && user.isGuest == false)
                        // The second argument is the cancellation handler, passed as null so
                        // cancellation does no extra cleanup.
                        continuation.resume(isInCall, null)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        val isInCall =
                            MepClientInternal.isMeetFeatureEnabled() && user.isGuest == false
                        continuation.resume(isInCall, null)
                    }
                }
            )
        }
    }

    companion object {
        /**
         * Log tag used by the presence, meet and chat paths.
         */
        private const val TAG = "ClientGroupProfileViewModel"
    }
}
