package binder.members

import app.model2.User

/** Helpers for the member avatars of a flow's cover (FlowCoverFragment). */
object MembersHelper {
    /**
     * How many blank placeholder avatars stand for the participants past the first row: one for
     * each of [overflow], never more than the [limit] of people counted.
     */
    @JvmStatic
    fun placeholderCount(overflow: List<User>, limit: Int): Int = minOf(overflow.size, maxOf(limit, 0))
}
