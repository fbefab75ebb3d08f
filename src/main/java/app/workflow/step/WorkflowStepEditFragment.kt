/*
 * Hosts the form for creating or editing a workflow step, set up entirely from fragment arguments.
 * onViewCreated obtains a MilestoneViewModel, and initViewModel loads it with the unwrapped
 * milestone, step, position and binder. A non-null template puts the screen in edit mode, which
 * changes the toolbar title and menu label and prefills the fields. Tapping the menu action copies
 * both fields into the view model and commits. The commitState and workflowEvents observers then
 * drive the screen: a progress view while committing, finishing on success, a rebuilt menu on
 * failure and an error dialog for reported errors.
 */
package app.workflow.step

import parcel.ParcelUtil
import base.BaseFragment
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.model2.Board
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.res.ViewIds2
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.action.ActionError
import com.belrazo.binder.ui.action.ActionState
import com.belrazo.binder.ui.action.showCommitErrorDialog
import com.belrazo.binder.ui.vo.WorkflowMilestoneVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.binder.ui.widget.ActionTextView
import com.belrazo.util.Log

class WorkflowStepEditFragment() : BaseFragment(), TextWatcher {
    private var saveMenuItem: MenuItem? = null
    /**
     * Assigned in onViewCreated; onCreateOptionsMenu and performCreate both read it and would
     * throw if they ran before that assignment.
     */
    private lateinit var viewModel: MilestoneViewModel
    private lateinit var etTitle: TextInputEditText
    private lateinit var etDescription: TextInputEditText

    // can modify menu here
    private fun setupMenu() {}
    private val actionObj: Parcelable?
        private get() {
            val arguments = requireArguments()
            // On API 33 and above the typed getParcelable overload is used; older releases use the
            // untyped form with a safe cast, so a missing or mismatched entry yields null either
            // way.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable("action_obj", Parcelable::class.java)
            } else {
                arguments.getParcelable("action_obj") as? Parcelable
            }
        }

    private val currentStep: Parcelable?
        private get() {
            val arguments = requireArguments()
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable("current_step", Parcelable::class.java)
            } else {
                arguments.getParcelable("current_step") as? Parcelable
            }
        }

    private val destBinderId: String
        private get() = requireArguments().getString("dest_binder_id", "")

    private val newStepPosition: Int
        /**
         * Falls back to 100 when the argument is absent.
         */
        private get() = requireArguments().getInt("new_step_position", 100)

    private fun initViewModel() {
        Log.d(
            TAG,
            "initViewModel: "
        )
        // Either unwrap may give null; a null milestone leaves the template null, which every
        // later getTemplate() check treats as creating a new step rather than editing.
        val milestoneVO = ParcelUtil.unwrap<WorkflowMilestoneVO>(actionObj)
        viewModel.setTemplate(milestoneVO?.toMilestone())
        val curStepVO = ParcelUtil.unwrap<WorkflowStepVO>(currentStep)
        viewModel.setNewStep(curStepVO?.toWorkflowStep())
        viewModel.setNewStepPosition(newStepPosition)
        viewModel.setBinder(Board(destBinderId))
    }

    private fun onMenuSaveClick(view: View?) {
        performCreate()
    }

    private fun onNavigationClick(view: View?) {
        // Leaving the screen ends the whole hosting activity instead of popping a back stack
        // entry.
        requireActivity().finish()
    }

    private fun performCreate() {
        Log.d(TAG, "performCreate: ")
        // Field text is copied into workflowInfo only here, just before commit, so the commit sees
        // exactly what the fields hold at the tap.
        viewModel.workflowInfo.title = etTitle.text.toString()
        viewModel.workflowInfo.description = etDescription.text.toString()
        viewModel.commit()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps a rebuild, such as the one the FAILED state triggers, from stacking
        // duplicate items. The rebuild also swaps the progress view back to a clickable text
        // action.
        menu.clear()
        inflater.inflate(MenuRes.menu_save, menu)
        saveMenuItem = menu.findItem(ViewIds2.action_save)

        val context = requireContext()
        val actionTextView = ActionTextView(context)

        // The label reads Save when editing an existing template and Create otherwise.
        val save = getString(if (viewModel.getTemplate() != null) StringRes.Save else StringRes.Create)
        actionTextView.text = save
        actionTextView.setOnClickListener { v: View? -> onMenuSaveClick(v) }
        // Relies on menu_save containing action_save; without it findItem returns null and this
        // dereference throws.
        saveMenuItem!!.actionView = actionTextView
        setupMenu()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutId: Int = LayoutRes.fragment_workflow_step_edit
        rootView = inflater.inflate(layoutId, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        viewModel = ViewModelProvider(this).get(
            MilestoneViewModel::class.java
        )
        initViewModel()
        // Replacing the action view with a progress layout removes the clickable text, so the
        // action cannot be tapped again while a commit is in flight.
        viewModel.commitState.observe(viewLifecycleOwner, FunctionObserver<ActionState?> { state: ActionState? ->
            when (state) {
                ActionState.COMMITTING -> if (saveMenuItem != null) {
                    saveMenuItem!!.setActionView(LayoutRes.progress_action_view)
                }
                ActionState.COMMITTED -> {
                    requireActivity().finish()
                }
                // Invalidating the menu reruns onCreateOptionsMenu, restoring the Save/Create text
                // action so the user can retry.
                ActionState.FAILED -> {
                    val activity = activity
                    activity?.invalidateOptionsMenu()
                }
                else -> Log.d(TAG, "onViewCreated: unknown status!")
            }
        })
        // Each reported error opens the commit error dialog, with a callback that finishes the
        // activity.
        viewModel.workflowEvents.observe(viewLifecycleOwner, FunctionObserver<ActionError?> { error: ActionError? ->
            showCommitErrorDialog(
                error,
                requireContext(),
                viewModel
            ) {
                requireActivity().finish()
            }
        })
        val toolbar = view.findViewById<Toolbar>(ViewIds2.toolbar)
        val activity = requireActivity() as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        val actionBar = (requireActivity() as AppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { v: View? -> onNavigationClick(v) }
        // The same template check as the menu label, so the title and the button wording always
        // agree on edit versus create.
        if (viewModel.getTemplate() != null) {
            toolbar.title = getString(StringRes.toolbar_title_edit)
        } else {
            toolbar.title = getString(StringRes.toolbar_title_new)
        }
        val titleInputLayout = view.findViewById<TextInputLayout>(ViewIds2.title_input_layout)
        titleInputLayout.hint = getString(StringRes.title_hint) + "*"
        etTitle = view.findViewById<TextInputEditText>(ViewIds2.et_title)
        etDescription = view.findViewById<TextInputEditText>(ViewIds2.et_description)
        // Only edit mode prefills the fields; in create mode they start empty.
        val milestone = viewModel.getTemplate()
        if (milestone != null) {
            etTitle.setText(milestone.name)
            etDescription.setText(milestone.description)
        }
        etTitle.addTextChangedListener(this)
        etDescription.addTextChangedListener(this)
    }

    companion object {
        private const val TAG = ""
    }
}
