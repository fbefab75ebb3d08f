package decision

import app.model2.Transaction
import app.step.ActionStep
import com.belrazo.binder.ui.action.TransactionViewModel

/**
 * A decision (type 80): the assignee picks one of the choices typed on the first screen; each
 * choice is a button of the step (what the decision's details show and the picked one is read from).
 */
class DecisionViewModel : TransactionViewModel() {
    /** The choices, in the order typed. */
    val choices = mutableListOf<String>()

    override val actionTemplate: ActionStep
        get() = ActionStep().apply {
            choices.forEachIndexed { i, choice ->
                actions.add(Transaction.Action("Button${i + 1}", "normal", choice, "", choice,
                    false, false, false, "ACTION_TYPE_DECISION"))
            }
        }

    /** A decision opened for edit keeps its name, due date, assignee (as any transaction) and choices. */
    override fun onTemplateLoaded(template: Transaction) {
        super.onTemplateLoaded(template)
        if (choices.isEmpty()) {
            template.steps.firstOrNull()?.actions?.mapTo(choices) { it.label }
        }
    }
}
