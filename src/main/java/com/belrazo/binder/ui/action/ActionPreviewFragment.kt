/*
 * Renders a read-only preview of an action held in an ActionViewModel and lets the user commit it
 * from a menu button. The view model is assigned by newInstance before the fragment is attached.
 * In onViewCreated the fragment subscribes to commit state and commit errors, then calls initViews
 * to look up the views, then bindData to fill them. bindData fills the status header, due date,
 * note, title and attachments, then calls bindSteps, which rebuilds the step groups and the bottom
 * button bar. The send button built in onCreateOptionsMenu goes through onOptionsItemSelected to
 * BinderActionUtil.handleEditingStatus or viewModel.commit(). The commit-state observer then shows
 * progress, or posts bus events and finishes the activity.
 */
package com.belrazo.binder.ui.action

import app.acknowledgement.AcknowledgementViewModel
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.ViewType
import com.belrazo.binder.ui.meetingrequest.MeetRequestParticipantActivity
import com.belrazo.binder.ui.meetingrequest.MrDatePickerView
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.widget.ActionTextView
import com.belrazo.binder.ui.widget.ProcessingView
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import com.belrazo.util.Log
import core.AppContext
import ddr.DdrUtil
import app.model2.Transaction as BinderTransaction
import app.model2.BoardUser
import app.model2.Document2 as Document
import app.model2.User
import app.event.BusEvent
import app.filerequest.FileRequestViewModel
import app.feed.decision.FeedTextFactory2
import app.feed.decision.IconKind
import app.interactor.MyProfileInteractorImpl
import app.link.LinkInfo
import app.scheduler.MeetRequestViewModel
import org.greenrobot.eventbus.EventBus
import resources.R
import app.step.ActionStep
import app.files.FileInfo
import app.evreza.StepViews
import app.color.ThemeColors
import app.util2.BinderActionUtil
import app.util2.TimeFormatter
import app.util2.WorkflowUtil
import app.callbacks.AssigneeType

/**
 * Implements FileActionListener so that the attachment adapter created in initViews can call back
 * into this fragment, which is passed to it as the listener.
 */
open class ActionPreviewFragment : BaseFragment(), FileActionListener {
    private var titleView: TextView? = null
    private var dueDateView: TextView? = null
    private var contentView: FlexibleRichTextView? = null
    private var statusTextView: TextView? = null
    private var statusIcon: ImageView? = null
    /**
     * Assigned in initViews and read by bindData for status 50, so initViews must run first or the
     * lateinit access throws.
     */
    private lateinit var previewTextView: TextView
    private var headerContainer: View? = null
    private var headerLabel: TextView? = null
    private var headerDetailView: TextView? = null
    private var bottomBar: LinearLayout? = null
    private var buttonContainer: LinearLayout? = null

    /**
     * Open so that subclasses overriding initViews or updateAttachmentsVisibility can reach it;
     * updateAttachmentsVisibility dereferences it with !!, so it must be assigned before bindData
     * runs.
     */
    open var attachmentsLayout: LinearLayout? = null
    open lateinit var attachmentsRecyclerView: RecyclerView
    private lateinit var attachmentsAdapter: AttachmentAdapter
    private var processingView: ProcessingView? = null
    private var stepsContainer: LinearLayout? = null
    /**
     * Inflated only when the action status is 40, into the meet-request preview layout.
     */
    private lateinit var customLayoutStub: ViewStub

    /**
     * Stays null until onCreateOptionsMenu runs, so updateSendMenu and the COMMITTING branch of
     * the observer do nothing before the menu exists.
     */
    private var sendMenuItem: MenuItem? = null

    /**
     * Must be assigned before onViewCreated, because every binding step reads it; newInstance is
     * the only place in this class that sets it.
     */
    lateinit var viewModel: ActionViewModel<*>
    /**
     * Read only in onCreateOptionsMenu, so a later change takes effect only once the menu is
     * rebuilt.
     */
    var sendEnabled: Boolean = true

