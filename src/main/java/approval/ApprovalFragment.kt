/*
 * Drives the approval-creation screen on top of a shared action-fragment base. It supplies the
 * request origin tag, the icon, the title and a view model scoped to the host activity, and it
 * decides what the next-action button does. newInstance packs the destination binder id and the
 * origin tag into the fragment arguments. When the user advances, focus and keyboard are dropped
 * and inputs are saved to the view model, and then a check for files not yet uploaded either shows
 * an alert or moves to the next screen.
 */
package approval

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.DrawableIds
import app.res.StringRes
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils
import app.interactor.MyProfileInteractorImpl

class ApprovalFragment: BaseActionFragment<ApprovalViewModel>() {
    override fun getRequestFrom(): String = "NEW_APPROVAL"

    /**
     * Because the provider is scoped to requireActivity(), any fragment of the same activity that
     * requests ApprovalViewModel receives this same instance.
     */
    override fun createViewModel() = ViewModelProvider(requireActivity()).get(ApprovalViewModel::class.java)

    companion object {
        fun newInstance(destBinderId: String?): Fragment {
            return ApprovalFragment().apply {
                arguments = Bundle().apply {
                    // A null binder id is stored as an empty string, so the argument key is always
                    // present.
                    putString("dest_binder_id", destBinderId ?: "")
                    putString("REQUEST_FROM", "NEW_APPROVAL")
                }
            }
        }
    }

    override fun onNextAction() {
        focusedView?.clearFocus()

        AndroidUtils.hideSoftKeyboard(requireContext(), nameEditText)

        saveInputsToViewModel()
        // navigate to next step screen
        if(viewModel.hasUnuploadedFiles()) {
            showNoPermissionAlert()
        } else {
            advanceToNextScreen()
        }
    }

    override fun getTypeIconResId() = DrawableIds.ic_approval
    override fun getTitleText(): String {
        // The add-details title appears only when there is no draft and template mode is off.
        // Having a draft or being in template mode gives the review title.
        return if(this.viewModel.getDraft() == null && !this.viewModel.isTemplateMode) {
            requireContext().getString(StringRes.add_approval_details)
        } else requireContext().getString(StringRes.review_approval_details)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun isAdditionalOptionsAvailable(): Boolean {
        return MyProfileInteractorImpl.getInstance().organization.isPremium()
    }
}
