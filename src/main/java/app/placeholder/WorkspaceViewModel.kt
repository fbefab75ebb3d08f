/*
 * Backs a workspace screen that edits the title and description of an existing board and creates a
 * new blank workspace. Edits go through a controller built by setBinder, and their progress is
 * published on saveStatus. Creation runs as one coroutine that chains three callback APIs turned
 * into suspend calls: create the workflow, load its board, then add the chosen roles, with the
 * outcome published on createStatus. Every controller created is kept in loaders so onCleared can
 * release it.
 */
package app.placeholder

import android.util.SparseArray
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.InteractorFactory
import app.interactor.BinderController
import app.interactor.BinderRepository
import app.interactor.ResultCallback
import app.interactor.WorkflowInteractor
import app.model2.Board
import app.model2.UserBinder
import app.model2.Workflow
import resource.Resource
import resource.Resource.ResourceStatus
import app.util2.BinderUtil
import app.workflow.ConversationSettingsPresenter
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException

class WorkspaceViewModel: ViewModel() {
    /**
     * Must be assigned before createBlankWorkspace, which reads it in its first log line; an unset
     * value throws UninitializedPropertyAccessException.
     */
    lateinit var inputName: String
    var description: String? = null

    private var binderController: BinderRepository? = null
    /**
     * Empty string when no binder has been set.
     */
    val binderId get() = binderObject?.boardId ?: ""
    val displayTitle: String get() = BinderUtil.getDisplayTitle(binderObject)

    private var binderObject: Board? = null
    private val sessionManager = InteractorFactory.getInstance().getTransactionService()

    val saveStatus = MutableLiveData<Resource<Boolean>>()
    val createStatus = MutableLiveData<Resource<UserBinder>>()

    private val pendingTasks = ConversationSettingsPresenter()

    /**
     * Only the values are sent as roles; the keys only decide the order, ascending, as SparseArray
     * stores them.
     */
    val roles = SparseArray<String>()

    /**
     * Every controller created here, released together in onCleared.
     */
    private val loaders: MutableList<BinderRepository> = ArrayList()

    /**
     * Each call builds and registers a new controller, and earlier ones stay in loaders until the
     * view model is cleared; save needs this to have been called first.
     */
    fun setBinder(binder: Board?) {
        this@WorkspaceViewModel.binderObject = binder
        val binderController = BinderController(this@WorkspaceViewModel.binderObject)
        this@WorkspaceViewModel.binderController = binderController
        loaders.add(binderController)
        binderController.initialize(null)
    }

    fun save(newName: String, newDescription: String?) {
        Log.d(TAG,"save: newName=$newName, newDescription=$newDescription")
        // Observers see REQUESTING first, then the callback sets COMPLETED with true, or FAILED
        // with the returned code and message.
        saveStatus.value = Resource(ResourceStatus.REQUESTING)
        binderController?.updateBinderTitle(newName, newDescription, object: ResultCallback<Void?> {
            override fun onCompleted(response: Void?) {
                saveStatus.value = Resource(true, ResourceStatus.COMPLETED)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                saveStatus.value = Resource(ResourceStatus.FAILED, errorCode, errorMessage)
            }
        } )
    }

    fun createBlankWorkspace() {
        Log.d(TAG,"createBlankWorkspace: title=$inputName, description=$description")
        createStatus.value = Resource(ResourceStatus.REQUESTING)
        // The steps run in order, and each suspends until its callback answers; a
        // WorkspaceException from creating or loading skips the rest and publishes FAILED.
        viewModelScope.launch {
            try {
                val userBinder = createWorkflow() ?: return@launch
                val boardInteractor = loadBinder(userBinder)
                // Role failures are logged and resumed normally inside addRoles, so they never
                // prevent COMPLETED.
                addRoles(boardInteractor.latestWorkflow)
                createStatus.value = Resource(userBinder, ResourceStatus.COMPLETED)
            } catch (e: WorkspaceException) {
                Log.e(TAG,"createBlankWorkspace: ")
                createStatus.value = Resource(ResourceStatus.FAILED, e.code, e.message)
            }
        }
    }

    private suspend fun addRoles(workflow : Workflow) = suspendCancellableCoroutine<Unit?> { cont ->
        Log.d(TAG, "addRoles: ")
        val selectedRoles = ArrayList<String>()
        // convert role SparseArray to list
        val count = roles.size()
        for (index in 0 until count) {
            val key = roles.keyAt(index)
            selectedRoles.add(roles.valueAt(index))
        }

        if (selectedRoles.isNotEmpty()) {
            val workflowInteractor = WorkflowInteractor()
            workflowInteractor.bind(workflow, null)
            workflowInteractor.addRoles(selectedRoles, object : ResultCallback<Void> {
                override fun onCompleted(response: Void?) {
                    Log.d(TAG, "addRoles: success")
                    cont.resume(null, null)
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    Log.e(TAG, "addRoles: errorCode=$errorCode, message=$errorMessage")
                    cont.resume(null, null)
                }
            })
        } else {
            cont.resume(null, null)
        }
    }
    private suspend fun createWorkflow() = suspendCancellableCoroutine<UserBinder?> { cont ->
        Log.d(TAG, "createWorkflow: ")
        sessionManager.fetchTransaction(inputName, description, object : ResultCallback<UserBinder?> {
            override fun onCompleted(response: UserBinder?) {
                Log.d(TAG, "createWorkflow: success")
                cont.resume(response, null)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                Log.e(TAG, "createWorkflow: errorCode=$errorCode, message=$errorMessage")
                // The failure surfaces as an exception thrown from this suspend call and is caught
                // in createBlankWorkspace.
                cont.resumeWithException(WorkspaceException(errorCode, errorMessage))
            }
        })
    }

    private suspend fun loadBinder(binder: UserBinder) = suspendCancellableCoroutine<Board> { cont ->
        Log.d(TAG, "loadBinder: ")
        val binderController = BinderController()
        // The board, built from the binder's boardId, is returned once the listener reports an
        // up-to-date change, whatever its value; either failure callback throws a
        // WorkspaceException instead.
        binderController.initialize(object : BinderRepository.BinderEventListener {
            override fun onUpToDateChanged(upToDate: Boolean) {
                cont.resume(Board(binder.boardId), null)
            }

            override fun onFailed(errorCode: Int, errorMessage: String?) {
                cont.resumeWithException(WorkspaceException(errorCode, errorMessage))
            }

            override fun onUpdateFailed(errorCode: Int, errorMessage: String?) {
                cont.resumeWithException(WorkspaceException(errorCode, errorMessage))
            }
        })
        binderController.load(binder, null)
        // Registered so that onCleared releases it with the others.
        loaders.add(binderController)
    }

    /**
     * Releases each controller, both the one from setBinder and those from loadBinder.
     */
    override fun onCleared() {
        super.onCleared()
        loaders.forEach { loader ->
            loader.release()
        }
    }

    companion object {
        private const val TAG = "WorkspaceViewModel"
    }
}
