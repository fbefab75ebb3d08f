/*
 * Shows completed actions on an ActionsView by delegating to an interactor that onBinderLoaded
 * chooses, and keeps a BinderController for fetching transaction items. Completed results reach
 * the view both through this class as callback and through the one-off callback built in
 * setFilters. Results delivered to onActions are dropped.
 */
package app.actions

import app.callbacks.SortType
import app.interactor.BinderController
import app.interactor.BinderRepository
import app.interactor.Callback
import app.model2.Board
import app.model2.FlowItem
import app.model2.Transaction

class ActionsPresenterImpl : ActionsPresenter, ActionsInteractor.ActionsInteractorCallback {

    /**
     * Lateinit and assigned only in onBinderLoaded, so setSortType, setFilters, clear, refresh or
     * resume called before it throws UninitializedPropertyAccessException.
     */
    lateinit var mActionsInteractor: ActionsInteractor
    var view: ActionsView? = null
        private set
    private var cache: BinderRepository? = null

    override fun loadTransactionActions(transaction: Transaction?, callback: Callback<FlowItem>?) {
        // The cache is kept only when its profile id equals the transaction id. Otherwise the old
        // one is released and a fresh BinderController is created and asked for a summary.
        if (this.cache == null || (!this.cache!!.profile.id.equals(transaction?.id))) {
            this.cache?.release()
            this.cache = BinderController()
            this.cache?.addBinderListener(null)
            transaction?.id?.let {
                this.cache?.fetchBinderSummary(it, null)
            }
        }
        // The item fetch runs on whichever cache is left after the check above. With a null
        // transaction nothing is fetched and the callback is not called.
        transaction?.let { this.cache?.fetchItem(it, callback) }
    }

    override fun setSortType(sortType: SortType) {
        mActionsInteractor.setSortType(sortType)
    }

    override fun onCompletedActions(completedActions: MutableList<ActionItem>, hasMore: Boolean) {
        view?.showCompletedActions(completedActions, hasMore)
    }

    override fun setFilters(filters: IntArray?) {
        // The loading indicator is hidden only when completed actions arrive, because this
        // callback's onActions is empty.
        view?.showLoading()
        mActionsInteractor.loadActions(filters, false, object : ActionsInteractor.ActionsInteractorCallback {
            override fun onCompletedActions(completedActions: MutableList<ActionItem>, hasMore: Boolean) {
                view?.hideLoading()
                view?.showCompletedActions(completedActions, hasMore)
            }

            override fun onActions(yourTurns: MutableList<ActionItem>, pendingActions: MutableList<ActionItem>, hasCompleted: Boolean, hasMorePending: Boolean, hasMoreYourTurn: Boolean) {}
        })
    }

    override fun clear() {
        cache?.release()
        mActionsInteractor.clear()
    }

    override fun detachView() {
        this.view = null
    }

    override fun refresh() {
        mActionsInteractor.refresh()
    }

    override fun resume() {
        mActionsInteractor.resume()
    }

    override fun onActions(yourTurns: MutableList<ActionItem>, pendingActions: MutableList<ActionItem>, hasCompleted: Boolean, hasMorePending: Boolean, hasMoreYourTurn: Boolean) {}

    override fun attachView(view: ActionsView) {
        this.view = view
    }

    /**
     * A non-null board gets a fresh cache summarised by boardId and a BinderActionsPresenter2
     * interactor. A null board falls back to ActionsInteractorImpl and leaves the cache unchanged.
     */
    override fun onBinderLoaded(data: Board?) {
        if (data != null) {
            this.cache?.release()
            this.cache = BinderController()
            this.cache?.addBinderListener(null)
            this.cache?.fetchBinderSummary(data.boardId, null)
            mActionsInteractor = BinderActionsPresenter2()
            (mActionsInteractor as BinderActionsPresenter2).loadBinderActions(data, this)
        } else {
            mActionsInteractor = ActionsInteractorImpl()
            mActionsInteractor.loadBinderActions(null, this)
        }
    }
}
