/*
 * Shows the action buttons of a transaction step card and carries out launch and complete actions.
 * When the user's step is the first of a multi-step transaction and the user isn't the owner, this
 * class builds the buttons itself instead of the base class. addActionButtons adds a button for
 * each launch action and adds complete buttons only when the relevant step is the user's.
 * onTransactionPerformed handles launch by building a TransactionContext, parsing the custom data
 * with it and asking the listener to open the web app; for complete it logs the step status.
 */
package app.docusign.view

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.Button
import app.call.util.CustomDataParser
import app.customdata.TransactionContext
import app.model2.Transaction
import app.model2.Transaction.Action
import app.model2.Transaction.TransactionStep
import app.res.R
import app.util2.BinderActionUtil
import com.belrazo.binder.ui.action.ActionDetailsViewHolder
import com.belrazo.binder.ui.action.viewholder.TransactionStepListener

class TransactionStepActionView(
    context: Context,
    itemView: View,
    private val launchCallback: TransactionStepListener? = null
) : ActionDetailsViewHolder(context, itemView) {

    /**
     * The base class handles every case except one: the user's step is the first of two or more
     * steps and the user isn't the owner. In that case buttons show, enabled, only at
     * transactionStatus 10.
     */
    override fun showStepActionButtons(transactionStatus: Int, mySteps: TransactionStep?) {
        val steps = (baseObject as Transaction).steps
        if (mySteps == null || steps.size <= 1 || steps[0].stepId != mySteps.stepId || baseObject.isOwner) {
            super.showStepActionButtons(transactionStatus, mySteps)
            return
        }
        if (transactionStatus != 10) {
            buttonsLayout!!.visibility = View.GONE
        } else {
            buttonsLayout!!.visibility = View.VISIBLE
            approvedTextView!!.visibility = View.GONE
            processingView!!.visibility = View.GONE
            updateActionButtons(baseObject as Transaction, mySteps, true)
        }
    }

    /**
     * Adds one disabled button for each launch action of the first step, labelled with the
     * action's own label; other action types get no button.
     */
    override fun showDisableActionButtons() {
        super.showDisableActionButtons()
        val steps = (baseObject as Transaction).steps
        if (steps.isNotEmpty()) {
            val actions = steps[0].actions
            for (action in actions) {
                if (action.type == "ACTION_TYPE_LAUNCH") {
                    val button = createActionButton(true, false)
                    button.text = action.label
                    getSecondaryButtonsLayout()!!.addView(button)
                }
            }
        }
    }

    override fun addActionButtons(
        transaction: Transaction,
        step: TransactionStep,
        isEnable: Boolean
    ) {
        val actions: Collection<Action> = step.actions
        // An empty list hides the buttons row, and the loop below then adds nothing.
        if (actions == null || actions.isEmpty()) {
            buttonsLayout!!.visibility = View.GONE
        } else {
            buttonsLayout!!.visibility = View.VISIBLE
        }
        for (action in actions) {
            var button: Button? = null
            // actions of the "branding" category get the custom icon style
            var customIcon = TextUtils.equals(action.style, "branding")
            // Both the caller's flag and the holder's mActionEnabled must be true.
            val enable = isEnable && mActionEnabled
            if (action.type == "ACTION_TYPE_LAUNCH") {
                if (actions.size > 1 && step.isMine) {
                    // no custom icon when the launch action shares the step with other actions
                    customIcon = false
                }
                button = createActionButton(customIcon, enable)
                button.tag = action
                button.text = action.label
            } else if (action.type == "ACTION_TYPE_COMPLETE") {
                // In a single-step transaction Complete shows only on the user's own step. With
                // more steps it shows only when the first step is the user's, whichever step is
                // passed in.
                if (transaction.steps.size == 1) {
                    if (step.isMine) {
                        button = createActionButton(customIcon, enable)
                        button.tag = action
                        button.setText(R.string.action_complete)
                    }
                } else if (transaction.steps.size > 1 &&
                    transaction.steps[0].isMine
                ) {
                    button = createActionButton(customIcon, enable)
                    button.tag = action
                    button.setText(R.string.action_complete)
                }
            }
            if (button != null) {
                button.setOnClickListener { v: View? ->
                    onActionClick(
                        this,
                        button, transaction, step, action,
                        v
                    )
                }
                getSecondaryButtonsLayout()!!.addView(button)
            }
        }
        // The secondary row is made visible even when no button was added.
        getSecondaryButtonsLayout()!!.visibility = View.VISIBLE
    }

    private fun onActionClick(
        owner: TransactionStepActionView,
        button: Button,
        transaction: Transaction,
        step: TransactionStep,
        action: Action,
        v: View?,
    ) {
        owner.onTransactionButtonAction(button, transaction, step, action)
    }

    override fun onTransactionPerformed(
        button: Button,
        transaction: Transaction,
        step: TransactionStep,
        action: Action
    ) {
        if (action.type == "ACTION_TYPE_LAUNCH") {
            val user = step.assignee
            // A missing workflow gives the text "null" as its id, because toString is called on
            // the nullable result.
            val context = TransactionContext(
                transaction.binderId,
                transaction.board.clientUuid,
                transaction.board.emailAddress,
                transaction.workflow?.id.toString(),
                user.uniqueId,
                user.firstName,
                user.lastName,
                user.email,
                user.phoneNum,
                user.jobTitle,
                transaction.transactionId.toString(),
                transaction.board.properties,
                BinderActionUtil.getSortedTransactionSteps(transaction)
            )
            val customData = CustomDataParser.parse(transaction.customData, context)
            // Multi-step transactions pass 20 as the position and single-step ones pass -1; with
            // no listener the launch does nothing.
            val position = if (transaction.steps.size > 1) 20 else -1
            if (launchCallback != null) {
                launchCallback.launchWebApp(step, action, position, customData)
            }
        } else if (action.type == "ACTION_TYPE_COMPLETE") {
            // Complete logs status 20 for the step, with no further data.
            mActionButtonCallback.logStepStatus(
                step, action, 20, null, null, null
            )
        }
    }
}
