package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.interactor.ResultCallback
import app.interactor.WorkflowInteractorImpl
import app.model2.Board
import app.model2.BoardUser
import app.model2.User
import app.workspace.MepCoreManager
import com.belrazo.util.Log

/**
 * What ReassignMemberActivity picks an assignee from: the roles of the binder's workflow (when
 * roles are supported), its members and, when asked, its teams, all of them or only internal
 * ones. It also asks for the presence of the rows on screen and adds a role by its label.
 */
class ReassignMemberViewModel : ViewModel() {

    /** Every new candidate list; the activity filters and shows it. */
    val membersLiveData = MutableLiveData<List<User>>()

    /** Presence arrived for rows on screen: redraw them. */
    val refreshLiveData = MutableLiveData<Boolean>()

    /** A role was added (true) or adding it failed (false). */
    val loadingLiveData = MutableLiveData<Boolean>()

    private var roleSupported = false
    private var roleEnabled = false
    private var showTeam = false
    private var showInternalOnly = false

    private var board: Board? = null
    private var workflowInteractor: WorkflowInteractorImpl? = null

    fun setIsRoleSupported(supported: Boolean) {
        roleSupported = supported
    }

    fun isRoleSupported(): Boolean = roleSupported

    fun setIsRoleEnabled(enabled: Boolean) {
        roleEnabled = enabled
    }

    fun isRoleEnabled(): Boolean = roleEnabled

    fun setIsShowTeam(show: Boolean) {
        showTeam = show
    }

    fun setIsShowInternalOnly(internalOnly: Boolean) {
        showInternalOnly = internalOnly
    }

    /** Roles first, then members, then teams. */
    fun queryMembers(binder: Board) {
        board = binder
        val candidates = ArrayList<User>()
        if (roleSupported) {
            binder.latestWorkflow?.let { candidates.addAll(it.roles) }
        }
        for (member in binder.members) {
            if (!showInternalOnly || member.isInternalUser) {
                candidates.add(member)
            }
        }
        if (showTeam) {
            candidates.addAll(binder.teams)
        }
        membersLiveData.value = candidates
    }

    fun queryPresence(users: List<BoardUser>) {
        MepCoreManager.getInstance().presenceManager.queryPresence(users, object : ResultCallback<Void> {
            override fun onCompleted(result: Void?) {
                refreshLiveData.value = true
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                Log.w(TAG, "queryPresence: errorCode={}, message={}", errorCode, errorMessage)
            }
        })
    }

    /** Adds a role named label to the binder's workflow, then lists the candidates again. */
    fun createLabel(label: String) {
        val binder = board
        val workflow = binder?.latestWorkflow
        if (binder == null || workflow == null) {
            loadingLiveData.value = false
            return
        }
        val interactor = workflowInteractor ?: WorkflowInteractorImpl().also { workflowInteractor = it }
        interactor.attach(workflow, null, null)
        interactor.addRoles(listOf(label), object : ResultCallback<Void> {
            override fun onCompleted(result: Void?) {
                queryMembers(binder)
                loadingLiveData.value = true
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                Log.e(TAG, "createLabel: errorCode={}, message={}", errorCode, errorMessage)
                loadingLiveData.value = false
            }
        })
    }

    fun disconnect() {
        workflowInteractor?.unsubscribeAll()
        workflowInteractor = null
    }

    companion object {
        private const val TAG = "ReassignMemberViewModel"
    }
}
