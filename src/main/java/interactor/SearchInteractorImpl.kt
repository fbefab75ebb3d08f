/*
 * Answers each search with one page of hits. It asks the server for the content library's binders,
 * including the default ones, and takes those from offset up to offset + limit. For each of those
 * binders it fetches the lists the request calls for and keeps the entries whose name or title
 * contains the keyword, ignoring case. The binder list arrives in a callback; inside it,
 * addMatches sends one request per binder and list and takes the answer as sendRequest's return
 * value. search and cancel share the cancelled set of ids.
 */
package interactor

import app.client.SdkClient
import app.interactor.ResultCallback
import app.model2.Binder2
import app.model2.Document2
import app.model2.TodoItem
import app.model2.Transaction
import app.protocol.Request as SdkRequest
import com.belrazo.util.Log
import java.util.Collections
import java.util.Locale

/**
 * Runs the searches page by page: a page takes the content library's binders from the server, looks at
 * `limit` of them from `offset` on, and keeps the items of the asked types whose name contains the
 * keyword.
 */
class SearchInteractorImpl : SearchInteractor {
    /**
     * Ids whose next answer is dropped. The set is synchronized, so cancel, search and the
     * response callback can each touch it without outside locking.
     */
    private val cancelled: MutableSet<String> = Collections.synchronizedSet(HashSet())

    override fun search(request: SearchInteractor.Request?, callback: ResultCallback<SearchInteractor.Response>?) {
        if (request == null) {
            return
        }
        val searchId = request.id
        // A new search with an id clears a cancel left from an earlier search, so only a cancel
        // made after this point drops the answer.
        cancelled.remove(searchId)
        val keyword = request.keyword.trim().lowercase(Locale.ROOT)
        val types = request.types.split(",").map { it.trim() }.toSet()
        val boardsReq = SdkRequest("READ_CONTENT_LIBRARY_BOARDS")
        boardsReq.put("include_default", true)
        boardsReq.setRequestId(searchId)
        Log.d(TAG, "search: keyword={}, types={}, offset={}, limit={}", keyword, request.types, request.offset, request.limit)
        SdkClient.getInstance().sendRequest(boardsReq) { response, _ ->
            if (cancelled.remove(searchId) || callback == null) {
                return@sendRequest
            }
            if (response == null || !response.isSuccess) {
                callback.onError(response?.errorCode ?: -1, response?.errorMessage)
                return@sendRequest
            }
            val boards = response.data.getList("result")
            // Example: with 25 binders, offset 20 and limit 10, end is 25, binders 20 to 24 are
            // searched and count is 5; with offset 30 the range is empty and count is 0.
            val end = minOf(boards.size, request.offset + request.limit)
            val items = ArrayList<SearchInteractor.Item>()
            for (i in request.offset until end) {
                var boardId = boards[i].getString("board_id")
                if (boardId.isNullOrEmpty()) {
                    boardId = boards[i].getString("id")
                }
                if (request.isSearchFiles || request.isSearchFolders || "file" in types) {
                    addMatches(boardId, "files", keyword, items) { Document2().apply { setObjectId(boardId); setItemId(it) } to "file" }
                }
                if ("esign" in types) {
                    addMatches(boardId, "signatures", keyword, items) { Binder2().apply { setObjectId(boardId); setItemId(it) } to "signature" }
                }
                if (types.any { it != "file" && it != "esign" && it != "todo" }) {
                    addMatches(boardId, "transactions", keyword, items) { Transaction(boardId, it) to "transaction" }
                }
                if ("todo" in types) {
                    addMatches(boardId, "todos", keyword, items) { TodoItem(boardId, it) to "todo" }
                }
            }
            callback.onSuccess(SearchInteractor.Response(items, maxOf(0, end - request.offset)))
        }
    }

    /** The items of the board's [property] list whose name has the keyword. */
    private fun addMatches(boardId: String, property: String, keyword: String, into: MutableList<SearchInteractor.Item>,
                           make: (String) -> Pair<Any, String>) {
        val req = SdkRequest("RETRIEVE_LIST")
        req.setObjectId(boardId)
        req.put("property", property)
        val response = SdkClient.getInstance().sendRequest(req, null)
        if (response == null || !response.isSuccess) {
            return
        }
        for (entry in response.data.getList(property)) {
            val name = entry.getString("name").takeUnless { it.isNullOrEmpty() } ?: entry.getString("title")
            // An empty keyword matches nothing; both sides are lowercased with Locale.ROOT, so
            // matching does not depend on the device language.
            if (keyword.isNotEmpty() && name != null && name.lowercase(Locale.ROOT).contains(keyword)) {
                val (entity, type) = make(entry.getString("id"))
                into.add(SearchInteractor.Item(type, entity, name))
            }
        }
    }

    override fun cancel(searchId: String) {
        if (searchId.isNotEmpty()) {
            cancelled.add(searchId)
        }
    }

    override fun cleanup() {
        cancelled.clear()
    }

    companion object {
        private const val TAG = "SearchInteractorImpl"
    }
}
