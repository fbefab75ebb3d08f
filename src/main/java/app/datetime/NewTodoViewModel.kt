package app.datetime

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import app.callbacks.StepWrapper
import app.interactor.BinderTodoInteractor
import app.interactor.BinderTodoListInteractorImpl
import app.interactor.Callback
import app.model2.TodoItem
import com.belrazo.binder.ui.action.ActionState
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.util.Log
import kotlinx.coroutines.launch

/**
 * View model of a new to-do item (action type 200): its name, note, assignee, reminder and
 * repeat options. The item is created in the target binder by commit.
 */
class NewTodoViewModel : ActionViewModel<TodoItem>() {

    /** 10: a to-do assigned to one member only. */
    var todoType: Int = 0

    var remindTime: Long = 0L

    private var reminderTypeValue = 0
    private var repeatingTypeValue = 0

    /** Title shown while no name is typed. */
    var tempTitle: String? = null

    internal val actionOptions
        get() = workflowInfo

    /** The assignee(s) the to-do is requested to. */
    val requestedTo: List<StepWrapper>
        get() = members.filter { it.assignee != null }

    val reminderType: Int
        get() = reminderTypeValue

    val repeatingType: Int
        get() = repeatingTypeValue

    init {
        workflowInfo.actionType = 200
    }

    fun setReminderType(type: Int) {
        reminderTypeValue = type
    }

    fun setRepeatingType(type: Int) {
        repeatingTypeValue = type
    }

    override fun commitBinder() {
        createTodo()
    }

    override fun commitTemplate() {
        createTodo()
    }

    /**
     * A new step of a flow (the add-step screen): the to-do is made in the temporary binder and
     * added to the flow after the current step (addFlowStep, ADD_WORKFLOW_STEP). A step of no flow
     * (a chat's own to-do) makes the to-do in the binder.
     */
    override fun commitStep() {
        val flowId = newStep?.workflowId?.ifEmpty { binder?.workflow?.id } ?: ""
        if (TextUtils.isEmpty(flowId)) {
            createTodo()
            return
        }
        val interactor = BinderTodoListInteractorImpl()
        interactor.init(tempBinder, null)
        val assigneeIds = requestedTo.mapNotNull { it.assignee?.userId }
        interactor.createTodo3(workflowInfo.title ?: tempTitle ?: "", workflowInfo.description, assigneeIds, -1, -1, true,
            object : Callback<TodoItem> {
                override fun onSuccess(response: TodoItem?) {
                    saveDueDate(response)
                    viewModelScope.launch {
                        val added = addFlowStep(response, generateTempBinderViewToken())
                        if (added) {
                            onCommitFinished()
                            commitState.postValue(ActionState.COMMITTED)
                        } else {
                            commitState.postValue(ActionState.FAILED)
                        }
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.w(TAG, "commitStep: errorCode=$errorCode, message=$message")
                    postError(errorCode, message)
                    commitState.postValue(ActionState.FAILED)
                }
            })
    }

    override fun commitWorkflow() {
        createTodo()
    }

    private fun createTodo() {
        val edited = template
        if (edited != null && !TextUtils.isEmpty(edited.id)) {
            updateTodo(edited)
            return
        }
        val interactor = BinderTodoListInteractorImpl()
        interactor.init(binder, null)
        val name = workflowInfo.title ?: tempTitle ?: ""
        // The picked assignees go as the to-do's mentioned users (the server assigns it to them).
        val assigneeIds = requestedTo.mapNotNull { it.assignee?.userId }
        interactor.createTodo3(name, workflowInfo.description, assigneeIds, -1, -1, true,
            object : Callback<TodoItem> {
                override fun onSuccess(response: TodoItem?) {
                    Log.d(TAG, "createTodo: created $response")
                    saveDueDate(response)
                    onCommitFinished()
                    commitState.postValue(ActionState.COMMITTED)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.w(TAG, "createTodo: errorCode=$errorCode, message=$message")
                    postError(errorCode, message)
                    commitState.postValue(ActionState.FAILED)
                }
            })
    }

    /** The due date picked on the first screen (CREATE_TODO takes none): set on the new to-do. */
    private fun saveDueDate(todo: TodoItem?) {
        if (todo != null && workflowInfo.dueDate > 0) {
            val todoInteractor = BinderTodoInteractor()
            todoInteractor.addListener(todo, null)
            todoInteractor.setDueDate(workflowInfo.dueDate, null)
            todoInteractor.reset()
        }
    }

    /** The to-do opened for edit (NewActionActivity.createTodoReopenIntent): its name, due date and assignee are saved back; a reopen also marks it not completed. */
    private fun updateTodo(todo: TodoItem) {
        val todoInteractor = BinderTodoInteractor()
        todoInteractor.addListener(todo, null)
        todoInteractor.rename(workflowInfo.title ?: todo.name, null)
        requestedTo.firstOrNull()?.assignee?.let { todoInteractor.setAssignee(it, false, true, true, null) }
        if (workflowInfo.dueDate > 0) {
            todoInteractor.setDueDate(workflowInfo.dueDate, null)
        }
        if (actionOptions.isReopen) {
            todoInteractor.setCompleted(false, null)
        }
        todoInteractor.reset()
        onCommitFinished()
        commitState.postValue(ActionState.COMMITTED)
    }

    companion object {
        private const val TAG = "NewTodoViewModel"
    }
}
