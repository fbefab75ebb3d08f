/*
 * Publishes one of two views to the listener: the whole provider chat list, filtered by
 * filterData, when not searching, or the keyword title and member matches when searching. Search
 * pages are collected in titleMatches and memberMatches, so a filter change can republish
 * everything loaded so far, while load-more callbacks publish only the new page. Create, update
 * and delete events are ignored during a search.
 */
package com.belrazo.mepsdk.timeline

import app.chatsearch.ChatFilter
import app.chatsearch.ChatSearchResult

class SearchResultsPresenter(listener: TimelineListener?, provider: ChatDataProvider) :
    TimelinePresenter2(listener, provider) {
    // holds all loaded binders matching searching keyword
    private val titleMatches = ArrayList<ChatItem>()
    private val memberMatches = ArrayList<ChatItem>()

    /**
     * baseData is true only when called from onItemsLoaded. The result carries an empty keyword
     * and an empty member-match list.
     */
    private fun publishChats(baseData: Boolean) {
        val filtered: MutableList<ChatItem> = ArrayList()
        for (binderWrapper in provider.chatWrappers) {
            if (matchesFilter(
                    binderWrapper,
                    filterData
                )
            ) {
                filtered.add(binderWrapper)
            }
        }

        listener?.onModeDataUpdated(
            ChatSearchResult(
                filterData,
                "",
                searchState,
                filtered,
                true,
                emptyList(),
                true,
                false
            ), baseData
        )
    }

    private fun publishSearchResults(
        titleMatched: List<ChatItem>,
        memberMatched: List<ChatItem>,
        isFirstPage: Boolean
    ) {
        // Filtering runs on each publish, so the collected matches stay unfiltered and a later
        // filter change can bring back items hidden now.
        if (listener != null) {
            val keyword = provider.keyword

            // filter the search result list by filterData
            val filteredTitleMatched = titleMatched.filter { matchesFilter(it, filterData) }
            val moreTitleMatched = provider.searchResult.hasMoreTitleMatched
            // filter the search result list by filterData
            val filteredMemberMatched = memberMatched.filter { matchesFilter(it, filterData) }
            val moreMemberMatched = provider.searchResult.hasMoreMemberMatched

            // The last argument is true for load-more pages and false when the lists form the
            // whole first page.
            listener!!.onModeDataUpdated(
                ChatSearchResult(
                    filterData,
                    keyword,
                    searchState,
                    filteredTitleMatched,
                    moreTitleMatched,
                    filteredMemberMatched,
                    moreMemberMatched,
                    !isFirstPage
                )
            )
        }
    }

    override fun onItemsCreated(chatWrappers: MutableCollection<ChatItem>) {
        if (provider.isSearching) {
            return
        }

        // Each kind of event sets its own count on searchState before publishing.
        searchState.setCount(4)
        publishChats(false)
    }

    override fun onItemsUpdated(chatWrappers: MutableCollection<ChatItem>) {
        if (provider.isSearching) {
            return
        }

        searchState.setCount(8)
        publishChats(false)
    }

    /**
     * There is no isSearching check here, so a load resets the cursor to 0 and replaces the view
     * with the full chat list, even during a search.
     */
    override fun onItemsLoaded(chatWrappers: MutableCollection<ChatItem>) {
        searchState.resetCursor(0)
        publishChats(true)
    }

    override fun onItemsDeleted(chatWrappers: MutableCollection<ChatItem>) {
        if (provider.isSearching) {
            return
        }

        searchState.setCount(12)
        publishChats(false)
    }

    override fun onSearchConversations(
        keyword: String,
        titleMatched: List<ChatItem>,
        memberMatched: List<ChatItem>
    ) {
        super.onSearchConversations(keyword, titleMatched, memberMatched)

        // A new search replaces any earlier matches rather than adding to them.
        titleMatches.clear()
        memberMatches.clear()
        titleMatches.addAll(titleMatched)
        memberMatches.addAll(memberMatched)

        publishSearchResults(titleMatches, memberMatches, true)
    }

    override fun onLoadMoreTitleMatches(
        titleMatched: List<ChatItem>,
        hasMore: Boolean
    ) {
        super.onLoadMoreTitleMatches(titleMatched, hasMore)
        titleMatches.addAll(titleMatched)
        // Only the new page is published, with no member matches, while the collected list keeps
        // every page for applyFilter.
        publishSearchResults(titleMatched, emptyList(), false)
    }

    override fun onLoadMoreMemberMatches(memberMatched: List<ChatItem>, hasMore: Boolean) {
        super.onLoadMoreMemberMatches(memberMatched, hasMore)
        memberMatches.addAll(memberMatched)
        publishSearchResults(emptyList(), memberMatched, false)
    }

    override fun applyFilter(filter: ChatFilter) {
        super.applyFilter(filter)

        if (provider.isSearching) {
            // While searching, all collected matches are republished as a first page under the new
            // filter.
            publishSearchResults(titleMatches, memberMatches, true)
        } else {
            publishChats(false)
        }
    }

    override fun onStopSearching() {
        super.onStopSearching()

        titleMatches.clear()

        // Each member match has its matched members cleared before the list is emptied, so these
        // ChatItems no longer carry the ended search's matches when the full list is shown.
        memberMatches.forEach {
            it.setMatchedMembers(emptyList())
        }

        memberMatches.clear()

        publishChats(false)
    }
}
