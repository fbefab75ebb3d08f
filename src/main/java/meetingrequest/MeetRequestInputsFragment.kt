package meetingrequest

import androidx.fragment.app.Fragment
import app.scheduler.MeetRequestViewModel
import app.scheduler.SchedulerFragment
import com.belrazo.binder.ui.action.ActionPreviewFragment

/**
 * The screen after the assignees of a new meet request: its inputs (topic, duration, window,
 * participants and the free times found), which [SchedulerFragment] shows; its Next stores the
 * request (MeetRequestViewModel.updateMeetRequestData) and opens the preview to send.
 */
class MeetRequestInputsFragment : ActionPreviewFragment() {

    companion object {
        const val TAG = "MeetRequestInputsFragment"

        fun newInstance(vm: MeetRequestViewModel): Fragment = SchedulerFragment.newInstance(vm)
    }
}
