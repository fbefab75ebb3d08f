/*
 * Drives a content list for one board. initialize keeps the board it is given and builds a second
 * Board that holds only its id. loadItems asks the inherited list loader for that board's items,
 * and after the request succeeds or fails, registerCallbacks attaches a listener to the inherited
 * syncer and asks for the board's summary. When the listener hears that the board is up to date,
 * or that its routing changed, it loads the default files. On delete or failure it hands the
 * original board back to the view. listView is set only between onViewCreate and onViewDestroy.
 */
package app.contentlibrary

import app.interactor.BinderRepository
import app.interactor.ResultCallback
import app.model2.Board
import app.model2.BoardUser

class BinderContentPresenter : ContentLibraryPresenter() {

    private var workingCopy: Board? = null
    private var originalObject: Board? = null
    private var listView: ContentListView? = null

    /**
     * This runs again after every loadItems result, so cleanup is called before each new listener
     * is added, and the summary fetch comes last.
     */
    private fun registerCallbacks() {
        val binderRepository = binderSyncer
        binderRepository?.cleanup()
        binderRepository?.addBinderListener(object : BinderRepository.BinderEventListener {
            override fun onStatusChanged(type: Int) {

            }

            // A deleted board, like a failed sync below, ends the flow by returning the board
            // first passed to initialize, not the working copy.
            override fun onDeleted() {
                listView?.onBinderObjectReady(originalObject!!)
            }

            override fun onFailed(code: Int, message: String?) {
                listView?.onBinderObjectReady(originalObject!!)
            }

            override fun onUpToDate() {
            }

            // Only a change to up to date triggers the load; going out of date does nothing.
            override fun onUpToDateChanged(upToDate: Boolean) {
                if (upToDate) {
                    // setId copies the board id into the id before loading, the same step
                    // onRoutingUpdated takes.
                    workingCopy!!.setId(workingCopy!!.binderId)
                    loadDefaultBinderFiles(workingCopy!!)
                }
            }

            override fun onErrorReceived(code: Int, message: String?) {
                listView?.onLoadError(code, message)
            }

            override fun onThumbnailUpdated() {

            }

            override fun onRsvpUpdated() {

            }

            override fun onMembersAdded(members: MutableList<BoardUser>?) {

            }

            override fun onMembersRemoved(members: MutableList<BoardUser>?) {

            }

            override fun onMembersUpdated(members: MutableList<BoardUser>?) {

            }

            override fun onMemberChanged(status: BinderRepository.BinderMember?) {

            }

            override fun onTyping(member: BoardUser?, timestamp: Long) {

            }

            override fun onUpdateFailed(code: Int, message: String?) {
                listView?.onLoadError(code, message)
            }

            override fun onSessionsUpdated() {

            }

            override fun onRoutingUpdated() {
                workingCopy!!.setId(workingCopy!!.binderId)
                loadDefaultBinderFiles(workingCopy!!)
            }

            override fun onCleared() {

            }

        })
        // Skipped when initialize was never called, since workingCopy is then null.
        workingCopy?.let {
            binderSyncer?.fetchBinderSummary(it.binderId, null)
        }
    }

    override fun initialize(data: Board?) {
        super.initialize(data)
        originalObject = data
        // Only the board's id is copied (a board's id is its board id), so a null data gives a Board with a null id.
        workingCopy = Board().apply {
            setBoardId(data?.binderId)
        }
    }

    override fun onViewCreate(contentView: ContentLibraryView?) {
        listView = contentView
        super.onViewCreate(contentView)
    }

    /**
     * Cleared before the parent teardown, so listener events that arrive later skip the view.
     */
    override fun onViewDestroy() {
        listView = null
        super.onViewDestroy()
    }

    /** The list shown (and reloaded) is the board's own: its boards and, once it is synced, its files. */
    override fun loadBinders() {
        loadItems()
    }

    override fun loadItems() {
        listView?.showProgress()
        val listLoader = binderTransactionService
        // The board id comes from workingCopy, so a null id is passed when initialize got a null
        // board.
        listLoader?.loadBinders(orgId, workingCopy?.binderId, isFileEnabled(), isActionSupported(), isFolderMode(), object : ResultCallback<List<Board>> {
            override fun onSuccess(response: List<Board>) {
                // The list is replaced, not appended to.
                binders.clear()
                binders.addAll(response)
                registerCallbacks()
            }

            // No error is shown here, but the listener is still registered, so later sync events
            // reach the view.
            override fun onFailure(errorCode: Int, message: String?) {
                registerCallbacks()
            }

        })
    }
}
