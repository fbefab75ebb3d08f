/*
 * Builds meeting-request wording for feed items, transactions, actions and user notifications as
 * an instantiable ActivityFormatter. Unlike the transaction factory, each method works out its
 * string at call time and wraps it in an immutable holder, so later changes to the Feed are not
 * reflected. feedText, feedStatusText and feedActorText share one shape over the same five feed
 * types. They differ in the module code passed to TransactionMessages (204, 203 and 202) and in
 * whether the short transaction id appears. MeetingTypeLabel maps those module codes to the
 * matching with-parties resources.
 */
package app.feed.decision

import android.content.Context
import app.model2.Feed
import app.model2.Notification2
import app.model2.Transaction
import app.res.DrawableIds
import app.res.StringRes
import app.util2.DateFormatter
import app.util2.TimeFormatter
import app.util2.TransactionMessages

/**
 * Feed and notification texts for meeting requests.
 */
class MeetingTextFactory : ActivityFormatter {

    /**
     * This is the shortest variant and uses module 204. Feed type 1221 gives an empty string here,
     * while the actor and status variants name who made the update.
     */
    override fun feedText(context: Context, feed: Feed): TextSource {
        val actorName = when {
            feed.isSentFromMyself -> context.getString(StringRes.You)
            else -> feed.actorName
        }
        val text = when (feed.feedType) {
            // Summaries for 1220 and 1232 come entirely from TransactionMessages, so actorName
            // plays no part in them.
            1220 -> TransactionMessages.getItemSummary(feed, 204)
            1221 -> ""
            1222 -> {
                // A pending transaction always gives Pending_by_actor, whether or not steps exist.
                if (feed.isTransactionPending)
                    context.getString(StringRes.Pending_by_actor, actorName)
                else {
                    val txnSteps = feed.activityTransactionSteps
                    if (txnSteps.isNullOrEmpty()) {
                        // When the transaction is not pending and has no steps, only
                        // transactionStatus 30 produces text. Status 30 gives
                        // Meeting_Request_feed_in_status, and any other status, such as 10, gives
                        // an empty string.
                        if (feed.transactionStatus == 30) {
                            context.getString(StringRes.Meeting_Request_feed_in_status)
                        } else {
                            ""
                        }
                    } else {
                        // With steps present, the party names come from TransactionMessages using
                        // the same module code as this method.
                        val partyName = TransactionMessages.getPartyName(feed, 204)
                        context.getString(StringRes.Meeting_Request_feed_with_parties, partyName)
                    }
                }
            }
            1227 -> {
                val date = feed.transactionExpirationDate
                // An expiration date that DateFormatter reports as today gives the due-today text.
                // Any other date, past or future, is formatted with formatTime(date, false) into
                // the due-on text.
                if (DateFormatter.isToday(date))
                    context.getString(StringRes.Meeting_Request_feed_due_today)
                else
                    context.getString(StringRes.Meeting_Request_feed_due_on, TimeFormatter.formatTime(date, false))
            }
            1232 -> TransactionMessages.getItemSummary(feed, 204)
            else -> ""
        }
        return FeedText(text)
    }

    override fun transactionText(context: Context, txn: Transaction): TextSource {
        // Same rule as TxnExpiryText: a positive future expiry gives due-now text, anything else
        // gives assigned text, here with meeting resources.
        val text = if (txn.expiryDate > 0 && DateFormatter.isFuture(txn.expiryDate))
            context.getString(StringRes.Meeting_Request_due_now)
        else
            context.getString(StringRes.Meeting_Request_assigned_to_you)
        return TxnText(text)
    }

    override fun actionText(context: Context, feed: Feed, action: Transaction.Action?, module: Int): TextSource {
        val txn = feed.transaction
        val actorName = when {
            feed.isSentFromMyself -> context.getString(StringRes.You)
            else -> feed.actorName
        }
        // The module picks the wording. Module 202 adds the short id, 203 and 204 give only the
        // actor, and any other module gives an empty string.
        val text = when (module) {
            202 -> context.getString(StringRes.Meeting_Request_action_with_id, actorName, txn.shortId)
            203 -> context.getString(StringRes.Meeting_Request_action, actorName)
            204 -> context.getString(StringRes.Meeting_Request_feed_action, actorName)
            else -> ""
        }
        return ActionText(text)
    }

    /**
     * This is the id-bearing variant and uses module 202. Each branch that names the meeting
     * itself adds txn.shortId as the last format argument.
     */
    override fun feedActorText(context: Context, feed: Feed): TextSource {
        val txn = feed.transaction
        val actorName = when {
            feed.isSentFromMyself -> context.getString(StringRes.You)
            else -> feed.actorName
        }
        val text = when (feed.feedType) {
            1220 -> TransactionMessages.getItemSummary(feed, 202)
            1221 -> context.getString(StringRes.Meeting_Request_updated_by_actor, actorName)
            1222 -> {
                if (feed.isTransactionPending)
                    context.getString(StringRes.Pending_by_actor, actorName)
                else {
                    val txnSteps = feed.activityTransactionSteps
                    if (txnSteps.isNullOrEmpty()) {
                        if (feed.transactionStatus == 30) {
                            // This mirrors the status-30 rule in feedText, but includes the short
                            // id.
                            context.getString(StringRes.Meeting_Request_in_status_with_id, txn.shortId)
                        } else {
                            ""
                        }
                    } else {
                        val partyName = TransactionMessages.getPartyName(feed, 202)
                        context.getString(StringRes.Meeting_Request_with_parties_and_id, partyName, txn.shortId)
                    }
                }
            }
            1227 -> {
                val date = feed.transactionExpirationDate
                if (DateFormatter.isToday(date))
                    context.getString(StringRes.Meeting_Request_due_today_with_id, txn.shortId)
                else
                    context.getString(StringRes.Meeting_Request_due_on_with_id, TimeFormatter.formatTime(date, false), txn.shortId)
            }
            1232 -> TransactionMessages.getItemSummary(feed, 202)
            else -> ""
        }
        return FeedActionText(text)
    }

