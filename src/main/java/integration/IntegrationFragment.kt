/*
 * Opens a new type-78 integration action on a BaseActionFragment driven by an activity-scoped
 * IntegrationViewModel. newInstance fills the arguments, and the icon and title follow the view
 * model's tempTitle.
 */
package integration

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.BaseActionFragment

/** The first screen of a new integration action (type 78): its name, description and files, then the assignees. */
class IntegrationFragment : BaseActionFragment<IntegrationViewModel>() {
    override fun getRequestFrom(): String = "NEW_INTEGRATION"

    /**
     * Taken from the activity's ViewModelProvider, so fragments of the same activity share this
     * one view model instance.
     */
    override fun createViewModel() = ViewModelProvider(requireActivity()).get(IntegrationViewModel::class.java)

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            return IntegrationFragment().apply {
                arguments = Bundle().apply {
                    // A null destination binder id is stored as an empty string.
                    putString("dest_binder_id", destBinderId ?: "")
                    putString("REQUEST_FROM", "NEW_INTEGRATION")
                }
            }
        }
    }

    /**
     * A null tempTitle falls back to an empty name.
     */
    override fun getTypeIconResId() = typeIconResId(78, viewModel.tempTitle ?: "")

    override fun getTitleText(): String = typeTitleText(78, viewModel.tempTitle ?: "")
}
