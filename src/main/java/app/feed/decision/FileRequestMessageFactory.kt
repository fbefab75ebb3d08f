/*
 * Builds the display strings for file request transactions on several surfaces: the activity list,
 * the last-feed row, the chat status line, the action-taken line, the transaction status and push
 * notifications. It also supplies a type label and icons. The three feed methods branch on the
 * same integer feed-type codes and repeat one step-readiness check on the first activity step.
 * They differ only in the string resources they use, in whether the transaction title is added,
 * and in the module code (204, 202 or 203) they pass to the shared helpers. Each method wraps its
 * result in a small private TextSource. A message starts as an empty string and stays empty when
 * no branch matches.
 */
package app.feed.decision

import android.content.Context
import app.model2.Feed
import app.model2.Notification2
import app.model2.Transaction
import app.res.DrawableIds
import app.res.StringRes
import app.evreza.StepViews
import app.util2.DateFormatter
import app.util2.TimeFormatter
import app.util2.TransactionMessages
import com.belrazo.binder.ui.action.ActionUtils as ActionStepHelper
import app.util2.TransactionMessages.getActorName
import com.belrazo.util.Log

/**
 * Implementation of ActivityFormatter for File Request tasks.
 */
class FileRequestMessageFactory : ActivityFormatter {
    /**
     * Creates Activity message for a File Request transaction.
     */
    override fun feedText(context: Context, activityFeed: Feed): TextSource {
        var msg = ""

        // Get the actor name before checking feed type
        val actor =
            if (activityFeed.isActorActive) context.getString(StringRes.youText) else getActorName(activityFeed)

        // Codes 1220 and 1232 share the assignee text, 1222 describes the state of the awaited
        // step, and 1227 describes the due date. Any other code falls through and leaves msg
        // empty.
        when (activityFeed.feedType) {
            1220, 1232 -> {
                // Module 204 is passed so that the assignee wording matches the
                // partyAwaitingStep204Text variant used below for the same surface.
                msg = buildAssigneeText(activityFeed, 204)
            }
            1222 -> {
                // Check if transaction is pending
                if (activityFeed.isTransactionPending) {
                    // The actor slot gets the localized "you" string when the feed's actor is
                    // active, and the actor's name otherwise.
                    msg = context.getString(StringRes.pendingActionText, actor)
                } else {
                    val steps = activityFeed.activityTransactionSteps
                    // Without activity steps, only transaction status 30 produces text. Every
                    // other status leaves the message empty.
                    if (steps.isNullOrEmpty()) {
                        // Fallback to transaction status when steps are not available
                        msg =
                            if (activityFeed.transactionStatus == 30) {
                                context.getString(StringRes.todoStatusText)
                            } else {
                                ""
                            }
                    } else {
                        // Only the first activity step is inspected, even when the list holds
                        // several.
                        val actionStep = steps.first()
                        val hasAction = !actionStep.actions.isNullOrEmpty()
                        // The step counts as ready when it carries its own non-empty action list
                        // and the helper classifies it as a file request step. Otherwise the step
                        // with the same id is looked up in the full transaction and that copy is
                        // tested, so a step without actions can still be ready. When no step has a
                        // matching id, the result is not ready.
                        val isReady = if (hasAction && ActionStepHelper.isFileRequestStep(actionStep)) {
                            true
                        } else {
                            val step = activityFeed.transaction.steps.find { it.id == actionStep.id }
                            step != null && ActionStepHelper.isFileRequestStep(step)
                        }

                        // Readiness is checked before the assignee, so a step assigned to the
                        // current user that is not ready still shows stepNotReadyText.
                        if (!isReady) {
                            msg = context.getString(StringRes.stepNotReadyText)
                        } else if (actionStep.assignee.isCurrentUser) {
                            msg = context.getString(StringRes.awaitingSelfText)
                        } else {
                            msg = context.getString(
                                StringRes.partyAwaitingStep204Text,
                                TransactionMessages.getPartyName(
                                    activityFeed,
                                    204
                                )
                            )
                        }
                    }
                }
            }
            1227 -> {
                // A due date that falls today gets a fixed phrase. Any other date is formatted
                // with formatDateTime and inserted into activityDueOnText.
                val dueDate = activityFeed.transactionExpirationDate
                if (DateFormatter.isToday(dueDate)) {
                    msg = context.getString(StringRes.activityDueTodayText)
                } else {
                    msg = context.getString(
                        StringRes.activityDueOnText,
                        TimeFormatter.formatDateTime(dueDate, false)
                    )
                }
            }
            else -> {}
        }
        Log.d(TAG, "activity msg = $msg")
        // A new holder is returned on each call, wrapping the text fixed at this point.
        return ActivityMessage(msg)
    }

