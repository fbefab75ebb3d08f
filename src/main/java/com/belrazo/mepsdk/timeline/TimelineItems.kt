package com.belrazo.mepsdk.timeline

/** The conversations of the timeline, as the project screen reads them. */
object TimelineItems {
    val items: List<ChatItem>
        get() = ChatRepository.allChats()
}
