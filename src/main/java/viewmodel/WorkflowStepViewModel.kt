package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.interactor.ResultCallback
import app.interactor.WorkflowInteractor
import app.model2.Workflow
import app.model2.WorkflowStep
import com.belrazo.binder.ui.action.ActionError
import com.belrazo.binder.ui.action.ActionState
import model.ActionData

/**
 * The flow step the step edit screens work on (WorkflowStepEditActivity and its edit and preview
 * fragments): its texts in [actionData], the workflow it belongs to, and the commit of the edited
 * texts, reported through [status] and, on failure, [error].
 */
class WorkflowStepViewModel : ViewModel() {
    lateinit var step: WorkflowStep
        private set
    var workflow: Workflow? = null
        private set

    val actionData = ActionData()

    /** Texts the edit screen puts back into its fields once, then clears. */
    var pendingTitle: String? = null
    var pendingDescription: String? = null

    val status = MutableLiveData<ActionState>()
    val error = MutableLiveData<ActionError?>()

    fun setStep(step: WorkflowStep) {
        this.step = step
        workflow = Workflow(step.objectId, step.workflow)
        actionData.title = step.baseObjectTitle
        actionData.description = step.baseObjectDescription
        pendingTitle = actionData.title
        pendingDescription = actionData.description
    }

    /** Sends the edited title and description of the step. */
    fun commit() {
        status.value = ActionState.COMMITTING
        val interactor = WorkflowInteractor()
        interactor.attach(workflow)
        interactor.updateFlowStep(step, actionData.title ?: "", actionData.description ?: "",
            object : ResultCallback<Void> {
                override fun onSuccess(result: Void?) {
                    interactor.unsubscribeAll()
                    status.value = ActionState.COMMITTED
                }

                override fun onError(errorCode: Int, message: String?) {
                    interactor.unsubscribeAll()
                    status.value = ActionState.FAILED
                    error.value = ActionError(errorCode, message)
                }
            })
    }

    /** The error dialog's Retry: the same commit again. */
    fun retry() = commit()
}
