/*
 * Creates a workflow milestone from the action's title and description, or edits an existing one
 * when a template is set. A commit reports progress through commitState, which goes to COMMITTING
 * and then to COMMITTED or FAILED. Failures also push an ActionError into workflowEvents. For a
 * new milestone the code first makes sure a workflow exists and merges the attached interactor's
 * steps and milestones into one list sorted by order number. It then picks an order number for the
 * new entry, suspends until creation answers, renumbers the entries that follow it and may update
 * the flow status before reporting success.
 */
package app.workflow.step

import android.text.TextUtils
import androidx.lifecycle.viewModelScope
import app.event.BusEvent
import app.interactor.NewMilestoneData
import app.interactor.ResultCallback
import app.interactor.WorkflowInteractor
import app.model2.Workflow
import app.model2.WorkflowMilestone
import app.model2.WorkflowStep
import app.model2.toStep
import com.belrazo.binder.ui.action.ActionError
import com.belrazo.binder.ui.action.ActionState
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class MilestoneViewModel : ActionViewModel<WorkflowMilestone>() {

    init {
        actionData.actionType = 220
    }

    /**
     * Wraps the callback-based interactor call in a coroutine, so commitStep suspends until
     * onSuccess resumes with true or onError resumes with false.
     */
    private suspend fun createMilestone(orderNum: Float): Boolean = suspendCoroutine {
        Log.d(TAG, "createMilestone: orderNum=$orderNum")
        newStep?.let { step ->
            val flow = Workflow(destBinder?.objectId ?: "", step.workflow.ifEmpty {
                destBinder?.latestWorkflow?.id
            })
            val interactor = WorkflowInteractor()
            interactor.attach(flow)
            val callback = object : ResultCallback<Void> {
                override fun onSuccess(data: Void?) {
                    it.resume(true)
                }

                override fun onError(errorCode: Int, errorMsg: String?) {
                    it.resume(false) // return false
                }
            }
            interactor.createMilestone(NewMilestoneData(actionData.title, actionData.description, orderNum), callback)
        }
        // Without a step no callback is registered, so this resume is the only thing that ends the
        // suspension.
        if (newStep == null) {
            Log.w(TAG, "createMilestone: current step is invalid!")
            it.resume(false)
        }
    }

    /**
     * A template means an existing milestone is edited; otherwise a new one is built from newStep.
     * If both are null, the state stays COMMITTING.
     */
    override fun commit() {
        commitState.value = ActionState.COMMITTING
        if (template != null) {
            commitTemplate()
        } else if (newStep != null) {
            commitStep()
        }
    }

    override fun commitBinder() {
        Log.w(TAG, "createAction: not yet implemented")
    }

    override fun commitStep() {
        Log.d(TAG, "createActionAsFlowStep: ")
        fun showCommitted() {
            commitState.value = ActionState.COMMITTED
            EventBus.getDefault().post(BusEvent(228))
        }

        // Passes only the entries after the new milestone, starting from the first of them's order
        // number; an empty list makes no call.
        fun updateSubsequentOrders(interactor: WorkflowInteractor, stepsChanged: List<WorkflowStep>) {
            if (stepsChanged.isNotEmpty()) {
                interactor.updateStepOrderNumbers2(stepsChanged, stepsChanged[0].orderNumber, {
                    Log.d(TAG, "updateSubsequentOrders: success")
                }, { errorCode, message ->
                    Log.e(TAG, "updateSubsequentOrders: errorCode=$errorCode, message=$message")
                })
            }
        }

        // Shared by the creation failure path and the status update error path.
        fun showFailure(errorCode: Int, errorMsg: String?) {
            commitState.value = ActionState.FAILED
            workflowEvents.value = ActionError(errorCode, errorMsg)
        }

        viewModelScope.launch {
            // createWorkflow is awaited before newStep is read again below, so any change it makes
            // to the step is seen.
            if (newStep?.workflow?.isEmpty() == true) {
                // the step has no flow yet, create one first
                createWorkflow()
            }

            val step = newStep ?: return@launch     // get it again!
            val flow = Workflow(destBinder?.objectId.orEmpty(), step.workflow.ifEmpty {
                destBinder?.latestWorkflow?.id
            })
            Log.d(TAG, "createActionAsFlowStep: flow=$flow")
            val interactor = WorkflowInteractor()
            interactor.attach(flow)

            // A deleted step falls back to the cached orderNumber field; otherwise the new entry
            // is placed relative to the step's own order number.
            var currentOrderNum = if (step.isDeleted) {
                Log.d(TAG, "createActionAsFlowStep: using cached order number -> $orderNumber")
                orderNumber
            } else {
                Log.d(TAG, "createActionAsFlowStep: add after the current step.")
                step.orderNumber
            }
            // Milestones are converted to steps so both kinds share one order sequence; this
            // snapshot is later compared with the list taken after creation.
            val stepsBeforeAdded = mutableListOf<WorkflowStep>().also {
                it.addAll(interactor.steps)
                it.addAll(interactor.milestones.map(WorkflowMilestone::toStep))
            }.sortedWith(Comparator { o1, o2 -> o1.orderNumber.compareTo(o2.orderNumber) })
            Log.d(TAG, "createActionAsFlowStep: stepsBeforeAdded=$stepsBeforeAdded, currentOrderNum=$currentOrderNum, newStepPosition=$newStepPosition")
            // newStepPosition 200: add at head, 300: add at end
            val newAddedStepOrder: Float = if (stepsBeforeAdded.isNotEmpty()) {
                if (newStepPosition == 200) {
                    // The new milestone takes the first entry's number and ties with it; the head
                    // renumbering below then passes the whole list.
                    stepsBeforeAdded.first().orderNumber
                } else if (newStepPosition == 300) {
                    // Example: entries at 100, 200 and 300 give 400.
                    stepsBeforeAdded.last().orderNumber + 100
                } else {
                    // Case 2 is tested before case 1 because it also needs the cached step itself
                    // to be deleted. An index past the list goes after the last entry, for example
                    // index 5 with three entries gives last + 100.
                    if (step.isDeleted && cachedStep != null && cachedStep?.isDeleted == true) {
                        // case 2: Get cachedStep's order number if cachedStepIndex is valid!
                        Log.d(TAG, "createActionAsFlowStep: run into case 2, cachedStepIndex=$cachedStepIndex")
                        val index = cachedStepIndex
                        if (index != null && stepsBeforeAdded.isNotEmpty()) {
                            if (index >= stepsBeforeAdded.size) {
                                stepsBeforeAdded.last().orderNumber + 100f
                            } else {
                                stepsBeforeAdded[index].orderNumber
                            }
                        } else {
                            currentOrderNum
                        }
                    } else if (step.isDeleted && cachedStep != null) {
                        // case 1: use orderNum of cachedStep if it is not null and valid if current step is deleted!
                        Log.d(TAG, "createActionAsFlowStep: run into case 1")
                        cachedStep?.orderNumber!!
                    } else {
                        // Example: a current step at 200 gives 300, which can tie with an existing
                        // entry until the later entries are renumbered.
                        currentOrderNum + 100f
                    }
                }
            } else {
                // With no existing entries, the first milestone gets 100.
                100f
            }
            Log.d(TAG, "createActionAsFlowStep: newAddedStepOrder=$newAddedStepOrder")
            val result = createMilestone(newAddedStepOrder)

            Log.d(TAG, "createActionAsFlowStep: result=${result}")
            // On failure nothing is renumbered and the flow status is left untouched.
            if (!result) {
                Log.w(TAG, "createActionAsFlowStep: create milestone failure!")
                showFailure(500, "failed to create milestone")
                return@launch
            }

            val stepsAfterAdded = mutableListOf<WorkflowStep>().also {
                it.addAll(interactor.steps)
                it.addAll(interactor.milestones.map(WorkflowMilestone::toStep))
            }.sortedWith(compareBy<WorkflowStep> { it.orderNumber }.thenByDescending { it.createdTime })
            Log.d(TAG, "createActionAsFlowStep: stepsAfterAdded=$stepsAfterAdded")
            // For 300 (end) nothing follows the new entry, so neither branch runs.
            if (newStepPosition == 200) {
                Log.d(TAG, "createActionAsFlowStep: add at head")
                if (stepsAfterAdded.isNotEmpty()) {
                    // Every entry is passed with 0 as the starting value, so the whole sorted list
                    // goes to the interactor.
                    interactor.updateStepOrderNumbers2(stepsAfterAdded, 0f, {
                        Log.d(TAG, "updateStepOrderNumbers: success")
                    }, { errorCode, message ->
                        Log.e(TAG, "updateStepOrderNumbers: errorCode=$errorCode, message=$message")
                    })
                }
            } else if (newStepPosition != 300) {
                // find the newly added step
                val diff = stepsAfterAdded.minus(stepsBeforeAdded)
                Log.d(TAG, "createActionAsFlowStep: diff=$diff")
                if (diff.isNotEmpty()) {
                    // The new entry is the first element of the difference, found through
                    // WorkflowStep equality; the slice holds everything sorted after it.
                    val stepsChanged = stepsAfterAdded.subList(stepsAfterAdded.indexOf(diff[0]) + 1, stepsAfterAdded.size)
                    Log.d(TAG, "createActionAsFlowStep: stepsChanged=$stepsChanged")
                    // update orderNumbers of latter steps who are affected!
                    updateSubsequentOrders(interactor, stepsChanged)
                }
            }
            // COMMITTED is reported right away only when the status is not 20 and the step already
            // names a workflow. Otherwise updateFlowStatus(10) runs first, and its callback
            // decides between COMMITTED and FAILED.
            if (flow.status != 20 && !TextUtils.isEmpty(step.workflow)) {
                showCommitted()
            } else {
                Log.d(TAG, "addFlowStep: flow is completed/newly created, reopen it.")
                interactor.updateFlowStatus(10, {
                    Log.d(TAG, "updateFlowStatus: success")
                    showCommitted()
                }, { errorCode, errorMsg ->
                    Log.e(TAG, "updateFlowStatus: errorCode=$errorCode, message=$errorMsg")
                    showFailure(errorCode, errorMsg)
                })
            }
        }
    }

    override fun commitWorkflow() {
        Log.w(TAG, "createFromActionTemplate: not yet implemented")
    }

    /**
     * Edits the milestone in place with the current title and description. The interactor is
     * attached to the template's own workflow, not to one built from the destination binder;
     * without a template nothing happens and the state stays COMMITTING.
     */
    override fun commitTemplate() {
        Log.d(TAG, "editAction: ")
        template?.let {
            Log.d(TAG, "editAction: flow=${it.workflow}")
            val interactor = WorkflowInteractor()
            interactor.attach(it.workflow)
            interactor.updateMilestone(it, actionData.title, actionData.description, object : ResultCallback<Void> {
                override fun onSuccess(data: Void?) {
                    commitState.value = ActionState.COMMITTED
                }

                override fun onError(errorCode: Int, errorMsg: String?) {
                    commitState.value = ActionState.FAILED
                    workflowEvents.value = ActionError(errorCode, errorMsg)
                }
            })
        }
    }

    companion object {
        private const val TAG = "MilestoneViewModel"
    }

}
