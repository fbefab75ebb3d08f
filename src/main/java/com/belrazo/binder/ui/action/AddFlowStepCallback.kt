/*
 * Handles the result of adding a workflow step and resumes the suspended Boolean caller with the
 * outcome. On success it logs the steps plus milestones. It then either reopens the flow, leaving
 * resumption to the update callbacks, or notifies the view model and resumes with true. Errors are
 * posted to the view model and resume with false.
 */
package com.belrazo.binder.ui.action

import android.text.TextUtils
import com.belrazo.util.Log
import app.interactor.ResultCallback
import app.interactor.WorkflowInteractor
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import app.model2.Workflow
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import app.model2.toStep

internal class AddFlowStepCallback(
    private val workflowInteractor: WorkflowInteractor,
    private val nearestMilestone: Ref.ObjectRef<WorkflowMilestone?>,
    private val workflow: Workflow,
    private val step: WorkflowStep,
    private val continuation: Continuation<Boolean>,
    private val viewModel: ActionViewModel<*>,
) :
    ResultCallback<Void?> {

    override fun onSuccess(response: Void?) {
        Log.d(
            "ActionViewModel", "addFlowStep: success"
        )
        // Built only for the log below. Milestones become steps so that both sort together by
        // order number, with the newest first on ties.
        val stepsAfterAdded = arrayListOf<WorkflowStep>()
        stepsAfterAdded.addAll(workflowInteractor.steps)
        stepsAfterAdded.addAll(
            workflowInteractor.milestones.map(WorkflowMilestone::toStep)
        )
        Log.d(
            "ActionViewModel", "addFlowStep: stepsAfterAdded=%s, nearestMilestone=%s".format(
                stepsAfterAdded.sortedWith(
                    TieBreakComparator(StepSortComparator())
                ), nearestMilestone.element
            )
        )
        // Status 20 is a completed flow; status 10 reopens it.
        if (workflow.status == 20 || TextUtils.isEmpty(step.workflow)) {
            Log.d(
                "ActionViewModel", "addFlowStep: flow is completed/newly created, reopen it."
            )

            // Reopening hands the continuation to the update callbacks, and the return keeps it
            // from being resumed a second time here.
            workflowInteractor.updateFlowStatus(
                10,
                UpdateFlowSuccessCallback(continuation, viewModel),
                UpdateFlowErrorCallback(continuation, viewModel)
            )
            return
        }

        viewModel.onFlowUpdated()
        continuation.resume(true)
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e(
            "ActionViewModel", "addFlowStep: errorCode=%s, message=%s".format(errorCode, message)
        )
        // The error reaches the view model before the caller resumes with false.
        viewModel.postError(errorCode, message)
        continuation.resume(false)
    }
}
