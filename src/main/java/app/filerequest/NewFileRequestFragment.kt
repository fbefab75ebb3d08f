/*
 * Runs the first step of creating a file request. The fragment shares the activity's
 * FileRequestViewModel and turns on file support once its view exists. On next, it saves the form
 * into the view model, then either shows the no-permission alert or sets the uploader role and
 * moves on. The title depends on whether a draft or template mode is present.
 */
package app.filerequest

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.DrawableIds
import app.res.StringRes
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils

class NewFileRequestFragment: BaseActionFragment<FileRequestViewModel>() {

    companion object {
        fun newInstance(binderIdFrom: String?): Fragment {
            val renewFileRequestFragment = NewFileRequestFragment()
            val args = Bundle()
            // A null source board id is stored as an empty string, so the argument is always
            // present.
            args.putString("dest_binder_id", binderIdFrom?: "")
            args.putString("REQUEST_FROM", "NEW_FILE_REQUEST")
            renewFileRequestFragment.arguments = args
            return renewFileRequestFragment
        }
    }

    override fun getRequestFrom(): String {
        return "NEW_FILE_REQUEST"
    }

    override fun createViewModel(): FileRequestViewModel {
        // Scoped to the activity, so other fragments of the same activity get this same view
        // model.
        return ViewModelProvider(requireActivity()).get(FileRequestViewModel::class.java)
    }

    override fun onNextAction() {
        focusedView?.clearFocus()
        AndroidUtils.hideSoftKeyboard(requireContext(), nameEditText)
        saveInputsToViewModel()
        // Unuploaded files block the step; the role is set and the screen advances only when none
        // remain.
        if (viewModel.hasUnuploadedFiles()) {
            showNoPermissionAlert()
            return
        }
        viewModel.role = app.callbacks.AssigneeType.UPLOADER
        advanceToNextScreen()
    }

    override fun getTypeIconResId(): Int = DrawableIds.fileRequestIcon

    override fun getTitleText(): String {
        val draft = viewModel.getDraft()
        // The describe title shows only for a new request outside template mode; a draft or
        // template mode gets the details title.
        return if (draft == null && !viewModel.isTemplateMode) {
            requireContext().getString(StringRes.describeYourFileRequest)
        } else {
            requireContext().getString(StringRes.fileRequestDetails)
        }
    }

    override fun isAdditionalOptionsAvailable(): Boolean = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.supportFiles = true
    }
}
