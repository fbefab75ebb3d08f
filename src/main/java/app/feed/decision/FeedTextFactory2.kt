package app.feed.decision

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import app.account.AccountProvider
import app.model2.Feed
import app.model2.Notification2
import app.model2.Transaction
import app.res.DrawableIds
import app.res.StringRes
import app.util2.BinderActionUtil
import app.util2.DateFormatter
import app.util2.DisplayNameUtils
import app.util2.TimeFormatter
import app.util2.TransactionMessages
import app.util2.TransactionMessages.getActorName
import com.bumptech.glide.Glide

/**
 * Holds no state of its own apart from two lazily created icon resolvers, so one instance can
 * serve many feed rows. The TextSource objects it returns keep a reference back to it only to call
 * actionMenu.
 */
class FeedTextFactory2 : ActivityFormatter {

    /**
     * Created on first use and then reused, so every call to iconFor with subtype "Jumio" returns
     * this same instance.
     */
    private val jumioType by lazy { JumioTypeInfo() }
    /**
     * Public so callers can reach the generic resolver directly. iconFor falls back to it for
     * every subtype other than the exact string "Jumio", including null.
     */
    val defaultType: IconResolver by lazy { IntegrationTypeInfo() }

    /**
     * Reports the same Jumio drawable for both the primary and the secondary icon slot.
     */
    private class JumioTypeInfo : IconResolver {
        override val primaryIconRes: Int
            get() = DrawableIds.jumioIcon
        override val secondaryIconRes: Int
            get() = DrawableIds.jumioIcon
    }

    /**
     * Both slots resolve to the integration drawable, which loadIcon also uses as the Glide
     * placeholder and error image.
     */
    private class IntegrationTypeInfo : IconResolver {
        override val primaryIconRes: Int
            get() = DrawableIds.integrationIcon
        override val secondaryIconRes: Int
            get() = DrawableIds.integrationIcon
    }

    /**
     * Menu labels for Jumio transactions; every label comes from a fixed Jumio string resource.
     */
    private class JumioActionMenu(
        private val context: Context,
        private val subtype: String?,
        private val module: Int,
    ) : TodoTemplate {

        private var txn: Transaction? = null

        override val title: String get() {
            return context.getString(StringRes.editJumio)
        }

        override val subtitle: String get() {
            return context.getString(StringRes.jumioShort)
        }

        /**
         * Returns a string resource id rather than text. Only when subtype is "Jumio" and module
         * is 202, 203 or 204 does it yield a Jumio next-step resource; every other combination
         * returns 0.
         */
        override val labelRes: Int get() {
            if (subtype == "Jumio") {
                when (module) {
                    202 -> return StringRes.jumioNextStepTimeline
                    203 -> return StringRes.jumioNextStepChat
                    204 -> return StringRes.jumioNextStepDetail
                }
            }
            return 0
        }

        override val details: String get() {
            return context.getString(StringRes.reviewJumioDetails)
        }

        override fun setTxn(txn: Transaction) {
            this.txn = txn
        }

        override val newItemLabel: String get() {
            return context.getString(StringRes.jumioIdentityVerification)
        }

        override fun withTxn(txn: Transaction?): TodoTemplate {
            return super.withTxn(txn)
        }

        override val addDetailsHint: String get() {
            return context.getString(StringRes.addJumioDetails)
        }

        override val typeName: String get() {
            return context.getString(StringRes.jumioAppName)
        }
    }

