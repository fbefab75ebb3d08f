/*
 * Holds the open project as a UserBinder, plus a Board built from its id, and gives the UI chat,
 * call and member-grouping operations for it. Opening goes through openPrimaryProject. It posts
 * REQUESTING on projectState, calls reInit, then posts COMPLETED or FAILED. reInit releases the
 * old chat model when the board id changes. It then takes a cached ChatController or builds one,
 * configures it, and binds a fresh ChatPresenter. Most other methods forward to that controller or
 * presenter and do nothing while none exists, and many public methods are one-line aliases of
 * others.
 */
package app.placeholder

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.presenter.BinderFragment
import app.chat.ChatController
import app.chat.ChatImpl
import listener.ChatListener
import app.core.ObjectCache
import app.interactor.BinderController
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.interactor.WorkflowInteractor
import app.model2.Board
import app.model2.BoardUser
import app.model2.UserBinder
import app.model2.WorkflowRole
import app.model2.WorkflowVariable
import app.res.MepClientInternal
import resource.Resource
import app.util2.BinderUtil
import app.workflow.ChatPresenter
import app.workflow.ChatView
import app.workspace.MepCoreManager
import binder.members.MemberListHelper
import com.belrazo.mepsdk.timeline.TimelineItems
import com.belrazo.util.Log

class ProjectViewModel : ViewModel() {

    var board: Board? = null
        private set
    var project: UserBinder? = null
        private set

    /**
     * Set by each reInit. On the first open, project is null, so any non-null board id counts as a
     * change.
     */
    private var projectChanged = false
    private var chatController: ChatController? = null
    private var presenter: ChatPresenter? = null

    val projectState = MutableLiveData<Resource<UserBinder>>()

    /**
     * Read once when the view model is built and kept in a val, so later option changes are not
     * seen here.
     */
    private val featureEnabled = MepCoreManager.getInstance().groupManager.options().isEnabledFlag
    var selectedTab = -1

    val projectType: Int
        get() = project?.getInt("board_type") ?: 0

    val displayTitle2: String
        get() = if (isPrimaryProjectMissing) "" else BinderUtil.getDisplayTitle(board)

    val description: String
        get() = board?.description ?: ""

    /**
     * True when there is no project, when it is deleted, or when it is not board type 100;
     * displayTitle2 is then empty.
     */
    val isPrimaryProjectMissing: Boolean
        get() = project == null || project?.isDeleted == true || project?.isBoardType100 == false

    val isProjectChanged: Boolean
        get() = projectChanged

    fun isCallAvailable(): Boolean {
        if (!featureEnabled) return false
        if (!MyProfileInteractorImpl.getInstance().organization.isSignedInUser) return false
        if (BinderUtil.isHiddenConversation(board)) return false

        // With no presenter, or no member whose requestingUserStatus is 10, calls are unavailable.
        val members = presenter?.members ?: return false
        return members.any { it.requestingUserStatus == 10 }
    }

    private fun reInit(ub: UserBinder?) {
        // Must run before project is replaced, because clearChatModel removes the cache entry
        // under the old project's boardId. Reopening the same board keeps its chat model.
        projectChanged = project?.boardId != ub?.boardId
        Log.d("ProjectViewModel", "reInit: isProjectChanged=${projectChanged}")
        if (projectChanged) clearChatModel()

        project = ub
        // A fresh Board is made on every call, before the null check, so a null ub leaves an empty
        // Board rather than null.
        board = Board()
        ub ?: return

        board?.id = ub.boardId
        board?.binderId = ub.boardId

        // Reuses the ChatController cached under this board id; a newly built one is not stored in
        // the cache by this method.
        chatController = (ObjectCache.getInstance().get(
            ub.boardId,
            "ChatController"
        ) as? ChatController) ?: ChatController(
            ChatImpl(
                ub
            )
        )
        initChatController()

        presenter = ChatPresenter()
        presenter?.bindBinder(ub)
    }

