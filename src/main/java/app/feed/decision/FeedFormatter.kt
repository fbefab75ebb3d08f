/*
 * Turns to-do feed items, transactions and user notifications into display text, wrapping each
 * string in a small TextSource so callers read it through one type. The feed methods branch on
 * feed.feedType, and the summary, detail and short methods mirror each other, passing module 204,
 * 202 or 203 to the TransactionMessages helpers, so a change to one branch usually needs the same
 * change in its siblings. Actor names come from the feed, replaced by the localized "You" when the
 * current user sent the item. Unmatched types, modules or notification codes yield an empty string
 * rather than an error.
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
 * Formatter for to-do items on the Feed screen, in notifications and in templates.
 *
 * Modules 202, 203 and 204 select the detail, short and summary variants of the texts.
 */
class FeedFormatter : ActivityFormatter {

    /**
     * Ignores the feed and the module: every call gives a fresh source whose text is the empty
     * string.
     */
    override fun emptyText(context: Context, feed: Feed, module: Int): TextSource {
        return EmptySummary()
    }

    /**
     * The subtype is not consulted; only module reaches the template, where it picks labelRes.
     */
    override fun typeLabel(ctx: Context, subtype: String, module: Int): TodoTemplate {
        return TodoTemplateImpl(ctx, module)
    }

    /**
     * Summary variant, so the helper calls pass 204. Type 1221 has no branch here and gets an
     * empty string, although the detail and short methods give it text.
     */
    override fun feedText(context: Context, feed: Feed): TextSource {
        val actorName = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
        val text = when (feed.feedType) {
            1220 -> TransactionMessages.getItemSummary(feed, 204)

            // Conditions are tested in order, so an updated item reports the update even when it
            // has transaction steps, and subtype 30 is used only when there are neither; with no
            // match the text is empty.
            1222 -> when {
                feed.isUpdated -> context.getString(StringRes.todo_actor_update, actorName)
                !feed.transactionSteps.isNullOrEmpty() ->
                    context.getString(StringRes.todo_assigned_summary, TransactionMessages.getPartyAction(feed, 204))
                feed.feedSubType == 30 -> context.getString(StringRes.todo_status_summary)
                else -> ""
            }

            // An expired date gives the overdue text with no date; otherwise TimeFormatter formats
            // the expiry and the label is inserted into the due text.
            1227 -> {
                val expiry = feed.transactionExpirationDate
                if (DateFormatter.isExpired(expiry)) {
                    context.getString(StringRes.todo_overdue_summary)
                } else {
                    val expiryLabel = TimeFormatter.format(expiry, false)
                    context.getString(StringRes.todo_due_summary, expiryLabel)
                }
            }

            1232 -> TransactionMessages.getItemSummary(feed, 204)
            else -> ""
        }

        return FeedSummary(text)
    }

    override fun userNotificationText(ctx: Context, userNotification: Notification2): TextSource {
        return NotificationSummary(userNotification, ctx)
    }

    override fun iconResolver(subtype: String): IconResolver = IconSetImpl()

    override fun transactionText(context: Context, txn: Transaction): TextSource {
        // A non-positive expiryDate counts as no expiry, so isExpiringSoon is never asked about
        // it: expiryDate 0 yields the plain assigned text.
        val text = if (txn.expiryDate > 0L && DateFormatter.isExpiringSoon(txn.expiryDate)) {
            context.getString(StringRes.todo_assigned_expiring)
        } else {
            context.getString(StringRes.Todo_assigned_to_you)
        }
        return TransactionSummary(text)
    }

    override fun actionText(ctx: Context, feed: Feed, action: Transaction.Action?, module: Int): TextSource {
        val txn = feed.transaction
        val actorName = if (feed.isSentFromMyself) ctx.getString(StringRes.You) else feed.actorName

        // Only modules 202 to 204 have strings; the detail form (202) also names the transaction,
        // and any other module gives an empty string.
        val text = when (module) {
            202 -> ctx.getString(StringRes.todo_action_detail, actorName, txn.name)
            203 -> ctx.getString(StringRes.todo_action_short, actorName)
            204 -> ctx.getString(StringRes.todo_action_summary, actorName)
            else -> ""
        }
        return ActionSummary(text)
    }