    /**
     * Menu labels for every non-Jumio subtype. Most strings embed typeName, which depends on the
     * transaction passed to setTxn.
     */
    private class GenericActionMenu(
        private val context: Context,
        private val module: Int,
    ) : TodoTemplate {

        /**
         * Readable from outside but replaced only through setTxn. While it is null, typeName falls
         * back to the generic transaction label.
         */
        var txn: Transaction? = null
            private set

        /**
         * Formats the editType resource with the current typeName, so the title changes once a
         * transaction with an app name is stored.
         */
        override val title: String get() {
            return context.getString(StringRes.editType, typeName)
        }

        override val subtitle: String get() {
            return typeName
        }

        /**
         * Uses the same 202/203/204 mapping as the Jumio menu but without a subtype check. For
         * example, module 0, the default from actionMenu, returns 0.
         */
        override val labelRes: Int get() {
            when (module) {
                202 -> return StringRes.typeNextStepTimeline
                203 -> return StringRes.typeNextStepChat
                204 -> return StringRes.typeNextStepDetail
            }
            return 0
        }

        override val details: String get() {
            return context.getString(StringRes.reviewTypeDetails, typeName)
        }

        override fun setTxn(txn: Transaction) {
            this.txn = txn
        }

        /**
         * Empty for generic transactions; only the Jumio menu supplies a new-item label and an
         * add-details hint.
         */
        override val newItemLabel: String get() {
            return ""
        }

        override fun withTxn(txn: Transaction?): TodoTemplate {
            return super.withTxn(txn)
        }

        override val addDetailsHint: String get() {
            return ""
        }

        /**
         * Prefers the stored transaction's appName. Example: with no transaction, or an appName
         * that is null or "", it returns the generic transaction string; with appName "Expenses"
         * it returns "Expenses".
         */
        override val typeName: String get() {
            // Copied to a local because txn is a mutable property, so the null check and the later
            // read must see the same value for the smart cast.
            val currentTxn = txn
            if (currentTxn != null) {
                val appName = currentTxn.appName
                if (!appName.isNullOrEmpty()) return appName
            }
            return context.getString(StringRes.transaction)
        }
    }

    /**
     * Like every entry point below, this only builds a wrapper. No string is resolved until its
     * text property is read.
     */
    override fun feedText(context: Context, feed: Feed): TextSource {
        return FeedMessage(feed, context, this)
    }

    /**
     * Chooses the menu by an exact, case-sensitive match on "Jumio", so a null or differently
     * cased subtype gets the generic menu. A new menu object is built on each call.
     */
    fun actionMenu(context: Context, subtype: String?, module: Int = 0): TodoTemplate {
        if (subtype == "Jumio") {
            return JumioActionMenu(context, subtype, module)
        }
        return GenericActionMenu(context, module)
    }

    /**
     * Returns the shared lazy resolvers rather than new objects, using the same exact "Jumio"
     * match as actionMenu.
     */
    fun iconFor(subtype: String?): IconResolver {
        if (subtype == "Jumio") return jumioType
        return defaultType
    }

    override fun userNotificationText(context: Context, userNotification: Notification2): TextSource {
        return NotificationMessage(userNotification, context)
    }

    override fun transactionText(context: Context, txn: Transaction): TextSource {
        return TransactionSubtitle(txn, context)
    }

    override fun actionText(context: Context, feed: Feed, action: Transaction.Action?, module: Int): TextSource {
        return StepFeedMessage(feed, context, module, action, this)
    }

    override fun feedActorText(context: Context, feed: Feed): TextSource {
        return TimelineFeedMessage(feed, context, this)
    }

    override fun feedStatusText(context: Context, feed: Feed): TextSource {
        return AssignedFeedMessage(feed, context, this)
    }

    override fun emptyText(context: Context, feed: Feed, module: Int): TextSource {
        return ActionFeedText(feed, context, module, this)
    }

    /**
     * Interface adapters that forward to actionMenu and iconFor. Called directly, those two also
     * accept a null subtype.
     */
    override fun typeLabel(context: Context, subtype: String, module: Int): TodoTemplate = actionMenu(context, subtype, module)

    override fun iconResolver(subtype: String): IconResolver = iconFor(subtype)

