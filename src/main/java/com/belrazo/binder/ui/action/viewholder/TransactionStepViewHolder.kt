package com.belrazo.binder.ui.action.viewholder

import android.content.Context
import android.view.View
import android.widget.Button
import app.model2.Transaction
import com.belrazo.binder.ui.action.ActionDetailsViewHolder

/**
 * The holder of a transaction step (type 79, a new to-do): its assignee's button (Complete, the
 * step's ACTION_TYPE_DONE) logs the step done (status 20, the action's id as its result).
 */
class TransactionStepViewHolder(
    context: Context,
    itemView: View
) : ActionDetailsViewHolder(context, itemView) {

    override fun onTransactionPerformed(
        transactionButton: Button,
        transaction: Transaction,
        step: Transaction.TransactionStep,
        stepAction: Transaction.Action
    ) {
        currentStep = step
        mActionButtonCallback.logStepStatus(step, stepAction, 20, null, null, stepAction.id)
    }
}
