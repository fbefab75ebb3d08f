/*
 * Runs the step where a new e-sign action's details are entered and committed, and moves the user
 * on once the commit lands. It shares one ESignViewModel with its host activity: onNextAction
 * copies the form inputs into it and calls commit. The fragment then watches three streams. A
 * COMMITTED UI state opens either the assignee picker or the preview. A COMMITTED commit state
 * notifies other screens and finishes the activity, and commit errors open an error dialog.
 */
package com.belrazo.binder.ui.pageview.sign



import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.greenrobot.eventbus.EventBus
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.callbacks.DueConfig
import app.event.BusEvent
import app.model2.Binder2
import app.model2.WorkflowRole
import app.res.ColorRes
import app.res.DrawableIds
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import com.belrazo.binder.ui.action.ActionAssigneesFragment
import com.belrazo.binder.ui.action.ActionError
import com.belrazo.binder.ui.action.ActionState
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.action.showCommitErrorDialog
import com.belrazo.binder.ui.pageview.sign.ESignViewModel.UiState
import com.belrazo.util.Log

/**
 * A simple [Fragment] subclass. Use the [NewESignFragment.create] factory
 * method to create an instance of this fragment.
 */
class NewESignFragment : BaseActionFragment<ESignViewModel>() {

    /**
     * Request source tag that this fragment reports for the actions it creates.
     */
    override fun getRequestFrom(): String = "NEW_ESIGN"

    override fun createViewModel(): ESignViewModel {
        // Scoping to the activity gives every fragment there that asks this provider for
        // ESignViewModel the same instance and state.
        val factory = ViewModelProvider(requireActivity())
        return factory[ESignViewModel::class.java]
    }

    override fun onNextAction() {
        // Inputs must be saved first so that commit works on what is currently on screen.
        saveInputsToViewModel()
        viewModel.commit()
    }

    override fun isFileAttachmentAllowed(): Boolean = false

    override fun updateNextMenuState() {
        // Next stays disabled until a name is entered.
        if (isNameEmpty) {
            setNextMenuEnabled(false)
        } else {
            setNextMenuEnabled(true)
        }
    }

    override fun getTypeIconResId(): Int {
        return DrawableIds.esign_type_icon
    }

    override fun getTitleText(): String {
        return if (viewModel.isPublishAfterSave) {
            requireContext().getString(StringRes.review_details)
        } else if (viewModel.isFlowStep) {
            requireContext().getString(StringRes.review_details)
        } else {
            requireContext().getString(StringRes.Add_details)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The extra options button is shown only while the view model is not dirty.
        additionalOptionsButton.visibility = if (viewModel.isDirty) View.GONE else View.VISIBLE

        // set the background
        val tv = TypedValue()
        val theme = context?.theme
        theme?.resolveAttribute(ColorRes.page_background, tv, true)
        view.setBackgroundColor(tv.data)
        // LiveData hands its current value to each new observer. A COMMITTED left in the shared
        // view model by an earlier screen would otherwise fire at once and open a preview again.
        viewModel.stateLiveData.value = UiState.NONE
        viewModel.stateLiveData.observe(viewLifecycleOwner) { state ->
            if (state == UiState.COMMITTED) {
                // The assignee picker comes first only for an owner on a non-final flow step whose
                // view model is not dirty; every other case goes straight to the preview.
                if (!viewModel.isDirty && viewModel.isFlowStep && viewModel.ownerMode
                    && !viewModel.isLastStep
                ) {
                    showActionFragment()
                } else {
                    showActionPreview()
                }
            }
        }
        viewModel.commitState.observe(viewLifecycleOwner) { state ->
            when (state) {
                ActionState.COMMITTED -> {
                    // The event and the local broadcast go out before finish() while
                    // requireContext() still has a context, so listeners elsewhere can react to
                    // the close.
                    EventBus.getDefault().post(BusEvent(this, 213))
                    LocalBroadcastManager.getInstance(requireContext())
                        .sendBroadcast(Intent("action_close_page_from_content_library"))
                    requireActivity().finish()
                }
                ActionState.COMMITTING -> {
                    // The menu item shows a progress view while committing. FAILED sets it back to
                    // null so the normal Next item returns for a retry.
                    nextMenuItem?.setActionView(LayoutRes.menu_progress)
                }
                ActionState.FAILED -> {
                    nextMenuItem?.actionView = null
                }
                else -> {}
            }
        }
        viewModel.commitError.observe(viewLifecycleOwner) { err: ActionError ->
            val context = requireContext()
            showCommitErrorDialog(err, context, viewModel)
        }
        loadDataFromTemplate()
    }

    /**
     * It observes with viewLifecycleOwner, so it must run while the fragment has a view.
     */
    override fun initViewModel() {
        setViewModel(createViewModel())

        // A chosen due config is copied into workflowInfo before the interval text is redrawn, so
        // the text shows the new values.
        viewModel.dueConfig.observe(viewLifecycleOwner) { info: DueConfig ->
            Log.d("NewESignFragment", "initViewModel: custom due date -> $info")
            viewModel.workflowInfo.dueDate = info.dueDate
            viewModel.workflowInfo.dueInTimeframe = info.dueInTimeframe
            updateTimeIntervalText()
        }
    }

    companion object Factory {
        /**
         * Use this factory method to create a new instance of this fragment using the provided parameters.
         *
         * @return A new instance of fragment NewESignFragment.
         */
        fun create(destBinderId: String?): NewESignFragment {
            val fragment = NewESignFragment()
            val args = Bundle()
            // A null id is stored as-is under the key.
            args.putString("dest_binder_id", destBinderId)
            fragment.setArguments(args)
            return fragment
        }
    }

    private fun showActionPreview() {
        val fm = parentFragmentManager
        val user = viewModel.workflowUser
        // The user object is passed only in owner mode when it is not a WorkflowRole, and the user
        // id only in owner mode when one exists; otherwise both are null.
        val fragment = ESignPreviewDetailFragment.Companion.newInstance(
            viewModel.signature?.objectId,
            viewModel.signature,
            viewModel.binder?.boardId, user?.takeIf { viewModel.ownerMode && it !is WorkflowRole },
            if (user != null && viewModel.ownerMode && user.hasUserId()) user.userId else null,
            (viewModel.template as Binder2?)?.objectId, viewModel.currentStep?.id,
            viewModel.isDirty
        )
        // add plus addToBackStack keeps this fragment underneath, so Back returns to the details
        // form.
        fm.beginTransaction()
            .add(ViewIds2.fragment_container, fragment, "Esign_preview")
            .addToBackStack(null).commit()
    }

    private fun showActionFragment() {
        // When the assignee picker reports its action, the same preview opens on top of it.
        parentFragmentManager.beginTransaction()
            .add(ViewIds2.fragment_container, ActionAssigneesFragment.Companion.createFragment(viewModel, true, object :
                ActionAssigneesFragment.ActionListener {
                override fun onAction() {
                    showActionPreview()
                }
            }), ActionAssigneesFragment.Companion.TAG)
            .addToBackStack(null).commit()
    }
}
