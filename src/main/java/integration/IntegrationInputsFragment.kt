package integration

import androidx.fragment.app.Fragment
import com.belrazo.binder.ui.action.ActionPreviewFragment

/**
 * The screen after the assignees of a new integration action: the action as it will be sent,
 * with the details the app needs (the preview of the action, on [viewModel]).
 */
class IntegrationInputsFragment : ActionPreviewFragment() {

    companion object {
        const val TAG = "IntegrationInputsFragment"

        fun newInstance(vm: IntegrationViewModel): Fragment = IntegrationInputsFragment().also { it.viewModel = vm }
    }
}
