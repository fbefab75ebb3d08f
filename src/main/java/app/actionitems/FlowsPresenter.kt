/*
 * Backs a flow search screen by combining two sources: a local list of visible flows fed by the
 * conversation manager's listener, and a paged server search. allFlows is filtered by
 * isFlowVisible and the archive mode and sorted newest first. Server hits are mapped back onto
 * allFlows and accumulate in results across pages of 20 until enough are found. onInit must run
 * before attachView, onStop or onDestroy because manager is lateinit. attachView registers the
 * listener, and onStop or onDestroy removes it and drops the view.
 */
package app.actionitems

import core.AppContext
import app.interactor.ListItems
import app.interactor.ResultCallback
import app.interactor.SearchRequestManager
import app.model2.UserBinder
import app.util2.BinderUtil
import app.workspace.ConversationManager
import app.workspace.MepCoreManager
import app.workspace.ObjectListener
import com.belrazo.util.Log
import java.util.UUID

/**
 * Presenter for Flows search, implements [FlowSearchPresenter].
 */
class FlowsPresenter : FlowSearchPresenter {
    private var view: FlowSearchView? = null
    /**
     * Holds only flows that pass isFlowVisible and matchesArchiveMode; notifyChanged keeps it
     * sorted by effective time, newest first.
     */
    private val allFlows = ArrayList<UserBinder>()
    /**
     * Mapped search hits gathered across pages; cleared only when loadFlows starts a fresh search.
     */
    private val results = ArrayList<UserBinder>()
    private val requestManager = SearchRequestManager()
    private lateinit var manager: ConversationManager
    private lateinit var criteria: ListItems.Criteria
    /**
     * Identifies the current server search so that a new search can cancel the previous one.
     */
    private var criteriaId: String = ""
    /**
     * Number of items the server has returned so far; it is the offset of the next page.
     */
    private var offset = 0
    /**
     * Set just before loadFlows calls itself, so the next call keeps results, offset and criteria
     * instead of starting over.
     */
    private var retrying = false
    /**
     * Read on each listener event and each loadFlows; changing it does not refilter flows already
     * in allFlows.
     */
    private var archived = false

    private val flowsListener: ObjectListener<UserBinder> = object : ObjectListener<UserBinder> {
        override fun onItemsDeleted(objects: Collection<UserBinder>?) {
            objects?.let {
                if (allFlows.removeAll(it)) notifyChanged()
            }
        }

        override fun onItemsLoaded(objects: Collection<UserBinder>?) {
            objects?.let {
                // A load replaces the whole list; when no loaded flow passes the filters, allFlows
                // ends up empty and notifyChanged is not called.
                allFlows.clear()
                val effectiveElements: MutableList<UserBinder> = ArrayList()
                for (ub in it) {
                    if (isFlowVisible(ub) && matchesArchiveMode(ub)) effectiveElements.add(ub)
                }
                if (allFlows.addAll(effectiveElements)) notifyChanged()
            }
        }

        override fun onItemsUpdated(objects: Collection<UserBinder>?) {
            objects?.let {
                // Updated flows are removed and re-added only if they still pass the filters, so a
                // flow whose archive state changed leaves the list; a change is reported if
                // anything was removed or added.
                val oldElementsExist = allFlows.removeAll(it)
                val newElements: MutableList<UserBinder> = ArrayList()
                for (ub in it) {
                    if (isFlowVisible(ub) && matchesArchiveMode(ub)) newElements.add(ub)
                }
                if (allFlows.addAll(newElements) || oldElementsExist) notifyChanged()
            }
        }

        override fun onItemsCreated(objects: Collection<UserBinder>?) {
            objects?.let {
                val newElements: MutableList<UserBinder> = ArrayList()
                for (ub in it) {
                    if (isFlowVisible(ub) && matchesArchiveMode(ub)) newElements.add(ub)
                }
                if (allFlows.addAll(newElements)) notifyChanged()
            }
        }
    }

    private fun matchesArchiveMode(ub: UserBinder): Boolean =
        if (archived) ub.isArchive else !ub.isArchive

    /**
     * Must run before attachView, since manager is lateinit.
     */
    override fun onInit(data: Void?) {
        manager = MepCoreManager.getInstance().conversationManager
    }

    override fun setArchivedMode(archived: Boolean) {
        this.archived = archived
    }

    override fun onStop() {
        view = null
        manager.removeMemberListener(flowsListener)
    }

    override fun onDestroy() {
        view = null
        manager.removeMemberListener(flowsListener)
    }

