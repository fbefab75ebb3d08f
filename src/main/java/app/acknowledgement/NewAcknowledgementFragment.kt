/*
 * Creates or edits an acknowledgement through the shared BaseActionFragment flow. The
 * AcknowledgementViewModel is activity-scoped, which is the same instance
 * AdditionalOptionsFragment restores by class name after recreation.
 */
package app.acknowledgement

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.DrawableIds
import app.res.StringRes
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils

class NewAcknowledgementFragment : BaseActionFragment<AcknowledgementViewModel>() {
    override fun getRequestFrom(): String {
        return "NEW_ACKNOWLEDGEMENT"
    }

    override fun createViewModel(): AcknowledgementViewModel {
        val vm: AcknowledgementViewModel = ViewModelProvider(
            this.requireActivity()
        )[AcknowledgementViewModel::class.java]
        return vm
    }

    override fun onNextAction() {
        // Make sure isForceReading flag is reset if there is no attachments
        if (!viewModel.hasUnsavedFiles()) {
            viewModel.setForceReading(false)
        }
        focusedView?.clearFocus()
        AndroidUtils.hideSoftKeyboard(this.requireContext(), nameEditText)

        // Inputs are saved before the upload check, so the view model holds the current text on
        // either path.
        saveInputsToViewModel()
        // Files not yet uploaded block moving on and show the permission alert instead.
        if (viewModel.hasUnuploadedFiles()) {
            showNoPermissionAlert()
        } else {
            advanceToNextScreen()
        }
    }

    override fun getTypeIconResId(): Int {
        return DrawableIds.ic_acknowledgement
    }

    override fun getTitleText(): String? {
        // A draft or template mode means an existing item is being edited, so the title changes to
        // the edit text.
        if (viewModel.draft != null || viewModel.isTemplateMode) {
            return this.requireContext().getString(StringRes.edit_acknowledgement_title)
        } else {
            return this.requireContext().getString(StringRes.new_acknowledgement_title)
        }
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun isAdditionalOptionsAvailable(): Boolean {
            // Always allows the additional options screen for acknowledgements.
            return true
        }

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            val fragment = NewAcknowledgementFragment()

            val bundle = Bundle()
            // A null binder id is stored as an empty string. REQUEST_FROM matches the value
            // getRequestFrom returns.
            bundle.putString("dest_binder_id", destBinderId ?: "")
            bundle.putString(
                "REQUEST_FROM",
                "NEW_ACKNOWLEDGEMENT"
            )
            fragment.setArguments(bundle)

            return fragment
        }
    }
}
