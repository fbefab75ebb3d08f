/*
 * Turns an ActionError into an alert dialog. The error code, and for 409 and 404 the exact message
 * text, choose the title and body. Most paths then share one tail that adds Cancel and a Retry
 * button calling viewModel.retry(). The already-updated and deleted cases return early with only a
 * Cancel button, which runs finishAtOnce if one was given. A null error shows nothing.
 */
package com.belrazo.binder.ui.workflow

import android.content.Context
import com.belrazo.binder.ui.action.ActionError
import dialog.AlertDialogBuilder
import res.R
import util.getWorkflowName
import viewmodel.WorkflowStepViewModel

fun showActionError(
    error: ActionError?,
    context: Context,
    viewModel: WorkflowStepViewModel,
    finishAtOnce: (() -> Unit)?,
) {
    if (error == null) return
    val builder = AlertDialogBuilder(context)
    // A conflicting update or a deleted action can only be closed; every other error offers a retry.
    when (error.code) {
        409 -> {
            // Only a 409 whose message is exactly "Unable to save changes" counts as already
            // updated; any other 409 text gets the generic submit error and a retry.
            if (error.message != "Unable to save changes") {
                builder.setTitle(R.string.button_submit_error)
                    .setMessage(R.string.button_submit_error_message)
            } else {
                // The workflow name fills the placeholder in the already-updated message.
                val workflowName = getWorkflowName(viewModel.workflow)
                builder.setTitle(R.string.already_updated)
                    .setMessage(context.getString(R.string.already_updated_message, workflowName))
                builder
                    .setNegativeButton(R.string.Cancel) { _, _ -> finishAtOnce?.invoke() }
                    .show()
                // Returning here skips the shared Retry button at the end.
                return
            }
        }
        404 -> {
            if (error.message == "Action was deleted") {
                val workflowName = getWorkflowName(viewModel.workflow)
                // A deleted action reuses the already-updated body, formatted with the same
                // workflow name.
                builder.setTitle(context.getString(R.string.deleted))
                    .setMessage(context.getString(R.string.already_updated_message, workflowName))
                builder
                    .setNegativeButton(R.string.Cancel) { _, _ -> finishAtOnce?.invoke() }
                    .show()
                return
            } else {
                builder.setTitle(R.string.button_submit_error)
                    .setMessage(R.string.button_submit_error_message)
            }
        }
        // Code 3000 gets the offline strings but still offers Retry below.
        3000 -> {
            builder.setTitle(R.string.button_submit_offline_error_title)
                .setMessage(R.string.button_submit_offline_error)
        }
        else -> {
            builder
                .setTitle(R.string.button_submit_error)
                .setMessage(R.string.button_submit_error_message)
        }
    }

    // A null Cancel listener just closes the dialog.
    builder.setNegativeButton(R.string.Cancel, null)
        .setPositiveButton(R.string.Retry) { _, _ -> viewModel.retry() }
        .show()
}
