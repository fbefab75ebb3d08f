package com.belrazo.mepsdk.timeline

/** The order of the timeline's chats: DEFAULT puts the most recently active first. */
enum class SortOrder {
    DEFAULT
}
