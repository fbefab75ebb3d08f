package com.belrazo.binder.ui.action.viewholder

import android.content.Context
import android.view.View
import android.widget.Button
import app.model2.Transaction
import com.belrazo.binder.ui.action.ActionDetailsViewHolder

/**
 * The holder of an acknowledge transaction (type 20): the assignee views its files, then
 * acknowledges. Tapping the action asks first (the screen's complete dialog); its Continue
 * submits (submitViewed).
 */
class AcknowledgeViewHolder(
    context: Context,
    itemView: View,
    private val listener: DecisionListener?
) : ActionDetailsViewHolder(context, itemView) {

    /** The ids of the files the user has viewed. */
    private val viewedIds = LinkedHashSet<Long>()
    private var pendingStep: Transaction.TransactionStep? = null
    private var pendingAction: Transaction.Action? = null

    override fun onTransactionPerformed(
        transactionButton: Button,
        transaction: Transaction,
        step: Transaction.TransactionStep,
        stepAction: Transaction.Action
    ) {
        pendingStep = step
        pendingAction = stepAction
        listener?.showCompleteDialog()
    }

    /** The files with these ids were viewed. */
    fun markViewed(ids: List<Long>) {
        viewedIds.addAll(ids)
    }

    /**
     * Acknowledges: logs the chosen action (status 20) for its step; ids: the files viewed
     * (null: the ones marked so far), sent as the log's custom data.
     */
    fun submitViewed(ids: List<Long>?) {
        ids?.let { viewedIds.addAll(it) }
        val step = pendingStep ?: return
        val action = pendingAction ?: return
        currentStep = step
        mActionButtonCallback.logStepStatus(step, action, 20, null,
            if (viewedIds.isEmpty()) null else viewedIds.joinToString(","), action.id)
        pendingStep = null
        pendingAction = null
        viewedIds.clear()
    }
}
