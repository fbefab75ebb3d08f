/*
 * Chat group keyed by a status code, labelled with that code as text, so 404 gives "404".
 */
package app.chatsearch

import com.belrazo.mepsdk.timeline.ChatItem

class HttpStatusChatGroup(name: String, chats: List<ChatItem>, expanded: Boolean, val status: Int) : ChatGroup(name, chats, expanded, status.toString()) {
    // 400 marks the non-client group
    override fun isNonClient(): Boolean {
        return status == 400
    }
}
