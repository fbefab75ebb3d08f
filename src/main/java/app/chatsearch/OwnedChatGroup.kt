/*
 * Chat group tied to an owning user, passing no explicit label to ChatGroup.
 */
package app.chatsearch

import app.model2.User
import com.belrazo.mepsdk.timeline.ChatItem

class OwnedChatGroup(name: String, chats: List<ChatItem>, expanded: Boolean, val owner: User) : ChatGroup(name, chats, expanded)
