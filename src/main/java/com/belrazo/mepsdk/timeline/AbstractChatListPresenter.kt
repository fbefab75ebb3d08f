/*
 * Keeps the chats known to a timeline list in memory and re-renders the list when data-provider
 * callbacks change them. Three maps keyed by binderId are kept: every loaded chat, plus the
 * title-matched and member-matched results of the current search. Each callback updates these maps
 * first, may add or reset flags on searchState, and then calls notifyDataChanged so the subclass
 * can rebuild its view from getVisibleChats and filterSection. While a search is running, created
 * and updated chats are stored but trigger no redraw; search results and stopping the search
 * always redraw.
 */
package com.belrazo.mepsdk.timeline

import app.chatsearch.ChatFilter
import app.chatsearch.ChatGroup

abstract class AbstractChatListPresenter(
    listener: TimelineListener?,
    provider: ChatDataProvider,
) : TimelinePresenter2(listener, provider) {
    /**
     * Holds every loaded chat by binderId, so a later create or update with the same id replaces
     * the earlier wrapper.
     */
    private val binderChats = mutableMapOf<String, ChatWrapper>()
    private val titleMatchedChats = mutableMapOf<String, ChatWrapper>()
    private val memberMatchedChats = mutableMapOf<String, ChatWrapper>()

    abstract fun notifyDataChanged()

    protected val binderChatMap: Map<String, ChatWrapper> get() = binderChats

    protected val memberMatchedChatMap: Map<String, ChatWrapper> get() = memberMatchedChats

    /**
     * Gives the extension below a plain method name for callers that cannot use Kotlin extension
     * syntax.
     */
    @JvmName("filterChats")
    protected fun filterSection(chats: Collection<ChatWrapper>, sectionName: String): List<ChatWrapper> = chats.filterSection(sectionName)

    // While searching, sections other than the one named after the keyword keep only matched chats.
    protected fun Collection<ChatWrapper>.filterSection(sectionName: String): List<ChatWrapper> =
        if (!provider.isSearching || sectionName.equals(provider.keyword, ignoreCase = true)) {
            this.toList()
        } else {
            this.filter { it.binderId in titleMatchedChats || it.binderId in memberMatchedChats }
        }

    /**
     * Member-matched chats are added only if binderChats lacks their id, so no chat appears twice,
     * and the result is narrowed by the current filterData.
     */
    protected fun getVisibleChats(includeSearchedResult: Boolean = true): List<ChatWrapper> {
        val allChats =
            buildList<ChatWrapper> {
                addAll(binderChats.values)
                if (includeSearchedResult && provider.isSearching) {
                    addAll(memberMatchedChats.values.filter { !binderChats.contains(it.binderId) })
                }
            }
        return allChats.filter { TimelinePresenter2.matchesFilter(it, filterData) }
    }

    override fun onChatsCreated(chatWrappers: Collection<ChatWrapper>) {
        // An empty batch returns before anything is stored or flagged.
        if (chatWrappers.isEmpty()) return
        chatWrappers.forEach {
            binderChats[it.binderId] = it
        }

        if (provider.isSearching) return
        // The redraw is skipped when none of the new chats passes the current filter, since the
        // visible list would not change.
        val hasVisibleChanges = chatWrappers.any { TimelinePresenter2.matchesFilter(it, filterData) }
        if (hasVisibleChanges) {
            searchState.addFlags(4)
            notifyDataChanged()
        }
    }

    /**
     * Unlike creation, an update redraws even when no updated chat passes the filter.
     */
    override fun onChatsUpdated(chatWrappers: Collection<ChatWrapper>) {
        for (chatWrapper in chatWrappers) {
            val chatId = chatWrapper.binderId
            binderChats[chatId] = chatWrapper
        }
        if (provider.isSearching) return

        searchState.addFlags(8)
        notifyDataChanged()
    }

    /**
     * A full load replaces the whole map and resets searchState to no flags, dropping any flags
     * left by earlier incremental changes.
     */
    override fun onChatsLoaded(chatWrappers: Collection<ChatWrapper>) {
        binderChats.clear()
        chatWrappers.forEach {
            binderChats[it.binderId] = it
        }
        searchState.setFlags(0)
        notifyDataChanged()
    }

    override fun onSearchConversations(
        keyword: String,
        titleMatched: List<ChatWrapper>,
        memberMatched: List<ChatWrapper>,
    ) {
        // Both result maps are rebuilt from scratch; if a list holds two wrappers with the same
        // binderId, the later one wins.
        super.onSearchConversations(keyword, titleMatched, memberMatched)
        titleMatchedChats.clear()
        memberMatchedChats.clear()
        titleMatched.forEach { titleMatchedChats[it.binderId] = it }
        memberMatched.forEach { memberMatchedChats[it.binderId] = it }
        notifyDataChanged()
    }

    override fun applyFilter(filter: ChatFilter) {
        super.applyFilter(filter)
        notifyDataChanged()
    }

    override fun onChatsDeleted(chatWrappers: Collection<ChatWrapper>) {
        // The filter also removes entries as it runs, so only ids that were actually present
        // count, and deleting unknown chats causes no redraw.
        val removed = chatWrappers.filter { binderChats.remove(it.binderId) != null }
        if (removed.isEmpty()) return
        searchState.addFlags(12)
        notifyDataChanged()
    }

    override fun onStopSearching() {
        super.onStopSearching()
        titleMatchedChats.clear()
        // matchedMembers is cleared on each wrapper before the map is emptied, because the same
        // wrapper object may still be listed elsewhere.
        memberMatchedChats.forEach {
            it.value.matchedMembers = emptyList()
        }
        memberMatchedChats.clear()
        notifyDataChanged()
    }

    companion object {
        private val chatComparator: Comparator<ChatGroup> = Comparator { first, second -> compareSections(first, second) }

        /**
         * The property and the function below both return the same shared comparator instance.
         */
        val groupComparator: Comparator<ChatGroup>
            get() = chatComparator

        fun groupComparator(): Comparator<ChatGroup> = chatComparator

        // Orders sections by their most recently updated chat; the same chat falls back to the section name.
        private fun compareSections(
            first: ChatGroup,
            second: ChatGroup,
        ): Int {
            // maxBy throws on an empty list, so every group compared here must hold at least one
            // chat.
            val maxChat1 = first.chats.maxBy { it.updatedTime }
            val maxChat2 = second.chats.maxBy { it.updatedTime }

            return if (maxChat1.binderId != maxChat2.binderId) {
ChatWrapperSource.defaultComparator.compare(maxChat1, maxChat2)
            } else {
                if (first.name != second.name) {
                    first.name.compareTo(second.name, ignoreCase = true)
                } else {
                    -1
                }
            }
        }
    }
}
