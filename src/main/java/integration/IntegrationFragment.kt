package integration

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.feed.decision.ActivityFormatter
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import feed.ActionType

/** The first screen of a new integration action (type 78): its name, description and files, then the assignees. */
class IntegrationFragment : BaseActionFragment<IntegrationViewModel>() {
    override fun getRequestFrom(): String = "NEW_INTEGRATION"

    /** Scoped to the activity, so every fragment in it shares one view model instance. */
    override fun createViewModel() = ViewModelProvider(requireActivity()).get(IntegrationViewModel::class.java)

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            return IntegrationFragment().apply {
                arguments = Bundle().apply {
                    putString("dest_binder_id", destBinderId ?: "")
                    putString("REQUEST_FROM", "NEW_INTEGRATION")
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
        ActionType.of(78).formatter.iconResolver((viewModel.tempTitle ?: "")).primaryIconRes

    override fun getTitleText(): String =
        ActivityFormatter.Builder.create(ActionType.of(78), requireContext(), (viewModel.tempTitle ?: ""))
            .withTransaction(viewModel.getDraft() ?: viewModel.template).fullText()
}
