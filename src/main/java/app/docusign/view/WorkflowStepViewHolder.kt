/*
 * Step view holder that ignores transaction actions and, after the base binding, passes its custom
 * layout and the workflow step to IntegrationViews.bindIntegration.
 */
package app.docusign.view

import android.content.Context
import android.view.View
import android.widget.Button
import app.model2.Transaction
import app.evreza.IntegrationViews
import com.belrazo.binder.ui.action.ActionDetailsViewHolder

internal class WorkflowStepViewHolder(context: Context, itemView: View) : ActionDetailsViewHolder(context, itemView) {

    override fun onTransactionPerformed(button: Button, transaction: Transaction, step: Transaction.TransactionStep, action: Transaction.Action) {
        // do nothing
    }

    override fun bind(position: Int) {
        super.bind(position)
        // Runs after super.bind, so the integration content is bound once the base binding is
        // finished.
        IntegrationViews.bindIntegration(customLayout, baseObject.workflowStep)
    }
}
