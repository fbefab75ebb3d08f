/*
 * Builds the screen of optional settings for an action, backed by whichever ActionViewModel
 * subtype created it, and writes each choice straight back into that view model or its workflow
 * info. onViewCreated shows or hides each section from the view model's type and workflow state. A
 * sectionHidden flag, carried from one section to the next, decides whether the divider before
 * each later section is shown. The view model must be in place before onViewCreated runs:
 * newInstance sets it, and onCreate restores it from the activity after recreation. The custom
 * folder name is edited in FolderNameFragment and comes back through the "set_custom_folder_name"
 * fragment result.
 */
package app.acknowledgement

import base.BaseFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import app.filerequest.FileRequestViewModel
import app.interactor.MyProfileInteractorImpl
import app.model2.WorkflowMilestone
import app.util2.WorkflowUtil
import approval.ApprovalViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.action.FolderNameFragment
import com.belrazo.binder.ui.pageview.sign.ESignViewModel
import com.belrazo.util.Log

class AdditionalOptionsFragment : BaseFragment() {
    private lateinit var requireRuntimeEditingSwitch: MaterialSwitch
    private lateinit var allowDeclineOptionSwitch: MaterialSwitch
    private lateinit var mSwitch: MaterialSwitch
    private lateinit var customFolderSwitch: MaterialSwitch
    private lateinit var customFolderNameTextView: TextView
    /**
     * Not private so newInstance can assign it directly; after system recreation it is empty until
     * onCreate fills it.
     */
    lateinit var viewModel: ActionViewModel<*>

    /**
     * The dialog cannot be cancelled. Only the positive button changes state, so dismissing it
     * leaves the switch checked, as onRuntimeEditingClick set it just before.
     */
    private fun showRuntimeEditingDialog(): AlertDialog {
        val builder = MaterialAlertDialogBuilder(requireContext())
        val dialog = builder.setTitle(StringRes.runtime_editing_dialog_title)
            .setCancelable(false)
            .setMessage(getString(StringRes.runtime_editing_dialog_message))
            .setNegativeButton(getString(StringRes.runtime_editing_dialog_dismiss), null)
            .setPositiveButton(
                getString(StringRes.runtime_editing_dialog_confirm)
            ) { _: DialogInterface?, _: Int -> confirmDisableRuntimeEditing() }
            .show()
        return dialog
    }

