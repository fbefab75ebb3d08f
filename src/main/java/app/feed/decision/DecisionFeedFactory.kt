/*
 * Builds the display strings, icon styles and edit template for decision entries in the activity
 * feed by implementing ActivityFormatter. The three feed text methods switch on feed.feedType and
 * pass a fixed module code to the TransactionMessages helpers: 203 for the status line, 202 for
 * the actor line and 204 for the main text. Each code also selects its own set of resource
 * strings. Every result is wrapped in a small TextSource class that only holds the finished
 * string. ExpiryNoticeItem is the exception: it builds its text from the notification each time
 * text is read.
 */
package app.feed.decision

import android.content.Context

import app.res.DrawableIds
import app.res.MepClientInternal
import app.res.StringRes

import app.model2.Feed
import app.model2.Notification2
import app.model2.Transaction

import app.util2.DateFormatter
import app.util2.TimeFormatter
import app.util2.TransactionMessages

/**
 * A transaction activity factory.
 */

class DecisionFeedFactory : ActivityFormatter {

    /**
     * The subtype is ignored, so every call returns a new DecisionEditor, and module alone decides
     * the editor's labelRes.
     */
    override fun typeLabel(ctx: Context, subtype: String, module: Int): TodoTemplate {
        return DecisionEditor(ctx, module)
    }

    /**
     * The subtype is ignored, and each call returns a new style that uses the decision icon in
     * both slots.
     */
    override fun iconResolver(subtype: String): IconResolver {
        return DecisionItemStyle()
    }

