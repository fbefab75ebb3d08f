/*
 * Holds the flat search results for one filter and keyword: chats matched by title and chats
 * matched by member, each with its own more-results flag.
 */
package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatItem

/**
 * The search results for non-grouping mode
 */
internal class ChatSearchResult(
    filterData: ChatFilter,
    searchKey: String,
    updateBy: UpdateSource,
    val chats: List<ChatItem>,
    val hasMoreTitleMatched: Boolean,
    val memberMatchedChats: List<ChatItem>,
    val hasMoreMemberMatched: Boolean,
    val isLoadMore: Boolean
) : SearchResultBase(filterData, searchKey, updateBy) {

    /**
     * Counts as empty only when neither list holds a chat.
     */
    override fun isEmpty() = chats.isEmpty() && memberMatchedChats.isEmpty()
}
