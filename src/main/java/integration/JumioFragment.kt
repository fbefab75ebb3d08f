/*
 * Opens a new type-78 Jumio verification on a BaseActionFragment with an activity-scoped
 * JumioViewModel. newInstance fills the arguments, and the icon and title use the fixed name
 * "Jumio".
 */
package integration

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.BaseActionFragment

/** The first screen of a new Jumio verification (type 78): its name, description and files, then the assignees. */
class JumioFragment : BaseActionFragment<JumioViewModel>() {
    override fun getRequestFrom(): String = "NEW_JUMIO"

    /**
     * Taken from the activity's provider, so the activity's fragments share this instance.
     */
    override fun createViewModel() = ViewModelProvider(requireActivity()).get(JumioViewModel::class.java)

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            return JumioFragment().apply {
                arguments = Bundle().apply {
                    // A null destination binder id becomes an empty string.
                    putString("dest_binder_id", destBinderId ?: "")
                    putString("REQUEST_FROM", "NEW_JUMIO")
                }
            }
        }
    }

    override fun getTypeIconResId() = typeIconResId(78, "Jumio")

    override fun getTitleText(): String = typeTitleText(78, "Jumio")
}
