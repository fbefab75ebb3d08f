package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatItem

/** A chat row was tapped. */
fun interface ChatListener {
    fun onChatClicked(item: ChatItem)
}
