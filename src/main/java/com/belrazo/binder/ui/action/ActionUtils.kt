package com.belrazo.binder.ui.action

import app.callbacks.AssigneeType
import app.callbacks.CompletionRule
import app.callbacks.StepGroup
import app.model2.Transaction
import java.util.UUID

/**
 * The steps of a file request: uploader steps (an Upload button) and reviewer steps (the others
 * that have buttons, reviewing the uploaded attachments), and their step groups.
 */
object ActionUtils {

    @JvmStatic
    fun getSteps(transaction: Transaction): List<Transaction.TransactionStep> = transaction.steps

    /** The step has an Upload button. */
    @JvmStatic
    fun hasUploadAction(step: Transaction.TransactionStep?): Boolean =
        step?.actions?.any { it.type == "ACTION_TYPE_UPLOAD" } == true

    /** A file-request step whose assignee reviews the uploads (it has no Upload button). */
    @JvmStatic
    fun isReviewStep(step: Transaction.TransactionStep?): Boolean =
        step != null && !hasUploadAction(step) && ActionStepUtils.isActionStep(step)

    /** A file-request step whose assignee uploads (not a reviewer's step). */
    @JvmStatic
    fun isFileRequestStep(step: Transaction.TransactionStep?): Boolean = hasUploadAction(step)

    @JvmStatic
    fun getUploaderSteps(transaction: Transaction): List<Transaction.TransactionStep> =
        transaction.steps.filter { hasUploadAction(it) }

    @JvmStatic
    fun getReviewerSteps(transaction: Transaction): List<Transaction.TransactionStep> =
        transaction.steps.filter { !hasUploadAction(it) && ActionStepUtils.isActionStep(it) }

    /** The deciding steps of an approval (their assignees approve). */
    @JvmStatic
    fun getApprovalReviewerSteps(transaction: Transaction): List<Transaction.TransactionStep> =
        transaction.steps.filter { it.isApprover }

    /** The steps that review the attachments (the reviewer steps). */
    @JvmStatic
    fun getAttachmentSteps(transaction: Transaction): List<Transaction.TransactionStep> = getReviewerSteps(transaction)

    /** The step group the steps of that assignee type belong to; null when they have none. */
    @JvmStatic
    fun getStepGroup(transaction: Transaction, type: AssigneeType): Transaction.TransactionGroup? {
        val steps = if (type == AssigneeType.UPLOADER) getUploaderSteps(transaction) else getReviewerSteps(transaction)
        val groupId = steps.firstOrNull { it.groupId != 0 }?.groupId ?: return null
        return Transaction.TransactionGroup(transaction.objectId, groupId.toString())
    }

    @JvmStatic
    fun getGroup(transaction: Transaction, type: AssigneeType): Transaction.TransactionGroup? = getStepGroup(transaction, type)

    @JvmStatic
    fun getAssigneeGroup(transaction: Transaction, type: AssigneeType): Transaction.TransactionGroup? =
        getStepGroup(transaction, type)

    /** The completion_type of the action's step groups: 10 anyone, 20 a majority, 30 all. */
    @JvmStatic
    fun getCompletionType(viewModel: ActionOptions): Int = when (viewModel.getWorkflowInfo().completionRule) {
        CompletionRule.ANYONE -> 10
        CompletionRule.MAJORITY -> 20
        CompletionRule.ALL -> 30
    }

    @JvmStatic
    fun createStepGroup(viewModel: ActionOptions, name: String?): StepGroup =
        StepGroup(UUID.randomUUID().toString(), getCompletionType(viewModel), name)

    /** The step is the signed-in user's to act on. */
    @JvmStatic
    fun isAssignedToMe(step: Transaction.TransactionStep?): Boolean = step?.assignee?.isMyself == true
}
