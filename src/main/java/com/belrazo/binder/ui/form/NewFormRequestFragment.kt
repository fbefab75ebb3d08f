/*
 * Provides the form-request screen on top of BaseActionFragment, sharing an activity-scoped
 * NewFormViewModel. The title switches from "add" to "review" once a transaction exists or a step
 * is being edited. Moving on first saves the inputs and stops with an alert if files are still not
 * uploaded.
 */
package com.belrazo.binder.ui.form

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.DrawableIds
import app.res.StringRes
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils

class NewFormRequestFragment : BaseActionFragment<NewFormViewModel>() {

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            val fragment = NewFormRequestFragment()
            val bundle = Bundle()
            // A null destination is stored as an empty string, so the argument is always present.
            bundle.putString("dest_binder_id", destBinderId ?: "")
            bundle.putString("REQUEST_FROM", "NEW_FORM_REQUEST")
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getRequestFrom(): String = "NEW_FORM_REQUEST"

    override fun getTitleText(): String {
            // The "add" title shows only when there is no transaction and no step is being edited;
            // either one gives the "review" title.
            return if (viewModel.transaction == null && !viewModel.isEditingStep()) {
                requireContext().getString(StringRes.add_form_details)
            } else {
                requireContext().getString(StringRes.review_form_details)
            }
        }

    override fun getTypeIconResId(): Int = DrawableIds.ic_form

    override fun isFileAttachmentAllowed(): Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onNextAction() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard(requireContext(), nameEditText)
        // Focus is cleared and inputs are saved before the upload check, so the check and the next
        // screen see the latest typed values.
        saveInputsToViewModel()
        if (viewModel.hasUnuploadedFiles()) {
            showNoPermissionAlert()
            return
        }
        advanceToNextScreen()
    }

    override fun createViewModel(): NewFormViewModel {
        // Activity scope lets the following step screens share this view model and its actionData.
        return ViewModelProvider(requireActivity())[NewFormViewModel::class.java]
    }

}
