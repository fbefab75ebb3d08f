package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatItem

/**
 * The key defaults to the name; subclasses pass an id instead. Only the expanded state can change.
 */
open class ChatGroup(
    val name: String,
    val chats: List<ChatItem>,
    expanded: Boolean,
    val key: String = name,
) {
    var isExpanded: Boolean = expanded

    /** Some chat of the group has unread messages. */
    val isHighlighted: Boolean
        get() = chats.any { it.unreadCount > 0 }

    open fun isNonClient(): Boolean {
        return false
    }

}
