/*
 * Sets up a form action as type 50 with completion by anyone. reloadData puts a fill-form button
 * into the step actions and fills in the title, and actionTemplate offers the same button as a new
 * step.
 */
package com.belrazo.binder.ui.form

import app.callbacks.CompletionRule
import app.model2.Transaction
import app.step.ActionStep
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.util.Log
import com.belrazo.binder.ui.action.updateStepActions

class NewFormViewModel : TransactionViewModel() {

    init {
        actionData.actionType = 50
        actionData.completionRule = CompletionRule.ANYONE
    }

    override fun reloadData() {
        Log.d(TAG, "generateSteps: ")
        // Adds the fill-form button through updateStepActions, which receives the list to change.
        updateStepActions { it.add(createFillFormAction()) }
        // The form template's title; with no template, the name typed on the first screen.
        actionData.title = transaction?.getTitle() ?: actionData.title ?: ""
    }

    companion object {
        private const val TAG = "NewFormViewModel"

        /**
         * Builds a new Action on each call, used by both reloadData and actionTemplate.
         */
        fun createFillFormAction(): Transaction.Action {
            return Transaction.Action(
                "Button1",
                "branding",
                "Fill Out Form",
                "this is payload field",
                "Fill Out Form",
                false,
                false,
                false,
                "ACTION_TYPE_FILL_FORM"
            )
        }
    }

    /**
     * Each read returns a new ActionStep holding one fill-form action.
     */
    override val actionTemplate: ActionStep
        get() {
            val actionStep = ActionStep()
            actionStep.actions.add(createFillFormAction())
            return actionStep
        }
}
