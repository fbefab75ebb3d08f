/*
 * Regroups the visible chats by client member each time notifyDataChanged runs. A chat is added
 * once under every client in it, so one chat can appear in several groups. Chats with no client
 * members go under the non-client key instead. Each group is named, passed through filterSection,
 * dropped if empty, sorted with groupComparator and published keyed by its key.
 */
package com.belrazo.mepsdk.timeline

import app.chatsearch.ClientChatGroup
import app.chatsearch.GroupedSearchResult
import app.model2.User
import app.util2.DisplayNameUtils
import java.util.TreeSet

/**
 * Presenter for showing all chats matching search criteria grouped by client member and search hits
 */
class MemberGroupedChatsPresenter(
    listener: TimelineListener?,
    provider: ChatDataProvider,
    private val nonClientSectionName: String
) :
    AbstractChatListPresenter(listener, provider) {

    companion object {
        const val nonClientMemberKey = "\t\rNon-Client"
    }

    /**
     * Reset data with grouping by client member
     */
    override fun notifyDataChanged() {
        // client member ID to chats map
        val members = mutableMapOf<String, TreeSet<ChatItem>>()

        for (wrapper in getVisibleChats()) {
            if (wrapper.clientMembers.isEmpty()) {
                // None of client members in chat, group by non-client
                addChatToMap(members, nonClientMemberKey, wrapper)
            } else {
                wrapper.clientMembers.forEach { client ->
                    addChatToMap(members, client.userId, wrapper)
                }
            }
        }

        val isFiltering = provider.isSearching
        val groups = TreeSet<ClientChatGroup>(groupComparator)
        // The non-client bucket is told apart only by its key string, which is compared with the
        // map key of each group.
        members.forEach { (rc, chats) ->
            val isNonClient = rc == nonClientMemberKey
            // The client is looked up from the group's first chat. When clientFor gives null, the
            // section is named nonClientSectionName and an empty User is passed to the group.
            val client = chats.first().clientFor(rc)
            val groupName = client?.let { DisplayNameUtils.getFullName(it) } ?: nonClientSectionName
            val filteredGroup = filterSection(chats, groupName)
            if (filteredGroup.isNotEmpty()) {
                groups += ClientChatGroup(
                    groupName,
                    filteredGroup,
                    isFiltering,
                    client ?: User(),
                    isNonClient,
                )
            }
        }
        listener?.onModeDataUpdated(
            GroupedSearchResult(
                filterData,
                provider.keyword,
                searchState,
                LinkedHashMap(groups.associateBy { it.key })
            )
        )
    }
}