    /**
     * Builds the detail-level text: module 204 goes to every TransactionMessages helper, and the
     * *Detail resources are used. The branch is chosen by feedType, and any unlisted type yields
     * an empty string.
     */
    private class FeedMessage(private val feed: Feed, private val context: Context, private val factory: FeedTextFactory2) : TextSource {
        override val text: String get() {
            // safeTransaction may be null here, which is why subType is read null-safely below. A
            // null transaction counts as non-Jumio and reaches actionMenu with a null subtype.
            val txn = feed.safeTransaction
            when (feed.feedType) {
                1220, 1232 -> {
                    return TransactionMessages.getItemSummary(feed, 204)
                }
                1222 -> {
                    // A pending transaction takes precedence in this branch: the update message is
                    // returned whatever the status or steps.
                    if (feed.isTransactionPending) {
                        // The active actor is shown with the you string, and anyone else by
                        // TransactionMessages.getActorName. The other feed-based classes repeat
                        // this rule.
                        val name = if (feed.isActorActive) context.getString(StringRes.you) else getActorName(feed)
                        return if (txn?.subType == "Jumio") context.getString(StringRes.jumioUpdatedBy, name)
                        else context.getString(StringRes.typeUpdatedBy, name, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName)
                    }
                    // Checked before the steps, so status 40 yields the canceled text even when
                    // the feed still lists steps.
                    if (feed.transactionStatus == 40) {
                        return if (txn?.subType == "Jumio") context.getString(StringRes.jumioCanceledDetail)
                        else context.getString(StringRes.typeCanceledDetail, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName)
                    }
                    // The remaining order is as follows. A non-empty step list gives the next-step
                    // text naming the party. Otherwise a transaction with status 30 gives the
                    // completed text. Anything else, including a null transaction with no steps,
                    // yields an empty string.
                    val steps = feed.activityTransactionSteps
                    return if (steps != null && !steps.isEmpty()) {
                        if (txn?.subType == "Jumio") context.getString(StringRes.jumioNextStepDetail, TransactionMessages.getPartyName(feed, 204))
                        else context.getString(StringRes.typeNextStepDetail, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName, TransactionMessages.getPartyName(feed, 204))
                    } else if (txn != null && txn.status == 30) {
                        if (txn.subType == "Jumio") context.getString(StringRes.jumioCompletedDetail)
                        else context.getString(StringRes.typeCompletedDetail, factory.actionMenu(context, txn.subType).withTxn(txn).typeName)
                    } else {
                        ""
                    }
                }
                1227 -> {
                    // An expiration that DateFormatter.isUnset accepts selects the due-today text.
                    // Any other value is formatted by TimeFormatter.formatDuration with false as
                    // its second argument.
                    val expiration = feed.transactionExpirationDate
                    return if (txn?.subType == "Jumio") {
                        if (DateFormatter.isUnset(expiration)) context.getString(StringRes.jumioDueTodayDetail)
                        else context.getString(StringRes.jumioDueOnDetail, TimeFormatter.formatDuration(expiration, false))
                    } else if (DateFormatter.isUnset(expiration)) {
                        context.getString(StringRes.typeDueTodayDetail, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName)
                    } else {
                        context.getString(StringRes.typeDueOnDetail, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName, TimeFormatter.formatDuration(expiration, false))
                    }
                }
                1331 -> {
                    // Only UPDATE_STEP and ADD_STEP produce text; any other action string, or
                    // null, yields an empty string.
                    val action = feed.workflowUpdateAction
                    // The Jumio test in this branch reads the subtype of the workflow step's base
                    // object and ignores case, so "JUMIO" matches as well.
                    val baseObject = feed.workflowStep.baseObject as Transaction
                    val name = if (feed.isActorActive) context.getString(StringRes.you) else getActorName(feed)
                    return if (action == "UPDATE_STEP") {
                        if ("Jumio".equals(baseObject.subType, ignoreCase = true)) context.getString(StringRes.jumioUpdatedBy, name)
                        else context.getString(StringRes.typeUpdatedBy, name, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName)
                    } else if (action == "ADD_STEP") {
                        if ("Jumio".equals(baseObject.subType, ignoreCase = true)) context.getString(StringRes.jumioStepAddedDetail, name)
                        else context.getString(StringRes.typeStepAddedDetail, name, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName)
                    } else {
                        ""
                    }
                }
                1400 -> {
                    // Both texts are built before the subtype is known because the Jumio and
                    // generic strings both take them as arguments.
                    val membershipText = TransactionMessages.getMembershipText(context, feed)
                    val counterpartyText = TransactionMessages.getCounterpartyText(context, feed)
                    val workflowStep = feed.workflowStep
                    // The subtype test prefers the workflow step's base object when it is a
                    // Transaction. A null step, or a base object of another type, falls back to
                    // the feed's transaction. Example: with workflowStep null, targetTxn ends up
                    // as txn.
                    var targetObject: Any? = null
                    if (workflowStep != null) {
                        targetObject = workflowStep.baseObject
                    }
                    var targetTxn: Transaction? = null
                    if (targetObject is Transaction) {
                        targetTxn = targetObject
                    }
                    if (targetTxn == null) {
                        targetTxn = txn
                    }
                    // The comparison ignores case. With targetTxn null the equals call is false,
                    // so the generic string is used.
                    return if ("Jumio".equals(targetTxn?.subType, ignoreCase = true)) {
                        context.getString(StringRes.jumioAssigneeChangedDetail, membershipText, counterpartyText)
                    } else {
                        context.getString(StringRes.typeAssigneeChangedDetail, membershipText, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName, counterpartyText)
                    }
                }
                else -> return ""
            }
        }
    }