    private class ActivityMessage(override val text: String) : TextSource

    /**
     * tabId is ignored, and a fresh FileRequestTypeInfo bound to the given module is created on
     * every call.
     */
    override fun typeLabel(context: Context, tabId: String, module: Int): TodoTemplate {
        return FileRequestTypeInfo(context, module)
    }

    /**
     * The same style is returned whatever the tabId.
     */
    override fun iconResolver(tabId: String): IconResolver {
        return FileRequestStyle()
    }

    override fun userNotificationText(
        context: Context,
        notificationFeed: Notification2
    ): TextSource {
        // The wrapper resolves its text each time it is read, not at construction.
        return NotificationMessage(notificationFeed, context)
    }

    override fun transactionText(context: Context, txn: Transaction): TextSource {
        var msg = ""
        // A non-positive expiryDate skips the isExpired check and is treated as not expired. The
        // expired string is used only for a positive date that DateFormatter reports as past.
        if (txn.expiryDate <= 0 || !DateFormatter.isExpired(txn.expiryDate)) {
            // If any step has type 50, it takes precedence over the current-step lookup below.
            val voidStep = txn.steps.firstOrNull { it.type == 50 }
            if (voidStep != null) {
                msg = context.getString(StringRes.signatureRequiredText)
            } else {
                // The current step is the first step, in list order, whose assignee is active and
                // which is not skipped. If there is none, msg stays empty.
                var currentStep: Transaction.TransactionStep? = txn.steps.find {
                    StepViews.isAssigneeActive(it.assignee) && !it.isSkipped
                }
                currentStep?.let { step ->
                    val isAction = ActionStepHelper.isFileRequestStep(step)
                    // File request steps and other steps get different wording, and the other
                    // wording reuses the review-step string.
                    msg = if (isAction) {
                        context.getString(StringRes.fileRequestStepText)
                    } else {
                        context.getString(StringRes.fileRequestReviewStepText)
                    }
                }
            }
        } else {
            msg = context.getString(StringRes.expiredText)
        }
        return ExpiryMessage(msg)
    }

    private class ExpiryMessage(override val text: String) : TextSource

