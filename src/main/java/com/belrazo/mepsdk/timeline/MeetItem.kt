package com.belrazo.mepsdk.timeline

import app.model2.UserBinder

/**
 * A meeting shown above the timeline's chats. getType: 0 compact row, 1 detail row, 2 event row.
 * snoozedUntil hides it until that time.
 */
class MeetItem(val binder: UserBinder) {
    var snoozedUntil: Long = 0L

    fun getItemId(): String = binder.itemId ?: ""

    fun getMeetId(): String = binder.boardId ?: ""

    fun getMeet(): UserBinder = binder

    fun getType(): Int = when {
        isInProgress() -> 1
        binder.isMeet -> 0
        else -> 2
    }

    fun getTitle(): String = binder.displayName ?: ""

    fun getDetail(): String = binder.meetAgenda ?: ""

    fun getStartTime(): Long = binder.scheduledStartTime

    fun getEndTime(): Long = binder.scheduledEndTime

    fun getTimestamp(): Long = binder.updatedTime

    fun isInProgress(): Boolean = binder.isMeetStarted && !binder.isMeetEnded

    fun isOwner(): Boolean = binder.isOwner

    fun isOrganizer(): Boolean = binder.isOwner

    override fun toString(): String = "MeetItem(${getMeetId()})"
}
