/*
 * Turns a user binder's meet state into an integer status from its ended flag, RSVP value,
 * ownership, started flag, live-session check and scheduled time window.
 */
package app.placeholder

import app.model2.UserBinder
import com.belrazo.binder.ui.meet.MeetManager

/** Maps the meet state of [userBinder] to a status code. */
fun resolveBinderState(userBinder: UserBinder): Int {
    if (userBinder.isMeetEnded) {
        return 0
    }
    val rsvpStatus = userBinder.rsvpStatus
    if (rsvpStatus == 20) {
        return 0
    }
    // pending is 1 only for a non-owner whose status is 10 and whose RSVP is 0.
    val pending = if (!userBinder.isOwner && userBinder.status == 10 && rsvpStatus == 0) 1 else 0
    if (userBinder.isMeetStarted) {
        // A valid session outranks host-joined, and both outrank pending.
        if (MeetManager.isMeetSessionValid(userBinder.meetSessionKey)) {
            return 2
        } else if (userBinder.isHostJoined) {
            return 3
        }

        return if (pending != 0) {
            1
        } else {
            0
        }
    } else {
        val currentTimeMillis = System.currentTimeMillis()
        val now = currentTimeMillis
        if (userBinder.scheduledEndTime < now) {
            return 0
        }

        // This check comes before the start-time check, so a pending non-owner whose start time
        // has passed gets 1, not 3.
        if (pending != 0) {
            return 1
        }

        if (userBinder.scheduledStartTime <= now) {
            return if (userBinder.isOwner) 4 else 3
        }

        return 0
    }
}
