/*
 * Turns transaction feed items, transactions and user notifications into display strings through a
 * singleton ActivityFormatter. Each override returns a small TextSource holder that keeps the
 * Feed, Transaction or Notification2 together with the Context. The holder builds its string from
 * string resources each time text is read, so the result follows the item's current state. The
 * status, mention and actor variants all handle feed types 1222 and 1227, and only the actor
 * variant also covers 1220, 1221 and 1232. Any other type yields an empty string.
 */
package app.feed.decision

import android.content.Context
import app.model2.Feed
import app.model2.Notification2
import app.model2.Transaction
import app.res.StringRes
import app.util2.DateFormatter
import app.util2.DisplayNameUtils
import app.util2.TimeFormatter

/**
 * Holds no state of its own, and each call makes a fresh holder, so callers can keep the returned
 * TextSource per item.
 */
object FeedTextFactory : ActivityFormatter {

    override fun feedText(context: Context, feed: Feed): TextSource = FeedStatusText(feed, context)
    override fun feedActorText(context: Context, feed: Feed): TextSource = FeedActorText(feed, context)
    /**
     * The status entry point returns the mention variant, while feedText above returns the plain
     * status variant.
     */
    override fun feedStatusText(context: Context, feed: Feed): TextSource = FeedMentionStatusText(feed, context)

    /**
     * Gives empty text for every feed, action and module.
     */
    override fun actionText(context: Context, feed: Feed, action: Transaction.Action?, module: Int): TextSource = EmptyFeedText()

    override fun transactionText(context: Context, txn: Transaction): TextSource = TxnExpiryText(txn, context)

    override fun userNotificationText(context: Context, userNotification: Notification2): TextSource = UserNotificationText(userNotification, context)

    /**
     * Each call makes a new label; subtype and module do not affect it.
     */
    override fun typeLabel(context: Context, subtype: String, module: Int): TodoTemplate = TransactionTypeLabel(context)

    /**
     * Every subtype gets the same shared defaultStyle resolver.
     */
    override fun iconResolver(subtype: String): IconResolver = defaultStyle

    override fun emptyText(context: Context, feed: Feed, module: Int): TextSource = EmptyText()

    // ---------------------------------------------------------------------------

    class TxnExpiryText(private val txn: Transaction, private val context: Context) : TextSource {
        // A positive expiryDate that DateFormatter reports as in the future selects the due-now
        // text. A zero, negative or non-future date selects the assigned text, and the > 0 test
        // runs first so an unset date never reaches isFuture.
        override val text: String
            get() = if (txn.expiryDate > 0 && DateFormatter.isFuture(txn.expiryDate))
                context.getString(StringRes.Transaction_due_now)
            else
                context.getString(StringRes.Transaction_assigned_to_you)
    }

    class UserNotificationText(private val userNotification: Notification2, private val context: Context) : TextSource {
        /**
         * Maps the notification type code to text. Only TRADM takes an argument, the due date
         * formatted by TimeFormatter, and any unmatched code gives an empty string.
         */
        override val text: String
            get() = when (userNotification.type) {
                "TRAM" -> context.getString(StringRes.Transaction_assigned_to_you)
                "TREM" -> context.getString(StringRes.Transaction_due_today)
                "TRADM" -> {
                    val dueDate = TimeFormatter.formatDate(userNotification.dueDate)
                    context.getString(StringRes.Transaction_overdue, dueDate)
                }
                "TRBDM" -> context.getString(StringRes.Transaction_due_soon)
                else -> ""
            }
    }

