package com.belrazo.binder.ui.flow.step

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import app.actionobject.ActionObjectSubscriber
import app.model2.Workflow
import app.model2.WorkflowStep
import app.util2.WorkflowUtil
import com.belrazo.util.Log

/**
 * View model holding the workflow and the step being shown.
 */
class FlowStepViewModel : ViewModel() {
    /**
     * Workflow of the step.
     */
    var workflow: Workflow? = null
        private set

    /**
     * Step passed to [subscribe].
     */
    private var step: WorkflowStep? = null

    /**
     * Order number of the subscribed step.
     */
    var stepProgress = 0f
        private set

    /**
     * Index of the subscribed step within its workflow.
     */
    var cachedStepIndex = 0
        private set
    private val workflowHelper = ActionObjectSubscriber()
    private var workflowBound = false

    /**
     * Ready only after bindWorkflow or subscribe has bound an object and the helper reports steps.
     */
    val isReady: Boolean
        get() = workflowBound && workflowHelper.hasSteps()

    /**
     * Bind a workflow object if workflow not null.
     * @param flow The workflow object.
     */
    fun bindWorkflow(flow: Workflow?) {
        // A null workflow is ignored and leaves the bound flag as it was.
        if (flow != null) {
            workflowHelper.subscribeWorkflow(flow)
            workflowBound = true
        }
    }

    /**
     * Subscribe to updates of the step's object when the step belongs to a workflow.
     * @param step The workflow step object.
     */
    fun subscribe(step: WorkflowStep) {
        Log.d("SelectActionType", "subscribe: ")
        this.step = step
        stepProgress = step.orderNumber
        // With an empty workflow field, only step and stepProgress change; workflow and
        // cachedStepIndex keep any earlier values.
        if (!TextUtils.isEmpty(step.workflow)) {
            val flow = Workflow(step.objectId, step.workflow)
            workflow = flow
            cachedStepIndex = WorkflowUtil.getStepIndex(flow, step)
            Log.d("SelectActionType", "subscribe: cachedStepIndex=$cachedStepIndex")
            val obj = step.baseObject
            if (obj != null) {
                workflowHelper.subscribe(obj)
                workflowBound = true
            }
        }
    }

    /**
     * Null until subscribe has received a step whose workflow field is non-empty.
     */
    val flowStep: WorkflowStep?
        get() = if (workflow != null && step != null) {
            WorkflowUtil.getNextStep(
                workflow!!, step!!
            )
        } else null

    override fun onCleared() {
        Log.d("SelectActionType", "onCleared: ")
        // Cleanup runs only if bindWorkflow or subscribe bound something.
        if (workflowBound) {
            workflowHelper.cleanup()
            workflowBound = false
        }
        workflow = null
        // Clears the shared reference along with this view model.
        sInstance = null
        super.onCleared()
    }

    companion object {
        /** Singleton instance of the view-model.  */
        var sInstance: FlowStepViewModel? = null

        /** The live instance (null when none is shown); ESignViewModel and BinderLoadListener read it. */
        @JvmStatic
        fun getInstance(): FlowStepViewModel? = sInstance
    }
}
