/*
 * Base for timeline presenters: it holds the listener, the data provider, the current ChatFilter
 * and a search-state cursor. Search callbacks from the provider and filter changes set the cursor
 * to 0, 1 or 2. The companion offers the filter test and the pinned-first bucketing helper used
 * when grouping chats.
 */
package com.belrazo.mepsdk.timeline

import app.chatsearch.ChatFilter
import app.chatsearch.UpdateSource
import app.util2.BinderUtil
import com.belrazo.util.Log
import java.util.TreeSet

/**
 * filterData is shared mutable state; applyFilter writes into it instead of replacing it.
 */
abstract class TimelinePresenter2(listener: TimelineListener?, protected val provider: ChatDataProvider, protected val filterData: ChatFilter = ChatFilter()) : ChatDataProvider.SearchCallback {
    protected var listener: TimelineListener? = listener
        private set
    /**
     * The cursor is set to 2 during any search callback, to 1 when filters are applied or a search
     * ends with filters, and to 0 when nothing is filtered and no search is active.
     */
    protected val searchState = UpdateSource()

    override fun onStopSearching() {
        if (filterData.isReset) {
            // It is in searching and no filters applied
            Log.d(TAG, "conversations: stop searching")
            searchState.resetCursor(0)
        } else {
            // It is in searching with filters applied
            Log.d(TAG, "conversations: stop searching with filtered results")
            searchState.resetCursor(1)
        }
    }

    override fun onSearchConversations(keyword: String, titleMatched: List<ChatItem>, memberMatched: List<ChatItem>) {
        Log.d(TAG, "conversations: start searching")
        searchState.resetCursor(2)
    }

    override fun onLoadMoreMemberMatches(memberMatched: List<ChatItem>, hasMore: Boolean) {
        Log.d(TAG, "conversations: start searching more member")
        searchState.resetCursor(2)
    }

    override fun onLoadMoreTitleMatches(titleMatched: List<ChatItem>, hasMore: Boolean) {
        Log.d(TAG, "conversations: start searching more title")
        searchState.resetCursor(2)
    }

    /**
     * Copies six flags into filterData, then sets the cursor from the passed filter and the
     * provider's search state.
     */
    open fun applyFilter(filter: ChatFilter) {
        filterData.unreadOnly = filter.unreadOnly
        filterData.showDirectChats = filter.showDirectChats
        filterData.showGroupChats = filter.showGroupChats
        filterData.showWorkspaces = filter.showWorkspaces
        filterData.showExternal = filter.showExternal
        filterData.showFlows = filter.showFlows

        // isReset is read from the incoming filter, not from filterData; for example, a reset
        // filter while searching gives cursor 1, and while not searching it gives 0.
        if (filter.isReset) {
            if (provider.isSearching) {
                Log.d(TAG, "conversations: reset filters with searched results")
                searchState.resetCursor(1)
            } else {
                Log.d(TAG, "conversations: reset filters")
                searchState.resetCursor(0)
            }
        } else {
            Log.d(TAG, "conversations: apply filters")
            searchState.resetCursor(1)
        }
    }

    /**
     * After this, calls through the nullable listener are skipped, so results built later reach no
     * one.
     */
    fun detachListener() {
        listener = null
    }

    companion object {
        private val TAG = TimelinePresenter::class.java.simpleName

        /**
         * Returns false on the first rule a chat breaks, and true otherwise.
         */
        fun matchesFilter(chatWrapper: ChatItem, filter: ChatFilter): Boolean {
            // Unread-only keeps only chats with a positive unread count.
            if (filter.unreadOnly && chatWrapper.unreadCount <= 0) {
                return false
            }
            // With both the direct and group flags off, chat kind is not checked; with only direct
            // on, a group chat is rejected.
            if (filter.showDirectChats || filter.showGroupChats) {
                if (!filter.showDirectChats && chatWrapper.isDirectChat) {
                    return false
                }
                if (!filter.showGroupChats && !chatWrapper.isDirectChat) {
                    return false
                }
            }
            // Type rules apply only when supported and when at least one type flag is on; a flow
            // chat is rejected when flows are off, even if workspaces are on.
            if (filter.isTypeFilterSupported && (filter.showWorkspaces || filter.showFlows || filter.showExternal)) {
                if (!filter.showWorkspaces && chatWrapper.binder.isRegularBoard) {
                    return false
                }

                if (!filter.showFlows && chatWrapper.isFlow) {
                    return false
                }

                if (!filter.showExternal && chatWrapper.binder.isExternal) {
                    return false
                }
            }

            return true
        }

        /**
         * Creates the bucket on first use, so the map's insertion order follows the first chat
         * seen for each key; a chat the comparator finds equal to one already present is not
         * added.
         */
        fun addChatToMap(map: MutableMap<String, TreeSet<ChatItem>>, key: String, chat: ChatItem) {
            var chats: TreeSet<ChatItem>? = map[key]
            if (chats == null) {
                chats = TreeSet<ChatItem>(ChatWrapperSource.pinnedFirstComparator)
                map[key] = chats
            }
            chats.add(chat)
        }
    }
}
