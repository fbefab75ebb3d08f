/*
 * Maps a meeting service type, given as a number or a service name, to its MeetComponent: 1 or
 * SERVICE_ZOOM gives the Zoom component, 2 or SERVICE_OFFLINE the offline one, and any other value
 * falls back to MeetOptionsComponent.
 */
package meet.component

import android.content.Context
import app.meet.schedule.MeetOptionsComponent
import app.meet.schedule.OfflineMeetComponent
import app.meet.schedule.ZoomMeetComponent

fun create(context: Context, type: Int): MeetComponent {
    return when (type) {
        1 -> ZoomMeetComponent(context)
        2 -> OfflineMeetComponent(context)
        else -> {
            MeetOptionsComponent(context)
        }
    }
}

fun create(context: Context, type: String): MeetComponent {
    return when (type) {
        "SERVICE_OFFLINE" -> OfflineMeetComponent(context)
        "SERVICE_ZOOM" -> ZoomMeetComponent(context)
        else -> MeetOptionsComponent(context)
    }
}