    override fun loadFlows(keyWords: String, retry: Boolean) {
        if (requestManager == null) return
        // A fresh call, with neither flag set, drops the hits of the previous search.
        if (!retrying && !retry) results.clear()

        // Local matches are recomputed from allFlows on every call, including retries.
        val significantFlows = filterByKeywords(keyWords)
        // A fresh search resets paging, cancels the previous request and builds new criteria under
        // a new id in the member category.
        if (!retry && !retrying) {
            offset = 0
            requestManager.cancel(criteriaId)
            criteriaId = UUID.randomUUID().toString()
            criteria = ListItems.Criteria(criteriaId)
                .setCategory("member")
        }
        retrying = false

        if (archived) {
            criteria.addCategory("archived_boards")
        }

        // Requests the next page of 20 starting at the current offset.
        criteria.setKeyword(keyWords).setOffset(offset).setCount(20)
        requestManager.search(criteria, object : ResultCallback<ListItems.SearchResponse> {
            override fun onSuccess(response: ListItems.SearchResponse?) {
                response?.let {
                    // The offset advances by the server count, including items that are filtered
                    // out below.
                    offset += it.count
                    val itemList = it.items()
                    // Keeps only items whose id resolves to a known binder that passes
                    // isFlowVisible.
                    val filtered = itemList.filter { item ->
                        val board = MepCoreManager.getInstance().conversationManager.getBinderById(item.id)
                        board != null && isFlowVisible(board)
                    }
                    val items: MutableList<ListItems.ListItem> = ArrayList(filtered)
                    Log.d("YourFlowsPresenter", "items is empty={},response.count={}", items.isEmpty(), it.count)
                    val flowIdSet: Set<String> = significantFlows.map { flow -> flow.boardId }.toSet()
                    // Drop items already present among the locally matched flows
                    items.removeAll { item -> flowIdSet.contains(item.id) }
                    results.addAll(mapItemsToFlows(items))
                    // Stops once at least 20 hits have gathered and this page added items, or when
                    // the server returned none. Example: page one maps 12, so it retries; page two
                    // adds 9, making 21, so the flows are shown.
                    if (results.isNotEmpty() && results.size >= 20 && items.isNotEmpty()
                        || it.count <= 0
                    ) {
                        val valids = significantFlows as MutableList<UserBinder>
                        view?.showFlows(valids, results)
                    } else {
                        retrying = true
                        // Passes the caller's retry flag unchanged; retrying being true is what
                        // keeps the state.
                        loadFlows(keyWords, retry)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String) {
                view?.showEmptyState()
            }
        })
    }

    /**
     * Each item takes the first flow in allFlows whose boardId equals its id, and becomes a new
     * UserBinder with the item's title, the current user id and that flow's id; items with no
     * local match are dropped.
     */
    private fun mapItemsToFlows(items: List<ListItems.ListItem>?): List<UserBinder> {
        val flows = ArrayList<UserBinder>()
        if (items != null && !items.isEmpty()) {
            for (item in items) {
                for (flow in allFlows) {
                    if (item.id == flow.boardId) {
                        val binder = UserBinder()
                        binder.title = item.title
                        binder.objectId = AppContext.getInstance().userId
                        binder.id = flow.id
                        flows.add(binder)
                        break
                    }
                }
            }
        }
        return flows
    }

    private fun filterByKeywords(keyWords: String): List<UserBinder> {
        val filtered: MutableList<UserBinder> = ArrayList()
        for (ub in allFlows) {
            val title: String = BinderUtil.getMeetTitle(ub)
            // Case-insensitive substring match on the meet title; empty keywords match every flow.
            if (title.lowercase().contains(keyWords.lowercase())) {
                filtered.add(ub)
            }
        }
        return ArrayList(filtered)
    }

    override fun attachView(view: FlowSearchView) {
        this.view = view
        manager.addMemberListener(flowsListener)
    }

    /**
     * Reuses the stored results with no network request, removing any whose boardId equals that of
     * a local match.
     */
    override fun searchFlows(keyWords: String) {
        val filtered: List<UserBinder> = filterByKeywords(keyWords)
        val filteredResult: MutableList<UserBinder> = ArrayList(results)
        val iterator: MutableIterator<UserBinder> = filteredResult.iterator()
        while (iterator.hasNext()) {
            val binder = iterator.next()
            for (flow in filtered) {
                if (binder.boardId == flow.boardId) {
                    iterator.remove()
                    break
                }
            }
        }
        view?.showFlows(filtered as MutableList<UserBinder>, filteredResult)
    }

    private fun isFlowVisible(ub: UserBinder): Boolean =
        ub.isBoardType100

    private fun notifyChanged() {
        for (flow in allFlows) {
            // Caching is switched on only while the sort runs and switched off again before the
            // list reaches the view.
            flow.setCacheEnabled(true)
        }
        if (allFlows.size > 1) {
            allFlows.sortWith(FlowComparator())
        }
        for (flow in allFlows) {
            flow.setCacheEnabled(false)
        }
        view?.appendFlows(allFlows)
    }

    private class FlowComparator : Comparator<UserBinder> {
        /**
         * Compares right to left, so flows with later effective times sort first.
         */
        override fun compare(left: UserBinder, right: UserBinder): Int =
            compareValues(
                BinderUtil.getMeetEffectiveTime(right),
                BinderUtil.getMeetEffectiveTime(left)
            )
    }
}
