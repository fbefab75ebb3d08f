/*
 * Callback contract for a chosen step action with its custom data, and for cancelling.
 */
package app.docusign.view

import app.model2.Transaction.Action
import app.model2.Transaction.TransactionStep

interface StepActionListener {
    fun onStepAction(step: TransactionStep, action: Action, stepCustomData: String)
    fun onCancel()
}
