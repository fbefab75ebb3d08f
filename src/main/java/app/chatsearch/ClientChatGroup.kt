/*
 * Groups chats under one client. Its key is the client's user id, or the fixed "Non_Client" key
 * for chats without a client.
 */
package app.chatsearch

import app.model2.User
import com.belrazo.mepsdk.timeline.ChatItem

internal class ClientChatGroup(
    name: String,
    chats: List<ChatItem>,
    expanded: Boolean,
    private val client: User,
    isNonClient: Boolean,
) : ChatGroup(
    name,
    chats,
    expanded,
    if (isNonClient) {
        "Non_Client"
    } else {
        client.userId
    }
) {
    val nonClient: Boolean = isNonClient

    // Reports the constructor flag instead of the base class's constant false.
    override fun isNonClient(): Boolean {
        return nonClient
    }
}
