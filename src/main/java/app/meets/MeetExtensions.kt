/*
 * Extension helpers read a UserBinder's meet start time through BinderUtil, to test it against a
 * given day or wrap it in a Calendar.
 */
package app.meets

import app.model2.UserBinder
import app.util2.BinderUtil
import app.util2.DateFormatter
import java.util.Calendar

fun UserBinder.isOnDay(dayInMillis: Long): Boolean {
    return DateFormatter.isSameDay(BinderUtil.getMeetStartTime(this), dayInMillis)
}

fun UserBinder.toCalendar(): Calendar {
    return Calendar.getInstance().apply {
        timeInMillis = BinderUtil.getMeetStartTime(this@toCalendar)
    }
}