    /**
     * Chooses the step list, rebuilds stepsContainer from scratch, and then fills the bottom bar
     * either with a Pending button or with the action buttons of one chosen step.
     */
    private fun bindSteps() {
        val steps: MutableList<ActionStep>
        if (viewModel.actionData.status == 200) {
            // A completed action shows a single step with a mark-completed action
            steps = ArrayList<ActionStep>()
            // For status 200 the real steps are replaced by one order-1 step whose assignee is
            // copied from the first member, if any exists.
            val step = ActionStep()
            step.order = 1
            if (viewModel.getMembers().isNotEmpty()) {
                step.assignee = viewModel.getMembers()[0].assignee
            }
            // The "branding" style selects the branded button layout in showActionButtons, and the
            // type makes that method label the button Mark_as_Completed.
            val action = BinderTransaction.Action(
                "1",
                "branding", getString(R.string.Mark_as_Completed), "", "", false, false, false,
                "ACTION_TYPE_TODO_MARK_COMPLETED"
            )
            step.actions = arrayListOf(action)
            steps.add(step)
        } else {
            steps = viewModel.actionData.steps
        }
        // Clearing first keeps repeated binds from stacking duplicate groups.
        stepsContainer?.removeAllViews()

        // Added before the assignee groups, so the Preparation group appears at the top.
        if (viewModel.isOwnerMode) {
            showProcessInfo()
        }
        val displayStep: ActionStep
        // A step joins the uploader group if any of its actions is ACTION_TYPE_UPLOAD, and joins
        // the reviewer group if any action is something else. For steps A[UPLOAD], B[APPROVE] and
        // C[UPLOAD, APPROVE], the uploaders are A and C and the reviewers are B and C. The break
        // keeps a step from being added twice to the same group.
        if (viewModel is FileRequestViewModel) {
            var uploaderSteps = java.util.ArrayList<ActionStep>()
            for (step in steps) {
                for (action in step.actions) {
                    if (TextUtils.equals(action.type, "ACTION_TYPE_UPLOAD")) {
                        uploaderSteps.add(step)
                        break
                    }
                }
            }
            showStepGroup(uploaderSteps, AssigneeType.UPLOADER)

            if ((viewModel as FileRequestViewModel).reviewerEnabled) {
                uploaderSteps = java.util.ArrayList<ActionStep>()
                for (step in steps) {
                    for (action in step.actions) {
                        if (!TextUtils.equals(action.type, "ACTION_TYPE_UPLOAD")) {
                            uploaderSteps.add(step)
                            break
                        }
                    }
                }
                showStepGroup(uploaderSteps, AssigneeType.REVIEWER)
            }
            // For file requests the buttons always come from the first step, whatever its status.
            displayStep = steps[0]
        } else {
            // Steps with status 200 are dropped, and the first remaining step drives the buttons.
            // For orders 1 (status 200) and 2 (status 0), only step 2 is shown and used.
            val normalSteps = steps.filter { it.status != 200 }
            displayStep = normalSteps[0]
            showStepGroup(normalSteps, AssigneeType.NORMAL)
        }

        // This condition is the same as isStepEditable. An editable owner view shows only a
        // disabled Pending button; otherwise the display step's actions are rendered.
        if (!viewModel.isDirty && (viewModel.isOwnerMode && !viewModel.isLastStep)) {
            showPendingButton()
        } else if (steps.isNotEmpty()) {
            showActionButtons(displayStep)
        }
    }

