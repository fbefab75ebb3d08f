/*
 * Groups chats by team. The key is the team id, or the fixed "Non_Client_Group" key for the
 * non-client group.
 */
package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatItem

internal class TeamChatGroup(
    name: String,
    chats: List<ChatItem>,
    expanded: Boolean,
    val teamId: String,
    val isNonClientGroup: Boolean,
) : ChatGroup(
    name,
    chats,
    expanded,
    if (isNonClientGroup) {
        "Non_Client_Group"
    } else {
        teamId
    }
) {
    override fun isNonClient(): Boolean {
        return isNonClientGroup
    }
}
