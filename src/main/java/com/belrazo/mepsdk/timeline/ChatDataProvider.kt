/*
 * Relays chat changes and search results to one SearchCallback. The only listener given to the
 * source forwards to whatever callback is current. Swapping callbacks therefore re-sends the held
 * chats without subscribing again. A search runs the title manager and then the member manager,
 * and delivers both result lists together only if the keyword has not changed meanwhile. stop()
 * unsubscribes and resets both managers but keeps keyword, so a later setCallback repeats that
 * search.
 */
package com.belrazo.mepsdk.timeline

import app.chatsearch.ChatSearchManager
import app.chatsearch.ItemFilter
import app.chatsearch.TimelineListSource
import app.interactor.ListItems
import app.interactor.ResultCallback
import app.model2.UserBinder
import app.workspace.MepCoreManager
import app.workspace.ObjectListener
import com.belrazo.util.Log
import core.AppContext

/**
 * The timeline's data: the user's chats from a ChatWrapperSource, and a keyword search over the
 * server (chat names and member names, a ChatSearchManager each). Every change goes to one
 * SearchCallback, the presenter of the current mode.
 */
class ChatDataProvider(private val source: ChatWrapperSource = TimelineListSource()) {

    /** A presenter of the timeline: the chats' changes and the search's results. */
    interface SearchCallback : ObjectListener<ChatItem> {
        fun onStopSearching()
        fun onSearchConversations(keyword: String, titleMatched: List<ChatItem>, memberMatched: List<ChatItem>)
        fun onLoadMoreTitleMatches(titleMatched: List<ChatItem>, hasMore: Boolean)
        fun onLoadMoreMemberMatches(memberMatched: List<ChatItem>, hasMore: Boolean)

        fun onChatsCreated(chatWrappers: Collection<ChatItem>) {}
        fun onChatsUpdated(chatWrappers: Collection<ChatItem>) {}
        fun onChatsLoaded(chatWrappers: Collection<ChatItem>) {}
        fun onChatsDeleted(chatWrappers: Collection<ChatItem>) {}

        override fun onItemsCreated(chatWrappers: MutableCollection<ChatItem>) = onChatsCreated(chatWrappers)
        override fun onItemsUpdated(chatWrappers: MutableCollection<ChatItem>) = onChatsUpdated(chatWrappers)
        override fun onItemsLoaded(chatWrappers: MutableCollection<ChatItem>) = onChatsLoaded(chatWrappers)
        override fun onItemsDeleted(chatWrappers: MutableCollection<ChatItem>) = onChatsDeleted(chatWrappers)
    }

    /** The state of the current search. */
    class SearchResult {
        /**
         * Set by the collectors from each manager's hasMore() after every page, and false after an
         * error.
         */
        var hasMoreTitleMatched = false
            internal set
        var hasMoreMemberMatched = false
            internal set
    }

    /**
     * false for the title search and true for the member search, as search() uses them.
     */
    private val titleSearch = ChatSearchManager(false)
    private val memberSearch = ChatSearchManager(true)
    private var callback: SearchCallback? = null

    /**
     * Empty when no search is running; holds the trimmed key otherwise.
     */
    var keyword: String = ""
        private set
    val searchResult = SearchResult()

    val isSearching: Boolean
        get() = keyword.isNotEmpty()

    /** The chats held now, in the source's order. */
    val chatWrappers: List<ChatItem>
        get() = source.getChatWrappers()

    /**
     * A single listener, so the source needs no new subscription when the callback changes.
     */
    private val listener = object : ObjectListener<ChatItem> {
        override fun onItemsCreated(items: MutableCollection<ChatItem>) {
            callback?.onItemsCreated(items)
        }

        override fun onItemsUpdated(items: MutableCollection<ChatItem>) {
            callback?.onItemsUpdated(items)
        }

        override fun onItemsLoaded(items: MutableCollection<ChatItem>) {
            callback?.onItemsLoaded(items)
        }

        override fun onItemsDeleted(items: MutableCollection<ChatItem>) {
            callback?.onItemsDeleted(items)
        }
    }
    private var started = false

