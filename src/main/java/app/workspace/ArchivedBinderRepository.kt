/*
 * Keeps an in-memory, insertion-ordered collection of the user's archived binders. It fills the
 * collection page by page from the server, then keeps it current from change events of a shared
 * binder cache. Construction starts the first page read at once when the core manager is
 * connected, and otherwise waits for the first availability signal. Once the first page succeeds,
 * listeners get one onItemsLoaded and the repository starts observing the cache, whose events are
 * filtered by the archive flag and forwarded as created, updated or deleted. syncState decides
 * whether a newly added listener triggers a load or gets the cached list replayed.
 */
package app.workspace

import core.AppContext
import app.interactor.ResultCallback
import app.model2.UserBinder
import app.protocol.Request
import com.belrazo.util.Log
import java.util.UUID

class ArchivedBinderRepository(
    private val mUserBinderRepository: TimelineBoardCache
) {
    companion object {
        private val TAG = ArchivedBinderRepository::class.java.simpleName
    }
    
    // 0 = not loaded, 1 = loading first page, 2 = first page loaded
    private var syncState = 0
    
    /**
     * Offset for the next page read. -1 means no page has been read yet, so hasMorePages is true.
     * 0 is set when the server omits next_page_start or the response has no data, and it means the
     * end was reached.
     */
    private var nextPageStart = -1L
    
    private val sdk = AppContext.getSdkClient()
    
    /**
     * Keyed by binder id. Both the paged reads and the observer check this map first, so the same
     * binder is not reported as created twice.
     */
    private val binders = LinkedHashMap<String, UserBinder>()
    
    /**
     * A LinkedHashSet, so a listener added twice is notified once. Every dispatch iterates a
     * toList copy, so a listener may add or remove listeners from inside its callback.
     */
    private val listeners = LinkedHashSet<ObjectListener<UserBinder>>()
    
    /**
     * Turns cache events into archive-only events. A binder counts as present only while it is in
     * binders, and isArchive decides whether it belongs there.
     */
    private val binderObserver = object : ObjectListener<UserBinder> {
        
        override fun onItemsCreated(objects: Collection<UserBinder>) {
            val list = ArrayList<UserBinder>()
            for (it in objects) {
                val ex = binders.containsKey(it.binderId)
                // Non-archived binders and ones already known are dropped, so a binder already
                // read from a page is not announced again.
                if (it.isArchive && !ex) {
                    binders[it.binderId] = it
                    list.add(it)
                }
            }
            Log.d(TAG, "onCreated, size=${list.size}")
            if (list.isNotEmpty()) {
                for (l in listeners.toList()) {
                    l.onItemsCreated(list)
                }
            }
        }
        
        override fun onItemsUpdated(objects: Collection<UserBinder>) {
            val toCreate = ArrayList<UserBinder>()
            val toUpdate = ArrayList<UserBinder>()
            val toDelete = ArrayList<UserBinder>()
            for (it in objects) {
                val ex = binders.containsKey(it.binderId)
                // Example: an update for a known binder that is no longer archived removes it and
                // goes out as a delete. An archived binder not yet known is stored and goes out as
                // a create. A non-archived unknown binder is ignored.
                if (it.isArchive) {
                    if (ex) {
                        toUpdate.add(it)
                    } else {
                        binders[it.binderId] = it
                        toCreate.add(it)
                    }
                } else {
                    if (ex) {
                        binders.remove(it.binderId)
                        toDelete.add(it)
                    }
                }
            }
            Log.d(TAG, "onUpdated, deleted=${toDelete.size}, updated=${toUpdate.size}, created=${toCreate.size}")
            // Deletes go out before updates and creates, each as one batch per listener, and empty
            // batches are not sent.
            if (toDelete.isNotEmpty()) {
                for (l in listeners.toList()) {
                    l.onItemsDeleted(toDelete)
                }
            }
            if (toUpdate.isNotEmpty()) {
                for (l in listeners.toList()) {
                    l.onItemsUpdated(toUpdate)
                }
            }
            if (toCreate.isNotEmpty()) {
                for (l in listeners.toList()) {
                    l.onItemsCreated(toCreate)
                }
            }
        }
        
        override fun onItemsDeleted(objects: Collection<UserBinder>) {
            val list = ArrayList<UserBinder>()
            for (it in objects) {
                // remove returns null for ids never stored, so only binders held here are reported
                // as deleted.
                if (binders.remove(it.binderId) != null) {
                    list.add(it)
                }
            }
            Log.d(TAG, "onDeleted, deleted=${list.size}")
            if (list.isNotEmpty()) {
                for (l in listeners.toList()) {
                    l.onItemsDeleted(list)
                }
            }
        }
        
        // Left empty because the initial list comes from the paged server read, not from the
        // cache.
        override fun onItemsLoaded(objects: Collection<UserBinder>) {
        }
    }
    
    private val connectionWatcher = object : MepCoreManager.AvailabilityListener {
        
        override fun onAvailabilityChanged(available: Boolean) {
            if (available) {
                // The watcher unregisters itself on the first available signal, so later
                // reconnects do not reload. The syncState check skips the load if a listener has
                // already started one.
                MepCoreManager.getInstance().removeAvailabilityListener(this)
                if (syncState == 0) {
                    loadInitialPage()
                }
            }
        }
    }
    
    init {
        if (MepCoreManager.getInstance().isConnected) {
            loadInitialPage()
        } else {
            MepCoreManager.getInstance().addAvailabilityListener(connectionWatcher)
        }
    }
    
    private fun loadInitialPage() {
        readPage(0L, 50, null)
    }
    
    /**
     * syncState becomes 1 only for the first page, so addListener neither starts a second load nor
     * replays an empty list while that read is in flight.
     */
    private fun readPage(pageStart: Long, pageSize: Int, callback: ResultCallback<Void>?) {
        val isFirstPage = pageStart == 0L
        val req = Request("READ_ARCHIVED_USERBOARD_BY_PAGINATION")
        req.setRequestId(UUID.randomUUID().toString())
        req.setObjectId(sdk.userObjectId)
        req.addDataItem("page_start", pageStart)
        req.addDataItem("page_size", pageSize)
        if (isFirstPage) {
            syncState = 1
        }
        Log.d(TAG, "readArchivedBinders, req=$req")
        sdk.sendRequest(req) { resp, _ ->
            Log.d(TAG, "readArchivedBinders, resp=$resp")
            if (resp.isSuccess()) {
                val page = resp.getData()
                nextPageStart = page?.longValueWithKey("next_page_start") ?: 0L
                val list = page?.datasWithKey("boards")?.let { items ->
                    val subresult = ArrayList<UserBinder>()
                    for (i in items) {
                        val binderId = i.stringValueWithKey("board_id")
                        // Boards already in the map, such as ones the observer added, are skipped.
                        // New boards are stored under board_id with a binder built from item_id.
                        val binder = if (binders.containsKey(binderId)) {
                            null
                        } else {
                            val itemId = i.stringValueWithKey("item_id")
                            UserBinder(sdk.userObjectId, itemId).also {
                                binders[binderId] = it
                            }
                        }
                        if (binder != null) {
                            subresult.add(binder)
                        }
                    }
                    return@let subresult
                } ?: emptyList()
                Log.d(TAG, "readArchivedBinders, count=${list.size}")
                // The observer is attached only after the first page is delivered, so cache events
                // before then are not forwarded. Later pages arrive as onItemsCreated, and an
                // empty later page notifies nobody.
                if (isFirstPage) {
                    syncState = 2
                    for (l in listeners.toList()) {
                        l.onItemsLoaded(list)
                    }
                    mUserBinderRepository.addListener(binderObserver)
                } else {
                    if (list.isNotEmpty()) {
                        for (l in listeners.toList()) {
                            l.onItemsCreated(list)
                        }
                    }
                }
                callback?.onCompleted(null)
            } else {
                // A failed first page drops back to state 0, so the next addListener retries. A
                // failed later page leaves nextPageStart unchanged, so loadNextPage asks for the
                // same offset again.
                if (isFirstPage) {
                    syncState = 0
                }
                callback?.onError(resp.getErrorCode(), resp.getErrorDescription())
            }
        }
    }
    
    /**
     * Stops observing the cache and forgets all loaded state, so the next addListener starts again
     * from the first page. Registered listeners stay in place.
     */
    fun reset() {
        mUserBinderRepository.removeListener(binderObserver)
        binders.clear()
        nextPageStart = -1L
        syncState = 0
        MepCoreManager.getInstance().removeAvailabilityListener(connectionWatcher)
    }
    
    fun hasMorePages(): Boolean {
        return nextPageStart != 0L
    }
    
    fun getBinderList(): Collection<UserBinder> {
        return binders.values.toList()
    }
    
    /**
     * Later pages request 100 items where the first page requests 50. When no pages remain, the
     * callback completes at once without a request.
     */
    fun loadNextPage(callback: ResultCallback<Void>?) {
        if (hasMorePages()) {
            readPage(nextPageStart, 100, callback)
        } else {
            callback?.onCompleted(null)
        }
    }
    
    fun addListener(listener: ObjectListener<UserBinder>) {
        if (!listeners.add(listener)) {
            return
        }
        // State 1 needs nothing here, because the pending first-page response notifies every
        // listener registered by then.
        when (syncState) {
            0 -> {
                loadInitialPage()
            }
            
            2 -> {
                listener.onItemsLoaded(getBinderList())
            }
        }
    }
    
    fun removeListener(listener: ObjectListener<UserBinder>) {
        listeners.remove(listener)
    }
}
