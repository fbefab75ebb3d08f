package decision

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.BaseActionFragment

/** The first screen of a new decision (type 80): its name, description and files, then the assignees. */
class DecisionFragment : BaseActionFragment<DecisionViewModel>() {
    override fun getRequestFrom(): String = "NEW_DECISION"

    /** Scoped to the activity, so every fragment in it shares one view model instance. */
    override fun createViewModel() = ViewModelProvider(requireActivity()).get(DecisionViewModel::class.java)

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            return DecisionFragment().apply {
                arguments = Bundle().apply {
                    putString("dest_binder_id", destBinderId ?: "")
                    putString("REQUEST_FROM", "NEW_DECISION")
                }
            }
        }
    }

    override fun getTypeIconResId() = typeIconResId(80)

    override fun getTitleText(): String = typeTitleText(80)
}