    class FeedStatusText(private val feed: Feed, private val context: Context) : TextSource {
        override val text: String
            get() {
                // The early return statements in the branches leave the whole getter, not just the
                // when, so they short-circuit the status lookup.
                return when (feed.feedType) {
                    1222 -> {
                        if (feed.isTransactionPending) return ""
                        val txnSteps = feed.activityTransactionSteps
                        // A display status flagged as empty is hidden only when steps exist; with
                        // null or empty steps the code still goes on to read displayStatus.
                        if (feed.isDisplayStatusEmpty && !txnSteps.isNullOrEmpty()) return ""
                        val displayStatus = feed.displayStatus
                        // Only the text field of the display status is shown, inserted into the
                        // Transaction_status format.
                        if (displayStatus != null) context.getString(StringRes.Transaction_status, displayStatus.optString("text"))
                        else ""
                    }
                    1227 -> {
                        context.getString(StringRes.Transaction_expired)
                    }
                    else -> ""
                }
            }
    }

    class FeedMentionStatusText(private val feed: Feed, private val context: Context) : TextSource {
        override val text: String
            get() {
                return when (feed.feedType) {
                    1222 -> {
                        if (feed.isTransactionPending) return ""
                        val txnSteps = feed.activityTransactionSteps
                        // An in-progress transaction with steps lists every assignee as a mention.
                        // For example, two steps whose assignees have the short names X and Y give
                        // "@X @Y" as the format argument.
                        if (feed.isTransactionInProgress && !txnSteps.isNullOrEmpty()) {
                            val mentions = txnSteps.joinToString(" ") { String.format("@%s", DisplayNameUtils.getUserShortName(it.assignee)) }
                            context.getString(StringRes.Transaction_mentions, mentions)
                        } else {
                            val displayStatus = feed.displayStatus
                            if (displayStatus != null) context.getString(StringRes.Transaction_status, displayStatus.optString("text"))
                            else ""
                        }
                    }
                    1227 -> {
                        context.getString(StringRes.Transaction_expired)
                    }
                    else -> ""
                }
            }
    }

    class FeedActorText(private val feed: Feed, private val context: Context) : TextSource {
        override val text: String
            get() {
                // The actor name is resolved up front, with the You string for the user's own
                // items, but only the 1220, 1221 and 1232 branches use it.
                val name = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
                return when (feed.feedType) {
                    1220 -> context.getString(StringRes.Transaction_action_by_actor, name)
                    1221 -> {
                        context.getString(StringRes.Transaction_updated_by_actor, name)
                    }
                    1222 -> {
                        if (feed.isTransactionPending) return ""
                        val txnSteps = feed.activityTransactionSteps
                        // An in-progress transaction with steps gives no actor text;
                        // FeedMentionStatusText shows that case as mentions instead.
                        if (feed.isTransactionInProgress && !txnSteps.isNullOrEmpty()) return ""
                        val displayStatus = feed.displayStatus
                        if (displayStatus != null) context.getString(StringRes.Transaction_status, displayStatus.optString("text"))
                        else ""
                    }
                    1227 -> {
                        context.getString(StringRes.Transaction_expired)
                    }
                    // Feed type 1232 reuses the same wording as 1220.
                    1232 -> {
                        context.getString(StringRes.Transaction_action_by_actor, name)
                    }
                    else -> ""
                }
            }
    }

    class TransactionTypeLabel(private val context: Context) : TodoTemplate {
        private var transaction: Transaction? = null
        override fun setTxn(txn: Transaction) { transaction = txn }

        override val labelRes: Int get() = 0
        override val title: String get() = TODO("Not yet implemented")
        /**
         * subtitle delegates to typeName, so both read the same resource.
         */
        override val subtitle: String get() = typeName
        override val details: String get() = TODO("Not yet implemented")
        override val addDetailsHint: String get() = TODO("Not yet implemented")
        override val newItemLabel: String get() = TODO("Not yet implemented")
        override val typeName: String get() = context.getString(StringRes.Transaction)
    }

    /**
     * Returned by emptyText; EmptyFeedText below is a separate class that yields the same empty
     * string for actionText.
     */
    class EmptyText : TextSource {
        override val text: String get() = ""
    }

    class EmptyFeedText : TextSource {
        override val text: String get() = ""
    }
}