    /**
     * Produces text for a feed whose latest step log is a manual completion, worded by module.
     * Modules 202, 203 and 204 each pick their own resource set, and any other module yields an
     * empty string.
     */
    private class ActionFeedText(
        private val feed: Feed,
        private val context: Context,
        private val module: Int,
        private val factory: FeedTextFactory2,
    ) : TextSource {

        // Only manual completions produce a message here.
        override val text: String get() {
            // Only the last entry of the step logs counts. A null or empty log list gives null
            // here and so an empty string.
            val lastAction = getLastAction(feed)
            if (lastAction?.actionType == "MANUAL_COMPLETE_ACTION") {
                val txn = feed.transaction
                // The transaction title fills the appName slot of the timeline strings; the
                // transaction's appName field is not used.
                val appName = txn.title
                // The assignee comes from the first listed step, which is null when the feed lists
                // no steps.
                val firstStep = getFirstStep(feed)
                val assignee = firstStep?.assignee
                // The current user as assignee is shown with the assigneeYou string. Any other assignee,
                // including null, gets a short name relative to the feed owner.
                val assigneeName = if (assignee != null && assignee.isMyself) {
                    context.getString(StringRes.assigneeYou)
                } else {
                    DisplayNameUtils.getUserShortNameForContext(assignee, feed.owner)
                }
                val currentActor = feed.actor
                val actorName = if (feed.isActorActive) {
                    context.getString(StringRes.you)
                } else {
                    getActorName(feed)
                }
                // Equality with the feed's actor decides between the plain wording and the For
                // wording, which also names the assignee. Example: when actor and first-step
                // assignee are equal, module 203 gives typeMarkedCompleteChat with two arguments;
                // otherwise it gives typeMarkedCompleteForChat with three.
                val isAssigned = assignee == currentActor
                if (txn.subType == "Jumio") {
                    when (module) {
                        202 -> return if (isAssigned) {
                            context.getString(StringRes.jumioMarkedCompleteTimeline, actorName, appName)
                        } else {
                            context.getString(StringRes.jumioMarkedCompleteForTimeline, actorName, assigneeName, appName)
                        }
                        203 -> return if (isAssigned) {
                            context.getString(StringRes.jumioMarkedCompleteChat, actorName)
                        } else {
                            context.getString(StringRes.jumioMarkedCompleteForChat, actorName, assigneeName)
                        }
                        204 -> return if (isAssigned) {
                            context.getString(StringRes.jumioMarkedCompleteDetail, actorName)
                        } else {
                            context.getString(StringRes.jumioMarkedCompleteForDetail, actorName, assigneeName)
                        }
                    }
                } else {
                    val typeName = factory.actionMenu(context, txn.subType).withTxn(txn).typeName
                    when (module) {
                        202 -> return if (isAssigned) {
                            context.getString(StringRes.typeMarkedCompleteTimeline, actorName, typeName, appName)
                        } else {
                            context.getString(StringRes.typeMarkedCompleteForTimeline, actorName, typeName, assigneeName, appName)
                        }
                        203 -> return if (isAssigned) {
                            context.getString(StringRes.typeMarkedCompleteChat, actorName, typeName)
                        } else {
                            context.getString(StringRes.typeMarkedCompleteForChat, actorName, typeName, assigneeName)
                        }
                        204 -> return if (isAssigned) {
                            context.getString(StringRes.typeMarkedCompleteDetail, actorName, typeName)
                        } else {
                            context.getString(StringRes.typeMarkedCompleteForDetail, actorName, typeName, assigneeName)
                        }
                    }
                }
            }
            return ""
        }
    }

