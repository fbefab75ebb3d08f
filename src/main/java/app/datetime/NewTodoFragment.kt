/*
 * Runs the new to-do screen on top of BaseActionFragment and supplies its request tag, title, icon
 * and activity-scoped NewTodoViewModel. When direct creation is allowed, the next action saves the
 * inputs and moves on. If the view model reports files not yet uploaded, it shows the
 * no-permission alert instead. When direct creation is not allowed, the base flow runs. The
 * add-details button stacks an AdditionalOptionsFragment that edits the same view model.
 */
package app.datetime

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.DrawableIds
import app.res.StringRes
import app.res.ViewIds2
import app.workspace.MepCoreManager
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils

class NewTodoFragment : BaseActionFragment<NewTodoViewModel>() {

    companion object {
        fun newInstance(binderIdFrom: String?): Fragment {
            val fragment = NewTodoFragment()
            val args = Bundle()
            // A null binder id is stored as an empty string.
            args.putString("dest_binder_id", binderIdFrom ?: "")
            args.putString("REQUEST_FROM", "NEW_TODO")
            fragment.arguments = args
            return fragment
        }
    }

    override fun getRequestFrom(): String {
        return "NEW_TODO"
    }

    override fun createViewModel(): NewTodoViewModel {
        // Activity scope lets the options fragment and a recreated instance of this screen see the
        // same view model.
        return ViewModelProvider(requireActivity()).get(NewTodoViewModel::class.java)
    }

    override fun onNextAction() {
        if (MepCoreManager.getInstance().aclManager.isDirectCreateEnabled()) {
            focusedView?.clearFocus()
            AndroidUtils.hideSoftKeyboard(requireContext(), nameEditText)

            saveInputsToViewModel()

            if (viewModel.hasUnuploadedFiles()) {
                showNoPermissionAlert()
                return
            }
            advanceToNextScreen()
        } else {
            super.onNextAction()
        }
    }

    override fun getTypeIconResId(): Int {
        return DrawableIds.ic_todo
    }

    override fun getTitleText(): String {
        // The new to-do title appears only for a fresh, non-template to-do. Drafts and templates
        // get the add-details title.
        return requireContext().getString(if (viewModel.draft == null && !viewModel.isTemplateMode) StringRes.new_todo else StringRes.add_details)
    }

    override fun isBlackListEnabled(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button is wired only when there is no workflow, matching
        // isAdditionalOptionsAvailable.
        if (viewModel.workflow == null) {
            additionalOptionsButton.setOnClickListener { onAddDetailsClicked(it) }
        }

        val fm = parentFragmentManager
        // A restored options fragment has lost its viewModel, so it is reconnected by tag. This
        // tag must match the one used in onAddDetailsClicked.
        val fragment = fm.findFragmentByTag("fragment_additional_opts")
        if (fragment is AdditionalOptionsFragment) {
            fragment.viewModel = viewModel
        }
    }

    override fun isAdditionalOptionsAvailable(): Boolean {
        return viewModel.workflow == null
    }

    private fun onAddDetailsClicked(view: View) {
        val fragment = AdditionalOptionsFragment.create(viewModel)

        // Adding the transaction to the back stack lets Back remove the options screen and return
        // here.
        parentFragmentManager.beginTransaction()
            .add(ViewIds2.additional_opts_container, fragment, "fragment_additional_opts")
            .addToBackStack(null)
            .commit()
    }
}