    override fun actionText(
        context: Context,
        activityFeed: Feed,
        action: Transaction.Action?,
        module: Int
    ): TextSource {
        var msg = ""
        val txn = activityFeed.transaction
        val actor =
            if (activityFeed.isActorActive) context.getString(StringRes.youText) else getActorName(
                activityFeed
            )
        // The participant count selects between the single and plural upload strings below.
        val numParticipants = TransactionMessages.countRelated(activityFeed, txn)

        // A null action makes action?.type null, so it takes the generic taken-action branch.
        if (action?.type == "ACTION_TYPE_UPLOAD") {
            if (numParticipants == 1) {
                // Only modules 202, 203 and 204 produce text here; any other module leaves msg
                // empty. Module 202 also inserts the transaction title.
                when (module) {
                    202 -> msg = context.getString(
                        StringRes.uploadSingleTitledText,
                        actor,
                        txn.title
                    )
                    203 -> msg =
                        context.getString(StringRes.uploadSingle203Text, actor)
                    204 -> msg =
                        context.getString(StringRes.uploadSingle204Text, actor)
                }
            } else {
                // The plural forms also receive numParticipants. For example, three related
                // parties with module 203 give uploadMany203Text(actor, 3).
                when (module) {
                    202 -> msg = context.getString(
                        StringRes.uploadManyTitledText,
                        actor,
                        numParticipants,
                        txn.title
                    )
                    203 -> msg = context.getString(
                        StringRes.uploadMany203Text,
                        actor,
                        numParticipants
                    )
                    204 -> msg = context.getString(
                        StringRes.uploadMany204Text,
                        actor,
                        numParticipants
                    )
                }
            }
        } else {
            // Non-upload actions use one string per module, with the same 202/203/204 split and
            // the title added only for 202.
            when (module) {
                202 -> msg =
                    context.getString(StringRes.takenActionTitledText, actor, txn.title)
                203 -> msg =
                    context.getString(StringRes.takenAction203Text, actor)
                204 -> msg =
                    context.getString(StringRes.takenAction204Text, actor)
            }
        }
        Log.d(TAG, "takenActionFeed msg = $msg")
        return TakenActionMessage(msg)
    }

    private class TakenActionMessage(override val text: String) : TextSource

    /**
     * Mirrors feedText but uses module 202 and adds the transaction title to most strings. It also
     * handles code 1221, which feedText leaves empty.
     */
    override fun feedActorText(context: Context, lastFeed: Feed): TextSource {
        var msg = ""
        val txn = lastFeed.transaction
        val actor =
            if (lastFeed.isActorActive) context.getString(StringRes.youText) else getActorName(
                lastFeed
            )

        when (lastFeed.feedType) {
            1221 -> {
                msg = context.getString(StringRes.actorNotificationText, actor)
            }

            1220, 1232 -> {
                msg = buildAssigneeText(lastFeed, 202)
            }

            1222 -> {
                if (lastFeed.isTransactionPending) {
                    msg = context.getString(StringRes.pendingActionText, actor)
                } else {
                    val steps = lastFeed.activityTransactionSteps
                    if (steps.isNullOrEmpty()) {
                        // A status other than 30 leaves msg empty, matching the activity-list
                        // fallback.
                        if (lastFeed.transactionStatus == 30) {
                            msg = context.getString(StringRes.lastFeedTodoStatusText, txn.title)
                        }
                    } else {
                        val actionStep = steps.first()
                        val hasAction = !actionStep.actions.isNullOrEmpty()
                        // This is the same readiness rule as in feedText: own actions plus the
                        // helper check, or else the matching step in the full transaction.
                        val isReady = if (hasAction && ActionStepHelper.isFileRequestStep(actionStep)) {
                            true
                        } else {
                            val step = lastFeed.transaction.steps.find { it.id == actionStep.id }
                            step != null && ActionStepHelper.isFileRequestStep(step)
                        }

                        if (!isReady) {
                            msg = context.getString(StringRes.lastFeedStepNotReadyText, txn.title)
                        } else if (actionStep.assignee.isCurrentUser) {
                            msg = context.getString(StringRes.lastFeedAwaitingSelfText, txn.title)
                        } else {
                            msg = context.getString(
                                StringRes.partyAwaitingStep202Text,
                                TransactionMessages.getPartyName(
                                    lastFeed,
                                    202
                                ),
                                txn.title
                            )
                        }
                    }
                }
            }

            1227 -> {
                val dueDate = lastFeed.transactionExpirationDate
                if (DateFormatter.isToday(dueDate)) {
                    // As in feedText, the title is added after the date so the row stays
                    // identifiable.
                    msg = context.getString(StringRes.lastFeedDueTodayText, txn.title)
                } else {
                    msg = context.getString(
                        StringRes.lastFeedDueOnText,
                        TimeFormatter.formatDateTime(dueDate, false),
                        txn.title
                    )
                }
            }
        }
        Log.d(TAG, "lastFeed msg = $msg")
        return LastFeedMessage(msg)
    }

