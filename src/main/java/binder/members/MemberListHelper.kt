package binder.members

import app.model2.BoardUser

/** Helpers of the member lists. */
object MemberListHelper {
    /** A copy the caller can keep: later changes to the source list do not reach it. */
    @JvmStatic
    fun copyOf(members: List<BoardUser>): List<BoardUser> = ArrayList(members)
}
