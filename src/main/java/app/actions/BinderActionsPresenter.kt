/*
 * Presenter contract for a board's your-turn and pending actions, adding reload, your-turn and
 * pending-sort controls. The default initialize routes the board to onBinderLoaded and cleanup to
 * clear.
 */
package app.actions

import app.mvp.Presenter
import app.callbacks.SortType
import app.interactor.Callback
import app.model2.Board
import app.model2.FlowItem
import app.model2.Transaction

interface BinderActionsPresenter : Presenter<BinderActionsView, Board> {
    fun loadTransactionActions(transaction: Transaction?, callback: Callback<FlowItem>?)
    fun setSortType(sortType: SortType)
    fun reload()
    fun setFilters(filters: IntArray?)
    fun setYourTurn(isYourTurn: Boolean)
    fun setPendingSortType(sortType: SortType)
    fun onBinderLoaded(data: Board?)
    fun clear()

    override fun initialize(data: Board?) {
        onBinderLoaded(data)
    }

    override fun cleanup() {
        clear()
    }
}