    private class LastFeedMessage(override val text: String) : TextSource

    /**
     * Follows the same branches as feedActorText but uses module 203 and no transaction title.
     */
    override fun feedStatusText(context: Context, chatFeed: Feed): TextSource {
        var msg = ""
        val actor =
            if (chatFeed.isActorActive) context.getString(StringRes.youText) else getActorName(
                chatFeed
            )

        when (chatFeed.feedType) {
            1221 -> {
                msg = context.getString(StringRes.actorNotificationText, actor)
            }

            1220, 1232 -> {
                msg = buildAssigneeText(chatFeed, 203)
            }

            1222 -> {
                if (chatFeed.isTransactionPending) {
                    msg = context.getString(StringRes.pendingActionText, actor)
                } else {
                    val steps = chatFeed.activityTransactionSteps
                    if (steps.isNullOrEmpty()) {
                        if (chatFeed.transactionStatus == 30) {
                            msg = context.getString(StringRes.chatTodoStatusText)
                        }
                    } else {
                        val actionStep = steps.first()
                        val hasAction = !actionStep.actions.isNullOrEmpty()
                        val isReady = if (hasAction && ActionStepHelper.isFileRequestStep(actionStep)) {
                            true
                        } else {
                            val step = chatFeed.transaction.steps.find { it.id == actionStep.id }
                            step != null && ActionStepHelper.isFileRequestStep(step)
                        }

                        if (!isReady) {
                            msg = context.getString(StringRes.chatStepNotReadyText)
                        } else if (actionStep.assignee.isCurrentUser) {
                            // The current user gets fileRequestStepText, the same string
                            // transactionText shows for an active file request step.
                            msg = context.getString(StringRes.fileRequestStepText)
                        } else {
                            msg = context.getString(
                                StringRes.partyAwaitingStep203Text,
                                TransactionMessages.getPartyName(
                                    chatFeed,
                                    203
                                )
                            )
                        }
                    }
                }
            }

            1227 -> {
                val dueDate = chatFeed.transactionExpirationDate
                if (DateFormatter.isToday(dueDate)) {
                    // This shares dueTodayText with the TREM notification.
                    msg = context.getString(StringRes.dueTodayText)
                } else {
                    msg = context.getString(
                        StringRes.chatDueOnText,
                        TimeFormatter.formatDateTime(dueDate, false)
                    )
                }
            }
        }
        Log.d(TAG, "chatFeed msg = $msg")
        return ChatMessage(msg)
    }

    private class ChatMessage(override val text: String) : TextSource

    /**
     * All arguments are ignored and the result is always empty text.
     */
    override fun emptyText(context: Context, activityFeed: Feed, module: Int): TextSource {
        return EmptyMessage()
    }

    private class EmptyMessage : TextSource {
        override val text: String = ""
    }

    /**
     * Builds assignee text from the assignees of the first step group of the feed's transaction.
     *
     * @param activityFeed The activity feed containing transaction data
     * @param module Module type passed on to the message builders
     * @return Formatted display string
     */
    private fun buildAssigneeText(activityFeed: Feed, module: Int): String {
        // Returns "" when the feed has no activity transaction.
        var displayStr = ""
        val txn = activityFeed.activityTransaction ?: return displayStr
        val allSteps = txn.steps

        // The group is every step whose order number equals that of the first listed step. For
        // example, order numbers [2, 2, 3] give a group of two steps.
        val firstStepNumber = allSteps[0].orderNumber
        val currentStepAssignees = allSteps.filter { it.orderNumber == firstStepNumber }
        // isAsync becomes true when the current user is an assignee of any step in the group.
        val isAsync = currentStepAssignees.any { it.assignee.isCurrentUser }

        // The group size selects the builder: exactly one step gives single-party text, exactly
        // two give pair text, and any other size gives multi-party text.
        if (currentStepAssignees.size == 1) {
            val currentAssignee = currentStepAssignees[0].assignee
            displayStr = TransactionMessages.buildSinglePartyText(
                activityFeed,
                activityFeed.transaction,
                currentAssignee,
                module
            )
        } else if (currentStepAssignees.size == 2) {
            // For a pair, only the first step's assignee is passed, together with isAsync.
            val anotherAssignee = currentStepAssignees[0].assignee
            displayStr = TransactionMessages.buildPairText(
                activityFeed,
                activityFeed.transaction,
                isAsync,
                anotherAssignee,
                module
            )
        } else {
            // For the multi-party case, every assignee in the group is passed, including the
            // current user if present.
            val others = currentStepAssignees.map { it.assignee }
            displayStr = TransactionMessages.buildMultiPartyText(
                activityFeed,
                activityFeed.transaction,
                isAsync,
                others,
                module
            )
        }

        return displayStr
    }

