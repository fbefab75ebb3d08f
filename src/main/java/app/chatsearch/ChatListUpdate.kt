/*
 * Carries a chat list and whether it replaces the whole list.
 */
package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatItem

class ChatListUpdate(
    val chats: List<ChatItem>,
    val isFullUpdate: Boolean = true,
    private val isSearching: Boolean = false
)
