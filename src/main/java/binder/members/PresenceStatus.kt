package binder.members

import app.model2.BoardUser

/**
 * The members screen's split of the chat's people: those assigned in the workflow (members) and
 * the others, with their counts. Presence updates are applied to these same objects.
 */
class PresenceStatus(
    val members: List<BoardUser>,
    val memberCount: Int,
    val nonMembers: List<BoardUser>,
    val nonMemberCount: Int
)