    /**
     * This is the status variant and uses module 203, without the id. It differs from feedText in
     * its 1221 text and its resource names.
     */
    override fun feedStatusText(context: Context, feed: Feed): TextSource {
        val actorName = when {
            feed.isSentFromMyself -> context.getString(StringRes.You)
            else -> feed.actorName
        }
        val text = when (feed.feedType) {
            1220 -> TransactionMessages.getItemSummary(feed, 203)
            1221 -> context.getString(StringRes.Meeting_Request_updated_by_actor, actorName)
            1222 -> {
                if (feed.isTransactionPending)
                    context.getString(StringRes.Pending_by_actor, actorName)
                else {
                    val txnSteps = feed.activityTransactionSteps
                    if (txnSteps.isNullOrEmpty()) {
                        if (feed.transactionStatus == 30) {
                            context.getString(StringRes.Meeting_Request_in_status)
                        } else {
                            ""
                        }
                    } else {
                        val partyName = TransactionMessages.getPartyName(feed, 203)
                        context.getString(StringRes.Meeting_Request_with_parties, partyName)
                    }
                }
            }
            1227 -> {
                val date = feed.transactionExpirationDate
                if (DateFormatter.isToday(date))
                    context.getString(StringRes.Meeting_Request_due_today)
                else
                    context.getString(StringRes.Meeting_Request_due_on, TimeFormatter.formatTime(date, false))
            }
            1232 -> TransactionMessages.getItemSummary(feed, 203)
            else -> ""
        }
        return FeedDetailText(text)
    }

    override fun userNotificationText(context: Context, userNotification: Notification2): TextSource {
        return MeetingUserNotificationText(userNotification, context)
    }

    override fun typeLabel(context: Context, subtype: String, module: Int): TodoTemplate {
        // Each call builds a new label bound to the given module.
        return MeetingTypeLabel(context, module)
    }

    override fun iconResolver(subtype: String): IconResolver {
        // Each call returns a new resolver; the icon does not depend on subtype.
        return MeetingIconResolver()
    }

    override fun emptyText(context: Context, feed: Feed, module: Int): TextSource {
        return BlankText()
    }

    // ---------------------------------------------------------------------------

    class TxnText(override val text: String) : TextSource
    /**
     * These holders only carry a string that was computed earlier. They are separate classes per
     * method but behave the same.
     */
    class FeedText(override val text: String) : TextSource
    class FeedDetailText(override val text: String) : TextSource
    class ActionText(override val text: String) : TextSource
    class FeedActionText(override val text: String) : TextSource
    class BlankText : TextSource {
        override val text: String get() = ""
    }

    class MeetingTypeLabel(private val context: Context, private val module: Int) : TodoTemplate {
        private var transaction: Transaction? = null
        override fun setTxn(txn: Transaction) { transaction = txn }

        /**
         * This mirrors the module codes of the feed methods. For example, module 203 returns
         * Meeting_Request_with_parties, the resource feedStatusText uses for feeds with steps.
         * Unknown modules return 0.
         */
        override val labelRes: Int get() = when (module) {
            202 -> StringRes.Meeting_Request_with_parties_and_id
            203 -> StringRes.Meeting_Request_with_parties
            204 -> StringRes.Meeting_Request_feed_with_parties
            else -> 0
        }
        override val title: String get() = context.getString(StringRes.edit_meeting_request)
        /**
         * subtitle and typeName read the same Meeting_Request string.
         */
        override val subtitle: String get() = typeName
        override val details: String get() = context.getString(StringRes.Meeting_request_details)
        override val addDetailsHint: String get() = context.getString(StringRes.Add_meeting_request_details)
        override val newItemLabel: String get() = context.getString(StringRes.New_Meeting_Request)
        override val typeName: String get() = context.getString(StringRes.Meeting_Request)
    }

    class MeetingUserNotificationText(private val notif: Notification2, private val context: Context) : TextSource {
        /**
         * This handles the same type codes as UserNotificationText; TRADM inserts the due date
         * formatted by TimeFormatter.
         */
        override val text: String get() = when (notif.type) {
            "TRAM" -> context.getString(StringRes.Meeting_Request_assigned_to_you)
            "TREM" -> context.getString(StringRes.Meeting_Request_due_today)
            "TRADM" -> context.getString(StringRes.Meeting_Request_overdue, TimeFormatter.formatDate(notif.dueDate))
            "TRBDM" -> context.getString(StringRes.Meeting_Request_due_soon)
            else -> ""
        }
    }

    /**
     * Uses the same icon for both.
     */
    class MeetingIconResolver : IconResolver {
        override val primaryIconRes: Int get() = DrawableIds.ic_meeting_request
        override val secondaryIconRes: Int get() = DrawableIds.ic_meeting_request
    }
}
