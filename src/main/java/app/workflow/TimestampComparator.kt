/*
 * Orders Binder2 items by time, ascending. Each item uses meetStartTime when it is positive and
 * scheduledStartTime otherwise.
 */
package app.workflow

import app.model2.Binder2

object TimestampComparator : (Binder2, Binder2) -> Int {
    override fun invoke(first: Binder2, second: Binder2): Int {
        // Example: meetStartTime 0 with scheduled 500 sorts before meetStartTime 800.
        val time1 = if (first.meetStartTime > 0) first.meetStartTime else first.scheduledStartTime
        val time2 = if (second.meetStartTime > 0) second.meetStartTime else second.scheduledStartTime
        return when {
            time1 == time2 -> 0
            time1 > time2 -> 1
            else -> -1
        }
    }
}
