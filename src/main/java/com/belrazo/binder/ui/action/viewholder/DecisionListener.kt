package com.belrazo.binder.ui.action.viewholder

import app.model2.Transaction.Action
import app.model2.Transaction.TransactionStep

/** The dialogs an action holder opens through its screen. */
interface DecisionListener {
    fun showReopenDialog(isReopen: Boolean)

    /** Offers to edit (reopen) the given steps' submissions. */
    fun showStepsDialog(steps: List<TransactionStep>)

    fun showCompleteDialog()

    /** Closes the dialog showStepsDialog opened, if any. */
    fun dismissDialog()

    /** The decline's reason screen: the step is declined (30) with the reason it returns. */
    fun showDeclineReason(step: TransactionStep, action: Action)
}
