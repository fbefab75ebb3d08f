package binder.members

import app.model2.BoardUser

/**
 * Builds the fixed lists a PresenceStatus holds, so later changes to the working lists do not
 * reach a status that was already posted.
 */
object RoleSummary {
    @JvmStatic
    fun build(users: List<BoardUser>): List<BoardUser> = ArrayList(users)
}
