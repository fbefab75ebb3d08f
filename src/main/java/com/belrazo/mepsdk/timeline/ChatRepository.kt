package com.belrazo.mepsdk.timeline

import app.workspace.MepCoreManager

/** The chats the signed-in user holds on the device. */
object ChatRepository {
    @JvmStatic
    fun allChats(): List<ChatItem> = MepCoreManager.getInstance().conversationManager.map { ChatItem.create(it, isLocal = true) }
}
