/*
 * Shows an alert for a commit error, choosing its texts from the code and the exact message. Some
 * cases are final: Close runs finishAtOnce and no retry is offered. The other cases offer Close
 * and Retry, and Retry calls viewModel.commit() again.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import app.res.StringRes
import app.util2.BinderActionUtil

fun showCommitErrorDialog(
    t: ActionError?,
    context: Context,
    viewModel: ActionViewModel<*>,
    finishAtOnce: (() -> Unit)? = null
) {
    Log.d("NewActionFragment", "showCommitErrorDialog: ")
    // A null error shows nothing.
    t?.let { err ->
        var finishOnDismissed = false
        val builder = AlertDialogBuilder(context).apply {
            when (err.code) {
                3000 -> titleRes(StringRes.errorCode3000Title).messageRes(StringRes.errorCode3000Message)
                // Only this exact message gets the dedicated text. Source type 200 uses the
                // default app name instead of the integration name.
                409 -> when (err.msg) {
                    "Unable to save changes" -> {
                        // source type 200 uses the default app name
                        val appName = if (viewModel.workflowInfo.sourceType != 200) {
                            BinderActionUtil.getIntegrationName(
                                viewModel.workflowInfo.sourceType,
                                viewModel.sourceName
                            )
                        } else {
                            context.getString(StringRes.defaultAppName)
                        }
                        titleRes(StringRes.unableToSaveTitle).messageText(context.getString(StringRes.changedInAppMessage, appName))
                        finishOnDismissed = true
                    }
                    else -> titleRes(StringRes.commitFailedTitle).messageRes(StringRes.commitFailedMessage)
                }
                // Same name choice as the 409 case, with the action-deleted title.
                404 -> when (err.msg) {
                    "Action was deleted" -> {
                        val appName = if (viewModel.workflowInfo.sourceType != 200) {
                            BinderActionUtil.getIntegrationName(
                                viewModel.workflowInfo.sourceType,
                                viewModel.sourceName
                            )
                        } else {
                            context.getString(StringRes.defaultAppName)
                        }
                        setTitle(context.getString(StringRes.actionDeletedTitle)).messageText(context.getString(StringRes.changedInAppMessage, appName))
                        finishOnDismissed = true
                    }
                    else -> titleRes(StringRes.commitFailedTitle).messageRes(StringRes.commitFailedMessage)
                }
                // The internal-only text needs this exact message; any other message gets the
                // generic failure text.
                2083 -> when (err.msg) {
                    "Editor type internal only" -> {
                        setTitle(context.getString(StringRes.internalOnlyTitle))
                            .messageText(context.getString(StringRes.internalOnlyMessage))
                        finishOnDismissed = true
                    }
                    else -> titleRes(StringRes.commitFailedTitle).messageRes(StringRes.commitFailedMessage)
                }
                else -> {
                    titleRes(StringRes.commitFailedTitle)
                    // Source type 75 gets the source error message, and the screen is closed on
                    // dismiss instead of offering a retry.
                    if (viewModel.workflowInfo.sourceType != 75) {
                        messageRes(StringRes.commitFailedMessage)
                    } else {
                        messageRes(StringRes.sourceErrorMessage)
                        finishOnDismissed = true
                    }
                }
            }
        }
        Log.d("NewActionFragment", "showCommitErrorDialog: finishOnDismiss=$finishOnDismissed")
        // Final cases get only Close, which runs finishAtOnce. The others get Close, which just
        // dismisses, and Retry.
        if (finishOnDismissed) {
            builder
                .setNegativeButton(StringRes.close) { _, _ -> finishAtOnce?.invoke() }
        } else {
            builder
                .setNegativeButton(StringRes.close, null)
                .setPositiveButton(StringRes.retry) { _, _ -> viewModel.commit() }
        }
        builder.showDialog()

    }
}
