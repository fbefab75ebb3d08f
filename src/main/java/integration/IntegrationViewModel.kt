package integration

import app.step.ActionStep
import com.belrazo.binder.ui.action.TransactionViewModel

/**
 * An integration action (type 78) of an integration app, made from the app's template (the content
 * library: createTransactionTemplateIntent): the assignee's step gets the template's buttons, and the
 * action carries the template's custom data (the app, its connected account and its creator, which
 * the action's details read).
 */
open class IntegrationViewModel : TransactionViewModel() {
    override val actionTemplate: ActionStep
        get() = ActionStep().apply {
            transaction?.steps?.firstOrNull()?.actions?.let { actions.addAll(it) }
        }

    override val customData: String
        get() = transaction?.customData ?: super.customData
}