    /**
     * Each string property is resolved through the context on every read, so it follows the
     * current locale resources.
     */
    private class FileRequestTypeInfo(
        private val context: Context,
        private val module: Int
    ) : TodoTemplate {
        private var transaction: Transaction? = null

        override val title: String get() {
            return context.getString(StringRes.editFileRequestText)
        }

        override val subtitle: String get() {
            // The subtitle reuses typeName, so both show the same string.
            return typeName
        }

        /**
         * The module chooses which party-awaiting resource id is returned. For example, 203 gives
         * partyAwaitingStep203Text, and an unknown module gives 0.
         */
        override val labelRes: Int get() {
            return when (module) {
                202 -> StringRes.partyAwaitingStep202Text
                203 -> StringRes.partyAwaitingStep203Text
                204 -> StringRes.partyAwaitingStep204Text
                else -> 0
            }
        }

        override val details: String get() {
            return context.getString(StringRes.reviewDetailsText)
        }

        override fun setTxn(txn: Transaction) {
            // Only the transaction is stored. None of the properties above change with it.
            transaction = txn
        }

        override val newItemLabel: String get() {
            return context.getString(StringRes.newItemLabelText)
        }

        override val typeName: String get() {
            return context.getString(StringRes.fileRequestTypeName)
        }

        override val addDetailsHint: String get() {
            return context.getString(StringRes.addDetailsHintText)
        }
    }

    /**
     * The primary and secondary icons are the same drawable.
     */
    private class FileRequestStyle : IconResolver {
        override val primaryIconRes: Int get() {
            return DrawableIds.fileRequestIcon
        }

        override val secondaryIconRes: Int get() {
            return DrawableIds.fileRequestIcon
        }
    }

    private class NotificationMessage(
        private val notification: Notification2,
        private val context: Context
    ) : TextSource {
        override val text: String get() {
            var text = ""
            // The type selects the branch and TRAM is further split by subType. An unlisted type,
            // or TRAM with another subType, yields "".
            when (notification.type) {
                "TRAM" -> {
                    if (notification.subType == "TRAM_FILE_REQUEST") {
                        text = context.getString(StringRes.fileRequestStepText)
                    } else if (notification.subType == "TRAM_FILE_REQUEST_REVIEW") {
                        text = context.getString(StringRes.fileRequestReviewStepText)
                    }
                }

                "TREM" -> {
                    text = context.getString(StringRes.dueTodayText)
                }

                "TRADM" -> {
                    // Only TRADM reads the notification's due date, formatting it with formatDate
                    // before inserting it into dueDateText.
                    val date = TimeFormatter.formatDate(notification.dueDate)
                    text = context.getString(StringRes.dueDateText, date)
                }

                "TRBDM" -> {
                    text = context.getString(StringRes.dueSoonText)
                }
            }
            return text
        }
    }

    companion object {
        /**
         * This is the tag for the debug lines that log each built message.
         */
        private const val TAG = "FileRequestFactory"
    }
}
