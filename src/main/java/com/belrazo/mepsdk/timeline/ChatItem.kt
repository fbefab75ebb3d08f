package com.belrazo.mepsdk.timeline

import app.model2.Board
import app.model2.BoardUser
import app.model2.User
import app.model2.UserBinder

/** The timeline's older name for a chat row. */
typealias ChatWrapper = ChatItem

/**
 * One chat of the timeline: a user binder with what the chat list sorts, groups and filters it by.
 * isLocal marks items built from binders already held on the device.
 */
class ChatItem private constructor(val binder: UserBinder, val isLocal: Boolean) {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun create(binder: UserBinder, isLocal: Boolean = false): ChatItem = ChatItem(binder, isLocal)
    }

    /** The chat's board, with its members, teams and owner. */
    val board: Board
        get() = binder.innerBoard

    val binderId: String
        get() = binder.boardId ?: ""

    val itemId: String
        get() = binder.itemId ?: ""

    /** A chat with one other person. */
    val isDirectChat: Boolean
        get() = binder.isRelation || (binder.isConversation && board.users.size <= 2)

    val isGroupChat: Boolean
        get() = binder.isConversation && !isDirectChat

    val isFlow: Boolean
        get() = binder.workflow != null

    val isPinned: Boolean
        get() = binder.isFavorite

    val unreadCount: Int
        get() = binder.feedUnreadCount

    /** Chats with unread messages rank first. */
    val priority: Int
        get() = if (unreadCount > 0) 1 else 0

    val updatedTime: Long
        get() = maxOf(binder.updatedTime, binder.lastFeedTimestamp)

    /** 100 overdue, 200 in progress, 300 completed, 400 no status (flows only have one). */
    val statusCategory: Int
        get() {
            val workflow = binder.workflow ?: return 400
            // Status 20 is a completed flow.
            return when {
                workflow.status == 20 -> 300
                binder.isInactive -> 100
                else -> 200
            }
        }

    /** Members matched by the last member search. */
    var matchedMembers: List<User> = emptyList()
        @JvmName("assignMatchedMembers") set

    fun setMatchedMembers(members: List<User>) {
        matchedMembers = members
    }

    /** The members who are clients (not internal users) and still in the chat. */
    val clientMembers: List<User>
        get() = board.users.filter { !it.isInternalUser && !it.isBoardUserDeleted && !it.isGroupType }

    /** Team ids of the chat's teams. */
    val teamIds: List<String>
        get() = board.teams.map { it.id }

    /** Each client member's id mapped to the ids of the client's teams. */
    val client2Teams: Map<String, Set<String>>
        get() = clientMembers.associate { it.userId to ((it as? BoardUser)?.teams ?: emptyList<String>()).toSet() }

    fun isInTeam(teamId: String): Boolean = board.teams.any { it.id == teamId && !it.isBoardUserDeleted }

    fun nameForTeam(teamId: String): String? = board.teams.firstOrNull { it.id == teamId }?.teamName

    fun clientFor(userId: String): User? = clientMembers.firstOrNull { it.userId == userId }

    fun matches(userBinder: UserBinder): Boolean = binderId == (userBinder.boardId ?: "")

    override fun toString(): String = "ChatItem(binderId=$binderId)"
}
