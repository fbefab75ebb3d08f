package interactor

import app.interactor.ResultCallback

/**
 * Searches the contents (files, signature files, actions, to-dos) of the content library's binders, a page of
 * binders at a time.
 */
interface SearchInteractor {

    fun search(request: Request?, callback: ResultCallback<Response>?)

    /** A cancelled search id gets no answer. */
    fun cancel(searchId: String)

    fun cleanup()

    /** A search: [types] are the content type names joined with commas. */
    class Request(val id: String) {
        var types: String = ""
            private set
        var keyword: String = ""
            private set
        var offset: Int = 0
            private set
        var limit: Int = 0
            private set
        var isSearchFiles: Boolean = false
            private set
        var isSearchFolders: Boolean = false
            private set

        fun setTypes(types: String): Request {
            this.types = types
            return this
        }

        fun setKeyword(keyword: String): Request {
            this.keyword = keyword
            return this
        }

        fun setOffset(offset: Int): Request {
            this.offset = offset
            return this
        }

        fun setLimit(limit: Int): Request {
            this.limit = limit
            return this
        }

        fun setSearchFiles(searchFiles: Boolean): Request {
            isSearchFiles = searchFiles
            return this
        }

        fun setSearchFolders(searchFolders: Boolean): Request {
            isSearchFolders = searchFolders
            return this
        }
    }

    /** The hits of a page; [count] is the number of binders the page looked at. */
    class Response(private val items: List<Item>, val count: Int) {
        fun items(): List<Item> = items
    }

    /** A hit: its [type] ("file", "signature", "transaction", "todo"), the object, and the matched text. */
    class Item(val type: String, val entity: Any, val highlight: String?)
}
