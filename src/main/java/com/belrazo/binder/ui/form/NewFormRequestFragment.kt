package com.belrazo.binder.ui.form

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.DrawableIds
import app.res.StringRes
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils

/**
 * Form-request step of the action flow. It takes no file attachments and has its own title and
 * icon.
 */
class NewFormRequestFragment : BaseActionFragment<NewFormViewModel>() {

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            val fragment = NewFormRequestFragment()
            val bundle = Bundle()
            // A null destination is stored as an empty string.
            bundle.putString("dest_binder_id", destBinderId ?: "")
            bundle.putString("REQUEST_FROM", "NEW_FORM_REQUEST")
            fragment.arguments = bundle
            return fragment
        }
    }

    override val requestFrom: String
        get() = "NEW_FORM_REQUEST"

    override val titleText: String
        get() {
            // "Add" only for a brand-new request; an existing transaction or edit mode shows
            // "review".
            return if (viewModel.getTransaction() == null && !viewModel.isEditMode()) {
                requireContext().getString(StringRes.add_form_details)
            } else {
                requireContext().getString(StringRes.review_form_details)
            }
        }

    override val typeIconResId: Int
        get() = DrawableIds.ic_form

    override val isFileAttachmentAllowed: Boolean
        get() = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onNextAction() {
        // Focus and keyboard are dropped before inputs are copied into the view model.
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), nameEditText)
        // Inputs are saved even when the permission alert then stops the flow.
        saveInputsToViewModel()
        if (viewModel.isPermissionDenied()) {
            showNoPermissionAlert()
            return
        }
        advanceToNextScreen()
    }

    override fun createViewModel(): NewFormViewModel {
        // Activity scope keeps one NewFormViewModel across all steps of the flow.
        return ViewModelProvider(requireActivity())[NewFormViewModel::class.java]
    }

}
