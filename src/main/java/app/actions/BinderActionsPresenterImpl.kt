/*
 * Drives a BinderActionsView with your-turn and pending action lists, delegating loading to an
 * interactor chosen in onBinderLoaded. For a non-null board it also registers on the default
 * EventBus, so bus events marked as coming from actions make the view refresh, and clear
 * unregisters it. Completed-action callbacks are ignored, and list results go to setDataList.
 */
package app.actions

import app.callbacks.SortType
import app.event.BusEvent
import app.interactor.BinderController
import app.interactor.Callback
import app.model2.Board
import app.model2.FlowItem
import app.model2.Transaction
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BinderActionsPresenterImpl : BinderActionsPresenter, ActionsInteractor.ActionsInteractorCallback {

    /**
     * Lateinit and set only by onBinderLoaded, which must run before any delegating method or
     * clear.
     */
    lateinit var mActionsInteractor: ActionsInteractor
    var view: BinderActionsView? = null
        private set
    private var cache: BinderController? = null

    override fun loadTransactionActions(transaction: Transaction?, callback: Callback<FlowItem>?) {
        // Same cache reuse rule as ActionsPresenterImpl: the cache is kept only when its profile
        // id matches the transaction id.
        if (this.cache == null || !this.cache!!.profile.id.equals(transaction?.id)) {
            this.cache?.release()
            this.cache = BinderController()
            this.cache?.addBinderListener(null)
            transaction?.id?.let {
                this.cache?.fetchBinderSummary(it, null)
            }
        }
        transaction?.let { this.cache?.fetchItem(it, callback) }
    }

    override fun setSortType(sortType: SortType) {
        mActionsInteractor.setSortType(sortType)
    }

    override fun reload() {
        mActionsInteractor.reload()
    }

    override fun onCompletedActions(completedActions: MutableList<ActionItem>, hasMore: Boolean) {

    }

    override fun setFilters(filters: IntArray?) {
        view?.showLoading()
        // Passes true for isPending, where ActionsPresenterImpl passes false. Only onActions is
        // acted on, and it omits the two has-more flags, so the view receives their false
        // defaults.
        mActionsInteractor.loadActions(filters, true, object : ActionsInteractor.ActionsInteractorCallback {
            override fun onCompletedActions(completedActions: MutableList<ActionItem>, hasMore: Boolean) {
            }

            override fun onActions(yourTurns: MutableList<ActionItem>, pendingActions: MutableList<ActionItem>, hasCompleted: Boolean, hasMorePending: Boolean, hasMoreYourTurn: Boolean) {
                view?.hideLoading()
                view?.setDataList(yourTurns,
                        pendingActions, hasCompleted)
            }
        })
    }

    override fun clear() {
        // Pairs with the register call made in onBinderLoaded for a non-null board.
        EventBus.getDefault().unregister(this)
        cache?.release()
        mActionsInteractor.clear()
    }

    override fun detachView() {
        this.view = null
    }

    override fun setYourTurn(isYourTurn: Boolean) {
        mActionsInteractor.setYourTurn(isYourTurn)
    }

    override fun setPendingSortType(sortType: SortType) {
        mActionsInteractor.setPendingSortType(sortType)
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Only a bundle whose REQUEST_FROM value equals "actions" triggers a refresh. A null
        // bundle or any other value is ignored.
        if (event.bundle != null && "actions" == event.bundle?.getString("REQUEST_FROM")) {
            this.view?.refreshActions()
        }
    }

    override fun onActions(yourTurns: MutableList<ActionItem>, pendingActions: MutableList<ActionItem>, hasCompleted: Boolean, hasMorePending: Boolean, hasMoreYourTurn: Boolean) {
        view?.setDataList(yourTurns, pendingActions, hasCompleted, hasMorePending, hasMoreYourTurn)
    }

    override fun attachView(view: BinderActionsView) {
        this.view = view
    }

    override fun onBinderLoaded(data: Board?) {
        if (data != null) {
            this.cache?.release()
            this.cache = BinderController()
            this.cache?.addBinderListener(null)
            this.cache?.fetchBinderSummary(data.boardId, null)
            mActionsInteractor = BinderActionsPresenter2()
            (mActionsInteractor as BinderActionsPresenter2).loadBinderActions(data, this)
            // Registration comes after the interactor has started loading. A null board skips both
            // the cache rebuild and this registration.
            EventBus.getDefault().register(this)
        } else {
            mActionsInteractor = ActionsInteractorImpl()
            mActionsInteractor.loadBinderActions(data, this)
        }
    }
}
