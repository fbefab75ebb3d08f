package decision

import app.step.ActionStep
import com.belrazo.binder.ui.action.TransactionViewModel

/**
 * A decision (type 80): the assignee picks the branch the flow goes on with; the branches are the
 * workflow's, so the step carries no buttons of its own.
 */
class DecisionViewModel : TransactionViewModel() {
    override val actionTemplate: ActionStep
        get() = ActionStep()
}
