/*
 * Loading and sorting contract that presenters drive, with a nested callback for the results.
 * Completed actions arrive alone with a has-more flag. Your-turn and pending lists arrive
 * together, and their has-more flags default to false.
 */
package app.actions

import app.callbacks.SortType
import app.model2.Board

interface ActionsInteractor {
    fun setSortType(sortType: SortType)
    fun reload()
    fun clear()
    fun loadBinderActions(binder: Board?, callback: ActionsInteractorCallback)
    fun setYourTurn(isYourTurn: Boolean)
    fun loadActions(filters: IntArray?, isPending: Boolean, callback: ActionsInteractorCallback)
    fun refresh()
    fun setPendingSortType(sortType: SortType)
    fun resume()

    interface ActionsInteractorCallback {
        fun onCompletedActions(completedActions: MutableList<ActionItem>, hasMore: Boolean)
        fun onActions(yourTurns: MutableList<ActionItem>, pendingActions: MutableList<ActionItem>, hasCompleted: Boolean, hasMorePending: Boolean = false, hasMoreYourTurn: Boolean = false)
    }
}