    private fun initChatController() {
        val chatListener = ChatListener().apply {
            setCallEnabled(true)
            setMeetEnabled(true)
            // The !! throws if the session flag LiveData holds no value yet.
            setSessionEnabled(MepClientInternal.getSessionFlagLiveData().get()!!)
            setAcdEnabled(false)
        }
        chatController?.let {
            // Local projects look up quick links with an empty id instead of their board id.
            val id = if (project?.isLocal == true) "" else project?.boardId
            it.setMembers(MepClientInternal.getQuickLinksData(id))
            it.memberList = chatListener
        }
    }

    private fun clearChatModel() {
        Log.d("ProjectViewModel", "clearChatModel: ")
        ObjectCache.getInstance().remove(project?.boardId, "ChatController")
        presenter?.detachView()
        presenter?.release()
    }

    fun bindView(view: ChatView) {
        presenter?.attachView(view)
    }

    fun chooseProject() {
        Log.d("ProjectViewModel", "chooseProject: ")
        val items = TimelineItems.items

        // Prefers the first timeline item of board type 100, else falls back to the last item; an
        // empty timeline opens nothing and posts no state.
        val primary = items.firstOrNull { it.binder.isBoardType100 } ?: items.lastOrNull()
        if (primary != null) {
            openPrimaryProject(primary.binder)
        }
    }

    fun openPrimaryProject(project: UserBinder?) {
        Log.d("ProjectViewModel", "openPrimaryProject: ")
        projectState.value = Resource(Resource.ResourceStatus.REQUESTING)
        // Only a non-null project reaches reInit. A null one skips straight to FAILED with code
        // 404, leaving the previous project in place.
        project?.let { reInit(it) }
        if (project != null) {
            projectState.value = Resource(project, Resource.ResourceStatus.COMPLETED)
        } else {
            projectState.value = Resource(Resource.ResourceStatus.FAILED, 404, "project not found")
        }
    }

    fun preScheduleMeet() {
        Log.d("ProjectViewModel", "preScheduleMeet: ")
        presenter?.loadTeamMembers()
    }

    fun replaceChatFragment(newInstance: Fragment) {
        Log.d("ProjectViewModel", "replaceChatFragment: ")
        chatController?.replaceFragment(newInstance)
    }

    fun createChatFragment(): BinderFragment? {
        Log.d("ProjectViewModel", "createChatFragment: ")
        val f = chatController?.createFragment()
        return (f as? BinderFragment)
    }

    fun openFeed(mFeedId: String) {
        chatController?.scrollToFeed2(mFeedId)
    }

    fun startAudioCall(video: Boolean) {
        Log.d("ProjectViewModel", "startAudioCall: video=$video")
        presenter?.startCall(video)
    }

    fun navigateToCallNow() {
        Log.d("ProjectViewModel", "navigateToCallNow: ")
        presenter?.navigateToCall()
    }

    fun switchTab(toTabId: Int) {
        Log.d("ProjectViewModel", "switchTab: toTabId=$toTabId")
        chatController?.switchTab2(toTabId)
    }

    fun updateSRBinderStatus() {
        Log.d("ProjectViewModel", "updateSRBinderStatus: ")
        presenter?.updateAcdRequest(project)
    }

    fun hasTimelineItems(): Boolean {
        return TimelineItems.items.isNotEmpty()
    }

    fun hasBoardItems(): Boolean {
        val wf = board?.latestWorkflow ?: return false
        // Starts false and is returned right after the request and unsubscribeAll. It is true only
        // if onSuccess with a non-empty list ran before this return.
        var queryBoardResult = false
        WorkflowInteractor().apply {
            attach(wf)
            retrieveWorkspaceVariables2(object : ResultCallback<List<WorkflowVariable>> {
                override fun onSuccess(response: List<WorkflowVariable>?) {
                    queryBoardResult = response?.isNotEmpty() == true
                }

                override fun onError(errorCode: Int, message: String?) {
                    queryBoardResult = false
                }

            })
            unsubscribeAll()
        }
        return queryBoardResult
    }

