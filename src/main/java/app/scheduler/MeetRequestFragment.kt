/*
 * Builds the first screen of a new meet request, giving BaseActionFragment an activity-scoped view
 * model plus the request origin, icon and title for action type 40.
 */
package app.scheduler

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.BaseActionFragment

/** The first screen of a new meet request (type 40): its name, description and files, then the assignees. */
class MeetRequestFragment : BaseActionFragment<MeetRequestViewModel>() {
    override fun getRequestFrom(): String = "NEW_MEET_REQUEST"

    /**
     * Scoped to the activity, so every fragment there asking for MeetRequestViewModel gets this
     * same instance and its state.
     */
    override fun createViewModel() = ViewModelProvider(requireActivity()).get(MeetRequestViewModel::class.java)

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            return MeetRequestFragment().apply {
                arguments = Bundle().apply {
                    // A null destination is stored as an empty string.
                    putString("dest_binder_id", destBinderId ?: "")
                    putString("REQUEST_FROM", "NEW_MEET_REQUEST")
                }
            }
        }
    }

    override fun getTypeIconResId() = typeIconResId(40)

    override fun getTitleText(): String = typeTitleText(40)
}
