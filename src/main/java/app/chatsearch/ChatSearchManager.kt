/*
 * Runs paged keyword searches over timeline boards, by chat name or by member depending on the
 * constructor flag, and sends each page to an ItemFilter. search() starts a fresh query,
 * searchMore() resumes from the saved offset, and reset() cancels the pending request and clears
 * all state. The keyword, offset, searching and endReached fields are shared between these calls
 * and the response callback. The callback keeps fetching pages until a page comes back short or
 * the filter declines more.
 */
package app.chatsearch

import core.AppContext
import app.interactor.ListItems
import app.interactor.ResultCallback
import app.interactor.SearchRequestManager
import app.model2.UserBinder
import com.belrazo.util.Log
import java.util.UUID

internal class ChatSearchManager(searchMember: Boolean = false) {
    /**
     * The suffix keeps the log lines of member and name searchers apart when both run at once.
     */
    private val logTag = "${ChatSearchManager::class.java.simpleName}${if (searchMember) "_M" else "_N"}"
    private val searchField = if (searchMember) {
        "member"
    } else {
        "board_name"
    }
    private val searchApi = SearchRequestManager()

    private var keyword = ""
    /**
     * Stays empty when no request is pending, so reset() only cancels a request that was really
     * issued.
     */
    private var requestId = ""
    private var query: ListItems.SearchCriteria? = null

    /**
     * Counts the items the server has searched so far, not the items accepted, so each page starts
     * where the last one ended.
     */
    private var offset = 0

    private var endReached = false
    private var searching = false

    fun reset() {
        Log.d(logTag, "clean up")
        keyword = ""
        if (requestId.isNotEmpty()) {
            searchApi.cancel(requestId)
            requestId = ""
        }
        query = null
        offset = 0

        endReached = false
        searching = false
    }

    fun hasMore(): Boolean {
        return !endReached
    }

    fun isSearching(): Boolean {
        return searching
    }

    /**
     * A blank keyword fails with -100 and leaves any running search untouched. Unlike
     * searchMore(), this does not refuse while a search is running. Any earlier search is reset,
     * and its late responses then see a changed keyword and are dropped.
     */
    fun search(keyword: String, callback: ItemFilter) {

        if (keyword.isBlank()) {
            Log.d(logTag, "search canceled: keyword is blank")
            callback.onError(-100, "blank keyword")
            return
        }

        // if is in search, cancel it.
        if (this.keyword.isNotEmpty()) {
            reset()
        }

        Log.d(logTag, "search(key=${keyword})...")

        val requestId = UUID.randomUUID().toString()
        this.requestId = requestId
        // Each page asks for at most 100 items. The completion logic compares against that same
        // 100 to decide whether the results are exhausted.
        query = ListItems.SearchCriteria(requestId)
            .type("timeline_boards")
            .field(searchField)
            .keyword(keyword)
            .limit(100)

        this.keyword = keyword

        executeSearch(callback)
    }

    /**
     * Continues the current query from the saved offset. It fails with -200 when no keyword is
     * set, -201 after the last page, and -202 while a page is still in flight.
     */
    fun searchMore(callback: ItemFilter) {

        if (keyword.isEmpty()) {
            Log.d(logTag, "searchMore canceled: keyword is blank")
            callback.onError(-200, "blank keyword")
            return
        }

        if (endReached) {
            Log.d(logTag, "searchMore canceled: already searched to end")
            callback.onError(-201, "no more data")
            return
        }

        if (searching) {
            Log.d(logTag, "searchMore canceled: already in-searching")
            callback.onError(-202, "already in searching")
            return
        }

        Log.d(logTag, "searchMore()...")

        executeSearch(callback)
    }

    private fun executeSearch(callback: ItemFilter) {

        // Captured so that responses to a query that has since been replaced or reset are answered
        // with an error instead of results.
        val currentKeyword = keyword
        val searchCallback = object : ResultCallback<ListItems.SearchResponse> {
            private fun isKeywordChanged() = currentKeyword != keyword
            override fun onCompleted(result: ListItems.SearchResponse) {
                if (isKeywordChanged()) {
                    Log.d(logTag, "searchTitleUntil($currentKeyword) onCompleted, aborted - keyword changed")
                    callback.onError(-300, "keyword is changed")
                    return
                }

                // archived chats are left out of the results
                val accepted = callback.accept(result.items().filter {
                    val userBinder = UserBinder(AppContext.getInstance().currentUser().userId, it.boardId())
                    userBinder.isArchive.not()
                })

                Log.d(logTag, "searchTitleUntil($currentKeyword): ${result.searchedCount()} searched, ${result.items().size} items")

                // A page with fewer than 100 searched items means the server has nothing left. For
                // example, a count of 40 ends the search and sets endReached.
                if (result.searchedCount() < 100) {
                    searching = false
                    endReached = true
                    Log.d(logTag, "searchTitleUntil($currentKeyword) completed: all data searched!")
                    callback.onCompleted(null)
                } else {
                    // For example, with the offset at 0 and a full page of 100, the offset becomes
                    // 100. If the filter declines more, a later searchMore() resumes from 100
                    // instead of repeating the page.
                    offset += result.searchedCount()
                    if (accepted) {
                        query!!.offset(offset)
                        Log.d(logTag, "searchTitleUntil($currentKeyword): search next")
                        // Reuses this same callback object, so the keyword check and paging rules
                        // hold for every follow-up page.
                        searchApi.search(query, this)
                    } else {
                        searching = false
                        Log.d(logTag, "searchTitleUntil($currentKeyword) completed: enough data searched.")
                        callback.onCompleted(null)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                if (isKeywordChanged()) {
                    Log.d(logTag, "searchTitleUntil($currentKeyword) onError, aborted - keyword changed")
                    callback.onError(-400, "keyword is changed")
                    return
                }

                // Clearing the flag lets searchMore() retry after a failure. endReached is left as
                // it was.
                searching = false
                Log.d(logTag, "searchTitleUntil($currentKeyword) error: $errorCode, $message")
                callback.onError(errorCode, message)
            }
        }

        // Must be set before the request goes out so that a searchMore() made while this page is
        // pending is refused.
        searching = true
        query!!.offset(offset)
        searchApi.search(query, searchCallback)
    }

    companion object
}
