/*
 * Presenter contract for the actions screen bound to a Board. The default initialize passes the
 * board to onBinderLoaded and cleanup delegates to clear, so implementations supply those two
 * methods.
 */
package app.actions

import app.mvp.Presenter
import app.callbacks.SortType
import app.interactor.Callback
import app.model2.Board
import app.model2.FlowItem
import app.model2.Transaction

interface ActionsPresenter : Presenter<ActionsView, Board> {
    fun loadTransactionActions(transaction: Transaction?, callback: Callback<FlowItem>?)
    fun setSortType(sortType: SortType)
    fun setFilters(filters: IntArray?)
    fun refresh()
    fun resume()
    fun onBinderLoaded(data: Board?)
    fun clear()

    override fun initialize(data: Board?) {
        onBinderLoaded(data)
    }

    override fun cleanup() {
        clear()
    }
}
