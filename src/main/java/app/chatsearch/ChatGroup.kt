package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatItem

/**
 * The key defaults to the name; subclasses pass an id instead. Only the expanded state can change.
 */
open class ChatGroup(
    val name: String,
    val chats: List<ChatItem>,
    private var expanded: Boolean,
    val key: String = name,
) {
    fun isExpanded(): Boolean {
        return expanded
    }

    open fun isNonClient(): Boolean {
        return false
    }

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }
}