    /**
     * Maps a notification type code to a due or assignment message. Each code has a Jumio and a
     * generic wording, chosen by an exact subtype match, and an unknown type yields an empty
     * string.
     */
    private class NotificationMessage(private val notification: Notification2, private val context: Context) : TextSource {
        override val text: String get() {
            return when (notification.type) {
                "TREM" -> if (notification.subtype == "Jumio") {
                    context.getString(StringRes.jumioDueToday)
                } else {
                    context.getString(StringRes.actionDueToday)
                }
                "TRBDM" -> if (notification.subtype == "Jumio") {
                    context.getString(StringRes.jumioDueSoon)
                } else {
                    context.getString(StringRes.actionDueSoon)
                }
                "TRAM" -> if (notification.subtype == "Jumio") {
                    context.getString(StringRes.jumioAssignedToYou)
                } else {
                    context.getString(StringRes.actionAssignedToYou)
                }
                "TRADM" -> if (notification.subtype == "Jumio") {
                    // The only variant that takes an argument: the subject is formatted through
                    // TimeFormatter.formatSubject before it is inserted.
                    context.getString(StringRes.jumioDueOnDate, TimeFormatter.formatSubject(notification.subject))
                } else {
                    context.getString(StringRes.actionDueOnDate, TimeFormatter.formatSubject(notification.subject))
                }
                else -> ""
            }
        }
    }

    /**
     * Describes a step action on a transaction, worded by module. Jumio transactions are worded by
     * the action type; other transactions are worded by the status of the first activity step.
     */
    private class StepFeedMessage(
        private val feed: Feed,
        private val context: Context,
        private val module: Int,
        private val action: Transaction.Action?,
        private val factory: FeedTextFactory2,
    ) : TextSource {

        override val text: String get() {
            val txn = feed.transaction
            val appName = txn.title
            val actorName = if (feed.isActorActive) context.getString(StringRes.you) else getActorName(feed)
            // For Jumio the step status is ignored. The start-verification action type picks the
            // verification-started string, and any other action, including a null action, picks
            // the generic step-action string.
            if (txn.subType == "Jumio") {
                return when (module) {
                    202 -> if (action?.type == "ACTION_TYPE_START_VERIFICATION") context.getString(StringRes.jumioVerificationStartedTimeline, actorName, appName) else context.getString(StringRes.jumioStepActionTimeline, actorName, appName)
                    203 -> if (action?.type == "ACTION_TYPE_START_VERIFICATION") context.getString(StringRes.jumioVerificationStartedChat, actorName) else context.getString(StringRes.jumioStepActionChat, actorName)
                    204 -> if (action?.type == "ACTION_TYPE_START_VERIFICATION") context.getString(StringRes.jumioVerificationStartedDetail, actorName) else context.getString(StringRes.jumioStepActionDetail, actorName)
                    else -> ""
                }
            }
            val typeName = factory.actionMenu(context, txn.subType).withTxn(txn).typeName
            val activityTransaction = feed.activityTransaction
            val steps = activityTransaction?.steps
            // An absent or empty step list gives status 0, which matches neither 30 nor 20 and so
            // yields an empty string. Example: a first step with status 20 under module 203 gives
            // typeStepStartedChat.
            val status = if (steps != null && !steps.isEmpty()) {
                steps[0].status
            } else 0
            return when (module) {
                202 -> when (status) {
                    30 -> context.getString(StringRes.typeStepCompletedTimeline, actorName, typeName, appName)
                    20 -> context.getString(StringRes.typeStepStartedTimeline, actorName, typeName, appName)
                    else -> ""
                }
                203 -> when (status) {
                    30 -> context.getString(StringRes.typeStepCompletedChat, actorName, typeName)
                    20 -> context.getString(StringRes.typeStepStartedChat, actorName, typeName)
                    else -> ""
                }
                204 -> when (status) {
                    30 -> context.getString(StringRes.typeStepCompletedDetail, actorName, typeName)
                    20 -> context.getString(StringRes.typeStepStartedDetail, actorName, typeName)
                    else -> ""
                }
                else -> ""
            }
        }
    }

