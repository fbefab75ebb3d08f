package app.feed.decision

import android.content.Context
import app.model2.Feed
import app.model2.Notification2
import app.model2.Transaction

/**
 * Type code -> the [ActivityFormatter] of that kind of action, for the types the callers have no
 * fixed strings or icons for. Transaction types: 30 file request, 40 meet request, 79 to-do; step
 * types ([FeedType]) and task types ([TaskType]) map to the same formatters. Every other type is a
 * plain transaction ([FeedTextFactory]).
 *
 * Java reaches one instance as [instance] / [INSTANCE] / [factory]; Kotlin calls the companion.
 */
class ActionTypeFactory {

    fun forType(transactionType: Int): Kind = Kind(formatterFor(transactionType))

    fun forType(feedType: FeedType): Kind = forStepType(feedType)

    fun forCode(code: Int): Kind = forType(code)

    fun forKind(transactionType: Int): Kind = forType(transactionType)

    fun fromStatus(transactionType: Int): Kind = forType(transactionType)

    fun create(transactionType: Int): Kind = forType(transactionType)

    fun forStepType(feedType: FeedType): Kind = Kind(
        when (feedType) {
            FeedType.FILE_REQUEST -> FileRequestMessageFactory()
            FeedType.MEET_REQUEST -> MeetingTextFactory()
            FeedType.TODO, FeedType.NEW_TODO -> FeedFormatter()
            FeedType.DECISION -> DecisionFeedFactory()
            else -> FeedTextFactory
        }
    )

    fun forTaskType(taskType: TaskType): Kind = Kind(
        when (taskType) {
            TaskType.FILE_REQUEST -> FileRequestMessageFactory()
            TaskType.MEET_REQUEST -> MeetingTextFactory()
            TaskType.TODO, TaskType.NEW_TODO -> FeedFormatter()
            TaskType.DECISION -> DecisionFeedFactory()
            else -> FeedTextFactory
        }
    )

    private fun formatterFor(transactionType: Int): ActivityFormatter = when (transactionType) {
        30 -> FileRequestMessageFactory()
        40 -> MeetingTextFactory()
        78 -> FeedTextFactory2()
        79 -> FeedFormatter()
        80 -> DecisionFeedFactory()
        else -> FeedTextFactory
    }

    /** One kind of action: its texts, strings and icons, under the names the callers use. */
    class Kind(val formatter: ActivityFormatter) {

        // Feed texts. Modules: 202 label (detail), 203 text (short), 204 summary.
        fun buildLabel(context: Context, feed: Feed) = ActionTypeResult.Text(formatter.feedActorText(context, feed))

        fun buildText(context: Context, feed: Feed) = ActionTypeResult.Text(formatter.feedStatusText(context, feed))

        fun buildSummary(context: Context, feed: Feed) = ActionTypeResult.Text(formatter.feedText(context, feed))

        fun build(context: Context, feed: Feed) = buildSummary(context, feed)

        /** A step of this kind was added. */
        fun buildAddedText(context: Context, feed: Feed) = buildLabel(context, feed)

        /** A step of this kind changed its status. */
        fun withFeed(context: Context, feed: Feed) = buildText(context, feed)

        fun buildAction(context: Context, feed: Feed, action: Transaction.Action?, module: Int) =
            ActionTypeResult.Text(formatter.actionText(context, feed, action, module))

        fun buildStatus(context: Context, feed: Feed, module: Int) =
            ActionTypeResult.Text(formatter.emptyText(context, feed, module))

        fun build(context: Context, txn: Transaction) = ActionTypeResult.Text(formatter.transactionText(context, txn))

        fun describe(context: Context, userNotification: Notification2) =
            ActionTypeResult.Text(formatter.userNotificationText(context, userNotification))

        // Strings of the type. subtype is the provider / app name for integrations.
        fun buildTemplate(context: Context, subtype: String?, module: Int) =
            ActionTypeResult.Label(formatter.typeLabel(context, subtype ?: "", module))

        fun createDisplayInfo(context: Context, subtype: String?) = buildTemplate(context, subtype, 0)

        fun getStrings(context: Context, subtype: String?) = buildTemplate(context, subtype, 0)

        fun format(context: Context, subtype: String?) = buildTemplate(context, subtype, 0)

        // Icons.
        fun getIconInfo(subtype: String?) = ActionTypeResult.Icon(formatter.iconResolver(subtype ?: ""))

        fun withSubType(subtype: String?) = getIconInfo(subtype)

        fun iconFor(subtype: Any?) = getIconInfo(subtype?.toString())

        /** The type's icon; the status does not change it. */
        fun withStatus(status: Int) = getIconInfo(null)
    }

    companion object {
        @JvmField
        val instance = ActionTypeFactory()

        @JvmField
        val INSTANCE = instance

        @JvmField
        val factory = instance

        fun forType(transactionType: Int): Kind = instance.forType(transactionType)

        /** A user notification's transaction type, by the server's name (Notification2.getTransactionType). */
        fun forType(transactionType: String?): Kind = Kind(
            when (transactionType) {
                "TRANSACTION_TYPE_FILE_REQUEST" -> FileRequestMessageFactory()
                "TRANSACTION_TYPE_MEET_REQUEST" -> MeetingTextFactory()
                "TRANSACTION_TYPE_TODO" -> FeedFormatter()
                else -> FeedTextFactory
            }
        )

        fun forCode(code: Int): Kind = instance.forCode(code)

        fun create(transactionType: Int): Kind = instance.create(transactionType)

        fun ofType(transactionType: Int): Kind = instance.forType(transactionType)

        fun ofFeedType(feedType: FeedType): Kind = instance.forStepType(feedType)
    }
}