    /**
     * Detail counterpart of feedText: the same branches with module 202, and most texts also carry
     * txn.name, which is read from feed.transaction before the type is checked.
     */
    override fun feedActorText(context: Context, feed: Feed): TextSource {
        val txn = feed.transaction
        val actorName = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName

        val text = when (feed.feedType) {
            1220 -> TransactionMessages.getItemSummary(feed, 202)

            1221 -> context.getString(StringRes.todo_actor_event, actorName)

            1222 -> when {
                feed.isUpdated -> context.getString(StringRes.todo_actor_update, actorName)
                !feed.transactionSteps.isNullOrEmpty() ->
                    context.getString(StringRes.todo_assigned_detail, TransactionMessages.getPartyAction(feed, 202), txn.name)
                feed.feedSubType == 30 -> context.getString(StringRes.todo_status_detail, txn.name)
                else -> ""
            }

            1227 -> {
                val expiry = feed.transactionExpirationDate
                if (DateFormatter.isExpired(expiry)) {
                    context.getString(StringRes.todo_overdue_detail, txn.name)
                } else {
                    val expiryLabel = TimeFormatter.format(expiry, false)
                    context.getString(StringRes.todo_due_detail, expiryLabel, txn.name)
                }
            }

            1232 -> TransactionMessages.getItemSummary(feed, 202)
            else -> ""
        }

        return DetailSummary(text)
    }

    /**
     * Short counterpart of feedText built with module 203; its updated-item case uses the short
     * update string rather than the one feedText uses.
     */
    override fun feedStatusText(context: Context, feed: Feed): TextSource {
        val actorName = if (feed.isSentFromMyself) context.getString(StringRes.You) else feed.actorName
        val text = when (feed.feedType) {
            1220 -> TransactionMessages.getItemSummary(feed, 203)

            1221 -> context.getString(StringRes.todo_actor_event, actorName)

            1222 -> when {
                feed.isUpdated -> context.getString(StringRes.todo_actor_update_short, actorName)
                !feed.transactionSteps.isNullOrEmpty() ->
                    context.getString(StringRes.todo_assigned_short, TransactionMessages.getPartyAction(feed, 203))
                feed.feedSubType == 30 -> context.getString(StringRes.todo_status_short)
                else -> ""
            }

            1227 -> {
                val expiry = feed.transactionExpirationDate
                if (DateFormatter.isExpired(expiry)) {
                    context.getString(StringRes.todo_overdue_short)
                } else {
                    val expiryLabel = TimeFormatter.format(expiry, false)
                    context.getString(StringRes.todo_due_short, expiryLabel)
                }
            }

            1232 -> TransactionMessages.getItemSummary(feed, 203)
            else -> ""
        }

        return ShortSummary(text)
    }

    /**
     * Every getter reads its string from the context at each access rather than caching it; setTxn
     * stores the transaction in txn.
     */
    private class TodoTemplateImpl(
        private val context: Context,
        private val module: Int
    ) : TodoTemplate {

        private var txn: Transaction? = null

        override val typeName: String
            get() = context.getString(StringRes.To_Do_)

        override val title: String get() {
            return context.getString(StringRes.Edit_ToDo)
        }

        override val subtitle: String get() {
            return typeName
        }

        /**
         * Modules other than 202, 203 and 204 return 0 instead of a resource id.
         */
        override val labelRes: Int get() {
            return when (module) {
                202 -> StringRes.todo_assigned_detail
                203 -> StringRes.todo_assigned_short
                204 -> StringRes.todo_assigned_summary
                else -> 0
            }
        }

        override val details: String get() {
            return context.getString(StringRes.Review_todo_details)
        }

        override val addDetailsHint: String get() {
            return context.getString(StringRes.Add_details)
        }

        override fun setTxn(txn: Transaction) {
            this.txn = txn
        }

        override val newItemLabel: String get() {
            return context.getString(StringRes.new_todo)
        }
    }

    /**
     * Both icons resolve to the same drawable, whatever subtype was passed to iconResolver.
     */
    private class IconSetImpl : IconResolver {
        override val primaryIconRes: Int get() {
            return DrawableIds.ic_todo
        }

        override val secondaryIconRes: Int get() {
            return DrawableIds.ic_todo
        }
    }

    // ---- private text source implementations ----
    private class TransactionSummary(override val text: String) : TextSource

    private class ActionSummary(override val text: String) : TextSource

    private class ShortSummary(override val text: String) : TextSource

    private class DetailSummary(override val text: String) : TextSource

    private class NotificationSummary(
        private val userNotification: Notification2,
        private val context: Context,
    ) : TextSource {
        /**
         * The text is recomputed on each read from the notification type; only the four listed
         * codes have strings, the due-date one formats dueDate into its message, and any other
         * code gives an empty string.
         */
        override val text: String get() = when (userNotification.type) {
            "TRAM" -> context.getString(StringRes.Todo_assigned_to_you)
            "TREM" -> context.getString(StringRes.Todo_due_today)
            "TRADM" -> {
                val date = TimeFormatter.formatDate(userNotification.dueDate)
                context.getString(StringRes.todo_due_on_date, date)
            }
            "TRBDM" -> context.getString(StringRes.todo_due_soon)
            else -> ""
        }
    }

    private class EmptySummary : TextSource {
        override val text: String get() = ""
    }

    /**
     * Holds the text chosen by feedText; like the other single-value sources, it is fixed when
     * constructed.
     */
    private class FeedSummary(override val text: String) : TextSource
}