    /**
     * Builds the timeline-level text, passing module 202 to the TransactionMessages helpers.
     * Unlisted feed types yield an empty string.
     */
    private class TimelineFeedMessage(private val feed: Feed, private val context: Context, private val factory: FeedTextFactory2) : TextSource {
        override val text: String get() {
            val txn = feed.transaction
            val name = if (feed.isActorActive) context.getString(StringRes.you) else getActorName(feed)
            when (feed.feedType) {
                1220, 1232 -> {
                    return TransactionMessages.getItemSummary(feed, 202)
                }
                1221 -> {
                    // Only Jumio transactions get a creation message in this view; other subtypes
                    // yield an empty string.
                    return if (txn.subType == "Jumio") context.getString(StringRes.jumioTransactionCreated, name) else ""
                }
                1222 -> {
                    // Title and appName default to an empty string when missing, so the format
                    // calls below never receive null for them.
                    val title = txn?.title ?: ""
                    val appName = if (txn != null) txn.appName ?: "" else ""
                    return if (txn.subType == "Jumio") {
                        // The precedence matches the detail text: pending first, then a non-empty
                        // step list, then status 30. This view has no status 40 case.
                        if (feed.isTransactionPending) {
                            context.getString(StringRes.jumioUpdatedBy, name)
                        } else {
                            val steps = feed.activityTransactionSteps
                            if (steps != null && !steps.isEmpty()) {
                                context.getString(StringRes.jumioNextStepTimeline, TransactionMessages.getPartyName(feed, 202), title)
                            } else if (feed.transactionStatus == 30) {
                                context.getString(StringRes.jumioCompletedTimeline, title)
                            } else ""
                        }
                    } else {
                        if (feed.isTransactionPending) {
                            context.getString(StringRes.typeUpdatedBy, name, factory.actionMenu(context, txn.subType).withTxn(txn).typeName)
                        } else {
                            val steps = feed.activityTransactionSteps
                            if (steps != null && !steps.isEmpty()) {
                                // Only the first step's assignee is named. The current user
                                // shows as the assigneeYou string, and anyone else by full name.
                                val assignee = steps[0].assignee
                                val assigneeName = if (assignee.isMyself) {
                                    context.getString(StringRes.assigneeYou)
                                } else {
                                    DisplayNameUtils.getFullName(assignee)
                                }
                                // The generic next-step text takes the transaction's appName
                                // directly rather than the typeName from actionMenu.
                                context.getString(StringRes.typeNextStepTimeline, appName, assigneeName, title)
                            } else if (feed.transactionStatus == 30) {
                                context.getString(StringRes.typeCompletedTimeline, appName, title)
                            } else ""
                        }
                    }
                }
                1227 -> {
                    // Timeline due text. As in the detail version, isUnset picks due-today, and
                    // the title is the last argument in every wording.
                    val expiration = feed.transactionExpirationDate
                    val title = txn.title
                    val appName = txn.appName ?: ""
                    return if (txn.subType == "Jumio") {
                        if (DateFormatter.isUnset(expiration)) {
                            context.getString(StringRes.jumioDueTodayTimeline, title)
                        } else {
                            context.getString(StringRes.jumioDueOnTimeline, TimeFormatter.formatDuration(expiration, false), title)
                        }
                    } else if (DateFormatter.isUnset(expiration)) {
                        context.getString(StringRes.typeDueTodayTimeline, appName, title)
                    } else {
                        context.getString(StringRes.typeDueOnTimeline, appName, TimeFormatter.formatDuration(expiration, false), title)
                    }
                }
                else -> return ""
            }
        }
    }

