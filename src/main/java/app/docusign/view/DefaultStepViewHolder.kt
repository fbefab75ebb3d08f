/*
 * Step view holder that keeps all of the base-class binding and ignores transaction actions,
 * because onTransactionPerformed returns Unit without doing anything.
 */
package app.docusign.view

import android.content.Context
import android.view.View
import android.widget.Button
import app.model2.Transaction
import com.belrazo.binder.ui.action.ActionDetailsViewHolder

internal class DefaultStepViewHolder(context: Context, itemView: View) : ActionDetailsViewHolder(context, itemView) {
    override fun onTransactionPerformed(button: Button, transaction: Transaction, step: Transaction.TransactionStep, action: Transaction.Action)  = Unit
}
