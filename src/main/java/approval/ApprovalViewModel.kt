/*
 * Specializes the transaction view model for approvals: each step offers Decline and Approve
 * actions, and a template gets an extra step with Edit and Complete actions. The shared action
 * data is capped at ten steps on construction. reloadData builds the in-memory step list, while
 * fillObjStepsRequest adds approval-specific step JSON to the request the base class has filled
 * and reports whether anything changed. The four action objects live in the companion, so every
 * instance shares them.
 */
package approval

import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.util.Log
import org.json.JSONArray
import org.json.JSONObject
import app.model2.Transaction
import app.step.ActionStep
import com.belrazo.binder.ui.action.updateStepActions

class ApprovalViewModel : TransactionViewModel() {
    init {
        actionData.maxSteps = 10
    }
    override fun fillObjStepsRequest(transaction: Transaction, steps: JSONArray, stepGroups: JSONArray, attachmentsChanged: Boolean): Boolean {
        var dirty = super.fillObjStepsRequest(transaction, steps, stepGroups, attachmentsChanged)
        // Extra step entries are written only when the template flag differs from the
        // transaction's last-step flag, the action data is dirty, or a local reopen is pending.
        // Otherwise the base result passes through unchanged.
        if(actionData.isTemplate != transaction.isLastStep() || actionData.isDirty || isReopenByLocal()) { // changed
            dirty = true
            // Only the transaction's first step is examined, and getOrNull yields null when the
            // transaction has no steps.
            val exitedStep = transaction.getSteps().getOrNull(0)
            // For a template with no existing step, a placeholder step with order 1 and the Edit
            // and Complete actions goes to index 0 of steps. JSONArray.put(index, value) replaces
            // whatever entry is already at that index.
            if(actionData.isTemplate && exitedStep == null) {
                val newStep = JSONObject()
                Log.d("ApprovalViewModel", "fillObjStepsRequest: add new assignee")

                val actions = JSONArray()
                actions.put(reopenAction.toJson())
                actions.put(completeAction.toJson())

                newStep.put("step_id", "new-step")
                newStep.put("order_number", 1)
                // The actions array is stored as its string form, not as a nested JSON array.
                newStep.put("actions", actions.toString())
                newStep.put("status", 40)
                newStep.put("type", 200)
                steps.put(0, newStep)
            } else {
                // When a first step exists, an update for it with blank assignee team and user ids
                // is appended to the end of steps.
                if(exitedStep != null) {
                    val newStepData = JSONObject()
                    newStepData.put("step_id", exitedStep.id)
                        .put("assignee_team_id", "")
                        .put("assignee_user_id", "")
                        .put("status", 40)
                    steps.put(newStepData)
                }
            }
        }
        return dirty
    }

    /**
     * Each read builds a new ActionStep that holds Decline and then Approve.
     */
    override val actionTemplate: ActionStep
        get() {
        Log.d("ApprovalViewModel", "buildStepForAssignee: ")
        return ActionStep().apply {
            actions.add(declineAction)
            actions.add(approveAction)
        }
    }

    companion object {
        private val declineAction = Transaction.Action("Button1", "normal", "Decline", "this is payload field",
            "Declined", false, false, false, "ACTION_TYPE_DECLINE")
        public fun getDeclineAction() = declineAction

        private val approveAction = Transaction.Action("Button2", "branding", "Approve", "this is payload field",
            "Approved", false, false, false, "ACTION_TYPE_APPROVE")
        public fun getApproveAction() = approveAction

        private val reopenAction = Transaction.Action("Button1", "normal", "Edit", "this is payload field",
            "Edit to reopen", false, false, false, "ACTION_TYPE_REOPEN")

        private val completeAction = Transaction.Action("Button2", "normal", "Complete", "this is payload field",
            "Mark as complete", false, false, false, "ACTION_TYPE_COMPLETE")
    }

    override fun reloadData() {
        Log.d("ApprovalViewModel", "generateSteps: ")
        updateStepActions{ list -> list.add(ApprovalViewModel.declineAction); list.add(
            ApprovalViewModel.approveAction)}

        if(actionData.isTemplate) {
            // The template step is appended and the list is then re-sorted by order number. Since
            // sortedBy is stable, the new step lands after any existing steps that also have order
            // 1 and before steps with higher numbers.
            actionData.steps.add(ActionStep().apply {
                orderNumber = 1
                type = 200
                status = 0
                actions.add(ApprovalViewModel.reopenAction)
                actions.add(ApprovalViewModel.completeAction)
            })
            actionData.steps = actionData.steps.sortedBy { it.orderNumber }.toMutableList()
        }
    }
}