    /**
     * Builds the chat-level text, passing module 203 to TransactionMessages. Unlike the other feed
     * classes, it gives feedType 1221 a message for every subtype.
     */
    private class AssignedFeedMessage(private val feed: Feed, private val context: Context, private val factory: FeedTextFactory2) : TextSource {
        override val text: String get() {
            val txn = feed.safeTransaction
            when (feed.feedType) {
                1221 -> {
                    val name = if (feed.isActorActive) context.getString(StringRes.you) else getActorName(feed)
                    // The creation message checks the subtype of activityTransaction, not the feed
                    // transaction. A null activity transaction gets the generic transactionCreated
                    // string.
                    val activityTxn = feed.activityTransaction
                    return if (activityTxn?.subType == "Jumio") context.getString(StringRes.jumioTransactionCreated, name) else context.getString(StringRes.transactionCreated, name)
                }
                1222 -> {
                    return if (feed.isTransactionPending) {
                        val name = if (feed.isActorActive) context.getString(StringRes.you) else getActorName(feed)
                        if (txn?.subType == "Jumio") context.getString(StringRes.jumioUpdatedBy, name)
                        else context.getString(StringRes.typeUpdatedBy, name, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName)
                    } else {
                        // When not pending, status 40 comes first, then a non-empty step list,
                        // then status 30; anything else yields an empty string.
                        if (feed.transactionStatus == 40) {
                            if (txn?.subType == "Jumio") context.getString(StringRes.jumioCanceled)
                            else context.getString(StringRes.typeCanceled, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName)
                        } else {
                            val steps = feed.activityTransactionSteps
                            // Computed once and shared by both subtype branches.
                            val hasSteps = steps != null && !steps.isEmpty()
                            if (txn?.subType == "Jumio") {
                                if (hasSteps) {
                                    context.getString(StringRes.jumioNextStepChat, TransactionMessages.getPartyName(feed, 203))
                                } else if (feed.transactionStatus == 30) {
                                    context.getString(StringRes.jumioCompleted)
                                } else ""
                            } else {
                                if (hasSteps) {
                                    // Reads the first step again through the property. Its
                                    // assignee is named by assigneeYou for the current user and by
                                    // full name otherwise.
                                    val user = feed.activityTransactionSteps[0].assignee
                                    val assigneeName = if (user.isMyself) context.getString(StringRes.assigneeYou) else DisplayNameUtils.getFullName(user)
                                    context.getString(StringRes.typeNextStepChat, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName, assigneeName)
                                } else if (feed.transactionStatus == 30) {
                                    context.getString(StringRes.typeCompleted, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName)
                                } else ""
                            }
                        }
                    }
                }
                1227 -> {
                    val expiration = feed.transactionExpirationDate
                    return if (txn?.subType == "Jumio") {
                        if (DateFormatter.isUnset(expiration)) {
                            context.getString(StringRes.jumioDueToday)
                        } else {
                            context.getString(StringRes.jumioDueOn, TimeFormatter.formatDuration(expiration, false))
                        }
                    } else if (DateFormatter.isUnset(expiration)) {
                        context.getString(StringRes.typeDueToday, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName)
                    } else {
                        context.getString(StringRes.typeDueOn, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName, TimeFormatter.formatDuration(expiration, false))
                    }
                }
                1220, 1232 -> {
                    return TransactionMessages.getItemSummary(feed, 203)
                }
                1331 -> {
                    // Only ADD_STEP yields text in the chat view. TextUtils.equals treats a null
                    // action as unequal, so a null action falls through to the empty string.
                    val action = feed.workflowUpdateAction
                    return if (TextUtils.equals(action, "ADD_STEP")) {
                        val name = if (feed.isActorActive) context.getString(StringRes.you) else getActorName(feed)
                        if ("Jumio".equals(txn?.subType, ignoreCase = true)) context.getString(StringRes.jumioStepAdded, name)
                        else context.getString(StringRes.typeStepAdded, name, factory.actionMenu(context, txn?.subType).withTxn(txn).typeName)
                    } else {
                        ""
                    }
                }
                else -> return ""
            }
        }
    }

