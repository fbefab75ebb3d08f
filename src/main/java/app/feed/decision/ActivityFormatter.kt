package app.feed.decision

import android.content.Context
import app.model2.Feed
import app.model2.Notification2
import app.model2.Transaction

/**
 * The texts, type strings and icons of one kind of action (to-do, meet request, file request,
 * decision, other transactions). ActionTypeFactory picks the formatter for a type code.
 *
 * The three feed texts are the module variants the formatters build: [feedActorText] is 202
 * (the detail text, with the short id), [feedStatusText] is 203 (short) and [feedText] is 204
 * (summary).
 */
interface ActivityFormatter {

    /** Module 204: the summary text of an activity feed. */
    fun feedText(context: Context, feed: Feed): TextSource

    /** Module 202: the detail text, naming the actor. */
    fun feedActorText(context: Context, feed: Feed): TextSource

    /** Module 203: the short text (status or mentions). */
    fun feedStatusText(context: Context, feed: Feed): TextSource

    /** The text of an action taken on a step; [action] is null when the feed names none. */
    fun actionText(context: Context, feed: Feed, action: Transaction.Action?, module: Int): TextSource

    /** The transaction's own line (due/expiry). */
    fun transactionText(context: Context, txn: Transaction): TextSource

    fun userNotificationText(context: Context, userNotification: Notification2): TextSource

    /** The type's strings (names, editor titles, the template string id of [module]). */
    fun typeLabel(context: Context, subtype: String, module: Int): TodoTemplate

    fun iconResolver(subtype: String): IconResolver

    /** The text of a feed in [module] that has nothing of its own to say. */
    fun emptyText(context: Context, feed: Feed, module: Int): TextSource

    /** What knows the formatter of its action type (feed.ActionType). */
    interface Source {
        val formatter: ActivityFormatter
    }

    /**
     * The type strings of one action type for a screen title: [fullText] is the type's title,
     * [shortText] its short name; [subtype] is the integration app ("Jumio", ...).
     */
    class Builder private constructor(
        private val context: Context,
        private val formatter: ActivityFormatter,
        private val subtype: String?,
    ) {
        private var txn: Transaction? = null

        fun withTransaction(txn: Transaction?): Builder {
            this.txn = txn
            return this
        }

        private fun template() = formatter.typeLabel(context, subtype ?: "", 0).withTxn(txn)

        fun fullText(): String = template().title

        fun shortText(): String = template().typeName

        companion object {
            @JvmStatic
            fun create(type: Source, context: Context, subtype: String?) =
                Builder(context, type.formatter, subtype)
        }
    }
}
