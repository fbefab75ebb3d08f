/*
 * Singleton meeting listener that forwards status changes to the client delegate. Status 10 goes
 * to the meet-start listener and 20 to the meet-join listener, each given a null first argument
 * and a MeetInfo built from the binder. Any other status is only logged, and nothing happens when
 * the matching delegate listener is unset.
 */
package agenda

import app.interactor.VendorMeetRepository
import app.meet.MeetInfo
import app.model2.UserBinder
import livechat.MepClientDelegate
import com.belrazo.util.Log

object RsvpStatusCallback : VendorMeetRepository.MeetingListener {
    override fun onMeetingStatusChanged(meet: UserBinder?, status: Int) {
        when (status) {
            10 ->
                MepClientDelegate.getMeetStartListener()?.onResult(null, MeetInfo(meet))

            20 ->
                MepClientDelegate.getMeetJoinListener()?.onResult(null, MeetInfo(meet))

            else ->
                Log.d(
                    "RSVPStatusCallback",
                    "onRSVPStatusChanged: no callback defined for $status."
                )
        }
    }
}