    /**
     * Subtitle for a transaction row, derived only from its due time and subtype.
     */
    private class TransactionSubtitle(
        private val txn: Transaction,
        private val context: Context,
    ) : TextSource {
        override val text: String get() {
            val dueTime = txn.dueTime
            // A dueTime of 0 or less is never overdue, because DateFormatter.isOverdue is
            // consulted only for positive times. Example: dueTime 0 always gives the
            // assigned-to-you string.
            val overdue = dueTime > 0 && DateFormatter.isOverdue(dueTime)
            return if (txn.subType == "Jumio") {
                context.getString(if (overdue) StringRes.jumioDueToday else StringRes.jumioAssignedToYou)
            } else {
                // The generic strings take the transaction's appName as their single argument; the
                // Jumio strings take none.
                context.getString(if (overdue) StringRes.typeDueToday else StringRes.typeAssignedToYou, txn.appName)
            }
        }
    }

    /**
     * Static helpers: step lookups for ActionFeedText, plus icon loading exposed to Java through
     * JvmStatic.
     */
    companion object {
        /** The feed's latest step action log, or null. */
        private fun getLastAction(feed: Feed): Transaction.TransactionStepLog? = feed.transactionStepLogs?.lastOrNull()

        /** The first step the feed names, or null. */
        private fun getFirstStep(feed: Feed): Transaction.TransactionStep? = feed.transactionSteps?.firstOrNull()

        /**
         * A thin alias that forwards all of its arguments to loadIcon unchanged.
         */
        @JvmStatic
        fun showIcon(context: Context, txn: Transaction, view: ImageView, iconType: IconKind) = loadIcon(context, txn, view, iconType)

        /**
         * True only for a non-null transaction whose type equals 78; a null transaction gives
         * false.
         */
        @JvmStatic
        fun isIntegration(txn: Transaction?): Boolean {
            return txn?.type == 78 // the integration transaction type ("Integration")
        }

        // Jumio uses a bundled icon; other integrations load their logo from the server.
        @JvmStatic
        fun loadIcon(context: Context, txn: Transaction, view: ImageView, iconType: IconKind) {
            // The bundled resource id is chosen from the transaction by
            // BinderActionUtil.getTransactionTitleRes.
            if (txn.subType == "Jumio") {
                view.setImageResource(BinderActionUtil.getTransactionTitleRes(txn))
            } else {
                // The logo address is built from the current account's host and the transaction's
                // appId, so it follows whichever account AccountProvider reports at call time.
                val host = AccountProvider.current().host
                val appId = txn.appId
                val uri = "https://$host/integration/framework/v1/apps/$appId/logo"
                // An identity comparison with the enum constant; the Glide request is issued for
                // ACTION_ICON.
                if (iconType === IconKind.ACTION_ICON) {
                    // The placeholder and error drawable come from the resolver for code 78 and
                    // this subtype, so the view shows a bundled icon while loading and if the
                    // download fails.
                    val info = ActionTypeFactory.instance.forCode(78).iconFor(txn.subType)
                    val res = info.primaryIconRes
                    Glide.with(context).load(uri).placeholder(res).error(res).into(view)
                }
            }
        }
    }
}
