/*
 * Shows an integration-backed transaction with integration-specific error banners, action buttons,
 * click handling and icon. updateBannerErrorViews hands two handlers to the callback, which
 * chooses between the not-started and the disconnected error. The disconnected message depends on
 * whether the current user created the transaction and whether the organization has integrations
 * enabled. Action buttons are built from the first step's actions. A click asks the callback to
 * create a service URL, and for one integration name a confirmation dialog comes first. The
 * callback may be null; every path that uses it then stops without showing or starting anything.
 */
package app.docusign.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import core.AppContext
import dialog.AlertDialogBuilder
import app.feed.decision.ActionTypeFactory
import app.feed.decision.FeedTextFactory2
import app.feed.decision.IconKind
import app.feed.decision.creatorUserId
import app.feed.decision.creatorUserName
import app.feed.decision.displayId
import app.interactor.MyProfileInteractorImpl
import app.model2.Transaction
import app.model2.Transaction.Action
import app.model2.Transaction.TransactionStep
import app.res.StringRes
import com.belrazo.binder.ui.action.ActionDetailsViewHolder
import com.belrazo.binder.ui.action.viewholder.IntegrationListener
import org.json.JSONObject
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.util.Log

class IntegrationViewHolder(
    context: Context,
    itemView: View,
    private val callback: IntegrationListener?,
) : ActionDetailsViewHolder(context, itemView) {

    /**
     * alertTextView is always hidden first. For the special integration name, or for states 30, 40
     * and 50, the not-started error is shown directly. Otherwise the callback decides which error
     * to show, and with a null callback neither appears.
     */
    override fun updateBannerErrorViews() {
        alertTextView.visibility = View.GONE
        if (mBaseObject.integrationName != "Jumio"
            && mBaseObject.state != 30
            && mBaseObject.state != 40
            && mBaseObject.state != 50
        ) {
            Log.d("IntegrationViewHolder", "updateBannerErrorViews check integration app connection")
            callback?.downloadSignedDocument(
                { showNotStartedError() },
                { code, message -> showAppsDisconnectedError() }
            )
        } else {
            showNotStartedError()
        }
    }

    /**
     * Hiding the attachments and buttons leaves only the error message in the item. typeText is
     * built from the object's type, formatted with its integration name.
     */
    private fun showAppsDisconnectedError() {
        Log.d("IntegrationViewHolder", "showErrorForIntegrationAppsDisconnected")
        attachmentsContainer.visibility = View.GONE
        buttonsLayout.visibility = View.GONE
        val typeText = ActionTypeFactory.create(mBaseObject.type)
            .format(mContext, mBaseObject.integrationName)
            .formatFor(mBaseObject).getTypeName()
        val account = (mBaseObject as Transaction).displayId
        // Only the creator, matched against the current organization user id, gets the message
        // with a reconnect action, which calls back into doIntegrationAppReconnected.
        if ((mBaseObject as Transaction).creatorUserId == MyProfileInteractorImpl.getInstance().organization.userId) {
            val alertDesc = mContext.getString(
                StringRes.integration_disconnected_for_owner,
                typeText,
                account
            )
            val actionTitle = mContext.getString(StringRes.reconnect)
            updateErrorMessageViews(alertDesc, actionTitle) {
                callback?.doIntegrationAppReconnected()
            }
        } else {
            if (MyProfileInteractorImpl.getInstance().organization.isIntegrationEnabled) {
                val alertDesc = mContext.getString(StringRes.integration_error_msg_for_detail)
                updateErrorMessageViews(alertDesc)
            } else {
                // The format arguments are typeText, the creator's name, typeText again and the
                // account, in the order the string resource expects.
                val alertDesc = mContext.getString(
                    StringRes.integration_disconnected_for_member,
                    typeText,
                    (mBaseObject as Transaction).creatorUserName,
                    typeText,
                    account
                )
                updateErrorMessageViews(alertDesc)
            }
        }
    }

    override fun showDisableActionButtons() {
        super.showDisableActionButtons()
        // The special integration gets a single fixed-label button instead of per-action buttons.
        if (mBaseObject.integrationName == "Jumio") {
            val button = createActionButton(true, false)
            getSecondaryButtonsLayout().addView(button)
            button.setText(StringRes.jumio_button)
        } else {
            // With no steps, no buttons are added beyond what the base class sets up.
            if ((mBaseObject as Transaction).steps.isNotEmpty()) {
                // Up to two actions share one row; more are stacked
                val horizontal = (mBaseObject as Transaction).steps.get(0).actions.size <= 2
                getSecondaryButtonsLayout().orientation =
                    if (horizontal) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL

                val actions = (mBaseObject as Transaction).steps.get(0).actions

                for (action in actions) {
                    // The first argument is true only when the style equals "branding"; a null
                    // style compares as not equal.
                    val button = createActionButton(TextUtils.equals(action.style, "branding"), false)

                    getSecondaryButtonsLayout().addView(button)
                    val dp =
                        FragmentNavigator.dpToPx(AppContext.getApplicationContext(), 8f)

                    var params: ViewGroup.MarginLayoutParams? = null
                    // In a row, width 0 with weight 1 splits the space evenly, so two actions each
                    // take half the width minus 8dp side margins. When stacked, each button fills
                    // the width with 8dp on all sides.
                    if (horizontal) {
                        params = LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                        )
                        params.setMargins(dp, 0, dp, 0)
                    } else {
                        params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        params.setMargins(dp, dp, dp, dp)
                    }
                    button.layoutParams = params

                    button.tag = action
                    button.text = action.label
                }
            }
        }
    }

    override fun onTransactionPerformed(button: Button, transaction: Transaction, step: TransactionStep, action: Action) {
        Log.d("IntegrationViewHolder", "onActionButtonClick: from integration")
        // The lambda lets the same request run either immediately or from the dialog's positive
        // button. It takes the integration name from mBaseObject, while the branch below tests the
        // transaction argument.
        val json = transaction.json

        val caller = { ->
            if (callback != null) {
                callback.createServiceUrl(JSONObject(json!!), (mBaseObject as Transaction).integrationName, step, action)
            }
        }

        if (transaction.integrationName != "Jumio") {
            caller()
        } else {
            // Continue runs the request, cancel only dismisses the dialog, and the neutral button
            // opens the privacy policy page in an external viewer.
            AlertDialogBuilder(mContext)
                .setMessage(StringRes.jumio_dialog_message)
                .setPositiveButton(StringRes.jumio_dialog_continue) { dialog: DialogInterface?, which: Int -> caller() }
                .setNegativeButton(StringRes.jumio_dialog_cancel, null)
                .setNeutralButton(StringRes.jumio_privacy_policy
                ) { dialog: DialogInterface?, which: Int ->
                    mContext.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.jumio.com/legal-information/privacy-policy/jumio-corp-privacy-policy-for-online-services/")
                        )
                    )
                }
                .show()
        }
    }

    override fun updateTypeImage() {
        // Integration objects load their icon through FeedTextFactory2; everything else falls back
        // to the base icon.
        if (FeedTextFactory2.isIntegration(mBaseObject)) {
            FeedTextFactory2.loadIcon(mContext, mBaseObject as Transaction, typeImageView, IconKind.ACTION_ICON)
        } else {
            super.updateTypeImage()
        }
    }
}
