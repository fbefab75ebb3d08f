package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.interactor.ResultCallback
import app.interactor.StepCallback
import app.interactor.WorkflowInteractor
import app.model2.Workflow
import app.model2.WorkflowStep

/**
 * The step WorkflowStepDetailsActivity shows, watched in its workflow: [stepEvents] says when the
 * step was loaded, changed or removed.
 */
class WorkflowStepDetailsViewModel : ViewModel(), StepCallback {
    lateinit var step: WorkflowStep
        private set

    val stepEvents = MutableLiveData<WorkflowStepEvent>()

    private val interactor = WorkflowInteractor()

    fun setStep(step: WorkflowStep) {
        this.step = step
        interactor.attach(Workflow(step.objectId, step.workflow), this, null)
        interactor.subscribeSteps(object : ResultCallback<List<WorkflowStep>> {
            override fun onSuccess(result: List<WorkflowStep>?) {
                val found = result?.any { it.id == step.id } == true
                stepEvents.value = if (found) WorkflowStepEvent.LOADED else WorkflowStepEvent.DELETED
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
    }

    /**
     * What the screen's Delete confirmation calls: the step is removed from its workflow
     * (DELETE_WORKFLOW_STEP); DELETED follows when the workflow's steps say it is gone.
     */
    fun reload() {
        interactor.removeFlowStep(step, object : ResultCallback<Void> {
            override fun onSuccess(result: Void?) {
                stepEvents.value = WorkflowStepEvent.DELETED
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
    }

    override fun onStepsAdded(steps: List<WorkflowStep>) {
    }

    override fun onStepsUpdated(steps: List<WorkflowStep>) {
        if (steps.any { it.id == step.id }) {
            stepEvents.value = WorkflowStepEvent.UPDATED
        }
    }

    override fun onStepsRemoved(steps: List<WorkflowStep>) {
        if (steps.any { it.id == step.id }) {
            stepEvents.value = WorkflowStepEvent.DELETED
        }
    }

    override fun onCleared() {
        interactor.unsubscribeAll()
        super.onCleared()
    }
}
