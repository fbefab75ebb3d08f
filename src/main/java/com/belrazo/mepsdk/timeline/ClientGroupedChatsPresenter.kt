/*
 * Rebuilds the team-grouped chat view from the visible chats each time notifyDataChanged runs. A
 * chat joins a team group if it is itself in that team, or if it contains a client whose team list
 * includes that team, so one chat can sit in several groups. Chats that end up in no team fall
 * into the non-client bucket. Groups are named, passed through filterSection, sorted with
 * groupComparator and sent to the listener keyed by their key, in that sorted order.
 */
package com.belrazo.mepsdk.timeline

import androidx.collection.ArraySet
import app.chatsearch.GroupedSearchResult
import app.chatsearch.TeamChatGroup
import java.util.TreeSet

/**
 * Presenter for showing chats grouped by client teams and non-client team
 */
class ClientGroupedChatsPresenter(
    listener: TimelineListener?,
    provider: ChatDataProvider,
    private val nonClientGroupSectionName: String
) :
    AbstractChatListPresenter(listener, provider) {

    companion object {
        const val nonClientTeamKey = "\t\rNon-Client-Group"
    }

    /**
     * Reset data by grouping chats by client team
     */
    override fun notifyDataChanged() {
        // Keyed by client ID; only the first chat that lists a client supplies that client's team
        // set.
        val orphanTeams = mutableMapOf<String, Set<String>>()
        val teamToClients = mutableMapOf<String, ArraySet<String>>()
        // Despite the name, this maps each client ID to the IDs of the chats containing that
        // client.
        val clientToTeams = mutableMapOf<String, ArraySet<String>>()
        val teamToChats = mutableMapOf<String, ArraySet<String>>()
        val chatByTeam = mutableMapOf<String, TreeSet<ChatItem>>()
        val nonClientTeamChats = mutableMapOf<String, ChatItem>()

        for (wrapper in getVisibleChats()) {
            // Every chat starts as non-client and is taken out below once it lands in some team.
            nonClientTeamChats[wrapper.binderId] = wrapper
            val orphanMembers = mutableSetOf<String>()
            // Get client ID to team ID mappings and populate them to our map
            wrapper.client2Teams.forEach { (clientId, clientTeams) ->
                // New records
                if (!orphanTeams.containsKey(clientId)) {
                    orphanTeams[clientId] = clientTeams
                    orphanMembers.addAll(clientTeams)
                }
                clientToTeams.getOrPut(clientId) { ArraySet() }.add(wrapper.binderId)
            }

            wrapper.teamIds.filter { wrapper.isInTeam(it) }.forEach {
                teamToChats.getOrPut(it) { ArraySet() }.add(wrapper.binderId)
            }
        }

        // Populate chats from team to members hierarchy
        orphanTeams.forEach { (clientId, teamIds) ->
            teamIds.forEach { teamId ->
                teamToClients.getOrPut(teamId) { ArraySet() }.add(clientId)
            }
        }

        // Example: chat A has client c1 with teams {t1}, and chat B is in t1 directly; t1 then
        // gets chats {B, A}. Teams left with no chats are not written into teamToChats.
        teamToClients.forEach { (teamId, clients) ->
            val chats = teamToChats[teamId] ?: ArraySet()
            clients.forEach { clientId ->
                clientToTeams[clientId]?.let { chatWithClient ->
                    chats.addAll(chatWithClient)
                }
            }
            if (chats.isNotEmpty()) {
                teamToChats[teamId] = chats
            }
        }

        teamToChats.forEach { (teamId, chats) ->
            chats.forEach { chatId ->
                (binderChatMap[chatId] ?: memberMatchedChatMap[chatId])?.let {
                    // IDs found in neither map are skipped, and those chats stay in the non-client
                    // bucket.
                    addChatToMap(chatByTeam, teamId, it)
                    nonClientTeamChats.remove(chatId)
                }
            }
        }

        // Add non-client chats to map
        nonClientTeamChats.values.forEach {
            addChatToMap(chatByTeam, nonClientTeamKey, it)
        }

        val isFiltering = provider.isSearching
        val groups = TreeSet<TeamChatGroup>(groupComparator)
        chatByTeam.forEach { (teamId, chats) ->
            val isNonClient = teamId == nonClientTeamKey

            // A team group whose chats give no name for that team is left out entirely.
            val groupName = if (!isNonClient) {
                chats.firstOrNull { it.nameForTeam(teamId) != null }?.nameForTeam(teamId)
            } else {
                nonClientGroupSectionName
            } ?: return@forEach

            // Groups that filter down to nothing are not published.
            val filteredGroup = filterSection(chats, groupName)
            if (filteredGroup.isNotEmpty()) {
                // The non-client group is created with an empty team ID.
                groups += TeamChatGroup(
                    groupName,
                    filteredGroup,
                    isFiltering,
                    if (isNonClient) "" else teamId,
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
