package meetingrequest

import androidx.fragment.app.Fragment
import app.scheduler.MeetRequestViewModel
import com.belrazo.binder.ui.action.ActionPreviewFragment

/**
 * The screen after the assignees of a new meet request: the request as it will be sent, with
 * the time slots to offer (the preview of the action, on [viewModel]).
 */
class MeetRequestInputsFragment : ActionPreviewFragment() {

    companion object {
        const val TAG = "MeetRequestInputsFragment"

        fun newInstance(vm: MeetRequestViewModel): Fragment = MeetRequestInputsFragment().also { it.viewModel = vm }
    }
}
