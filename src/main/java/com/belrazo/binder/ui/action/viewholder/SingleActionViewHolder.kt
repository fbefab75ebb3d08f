package com.belrazo.binder.ui.action.viewholder

import android.content.Context
import android.view.View
import android.widget.Button
import app.model2.Transaction
import com.belrazo.binder.ui.action.ActionDetailsViewHolder

/**
 * The holder of a single-action transaction (type 10): a tapped action button is logged for the
 * step at once (status 20, the action's id as its result); Decline first asks for its reason.
 */
open class SingleActionViewHolder(
    context: Context,
    itemView: View,
    private val listener: DecisionListener?
) : ActionDetailsViewHolder(context, itemView) {

    override fun onTransactionPerformed(
        transactionButton: Button,
        transaction: Transaction,
        step: Transaction.TransactionStep,
        stepAction: Transaction.Action
    ) {
        currentStep = step
        if (stepAction.mType == "ACTION_TYPE_DECLINE") {
            listener?.showDeclineReason(step, stepAction)
            return
        }
        mActionButtonCallback.logStepStatus(step, stepAction, 20, null, null, stepAction.id)
    }
}
