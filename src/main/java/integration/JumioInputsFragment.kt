package integration

import androidx.fragment.app.Fragment
import com.belrazo.binder.ui.action.ActionPreviewFragment

/**
 * The screen after the assignees of a new Jumio action: the action as it will be sent,
 * with the details the app needs (the preview of the action, on [viewModel]).
 */
class JumioInputsFragment : ActionPreviewFragment() {

    companion object {
        const val TAG = "JumioInputsFragment"

        fun newInstance(vm: JumioViewModel): Fragment = JumioInputsFragment().also { it.viewModel = vm }
    }
}
