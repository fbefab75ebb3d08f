/*
 * To-do variant of TransactionViewModel whose steps carry a single Done action. The action
 * template and reloadData build the same Transaction.Action, so new steps and existing steps
 * refreshed through updateStepActions get identical actions. The init block sets workflowInfo.type
 * to 79, the same value NewTodoFragment passes to ActionTypeFactory.
 */
package app.todo

import app.model2.Transaction
import app.step.ActionStep
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.util.Log
import com.belrazo.binder.ui.action.updateStepActions

class TodoViewModel : TransactionViewModel() {

    /**
     * A new ActionStep is built on every read, so changes to one result leave later reads
     * unaffected.
     */
    override val actionTemplate: ActionStep
        get() {
            Log.d(TAG, "buildStepForAssignee: ")
            val step = ActionStep()
            // "Done" action
            step.actions.add(
                Transaction.Action(
                    "1",
                    "branding",
                    "Done",
                    "",
                    "",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_DONE"
                )
            )
            return step
        }

    override fun reloadData() {
        Log.d(TAG, "generateSteps: ")
        updateStepActions {
            it.add(
                Transaction.Action(
                    "1",
                    "branding",
                    "Done",
                    "",
                    "",
                    false,
                    false,
                    false,
                    "ACTION_TYPE_DONE"
                )
            )
        }
    }

    override fun supportsPreparation(): Boolean {
        return true
    }

    companion object {
        private const val TAG = "TransactionTodoViewModel"
    }

    init {
        workflowInfo.type = 79 // set action type
    }
}
