package com.belrazo.binder.ui.action.viewholder

import app.actionobject.BaseFlowViewHolder
import app.model2.Transaction.TransactionStep

/** What a holder asks of its screen about the step's assignee and preparation. */
interface WorkflowStepListener : BaseFlowViewHolder.PreparationCallback {
    /** Opens the picker to reassign the step. */
    fun launchStepDetail(step: TransactionStep)

    /** Opens the picker to reassign the action's editor. */
    fun launchTransactionDetail()

    fun isPrepareVisible(): Boolean
}