    fun groupMembers(): GroupedMembers {
        val members = LinkedHashMap<String, MutableList<String>>()
        val workflow = board?.latestWorkflow
        // Keeps only roles whose string value is empty; they are sorted by label text at the end.
        val roles = workflow?.roles?.filter { it.isRoleStringValueEmpty() } ?: emptyList()

        val membersByWorkflow = mutableListOf<BoardUser>()
        val others = mutableListOf<BoardUser>()
        val workflowAssignees = mutableSetOf<String>()
        val workflowTeamIds = mutableSetOf<String>()

        // Group assignees are collected by team id and individual assignees by user id, so teams
        // and users are matched separately below.
        board?.let { b ->
            b.latestWorkflow?.getAssignees(true)?.forEach { u ->
                if (u.isGroupType) {
                    workflowTeamIds += u.teamId
                } else {
                    workflowAssignees += u.userId
                }
            }
        }
        // Teams assigned in the workflow first, the rest after
        board?.teams?.forEach {
            if (it.teamId in workflowTeamIds) {
                membersByWorkflow += it
            } else {
                others += it
            }
        }
        // Members of binder, not teams
        board?.getUsersFiltered(true)?.forEach {
            // Users who come from a team are not listed singly, but their team ids are still
            // recorded below.
            if (!it.isFromTeam) {
                if (it.userId in workflowAssignees) {
                    membersByWorkflow += it
                } else {
                    others += it
                }
            }
            // Builds team id to user ids in first-seen order, e.g. a user u1 in teams t1 and t2
            // yields t1 to [u1] and t2 to [u1].
            it.teams?.forEach { id ->
                val list = members.get(id) ?: ArrayList()
                list.add(it.userId)
                members.put(id, list)
            }
        }
        return GroupedMembers(
            roles.sortedWith(ItemOrderComparator()),
            MemberListHelper.copyOf(membersByWorkflow),
            MemberListHelper.copyOf(others), members
        )
    }

    fun countMembers(): Int {
        val members = presenter?.members
        // Counts the same members that isCallAvailable checks for; 0 when no presenter exists.
        return members?.filter { it.requestingUserStatus == 10 }?.size ?: 0
    }

    /** A drawer open was asked for before a project was open (ClientProjectActivity). */
    var isDrawerPending = false

    val currentBoard: Board?
        get() = board

    val currentProject: UserBinder?
        get() = project

    /** Projects that aren't board type 100 show no cover and no subtitle. */
    fun isCompactMode(): Boolean = project?.isBoardType100 != true

    fun hasOpenProject(): Boolean = !isPrimaryProjectMissing

    /**
     * These wrappers only rename existing methods, so behaviour changes belong in the methods they
     * call.
     */
    fun loadProject(project: UserBinder) = openPrimaryProject(project)

    fun selectProject(project: UserBinder?) = openPrimaryProject(project)

    fun selectNewProject() = chooseProject()

    /** A different project was opened, so its workflow and chat fragments are made anew. */
    fun shouldRecreateFragments(): Boolean = isProjectChanged

    fun attachChatFragment(fragment: Fragment) = replaceChatFragment(fragment)

    fun setView(view: ChatView) = bindView(view)

    fun getProjectName(): String = displayTitle2

    fun getMembers(): GroupedMembers = groupMembers()

    fun getMemberInfo(): Int = countMembers()

    fun getChatUnreadCount(): Int = project?.unreadFeedCount ?: 0

    fun getUserBoard(): UserBinder? = project

    fun updateSelectedTab(position: Int) {
        selectedTab = position
    }

    fun setCurrentTabId(tabId: Int) = switchTab(tabId)

    /** Removes the user from the open project. */
    fun leave() {
        // Does nothing without an open project. The result is only logged, and project and
        // projectState are left unchanged.
        val boardId = project?.boardId ?: return
        BinderController(Board(boardId)).leaveBinder(object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                Log.d("ProjectViewModel", "leave: done")
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.w("ProjectViewModel", "leave: errorCode={}, message={}", errorCode, message)
            }
        })
    }

    override fun onCleared() {
        // Releases the presenter and drops the cached controller for the current board when the
        // view model goes away.
        clearChatModel()
        super.onCleared()
    }

    class ItemOrderComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            // Casts to WorkflowRole, so comparing any other type throws ClassCastException.
            // compareValues puts null labels first.
            val role1 = o1 as WorkflowRole
            val role2 = o2 as WorkflowRole
            return compareValues(role1.labelText, role2.labelText)
        }
    }
}
