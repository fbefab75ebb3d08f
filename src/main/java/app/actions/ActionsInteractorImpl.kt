package app.actions

import app.actions.ActionsInteractor.ActionsInteractorCallback
import app.callbacks.SortType
import app.model2.Board
import app.model2.Transaction
import app.workspace.MepCoreManager
import app.workspace.TransactionManager

/**
 * The actions of all the user's chats (no board of its own): the transactions of the user's
 * transaction list (TransactionManager), open ones split into your turn and pending, completed
 * ones on their own list, told again whenever that list changes. Filters are transaction types.
 */
class ActionsInteractorImpl : ActionsInteractor, TransactionManager.TransactionListener {
    private val manager: TransactionManager = MepCoreManager.getInstance().transactionManager
    private var callback: ActionsInteractorCallback? = null
    private var filters: IntArray? = null
    private var isPending = true
    private var sortType = SortType.CREATION_TIME

    override fun setSortType(sortType: SortType) {
        this.sortType = sortType
    }

    override fun setPendingSortType(sortType: SortType) {
        this.sortType = sortType
        refresh()
    }

    override fun reload() = refresh()

    override fun resume() {
        isPending = true
        refresh()
    }

    override fun clear() {
        manager.removeListener(this)
    }

    /** The whole list is reported at once, so there is no further page to show. */
    override fun setYourTurn(isYourTurn: Boolean) = refresh()

    override fun loadBinderActions(binder: Board?, callback: ActionsInteractorCallback) {
        this.callback = callback
        manager.addListener(this)
        refresh()
    }

    override fun loadActions(filters: IntArray?, isPending: Boolean, callback: ActionsInteractorCallback) {
        this.filters = filters
        this.isPending = isPending
        this.callback = callback
        refresh()
    }

    override fun onChanged() = refresh()

    override fun refresh() {
        val cb = callback ?: return
        val completed = items(true)
        if (isPending) {
            val (yourTurns, pending) = items(false).partition { (it.entity as Transaction).isYourTurn }
            cb.onActions(yourTurns.toMutableList(), pending.toMutableList(), completed.isNotEmpty())
        } else {
            cb.onCompletedActions(completed, false)
        }
    }

    private fun items(completed: Boolean): MutableList<ActionItem> {
        val types = filters
        val transactions = manager.getTransactions(completed, "")
            .filter { types == null || types.isEmpty() || it.type in types }
        val sorted = when (sortType) {
            SortType.ALPHABETICALLY -> transactions.sortedBy { it.title ?: "" }
            SortType.DUE_DATE -> transactions.sortedBy { it.dueDate }
            SortType.CREATION_TIME -> transactions.sortedByDescending { it.createdTime }
        }
        return sorted.map { ActionItem(it.id, it.createdTime, "transaction", it) }.toMutableList()
    }
}