    /**
     * For 1222 the checks run in order: a pending transaction wins over non-empty steps, and steps
     * win over status 30. If none of them holds, the text is empty. For example, a pending feed
     * that also has steps gets decisionByActor. Feed types not listed also give an empty string.
     */
    override fun feedStatusText(context: Context, feed: Feed): TextSource {
        // The same rule appears in every text method: the sender's name is replaced by the
        // localized "you" string when the feed was sent by the current user.
        val actorName = if (feed.isSentFromMyself) context.getString(StringRes.you) else feed.actorName
        val summary: String
        val feedType = feed.feedType
        when (feedType) {
            1220 -> summary = TransactionMessages.getItemSummary(feed, 203)
            1221 -> summary = context.getString(StringRes.decisionActorReminder, actorName)
            1222 -> summary = if (feed.isTransactionPending) {
                context.getString(StringRes.decisionByActor, actorName)
            } else if (feed.activityTransactionSteps?.isNotEmpty() == true) {
                context.getString(StringRes.decisionSummary, TransactionMessages.getPartyName(feed, 203))
            } else if (feed.transactionStatus == 30) {
                context.getString(StringRes.decisionCompleted)
            } else ""
            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                // An expiry that falls today uses the string without a date. Any other expiry
                // inserts the date formatted with false as the second argument.
                summary = if (DateFormatter.isToday(expirationDate)) {
                    context.getString(StringRes.decisionDueToday)
                } else {
                    context.getString(StringRes.decisionDueOn, TimeFormatter.formatDate(expirationDate, false))
                }
            }
            1232 -> summary = TransactionMessages.getItemSummary(feed, 203)
            else -> summary = ""
        }
        return DecisionTextItem(summary)
    }

    /**
     * Same branch order as feedStatusText, but it uses module code 202 and the action strings,
     * which also insert the transaction title.
     */
    override fun feedActorText(context: Context, feed: Feed): TextSource {
        val actorName = if (feed.isSentFromMyself) context.getString(StringRes.you) else feed.actorName
        // The transaction is read for every feed type, even for branches that never use it.
        val txn = feed.transaction
        val summary: String
        val feedType = feed.feedType
        when (feedType) {
            1220 -> summary = TransactionMessages.getItemSummary(feed, 202)
            1221 -> summary = context.getString(StringRes.decisionActorReminder, actorName)
            1222 -> summary = if (feed.isTransactionPending) {
                context.getString(StringRes.decisionByActor, actorName)
            } else if (feed.activityTransactionSteps?.isNotEmpty() == true) {
                context.getString(StringRes.decisionSummaryAction,
                        TransactionMessages.getPartyName(feed, 202), txn.title)
            } else if (feed.transactionStatus == 30) {
                context.getString(StringRes.decisionCompletedAction, txn.title)
            } else ""
            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                summary = if (DateFormatter.isToday(expirationDate)) {
                    context.getString(StringRes.decisionDueTodayAction, txn.title)
                } else {
                    context.getString(StringRes.decisionDueOnAction, TimeFormatter.formatDate(expirationDate, false), txn.title)
                }
            }
            1232 -> summary = TransactionMessages.getItemSummary(feed, 202)
            else -> summary = ""
        }
        return FeedLabelItem(summary)
    }

    /**
     * The branch is chosen by the module code, not by the feed type. Any code other than 202, 203
     * or 204 gives an empty string.
     */
    override fun actionText(ctx: Context, feed: Feed, action: Transaction.Action?, module: Int): TextSource {
        val txn = feed.transaction
        val actorName = if (feed.isSentFromMyself) ctx.getString(StringRes.you) else feed.actorName
        val summary: String
        when (module) {
            202 -> summary = ctx.getString(StringRes.actorActionMessage, actorName, txn.title)
            203 -> summary = ctx.getString(StringRes.actorDecisionMessage, actorName)
            204 -> {
                // Precondition for module 204: the transaction has at least one step, and that
                // step has at least one action, because index 0 is read in both places.
                val steps = txn.steps
                val customActions = steps[0].actions
                // the action picked by this feed, else the first action of the first step
                val activeAction = customActions.find { l -> feed.customResult == l.id }?.label

                // If customResult matches the second action's id, that action's label is used. If
                // nothing matches, the first action's label is used.
                summary = ctx.getString(StringRes.actorTransactionMessage,
                        actorName,
                        activeAction ?: txn.steps[0].actions[0].label)
            }
            else -> summary = ""
        }
        return ModuleTextItem(summary)
    }

    override fun transactionText(context: Context, txn: Transaction): TextSource {
        // Only a positive expiry that is already past counts as past due. An expiryDate of 0 or
        // less falls through to the "assigned to you" string.
        val summary = if (txn.expiryDate > 0 && DateFormatter.isPast(txn.expiryDate))
                context.getString(StringRes.decisionPastDue) else context.getString(StringRes.decisionAssignedToYou)
        return DecisionExpiryItem(summary)
    }

    override fun userNotificationText(ctx: Context, userNotification: Notification2): TextSource {
        // The context and notification are kept, so the text is worked out on each read, not here.
        return ExpiryNoticeItem(userNotification, ctx)
    }

    /**
     * This method handles more feed types than the other two: it adds 1331 and 1400 but has no
     * 1221 branch, so 1221 gives an empty string.
     */
    override fun feedText(context: Context, feed: Feed): TextSource {
        val actorName = if (feed.isSentFromMyself) context.getString(StringRes.you) else feed.actorName
        val summary: String
        val feedType = feed.feedType
        when (feedType) {
            1220 -> summary = TransactionMessages.getItemSummary(feed, 204)
            1222 -> summary = if (feed.isTransactionPending) {
                context.getString(StringRes.decisionByActor, actorName)
            } else if (feed.activityTransactionSteps?.isNotEmpty() == true) {
                context.getString(StringRes.decisionSummaryTransaction, TransactionMessages.getPartyName(feed, 204))
            } else if (feed.transactionStatus == 30) {
                context.getString(StringRes.decisionCompletedTransaction)
            } else ""
            1227 -> {
                val expirationDate = feed.transactionExpirationDate
                summary = if (DateFormatter.isToday(expirationDate)) {
                    context.getString(StringRes.decisionDueTodayTransaction)
                } else {
                    context.getString(StringRes.decisionDueOnTransaction, TimeFormatter.formatDate(expirationDate, false))
                }
            }
            1232 -> summary = TransactionMessages.getItemSummary(feed, 204)
            1331 -> summary = context.getString(StringRes.decisionByActor, actorName)
            1400 -> {
                // The role and counterparty text come from the application object returned by
                // MepClientInternal, while the final string is formatted with the context passed
                // in.
                val role = TransactionMessages.getMembershipText(MepClientInternal.getApplication(), feed)
                val organiser = TransactionMessages.getCounterpartyText(MepClientInternal.getApplication(), feed)
                summary = context.getString(StringRes.membershipChanged, role, organiser)
            }
            else -> summary = ""
        }
        return FeedTextItem(summary)
    }

    /**
     * All arguments are ignored, and the result always carries an empty string.
     */
    override fun emptyText(context: Context, feed: Feed, module: Int): TextSource {
        return EmptyTextItem()
    }

    /**
     * This class and the other single-field item classes only hold the finished string.
     */
    class ModuleTextItem(override val text: String) : TextSource

    class FeedTextItem(override val text: String) : TextSource

    class EmptyTextItem(override val text: String = "") : TextSource

    class ExpiryNoticeItem(private val notification:Notification2,private val ctx: Context) : TextSource {
        override val text: String
            get() {
                // The text is computed each time it is read. Only the four listed notification
                // types produce text, and any other type gives an empty string.
                return when (notification.type) {
                    "TREM" -> ctx.getString(StringRes.decisionDueToday)
                    "TRBDM" -> ctx.getString(StringRes.decisionDueSoon)
                    "TRAM" -> ctx.getString(StringRes.decisionAssignedToYou)
                    "TRADM" -> {
                        // Only TRADM uses the timestamp, formatted as a day and inserted into the
                        // due-on string.
                        val date = TimeFormatter.formatDay(notification.timestamp)
                        ctx.getString(StringRes.decisionDueOnDate, date)
                    }
                    else -> ""
                }
            }
    }

    class DecisionTextItem(override val text: String) : TextSource

    class FeedLabelItem(override val text: String) : TextSource

    class DecisionExpiryItem(override val text: String) : TextSource

    class DecisionItemStyle : IconResolver {
        override val secondaryIconRes: Int
            get() = DrawableIds.decisionIcon
        override val primaryIconRes: Int
            get() = DrawableIds.decisionIcon
    }

    /**
     * The title, type name and subtitle are looked up from resources on each access, and subtitle
     * simply repeats typeName. setTxn only stores the transaction given to it.
     */
    class DecisionEditor(private val ctx: Context, private val module: Int) : TodoTemplate {
        private var editTitle: Transaction? = null

        override val title: String
            get() = ctx.getString(StringRes.editDecision)

        override val typeName: String
            get() = ctx.getString(StringRes.decision)

        override val subtitle: String
            get() = typeName

        override fun setTxn(txn: Transaction) {
            editTitle = txn
        }

        override val newItemLabel: String
            get() = ""
        /**
         * Maps the module codes used by the text methods to their summary strings. Any other
         * module gives 0.
         */
        override val labelRes: Int
            get() = if (module == 204) StringRes.decisionSummaryTransaction else if (module == 202) StringRes.decisionSummaryAction else
                if (module == 203) StringRes.decisionSummary else 0
        override val details: String
            get() = ctx.getString(StringRes.reviewDetails)
        override val addDetailsHint: String
            get() = ""
    }
}