    /**
     * Reads actionData.steps rather than the passed list. For the synthetic status-200 step, the
     * real steps therefore still decide whether the bar appears.
     */
    private fun showActionButtons(step: ActionStep) {
        bottomBar?.visibility = View.GONE
        buttonContainer?.removeAllViews()

        val steps = viewModel.actionData.steps
        // Evaluates to true when no step has status 0, which includes an empty list, and in that
        // case the bar stays hidden.
        val isAllDocusignCC = steps.none { it.status == 0 }
        Log.d(
            "ActionPreviewFragment",
            "showButtons: isAllDocusignCCStep = $isAllDocusignCC"
        )

        val actions = step.actions
        if (!actions.isNullOrEmpty() && !isAllDocusignCC) {
            bottomBar?.visibility = View.VISIBLE
            // The buttons stack vertically when there are more than two actions or the status is
            // 80. Vertical buttons fill the width with 8dp margins on every side. Otherwise each
            // button gets width 0 and weight 1, so two actions at status 10 split the row in half
            // with horizontal margins only.
            val vertical = actions.size > 2 || viewModel.actionData.status == 80
            buttonContainer?.orientation =
                if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            for (action in actions) {
                // Decline buttons are left out unless the action data allows them.
                if ("ACTION_TYPE_DECLINE" == action.type) {
                    if (!viewModel.actionData.isShowDecline) {
                        continue
                    }
                }
                val layoutResId = if (TextUtils.equals(
                        action.style,
                        "branding"
                    )
                ) R.layout.layout_action_button_branding else R.layout.layout_action_button

                // Inflated without a parent, so the layout params are built by hand just below.
                val view =
                    LayoutInflater.from(requireContext()).inflate(layoutResId, null, false)
                val button = view.findViewById<Button>(R.id.btn_action)
                val margin = FragmentNavigator.dpToPx(AppContext.current(), 8f)
                val params: LinearLayout.LayoutParams
                if (vertical) {
                    params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    params.setMargins(margin, margin, margin, margin)
                } else {
                    params = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                    )
                    params.setMargins(margin, 0, margin, 0)
                }
                button.layoutParams = params
                // In this preview every button is disabled, and its Action object is stored in the
                // view tag.
                button.isEnabled = false
                button.tag = action
                when (action.type) {
                    "ACTION_TYPE_START_VERIFICATION" -> button.setText(R.string.Start_Verification)
                    "ACTION_TYPE_APPROVE" -> button.setText(R.string.Approve)
                    "ACTION_TYPE_FILL_FORM" -> button.setText(R.string.Fill_Form)
                    "ACTION_TYPE_TODO_MARK_COMPLETED" -> button.setText(R.string.Mark_as_Completed)
                    "ACTION_TYPE_CONFIRM" -> button.setText(R.string.Confirm)
                    "ACTION_TYPE_DONE" -> button.setText(R.string.Mark_as_Completed)
                    "ACTION_TYPE_SIGN" -> button.setText(R.string.Sign)
                    "ACTION_TYPE_DECLINE" -> button.setText(R.string.Decline)
                    "ACTION_TYPE_REOPEN" -> button.setText(R.string.Reopen)
                    "ACTION_TYPE_UPLOAD" -> button.setText(R.string.Upload)
                    "ACTION_TYPE_ACKNOWLEDGE" -> {
                        // Requires the view model to be an AcknowledgementViewModel whenever an
                        // acknowledge action appears, or the cast throws. The combined sign label
                        // is shown only when acknowledgement is enabled and there are unsaved
                        // files.
                        val ackViewModel = viewModel as AcknowledgementViewModel
                        if (ackViewModel.isAckEnabled && viewModel.hasUnsavedFiles()) {
                            button.setText(R.string.Sign_and_Acknowledge)
                        } else {
                            button.setText(R.string.Acknowledge)
                        }
                    }

                    else -> if (!TextUtils.isEmpty(action.label)) {
                        button.text = action.label
                    }
                }
                buttonContainer?.addView(view)

                // For an upload action in a workflow with more than one step and no attachments, a
                // disabled "more" button follows the upload button with a 4dp right margin. If the
                // layout lacks btn_action_more, the inflated view is added with default params.
                if ("ACTION_TYPE_UPLOAD" == action.type && viewModel.actionData.steps.size > 1 && viewModel.getAttachments().size == 0) {
                    val layoutDivider = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )

                    val viewDivider =
                        LayoutInflater.from(requireContext()).inflate(R.layout.layout_action_more_button, null, false)
                    val dividerButton = viewDivider.findViewById<Button>(R.id.btn_action_more)
                    if (dividerButton != null) {
                        layoutDivider.setMargins(
                            0, 0, FragmentNavigator.dpToPx(
                                requireContext(), 4f
                            ), 0
                        )
                        dividerButton.layoutParams = layoutDivider
                        dividerButton.isEnabled = false
                    }

                    buttonContainer?.addView(viewDivider)
                }
            }
            buttonContainer?.visibility = View.VISIBLE
        } else {
            bottomBar?.visibility = View.GONE
        }
    }

    /**
     * Replaces any existing buttons with a single disabled, branded Pending button that takes the
     * full row weight. Unlike showActionButtons, it does not check whether any step has status 0.
     */
    private fun showPendingButton() {
        bottomBar?.visibility = View.VISIBLE
        buttonContainer?.visibility = View.VISIBLE
        buttonContainer?.removeAllViews()
        val margin = FragmentNavigator.dpToPx(AppContext.current(), 8f)
        val params = LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f
        )
        params.setMargins(margin, 0, margin, 0)
        val view =
            LayoutInflater.from(requireContext()).inflate(R.layout.layout_action_button_branding, null, false)
        val button = view.findViewById<Button>(R.id.btn_action)
        button.isEnabled = false
        button.setText(R.string.Pending)
        buttonContainer?.addView(view)
        button.layoutParams = params
    }

    /**
     * Toggles the custom action view rather than the MenuItem itself. After COMMITTING swaps in
     * the progress layout, it toggles that layout instead.
     */
    protected fun updateSendMenu(enabled: Boolean) {
        Log.d("ActionPreviewFragment", "updateSendMenu: enabled=$enabled")
        val sendButton = sendMenuItem?.actionView
        sendButton?.isEnabled = enabled
    }

    /**
     * Builds a one-step Preparation group with the workflow user as its order-1 assignee. The
     * progress text reads Ready in the completed colour when this is the last step or the data is
     * dirty, and "0/1" otherwise.
     */
    private fun showProcessInfo() {
        val view =
            LayoutInflater.from(requireContext()).inflate(R.layout.layout_step_group, null, false)
        val titleView = view.findViewById<TextView>(R.id.tv_process_info)
        val processView = view.findViewById<TextView>(R.id.progress_count)
        val processInfoContainer = view.findViewById<LinearLayout>(R.id.step_container)
        titleView.text = getString(R.string.Preparation)
        val currentStep = ActionStep()
        currentStep.order = 1
        currentStep.assignee = viewModel.workflowUser
        val isEdit = viewModel.isLastStep || viewModel.isDirty
        if (isEdit) {
            processView.text = getString(R.string.Ready)
            processView.setTextColor(resources.getColor(R.color.completed_text))
        } else {
            processView.text = "0/1"
        }
        StepViews.addStepItemView(
            requireContext(), processInfoContainer, currentStep,
            viewModel.actionData.status, 1, 1, true,
            canShowStepTimes(null), isEdit, false,
            true
        )
        stepsContainer?.addView(view)
    }

    /**
     * Inflates one titled group and adds one step row per step. The progress text always starts at
     * "0/N", where N is the number of steps passed in.
     */
    private fun showStepGroup(steps: List<ActionStep>?, assigneeType: AssigneeType) {
        val view =
            LayoutInflater.from(requireContext()).inflate(R.layout.layout_step_group, null, false)
        val titleView = view.findViewById<TextView>(R.id.tv_process_info)
        val lcView = view.findViewById<TextView>(R.id.tv_completion_type)
        val processView = view.findViewById<TextView>(R.id.progress_count)
        val processInfoContainer = view.findViewById<LinearLayout>(R.id.step_container)

        when (assigneeType) {
            AssigneeType.NORMAL -> {
                titleView.text = getString(R.string.Assignees)
            }

            AssigneeType.UPLOADER -> {
                titleView.text = getString(R.string.Uploaders)
            }

            AssigneeType.REVIEWER -> {
                titleView.text = getString(R.string.Reviewers)
            }

            else -> {
                titleView.text = getString(R.string.Assignees)
            }
        }

        if (steps != null) {
            processView.setTextColor(ThemeColors.getViewColor(processView, R.attr.secondaryTextColor))
            processView.text = ("0/" + steps.size)

            // The group counts as parallel only when every step shares a single order. Orders
            // [1,1,1] give true and [1,2,2] give false.
            val parallel = steps.groupBy { it.order }.size == 1

            // Picks the active order from the workflow steps when there are any. At status 75 it
            // takes the first step with state 0; at status 10 it takes the first step whose status
            // is not 200. At any other status it takes the first step's order, except for the
            // reviewer group, which keeps -1. With no workflow steps it falls back to the first
            // passed step.
            var activeOrder = -1
            val workflowSteps = viewModel.actionData.steps
            if (!workflowSteps.isNullOrEmpty()) {
                if (viewModel.actionData.status == 75) {
                    val step = workflowSteps.firstOrNull { it.state == 0 }
                    if (step != null) {
                        activeOrder = step.order
                    }
                } else if (viewModel.actionData.status == 10) {
                    val activeSteps =
                        workflowSteps.filter { it.status != 200 }
                    activeOrder = activeSteps[0].order
                } else
                    if (assigneeType != AssigneeType.REVIEWER) {
                        activeOrder = viewModel.actionData.steps[0].order
                    }
            } else {
                activeOrder = steps[0].order
            }

            // stepIndex is 1-based and rises only when the order changes from the previous step.
            // Orders [1,1,2,3,3] give indices 1,1,2,3,3, so the input is expected to be sorted by
            // order.
            var stepIndex = 0
            var lastSteps = -1
            for (step in steps) {
                if (step.order != lastSteps) {
                    stepIndex++
                    lastSteps = step.order
                }

                StepViews.addStepItemView(
                    requireContext(), processInfoContainer, step,
                    viewModel.actionData.status, activeOrder, stepIndex, parallel,
                    canShowStepTimes(steps), false, isStepEditable, false
                )
            }

            // groups
            if (steps.isNotEmpty() && steps.size > 1) {
                val stepGroups = viewModel.actionData.stepGroups
                val stepGroup = stepGroups.firstOrNull { it.uuid == (steps[0].stepGroupUuid) }
                if (stepGroup != null) {
                    val actionLabel = StepViews.getActionLabel(
                        requireContext(),
                        viewModel.actionData.status,
                        stepGroup.completionType,
                        assigneeType
                    )
                    if (actionLabel != null && actionLabel.isNotEmpty()) {
                        lcView.visibility = View.VISIBLE
                        lcView.text = (actionLabel)
                    } else {
                        lcView.visibility = View.GONE
                    }
                }
            }
        }

        stepsContainer?.addView(view)
    }

    /**
     * Sets the status header first, then the due date, note, title and attachments, and finally
     * the steps.
     */
    private fun bindData() {
        val status = viewModel.actionData.status
        when (status) {
            30 -> {
                statusTextView?.text =
                    BinderActionUtil.getIntegrationName(status, null)
                statusIcon?.setImageResource(
                    BinderActionUtil.getActionTitleRes(status)
                )
                headerContainer?.visibility = View.VISIBLE
                headerLabel?.setText(R.string.Attention_Needed)
                headerDetailView?.setText(R.string.Attention_Detail)
            }

            50 -> {
                statusTextView?.setText(R.string.Action_Failed)
                statusIcon?.setImageResource(R.drawable.ic_action_failed)
                headerContainer?.visibility = View.VISIBLE
                headerLabel?.setText(R.string.Failure_Reason)
                headerDetailView?.setText(R.string.Failure_Detail)
                previewTextView.visibility = View.VISIBLE
            }

            // In template mode, when the source name differs from the literal shown here, the
            // template is treated as a Transaction and its own name and icon are shown. The !!
            // requires iv_status to exist in the layout.
            78 -> if (viewModel.isTemplateMode && viewModel.sourceName != "Jumio") {
                val template = viewModel.template as BinderTransaction
                statusTextView?.text = BinderActionUtil.getTransactionName(template)
                FeedTextFactory2.loadIcon(
                    requireContext(),
                    template,
                    statusIcon!!,
                    IconKind.ACTION_ICON
                )
            } else {
                statusTextView?.text =
                    BinderActionUtil.getIntegrationName(status, viewModel.sourceName)
                statusIcon?.setImageResource(
                    BinderActionUtil.getActionTitleRes(
                        status, viewModel.sourceName
                    )
                )
            }

            200 -> {
                statusTextView?.setText(R.string.Action_Completed)
                statusIcon?.setImageResource(R.drawable.ic_action_completed)
            }

            else -> {
                statusTextView?.text =
                    BinderActionUtil.getIntegrationName(status, viewModel.sourceName)
                statusIcon?.setImageResource(
                    BinderActionUtil.getActionTitleRes(
                        status, viewModel.sourceName
                    )
                )
            }
        }

        // A due date of zero or less hides the view.
        val dueDate = viewModel.actionData.dueDate
        dueDateView?.visibility = if (dueDate > 0) View.VISIBLE else View.GONE
        if (dueDate > 0) {
            // When the action is commit-ready, the text uses the time-zone-aware "Due" format in
            // the secondary colour. Otherwise the plain date-time turns the error colour when it
            // is due today or already past; for example, yesterday's date is past and shows in
            // error colour.
            if (viewModel.isCommitReady) {
                dueDateView?.let {
                    it.setTextColor(ThemeColors.getViewColor(it, R.attr.secondaryTextColor))
                    it.text = requireContext().resources.getString(
                        R.string.Due_with_time_zone,
                        TimeFormatter.formatDueDateWithZone(
                            context,
                            dueDate,
                            viewModel.actionData.timeZoneId
                        )
                    )
                }
            } else {
                dueDateView?.text = TimeFormatter.formatDateTime(context, dueDate, false)
                if (TimeFormatter.isDueToday(dueDate)) {
                    dueDateView?.let { it.setTextColor(ThemeColors.getViewColor(it, R.attr.errorTextColor)) }
                } else if (dueDate < System.currentTimeMillis()) {
                    dueDateView?.let { it.setTextColor(ThemeColors.getViewColor(it, R.attr.errorTextColor)) }
                } else {
                    dueDateView?.let { it.setTextColor(ThemeColors.getViewColor(it, R.attr.secondaryTextColor)) }
                }
            }
        }
        // The note is always set, and the view is hidden when the note is null or empty.
        contentView?.setText(viewModel.actionData.note)
        contentView?.visibility = if (TextUtils.isEmpty(viewModel.actionData.note)) View.GONE else View.VISIBLE
        titleView?.text = viewModel.actionData.title
        updateAttachmentsVisibility(viewModel.getAttachments())
        bindSteps()
    }

    /**
     * Has an effect only for a TransactionViewModel. It opens the form preview with
     * workflowTemplate if present, else the template in template mode, else the original draft;
     * the !! requires the chosen one to be non-null.
     */
    private fun onPreviewFormClick(v: View) {
        (viewModel as? TransactionViewModel)?.let {
            startActivity(
                FormActivity.createIntent(
                    requireContext(),
                    ViewType.FORM_PREVIEW,
                    transaction = it.workflowTemplate
                        ?: (if (it.isTemplateMode) it.template else it.originalDraft)!! as BinderTransaction
                )
            )
        }
    }

    /**
     * Attachments stay hidden at status 50 even when files exist.
     */
    open fun updateAttachmentsVisibility(attachments: List<FileInfo>) {
        if (viewModel.actionData.status != 50 && attachments.isNotEmpty()) {
            attachmentsLayout!!.visibility = View.VISIBLE
        } else {
            attachmentsLayout!!.visibility = View.GONE
        }
    }

    /**
     * Looks up the uploaded document by the file's id and passes it, possibly null, to
     * FileViewHolder.openAttachment.
     */
    override fun onFileRemoved(fileInfo: FileInfo?) {
        val document = fileInfo?.let { viewModel.uploadedFiles[it.fileId] } as Document?
        FileViewHolder.openAttachment(requireContext(), document)
    }

    /**
     * Same condition as the one that makes bindSteps show the Pending button.
     */
    private val isStepEditable: Boolean
        get() = viewModel.isOwnerMode && !viewModel.isDirty && !viewModel.isLastStep

    /**
     * The result depends on the view model. Outside template mode with a non-null newStep it is
     * true. Otherwise it is true only when currentStep exists with a status below 10: a template
     * with current step status 0 gives true, and status 10 gives false.
     */
    private fun canShowStepTimes(steps: List<ActionStep>?): Boolean {
        if (steps != null) {
            val usersWithVarRef = steps.filter { it.assignee != null }
            if (usersWithVarRef.isNotEmpty()) {
                for (step in usersWithVarRef) {
                    if (WorkflowUtil.isVariableReference(step.assignee!!.userId)) {
                        break
                    }
                }
            }
        }
        if (viewModel.isTemplateMode || viewModel.newStep == null) {
            if (viewModel.currentStep != null) {
                if (viewModel.currentStep!!.status < 10) {
                    return true
                }
            }
            return false
        }
        return true
    }


    /**
     * Clears the menu before inflating so repeated calls do not duplicate items. The send item
     * gets a custom text view labelled Add for a new step, or otherwise Update when dirty, Save in
     * template mode, or Send.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_action_preview, menu)
        sendMenuItem = menu.findItem(R.id.menu_send)
        val sendMenuItem = sendMenuItem
        if (sendMenuItem != null) {
            val button = ActionTextView(requireContext())
            if (viewModel.newStep != null) {
                button.text = getString(R.string.Add)
            } else {
                button.text = getString(if (viewModel.isDirty) R.string.Update else if (viewModel.isTemplateMode) R.string.Save else R.string.Send)
            }
            // A custom action view takes the clicks itself, so the click is forwarded to
            // onOptionsItemSelected by hand.
            button.setOnClickListener { v: View? -> onOptionsItemSelected(this.sendMenuItem!!) }
            sendMenuItem.actionView = button
        }
        updateSendMenu(sendEnabled)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ret = inflater.inflate(R.layout.fragment_action_preview, container, false)
        return ret
    }

    /**
     * The editing-status helper may handle the send itself, with a callback that finishes the
     * activity; commit runs only when it reports the send was not handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.menu_send) {
            val handled = BinderActionUtil.handleEditingStatus(
                requireContext(),
                viewModel
            ) { requireActivity().finish() }
            Log.d("ActionPreviewFragment", "onOptionsItemSelected: handled=$handled")
            if (!handled) {
                viewModel.commit()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The observers are bound to viewLifecycleOwner, so they stop when the view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        viewModel.getCommitState()
            .observe(viewLifecycleOwner) { status ->
                when (status) {
                    // Replaces the send button with a progress layout while the commit runs.
                    ActionState.COMMITTING -> if (sendMenuItem != null) {
                        sendMenuItem!!.setActionView(R.layout.layout_menu_progress)
                    }

                    // Posts two bus events with codes 213 and 234 before finishing, so that
                    // subscribers are notified of the commit.
                    ActionState.COMMITTED -> {
                        EventBus.getDefault().post(BusEvent(this, 213))
                        EventBus.getDefault().post(BusEvent(this, 234))
                        requireActivity().finish()
                    }

                    // Rebuilding the menu restores the send button in place of the progress view.
                    ActionState.FAILED -> {
                        activity?.invalidateOptionsMenu()
                    }

                    else -> {
                        Log.d("ActionPreviewFragment", "onViewCreated: unknown status!")
                    }
                }
            }
        // Each commit error opens a dialog, and the dialog's callback finishes the activity.
        viewModel.commitErrors
            .observe(viewLifecycleOwner) { exception ->
                showCommitErrorDialog(
                    exception, requireContext(), viewModel
                ) { requireActivity().finish() }
            }
        // initViews must precede bindData, because bindData writes into the views it looks up.
        initViews(view)
        bindData()
    }

    /**
     * Views fetched with an explicit "as" cast must exist in the layout or the cast throws; the
     * others may be null.
     */
    open fun initViews(itemView: View) {
        attachmentsLayout = itemView.findViewById<View>(R.id.layout_attachments) as LinearLayout
        dueDateView = itemView.findViewById<View>(R.id.tv_due_date) as TextView
        stepsContainer = itemView.findViewById<View>(R.id.layout_steps) as LinearLayout
        titleView = itemView.findViewById(R.id.tv_title)
        contentView = itemView.findViewById(R.id.tv_content)
        if (contentView != null) {
            contentView!!.setImgClickable(true)
            contentView!!.setTextColor(ThemeColors.getViewColor(contentView!!, R.attr.primaryTextColor))
            // The rich text is laid out to the screen width minus 32dp.
            contentView!!.setContentWidth(
                FragmentNavigator.getScreenSize(
                    requireContext()
                ).width.toInt() - FragmentNavigator.dpToPx(
                    contentView!!.context, 32f
                )
            )
            // Long presses on the content, including those reported through the rich-text
            // listener, are passed on to the root view.
            contentView!!.setOnViewClickListener(object : FlexibleRichTextView.OnViewClickListener {
                override fun onTextClick(view: View) {}
                override fun onImageClick(imageView: ImageView) {}
                override fun onLongClick(view: View): Boolean {
                    itemView.performLongClick()
                    return true
                }

                override fun onMentionClick(view: View) {}
                override fun onLinkClick(attachment: LinkInfo) {}
            })
            contentView!!.setOnLongClickListener { v: View? ->
                itemView.performLongClick()
                true
            }
        }
        bottomBar = itemView.findViewById(R.id.layout_bottom_bar)
        buttonContainer = itemView.findViewById(R.id.layout_buttons)
        processingView = itemView.findViewById(R.id.processing_view)
        previewTextView = itemView.findViewById(R.id.tv_preview_form)
        previewTextView.setOnClickListener { v: View -> onPreviewFormClick(v) }

        statusTextView = itemView.findViewById(R.id.tv_status)
        statusIcon = itemView.findViewById(R.id.iv_status)
        headerContainer = itemView.findViewById(R.id.layout_header)
        headerLabel = itemView.findViewById(R.id.tv_header_label)
        headerDetailView = itemView.findViewById(R.id.tv_header_detail)

        attachmentsRecyclerView = itemView.findViewById(R.id.rv_attachments)
        attachmentsRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        // The fragment is passed to the adapter as its file listener, which is how onFileRemoved
        // gets called.
        attachmentsAdapter = AttachmentAdapter(requireContext(), viewModel, false, this, false)
        attachmentsRecyclerView.adapter = attachmentsAdapter

        customLayoutStub = itemView.findViewById(R.id.custom_layout)
        // Status 40 requires a MeetRequestViewModel, because each access below casts to it.
        if (viewModel.actionData.status == 40) {
            customLayoutStub.setLayoutResource(R.layout.layout_meet_request_preview)
            customLayoutStub.inflate()
            val eventNameView = itemView.findViewById<FlexibleRichTextView>(R.id.tv_event_name)
            // Without a workflow, the raw event title is shown. With one, variables are replaced
            // using the highlight, primary and error colours.
            eventNameView.setText(
                if (viewModel.workflow == null) (viewModel as MeetRequestViewModel).meetInputData.details?.title else DdrUtil
                    .replaceVariables(
                        (viewModel as MeetRequestViewModel).meetInputData.details?.title,
                        MyProfileInteractorImpl.getInstance().organization.isVariableHighlightEnabled,
                        viewModel.workflow!!,
                        null,
                        ThemeColors.getViewColor(eventNameView, R.attr.highlightTextColor),
                        ThemeColors.getViewColor(eventNameView, R.attr.primaryTextColor),
                        ThemeColors.getViewColor(eventNameView, R.attr.errorTextColor)
                    )
            )

            val datePickerView = itemView.findViewById<MrDatePickerView>(R.id.date_picker)
            datePickerView.setFragmentManager(childFragmentManager)
            datePickerView.setAvailabilities((viewModel as MeetRequestViewModel).timeSlots)
            datePickerView.setSelectable(false)
            // When roles are still unresolved, the picker shows an explanation instead of an empty
            // slot list.
            if ((viewModel as MeetRequestViewModel).isUnresolved()) {
                datePickerView.setNoSlotsText(getString(R.string.After_the_roles_are_assigned_))
            }

            val mrDurationTextView = itemView.findViewById<TextView>(R.id.tv_duration)
            val mrParticipantCountView = itemView.findViewById<TextView>(R.id.tv_participant_count)
            val mrParticipantAvatarView = itemView.findViewById<MXCoverView>(R.id.cover_participants)
            val vm = (viewModel as MeetRequestViewModel)
            mrDurationTextView.text = getString(R.string.Duration_minutes, vm.meetInputData.duration)
            val size = vm.meetInputData.participants.size
            mrParticipantCountView.text = AppContext.getQuantityString(R.plurals.participants, size, size)
            // Participants whose object is not a User are replaced with a blank User, so the
            // avatar grid has as many entries as the count shows.
            val participants = mutableListOf<User>()
            vm.meetInputData.participants.forEach {
                participants.add(if (it.`object` is User) it.`object` as User else User())
            }
            ParticipantViewBinder.showItemsGrid(mrParticipantAvatarView, participants)

            // Opens the participant list with the host id and the marked ids. Group-type
            // BoardUsers contribute their groupId and everyone else their userId; a null
            // markedUsers list is passed as null.
            itemView.findViewById<View>(R.id.layout_participants).setOnClickListener {
                val vm = (viewModel as MeetRequestViewModel)
                startActivity(
                    MeetRequestParticipantActivity.createIntent(
                        requireContext(), vm.meetInputData.participants.toList(),
                        vm.meetInputData.host?.userId,
                        vm.meetInputData.markedUsers?.map { if (it is BoardUser && it.isGroupType) it.groupId else it.userId }?.let { ArrayList(it) }
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Always builds a plain ActionPreviewFragment whatever T is, and passes the view model by
         * field assignment rather than through an arguments bundle.
         */
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            val ret = ActionPreviewFragment()
            ret.viewModel = viewModel
            return ret
        }
    }
}
