package app.todo

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.feed.decision.ActionTypeFactory
import app.res.R
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.util.AndroidUtils

class NewTodoFragment: BaseActionFragment<TodoViewModel>() {
    override fun getTypeIconResId(): Int {
        return R.drawable.ic_new_todo
    }

    override fun getTitleText(): String {
        // No draft and no template mode means a new item, so the create title is shown; otherwise
        // the edit title is shown.
        return if (viewModel.draft == null && !viewModel.isTemplateMode) {
            ActionTypeFactory.create(79).getStrings(requireContext(), null).createTitle()
        } else {
            ActionTypeFactory.create(79).getStrings(requireContext(), null).editTitle()
        }
    }

    override fun onNextAction() {
        focusedView?.clearFocus()
        AndroidUtils.hideSoftKeyboard(requireContext(), nameEditText)
        // Inputs are saved before the file check, so they are kept even when the alert stops
        // navigation.
        saveInputsToViewModel()
        if (viewModel.hasUnuploadedFiles()) {
            showNoPermissionAlert()
            return
        }
        advanceToNextScreen()
    }

    private fun showOptions(v: View) {
        val todoOptionsFragment = ToDoOptionsFragment.create(viewModel)
        parentFragmentManager.beginTransaction()
            .add(R.id.additional_opts_container, todoOptionsFragment, "fragment_additional_opts")
            .addToBackStack(null)
            .commit()
    }

    override fun getRequestFrom(): String {
        return "NEW_TODO"
    }

    override fun createViewModel(): TodoViewModel {
        return ViewModelProvider(requireActivity()).get(TodoViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (viewModel.workflow == null) {
            additionalOptionsButton.setOnClickListener(this::showOptions)
        }

        // update viewModel of additional options
        val todoOptionsFragment = parentFragmentManager.findFragmentByTag("fragment_additional_opts") as? ToDoOptionsFragment
        if (todoOptionsFragment != null) {
            todoOptionsFragment.viewModel = viewModel
        }
    }

    override fun isAdditionalOptionsAvailable(): Boolean {
        return viewModel.workflow == null // only show for non-workflow item
    }

    companion object {
        fun create(destBinderId: String?): Fragment {
            val fragment: Fragment = NewTodoFragment()
            val bundle = Bundle()
            bundle.putString("dest_binder_id", destBinderId ?: "")
            bundle.putString("REQUEST_FROM", "NEW_TODO")
            fragment.arguments = bundle
            return fragment
        }
    }
}
