/*
 * Shows a transaction step as a decision. While actions are open, each action of the first step
 * becomes a full-width button. Pressing one asks for confirmation, and then confirmAction logs the
 * step. Once the object is completed, bind replaces the secondary buttons with one disabled button
 * that names the selected action. updateBannerErrorViews reads currentStep, which confirmAction
 * sets, and the hintShown flag to decide when the pending badge appears.
 */
package app.docusign.view

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import core.AppContext
import app.model2.Transaction
import app.res.ColorRes2
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import dialog.AlertDialogBuilder
import com.belrazo.binder.ui.action.ActionDetailsViewHolder
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.util.Log

internal class DecisionViewHolder(context: Context, itemView: View) : ActionDetailsViewHolder(context, itemView) {

    private var hintShown = false

    private fun addDecisionResultView() {
        if (baseObject.isCompleted) {
            buttonsLayout.visibility = View.VISIBLE
            getSecondaryButtonsLayout().visibility = View.VISIBLE
            // Clears earlier children so that binding the holder again still leaves a single
            // result button.
            getSecondaryButtonsLayout().removeAllViews()
            val itemView = LayoutInflater.from(context).inflate(LayoutRes.transaction_button_item, null, false)
            // 8dp converted to pixels, used only as the left and right margins.
            val margin = FragmentNavigator.dpToPx(AppContext.getContext(), 8.0f)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(margin, 0, margin, 0)
            itemView.layoutParams = layoutParams
            val transactionButton = itemView.findViewById<Button>(ViewIds2.transaction_button)
            // Finds the chosen action by selectedActionId among the first step's actions; if none
            // matches, the first action's label is shown instead.
            val lastAction = (baseObject as Transaction).steps[0].actions.firstOrNull { baseObject.selectedActionId == it.id }
            transactionButton.text = lastAction?.label
                ?: (baseObject as Transaction).steps[0].actions[0].label
            transactionButton.layoutParams = layoutParams
            transactionButton.isEnabled = false
            Log.d(TAG, "addDecisionResultView: transactionButton.text=" + transactionButton.text)
            getSecondaryButtonsLayout().addView(itemView)
        }
    }

    private fun confirmAction(step: Transaction.TransactionStep, action: Transaction.Action) {
        // Stored so that updateBannerErrorViews can show the badge afterwards.
        currentStep = step
        // Reports the step with the value 20, the same status value that updateBannerErrorViews
        // checks, along with the chosen action's id.
        mActionButtonCallback.logStepStatus(step, action, 20,
            null, null, action.id)
    }

    private fun showBadge() {
        alertTextView.visibility = View.VISIBLE
        alertTextView.setBackgroundColor(context.resources.getColor(ColorRes2.badge_background))
        val pos = baseObject.workflowStep.pendingCount
        // pendingCount picks the text: 0 and 1 have their own strings, and larger counts fill
        // pending_many, capped so that 150 shows as "99+" while 42 shows as "42".
        alertTextView.text = when (pos) {
            0 -> context.getString(StringRes.pending_none)
            1 -> context.getString(StringRes.pending_one)
            else -> context.getString(StringRes.pending_many,
                if (pos > 99) "99+" else pos.toString())
        }
        // The badge hides itself 3000 ms after it appears.
        alertTextView.postDelayed({ hideBadge() }, 3000)
    }

    private fun hideBadge() {
        alertTextView.visibility = View.GONE
    }

    override fun showDisableActionButtons() {
        super.showDisableActionButtons()
        if ((baseObject as Transaction).steps.isNotEmpty()) {
            getSecondaryButtonsLayout().orientation = LinearLayout.VERTICAL
            val step = (baseObject as Transaction).steps[0]
            // Creates one button per action, with 8dp margins on every side and the action kept in
            // its tag; the first createActionButton argument is true only for the "branding"
            // style.
            step.actions.forEach {
                val transactionButton = createActionButton(
                    TextUtils.equals(it.style, "branding"), false)
                getSecondaryButtonsLayout().addView(transactionButton)
                val margin = FragmentNavigator.dpToPx(AppContext.getContext(), 8.0f)
                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(margin, margin, margin, margin)
                transactionButton.layoutParams = layoutParams
                transactionButton.tag = it
                transactionButton.text = it.label
            }
        }
    }

    override fun updateBannerErrorViews() {
        // The badge is shown at most once per holder
        if (hintShown) {
            return
        }
        alertTextView.visibility = View.GONE
        when (baseObject.workflowStep?.status) {
            20 -> {
                // With status 20, the badge appears only once currentStep is set; until then
                // hintShown stays false, so a later call can still show it.
                if (currentStep != null && !hintShown) {
                    hintShown = true
                    showBadge()
                }
            }
            else -> {
                // Any other status, including a null workflowStep, shows the not-started error.
                showNotStartedError()
            }
        }
    }

    override fun bind(position: Int) {
        super.bind(position)
        addDecisionResultView()
    }

    override fun onTransactionPerformed(button: Button, transaction: Transaction,
                                        step: Transaction.TransactionStep, action: Transaction.Action) {
        // Only the positive button calls confirmAction; cancel just closes the dialog.
        AlertDialogBuilder(context)
            .setTitle(context.getString(StringRes.confirm_title))
            .setMessageText(context.getString(StringRes.confirm_message, button.text))
            .setPositiveButton(StringRes.confirm) { _, _ -> confirmAction(step, action) }
            .setNegativeButton(StringRes.cancel, null)
            .showDialog()
    }

    companion object {
        private const val TAG = "DecisionViewHolder"
    }
}
