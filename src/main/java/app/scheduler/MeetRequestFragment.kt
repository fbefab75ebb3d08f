package app.scheduler

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.feed.decision.ActivityFormatter
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import feed.ActionType

/** The first screen of a new meet request (type 40): its name, description and files, then the assignees. */
class MeetRequestFragment : BaseActionFragment<MeetRequestViewModel>() {
    override fun getRequestFrom(): String = "NEW_MEET_REQUEST"

    /** Scoped to the activity, so every fragment in it shares one view model instance. */
    override fun createViewModel() = ViewModelProvider(requireActivity()).get(MeetRequestViewModel::class.java)

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            return MeetRequestFragment().apply {
                arguments = Bundle().apply {
                    putString("dest_binder_id", destBinderId ?: "")
                    putString("REQUEST_FROM", "NEW_MEET_REQUEST")
                }
            }
        }
    }

    override fun onNextAction() {
        focusedView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), nameEditText)
        saveInputsToViewModel()
        if (viewModel.hasUnuploadedFiles()) {
            showNoPermissionAlert()
        } else {
            advanceToNextScreen()
        }
    }

    override fun getTypeIconResId() =
        ActionType.of(40).formatter.iconResolver("").primaryIconRes

    override fun getTitleText(): String =
        ActivityFormatter.Builder.create(ActionType.of(40), requireContext(), "")
            .withTransaction(viewModel.getDraft() ?: viewModel.template).fullText()
}
