/*
 * Listener told when a chat item is selected or unselected; both calls accept null.
 */
package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatItem

interface ChatSelectionListener {
    fun onChatSelected(chatItem: ChatItem?)
    fun onChatUnselected(chatItem: ChatItem?)
}