    /**
     * Marking the view model initialized makes later clicks skip the dialog. Unchecking the switch
     * here does not call onRuntimeEditingClick again, because that handler is a click listener and
     * setting isChecked is not a click.
     */
    private fun confirmDisableRuntimeEditing() {
        viewModel.setInitialized(true)
        requireRuntimeEditingSwitch.isChecked = false
        viewModel.setOwnerMode(false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Drops any menu items already added, so this screen shows an empty options menu.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_additional_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Needed for onCreateOptionsMenu to be called, so that it can clear the menu.
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        val fileRequest = viewModel is FileRequestViewModel
        val eSignRequest = viewModel is ESignViewModel
        val workflowFolder: View = view.findViewById(ViewIds2.cl_skip_sequential)
        val skipSequentialSwitch: MaterialSwitch = view.findViewById(ViewIds2.ms_skip_sequential)
        mSwitch = view.findViewById(ViewIds2.require_attachment_review_switch)
        var sectionHidden = false
        if (isAttachmentFolderAllowed(viewModel)) {
            workflowFolder.visibility = View.VISIBLE
            // With no current step, the switch is enabled unless hasNewerRevision is true. It is
            // disabled when the current step is the workflow's first step. Otherwise it is enabled
            // while the step status is below 10, so a status of 5 enables it and 10 disables it.
            var handleEnable = if (viewModel.currentStep == null) {
                !hasNewerRevision()
            } else if (isCurrentItemSelected()) {
                false
            } else {
                viewModel.currentStep!!.status < 10
            }
            skipSequentialSwitch.setEnabled(handleEnable)
            // The comparison with true shows a null flag as unchecked.
            skipSequentialSwitch.setChecked(viewModel.flagged == true)
        } else {
            workflowFolder.visibility = View.GONE
            sectionHidden = true
        }
        // Attached after the initial setChecked, so loading the stored state does not write it
        // back to the view model.
        skipSequentialSwitch.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onSkipSequentialChanged(
                buttonView,
                isChecked
            )
        }

        val readingOptions = view.findViewById<View>(ViewIds2.cl_require_attachment_review)
        val readingOptionsInfo = view.findViewById<TextView>(ViewIds2.tv_require_attachment_review_title)
        val readingOptionsDetail = view.findViewById<TextView>(ViewIds2.tv_require_attachment_review_description)
        val readingDivider = view.findViewById<View>(ViewIds2.divider_require_attachment_review)
        // The divider is dropped only when the skip-sequential section above it was hidden.
        if (sectionHidden) {
            readingDivider.visibility = View.GONE
        } else {
            readingDivider.visibility = View.VISIBLE
        }

        if (isAcknowledgement(viewModel)) {
            readingOptions.visibility = View.VISIBLE
            readingOptionsInfo.setText(StringRes.require_attachment_review_title)
            readingOptionsDetail.setText(StringRes.require_attachment_review_description)
            // With no files, the switch is disabled and the force-reading flag is cleared before
            // setChecked reads it, so the switch shows unchecked.
            val hasUploadedFiles = viewModel.hasUnsavedFiles()
            Log.d("AdditionalOptions", "onViewCreated: hasUploadedFiles=$hasUploadedFiles")
            mSwitch.setEnabled(hasUploadedFiles)
            if (!hasUploadedFiles) {
                Log.d("AdditionalOptions", "onViewCreated: no attachments, reset force reading flag.")
                (viewModel as AcknowledgementViewModel).setForceReading(false)
            }
            mSwitch.setChecked((viewModel as AcknowledgementViewModel).isForceReading())
            mSwitch.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                onRequireReviewChanged(buttonView, isChecked)
            }
            sectionHidden = false
        } else if (isFileRequest(viewModel)) {
            readingOptions.visibility = View.VISIBLE
            readingOptionsInfo.setText(StringRes.file_request_review_title)
            readingOptionsDetail.setText(StringRes.file_request_review_description)

            mSwitch.setChecked((viewModel as FileRequestViewModel).reviewerEnabled)
            mSwitch.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
                onFileRequestChanged(
                    buttonView,
                    isChecked
                )
            }
            sectionHidden = false
        } else {
            // sectionHidden is left unchanged here, so a hidden first section still hides the next
            // divider.
            readingOptions.visibility = View.GONE
        }

        val customFolderOption: View = view.findViewById(ViewIds2.cl_custom_folder)
        customFolderSwitch = view.findViewById(ViewIds2.ms_custom_folder)
        val customFolderName: View = view.findViewById(ViewIds2.cl_custom_folder_name)
        customFolderNameTextView = view.findViewById(ViewIds2.tv_custom_folder_name)

        val customFolderDivider = view.findViewById<View>(ViewIds2.divider_custom_folder)
        if (sectionHidden) {
            customFolderDivider.visibility = View.GONE
        } else {
            customFolderDivider.visibility = View.VISIBLE
        }

        if (isCustomFolderSupported(viewModel)) {
            customFolderOption.visibility = View.VISIBLE
            sectionHidden = false
        } else {
            customFolderOption.visibility = View.GONE
        }

        val customFolderInfoTextView = view.findViewById<TextView>(ViewIds2.tv_custom_folder_title)
        val customFolderDetailTextView = view.findViewById<TextView>(ViewIds2.tv_custom_folder_description)
        // E-sign requests get their own title and description; every other type uses the generic
        // texts.
        customFolderInfoTextView.setText(if (eSignRequest) StringRes.esign_custom_folder_title else StringRes.custom_folder_title)
        customFolderDetailTextView.setText(if (eSignRequest) StringRes.esign_custom_folder_description else StringRes.custom_folder_description)

        val workflowInfo = viewModel.getWorkflowInfo()
        val folderName = workflowInfo.customFolderName
        // The switch is checked only when the flag is enabled and the name is not blank. The name
        // row is shown only then.
        if (!workflowInfo.customFolderEnabled || folderName == null || folderName.isBlank()) {
            customFolderSwitch.setChecked(false)
            customFolderName.visibility = View.GONE
        } else {
            customFolderSwitch.setChecked(true)
            customFolderName.visibility = View.VISIBLE
        }
        customFolderName.setOnClickListener { v: View -> onCustomFolderClick(v) }
        // The label shows a saved non-blank name even when the flag is off, so turning the switch
        // on later shows the earlier name. Otherwise it shows the placeholder.
        if (folderName != null && !folderName.isBlank()) {
            customFolderNameTextView.text = viewModel.getWorkflowInfo().customFolderName
        } else {
            customFolderNameTextView.setText(StringRes.custom_folder_name_placeholder)
        }
        customFolderSwitch.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onCustomFolderToggled(
                customFolderName,
                buttonView,
                isChecked
            )
        }

        val runTimeEditingOption: View = view.findViewById(ViewIds2.cl_require_runtime_editing)
        requireRuntimeEditingSwitch = view.findViewById(ViewIds2.require_runtime_editing_switch)

        val runTimeEditingDivider = view.findViewById<View>(ViewIds2.divider_require_runtime_editing)
        if (sectionHidden) {
            runTimeEditingDivider.visibility = View.GONE
        } else {
            runTimeEditingDivider.visibility = View.VISIBLE
        }

        requireRuntimeEditingSwitch.setChecked(viewModel.ownerMode)
        // A click listener instead of a change listener, so the programmatic setChecked calls in
        // the dialog flow do not re-enter the handler.
        requireRuntimeEditingSwitch.setOnClickListener { v: View -> onRuntimeEditingClick(v) }
        // Editable only in template mode, on a step that is not the last one and whose current
        // step has preparation enabled.
        requireRuntimeEditingSwitch.setEnabled(
            viewModel.isTemplateMode &&
                    !viewModel.isLastStep &&
                    viewModel.currentStep != null &&
                    viewModel.currentStep!!.isPreparationEnabled
        )
        if (isReadyToSend(viewModel)) {
            runTimeEditingOption.visibility = View.VISIBLE
            sectionHidden = false
        } else {
            runTimeEditingOption.visibility = View.GONE
        }

        val allowDeclineOption: View = view.findViewById(ViewIds2.cl_allow_decline_option)
        val allowDeclineDivider = view.findViewById<View>(ViewIds2.divider_allow_decline_option)
        allowDeclineDivider.visibility = if (sectionHidden) View.GONE else View.VISIBLE

        allowDeclineOptionSwitch = view.findViewById(ViewIds2.allow_decline_option_switch)
        allowDeclineOptionSwitch.setChecked(viewModel.workflowInfo.allowDecline)
        allowDeclineOptionSwitch.setOnClickListener { v: View -> onAllowDeclineClick(v) }
        // Shown only for approvals whose organization allows declining.
        if (isSkipSequentialEnabled(viewModel)) {
            allowDeclineOption.visibility = View.VISIBLE
        } else {
            allowDeclineOption.visibility = View.GONE
        }
    }

    /**
     * Requires both workflow and newStep to be non-null; the !! operators throw otherwise. It
     * returns true when no first step exists, or when a notifiable new step is ordered before the
     * first step. It returns false when the new step comes after the first step or newStepPosition
     * is not 200; otherwise it returns true. For example, with the first step at order 3, a
     * notifiable new step at 2 gives true, a new step at 5 gives false, and a step at 3 with
     * position 200 gives true.
     */
    private fun hasNewerRevision(): Boolean {
        val workflowObject = viewModel.workflow!!
        val firstMilestone = WorkflowUtil.getFirstStep(workflowObject)
        if (firstMilestone != null) {
            if (viewModel.newStep!!.isNotifiable && viewModel.newStep!!.orderNumber < firstMilestone.orderNumber) {
                return true
            }
            if (viewModel.newStep!!.orderNumber > firstMilestone.orderNumber
                || viewModel.newStepPosition != 200
            ) {
                return false
            }
        }
        return true
    }

    private fun isCurrentItemSelected(): Boolean {
        val firstStep = WorkflowUtil.getFirstStep(viewModel.workflow!!)
        // Compares the current step with the first step by equality; false when the workflow has
        // no first step.
        return firstStep != null && firstStep == viewModel.currentStep
    }

    private fun onSkipSequentialChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        viewModel.flagged =(isChecked)
    }

    /**
     * This listener is attached only in the acknowledgement branch, so the cast holds.
     */
    private fun onRequireReviewChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        (viewModel as AcknowledgementViewModel).setForceReading(isChecked)
    }

    private fun onFileRequestChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        (viewModel as FileRequestViewModel).reviewerEnabled = isChecked
    }

    /**
     * Passes the saved name, or an empty string, to FolderNameFragment. That fragment is added
     * over this one on the back stack, so going back returns here; the chosen name arrives through
     * the result listener registered in onCreate.
     */
    private fun onCustomFolderClick(view: View) {
        // open the custom folder name page
        val name = viewModel.getWorkflowInfo().customFolderName
        val fragment: Fragment = FolderNameFragment.newInstance(name ?: "")
        parentFragmentManager.beginTransaction()
            .add(ViewIds2.fragment_container, fragment, "CustomFolderFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Turning the switch off clears the enabled flag at once. Turning it on sets the flag only if
     * a non-blank name already exists; otherwise the flag stays off until a name comes back from
     * FolderNameFragment.
     */
    private fun onCustomFolderToggled(
        customFolderNameView: View,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        customFolderNameView.visibility = if (isChecked) View.VISIBLE else View.GONE

        if (!isChecked) {
            viewModel.workflowInfo.customFolderEnabled = false
        } else {
            val name = viewModel.getWorkflowInfo().customFolderName
            if ((name != null) && !name.isBlank()) {
                viewModel.workflowInfo.customFolderEnabled = true
            }
        }
    }

    /**
     * A CompoundButton toggles before its click listener runs, so isChecked here is the new state.
     * The first attempt to turn the option off, before the view model is initialized, re-checks
     * the switch and asks for confirmation. Any other click copies the new state into owner mode.
     */
    private fun onRuntimeEditingClick(view: View) {
        if (!requireRuntimeEditingSwitch.isChecked() && !viewModel.isInitialized()) {
            requireRuntimeEditingSwitch.setChecked(true)
            showRuntimeEditingDialog()
        } else {
            viewModel.setOwnerMode(requireRuntimeEditingSwitch.isChecked)
        }
    }

    private fun onAllowDeclineClick(view: View) {
        val workflowInfo = viewModel.getWorkflowInfo()
        // Reads the switch after the click has toggled it, so the stored value matches what the
        // user sees.
        workflowInfo.allowDecline=(allowDeclineOptionSwitch.isChecked())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation, the class name saved by newInstance picks the activity-scoped view
        // model. The !! throws if the fragment was created without those arguments.
        if (!::viewModel.isInitialized) {
            // Re-created by the system: the activity still holds the screen's view model.
            @Suppress("UNCHECKED_CAST")
            viewModel = ViewModelProvider(requireActivity())[Class.forName(requireArguments().getString("viewModelClass")!!) as Class<ActionViewModel<*>>]
        }
        setFragmentResultListener("set_custom_folder_name") { _: String, bundle: Bundle ->
            val name = bundle.getString("name")
            // A blank name is ignored. A name is also ignored if the switch was turned off in the
            // meantime; otherwise it both enables the custom folder and stores the name.
            if ((name != null) && !name.isBlank()) {
                if (customFolderSwitch.isChecked) {
                    customFolderNameTextView.text = name
                    viewModel.workflowInfo.customFolderEnabled=(true)
                    viewModel.workflowInfo.customFolderName=name
                }
            }
        }
    }
    companion object {

        /**
         * True when at least one of the sections that onViewCreated can show would be visible for
         * this view model.
         */
        fun shouldShowOptions(viewModel: ActionViewModel<*>): Boolean {
            return (isAttachmentFolderAllowed(viewModel)
                    || isAcknowledgement(viewModel)
                    || isFileRequest(viewModel)
                    || isCustomFolderSupported(viewModel)
                    || isReadyToSend(viewModel)
                    || isSkipSequentialEnabled(viewModel))
        }

        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            val fragment = AdditionalOptionsFragment()
            fragment.viewModel = viewModel
            // Saves the class name so onCreate can look up the same activity-scoped view model
            // after recreation.
            fragment.arguments = Bundle().apply { putString("viewModelClass", viewModel.javaClass.name) }

            return fragment
        }

        private fun <T : ActionViewModel<*>> isSkipSequentialEnabled(viewModel: T): Boolean {
            // Reads the allow-decline setting from the organization held by the profile interactor
            // singleton.
            return (viewModel is ApprovalViewModel
                    && MyProfileInteractorImpl.getInstance().organization.isAllowDeclineEnabled())
        }

        private fun <T : ActionViewModel<*>> isCustomFolderSupported(viewModel: T): Boolean {
            return (viewModel is FileRequestViewModel) || (viewModel is ESignViewModel)
        }

        /**
         * True only in template mode with a current step that has preparation enabled and a loaded
         * workflow.
         */
        private fun <T : ActionViewModel<*>> isReadyToSend(viewModel: T): Boolean {
            return viewModel.isTemplateMode
                    && viewModel.currentStep != null && viewModel.currentStep!!.isPreparationEnabled && viewModel.workflow != null
        }

        private fun <T : ActionViewModel<*>> isAcknowledgement(viewModel: T): Boolean {
            return (viewModel is AcknowledgementViewModel)
        }

        private fun <T : ActionViewModel<*>> isFileRequest(viewModel: T): Boolean {
            return (viewModel is FileRequestViewModel)
        }

        /**
         * False without a workflow or for a parallel workflow. Otherwise it finds the step
         * template for the current step or, failing that, for the new step, converting a
         * notifiable new step directly with fromStep. It returns false only when that template has
         * reverse workflow order set, so a missing template counts as allowed. If both steps are
         * null, the newStep check throws.
         */
        private fun <T : ActionViewModel<*>> isAttachmentFolderAllowed(viewModel: T): Boolean {
            var hasReverseWorkflowOrder = false
            if (viewModel.workflow == null || viewModel.workflow!!.isProcessInParallel()) {
                return false
            }
            var myStep: WorkflowMilestone? = null
            if (viewModel.currentStep != null) {
                myStep = WorkflowUtil.findStepTemplate(
                    viewModel.currentStep!!, viewModel.workflow!!.milestones
                )
            } else if (viewModel.newStep!!.isNotifiable) {
                myStep = WorkflowMilestone.fromStep(viewModel.newStep!!)
            } else {
                myStep = WorkflowUtil.findStepTemplate(
                    viewModel.newStep!!, viewModel.workflow!!.milestones
                )
            }
            if (myStep != null) {
                hasReverseWorkflowOrder = myStep.reverseWorkflowOrder
            }

            return !hasReverseWorkflowOrder
        }
    }
}
