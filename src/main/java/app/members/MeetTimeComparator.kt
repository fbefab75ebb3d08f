/*
 * Orders binders by ascending BinderUtil.getMeetSortTime, earliest first.
 */
package app.members

import app.model2.UserBinder as Binder2
import app.util2.BinderUtil

class MeetTimeComparator : Comparator<Binder2> {
    override fun compare(lhs: Binder2, rhs: Binder2): Int {
        val time1: Long = BinderUtil.getMeetSortTime(lhs)
        val time2: Long = BinderUtil.getMeetSortTime(rhs)
        return if (time1 == time2) {
            0
        } else {
            // Only the sign of the difference is used, e.g. times 5000 and 2000 give 1.
            if (time1 - time2 > 0) 1 else -1
        }
    }
}
