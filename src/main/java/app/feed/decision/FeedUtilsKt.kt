/*
 * Holds Feed extension properties for the first step, the first step log and the actor's display
 * name, plus a default icon style that is built on first use and then shared.
 */
package app.feed.decision

import app.model2.Feed
import app.model2.Transaction
import app.res.DrawableIds
import app.util2.TransactionMessages
import app.workspace.MepCoreManager

/**
 * DecisionStyleValues is created on the first read of defaultStyle, and every later read returns
 * the same instance.
 */
private val lazyStyle = lazy {
    DecisionStyleValues()
}

val defaultStyle: IconResolver get() {
    return lazyStyle.value
}

/**
 * Null when the list is null or empty. firstStep below works the same way.
 */
val Feed.actionLog: Transaction.TransactionStepLog? get() {
    return transactionStepLogs?.firstOrNull()
}

val Feed.actorName: String get() {
    return when {
        // A group actor on a flow reply shows the current group's name, and any other actor shows
        // their full name.
        actor.isGroupType && isFlowReply -> MepCoreManager.getInstance().groupManager.groupObject.name
        else -> TransactionMessages.getActorFullName(this)
    }
}

val Feed.firstStep: Transaction.TransactionStep? get() {
    return activityTransactionSteps?.firstOrNull()
}

internal class DecisionStyleValues : IconResolver {
    override val secondaryIconRes: Int
        get() = DrawableIds.defaultSecondaryIcon
    override val primaryIconRes: Int
        get() = DrawableIds.defaultPrimaryIcon
}
