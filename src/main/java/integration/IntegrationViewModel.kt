package integration

import app.step.ActionStep
import com.belrazo.binder.ui.action.TransactionViewModel

/**
 * An integration action (type 78): an outside app (tempTitle names it) does the step's work and
 * marks it complete, so the step carries no buttons of its own.
 */
open class IntegrationViewModel : TransactionViewModel() {
    override val actionTemplate: ActionStep
        get() = ActionStep()
}