    /** Sends every change to callback from now on; the first call subscribes to the chats. */
    fun setCallback(callback: SearchCallback?) {
        this.callback = callback
        if (callback == null) {
            return
        }
        // Only the first call subscribes. Later calls give the new callback a copy of the held
        // chats as a load.
        if (!started) {
            started = true
            source.addListener(listener)
        } else {
            callback.onItemsLoaded(ArrayList(chatWrappers))
        }
        // A callback set during a search gets that search run again.
        if (isSearching) {
            search(keyword)
        }
    }

    fun stop() {
        callback = null
        // Unsubscribes only if setCallback had subscribed. keyword is not cleared here.
        if (started) {
            started = false
            source.removeListener(listener)
        }
        titleSearch.reset()
        memberSearch.reset()
    }

    /**
     * Paging is off while searching, whatever the source holds.
     */
    fun hasMore(): Boolean = !isSearching && source.hasMore()

    fun loadMore(callback: ResultCallback<Void?>) = source.loadMore(callback)

    /** A blank keyword stops the search. */
    fun search(keyword: String) {
        val key = keyword.trim()
        // The key is trimmed, so "  ab " searches "ab" and "   " stops the search.
        if (key.isEmpty()) {
            stopSearching()
            return
        }
        this.keyword = key
        searchResult.hasMoreTitleMatched = false
        searchResult.hasMoreMemberMatched = false
        val titles = ArrayList<ChatItem>()
        // The member search starts only after the title page completes or fails, so both lists are
        // ready together.
        titleSearch.search(key, collector(titleSearch, titles, { searchResult.hasMoreTitleMatched = it }) {
            val members = ArrayList<ChatItem>()
            memberSearch.search(key, collector(memberSearch, members, { searchResult.hasMoreMemberMatched = it }) {
                // A newer search or a stop changes keyword, and then this older result is dropped.
                // For example, search("a") and then search("ab") discards the results for "a".
                if (this.keyword == key) {
                    callback?.onSearchConversations(key, titles, members)
                }
            })
        })
    }

    fun searchMoreTitles() {
        val found = ArrayList<ChatItem>()
        // Sends only the next page's matches, with the flag updated by that page.
        titleSearch.searchMore(collector(titleSearch, found, { searchResult.hasMoreTitleMatched = it }) {
            callback?.onLoadMoreTitleMatches(found, searchResult.hasMoreTitleMatched)
        })
    }

    fun searchMoreMembers() {
        val found = ArrayList<ChatItem>()
        memberSearch.searchMore(collector(memberSearch, found, { searchResult.hasMoreMemberMatched = it }) {
            callback?.onLoadMoreMemberMatches(found, searchResult.hasMoreMemberMatched)
        })
    }

    fun stopSearching() {
        titleSearch.reset()
        memberSearch.reset()
        // onStopSearching fires only if a search was actually running.
        val wasSearching = isSearching
        keyword = ""
        if (wasSearching) {
            callback?.onStopSearching()
        }
    }

    /** Gathers a page of matches as chat items; then runs done (on errors too, with what it has). */
    private fun collector(manager: ChatSearchManager, into: MutableList<ChatItem>, hasMore: (Boolean) -> Unit, done: () -> Unit): ItemFilter =
        object : ItemFilter {
            override fun accept(items: List<ListItems.ListItem>): Boolean {
                for (item in items) {
                    // Each match becomes a ChatItem through toChatItem, in page order.
                    into += toChatItem(item.boardId())
                }
                // One page of results at a time.
                return false
            }

            override fun onCompleted(result: Void?) {
                hasMore(manager.hasMore())
                done()
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.d("ChatDataProvider", "search error: {} {}", errorCode, message)
                // An error counts as no more pages, and the partial list is still delivered.
                hasMore(false)
                done()
            }
        }

    private fun toChatItem(boardId: String): ChatItem {
        // A chat already held is reused, so the search shows the same object as the timeline.
        val held = chatWrappers.firstOrNull { it.binderId == boardId }
        if (held != null) {
            return held
        }
        // Otherwise the conversation manager's binder is used, or a new one built from the current
        // user id and the board id, marked as not local.
        val binder = MepCoreManager.getInstance().conversationManager.getBinderById(boardId)
            ?: UserBinder(AppContext.getInstance().currentUser().userId, boardId)
        return ChatItem.create(binder, isLocal = false)
    }
}
