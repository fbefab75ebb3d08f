/*
 * Renders one transaction as a detail card and turns taps on its step buttons into transaction
 * actions. Once setup has stored the callbacks, fragment arguments and preview type, bind fills
 * the title, type, subtitle and due date, then reloadSteps rebuilds the step sections and picks
 * which buttons to show from the workflow state, the current user's steps and the preview type. A
 * button tap goes through onTransactionButtonAction, an optional team reassignment and a
 * pre-action check before it reaches the subclass's onTransactionPerformed. The public
 * actionInProgress and currentStep values, set from outside, make showActionButtons show a brief
 * result or processing state before the steps are redrawn.
 */
package com.belrazo.binder.ui.action

import app.actionobject.BaseFlowViewHolder
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import core.AppContext as ApplicationDelegate
import app.callbacks.AssigneeType
import app.color.ThemeColors
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.widget.ProcessingView
import com.belrazo.util.Log
import ddr.DdrUtil
import app.model2.Document2 as BinderFile
import com.belrazo.binder.ui.action.FileViewHolder as FileRowHelper
import com.belrazo.binder.ui.action.ActionUtils as TransactionSteps
import app.model2.BinderReference
import app.model2.Board
import app.model2.Transaction
import app.interactor.FlowField
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import res.R
import span.DdrRichTextSpan
import app.evreza.StepViews as StepViewHelper
import app.util2.BinderActionUtil
import app.util2.TimeFormatter
import app.util2.WorkflowUtil
import java.util.ArrayList
import java.util.regex.Pattern

/**
 * Subclasses must supply onTransactionPerformed and may override the open step, attachment and
 * button hooks. The ActionPermissions answers below are all read from mBaseObject and its
 * workflow, so they are only meaningful after bind has set that object.
 */
abstract class ActionDetailsViewHolder(context: Context, itemView: View) :
    BaseFlowViewHolder<Transaction>(context, itemView),
    ActionPermissions {
    /**
     * Error banner. Each updateBannerErrorViews hides it first, and updateErrorMessageViews shows
     * it again.
     */
    @JvmField protected val alertTextView: TextView = itemView!!.findViewById(R.id.tv_not_started_alert)
    private val typeTextView: TextView = itemView.findViewById(R.id.tv_type)
    @JvmField protected val typeImageView: ImageView = itemView.findViewById(R.id.iv_type)

    private val titleTextView: TextView = itemView.findViewById(R.id.tv_title)
    private val subtitleTextView: FlexibleRichTextView = itemView.findViewById(R.id.tv_subtitle)
    private val timeTextView: TextView = itemView.findViewById(R.id.time)
    @JvmField protected val customLayout: LinearLayout = itemView.findViewById(R.id.custom_layout)
    /**
     * Nullable, so if the inflated layout has no such view the step and process sections are still
     * built but never attached.
     */
    private val stepsContainer: LinearLayout? = itemView.findViewById(R.id.todo_buttons_container)
    /**
     * Outer button row that is shown or hidden as a whole. The buttons themselves go into
     * secondaryButtonsLayout.
     */
    @JvmField protected val buttonsLayout: LinearLayout = itemView.findViewById(R.id.layout_buttons)
    /**
     * Holds the inflated action or Prepare buttons. Callers clear it with removeAllViews before
     * refilling it, so buttons from an earlier bind do not pile up.
     */
    private val secondaryButtonsLayout: LinearLayout = itemView.findViewById(R.id.layout_buttons_2)
    @JvmField protected val approvedTextView: TextView = itemView.findViewById(R.id.tv_approved)
    @JvmField protected val processingView: ProcessingView = itemView.findViewById(R.id.processingView)
    @JvmField protected val attachmentsContainer: ViewGroup = itemView.findViewById(R.id.attachments_container)
    @JvmField protected val attachmentsLayout: LinearLayout = itemView.findViewById(R.id.attachments_layout)

    /**
     * Must be set through setup before bind, because step views and button taps read it. Reading
     * it unset throws UninitializedPropertyAccessException.
     */
    lateinit var mActionButtonCallback: ActionStepCallbacks
    private var isFromOverViewValue = false
    private lateinit var preparationCallback: BaseFlowViewHolder.PreparationCallback

    /**
     * Passed to every step and assignee view. The preview type in setup is also read from it.
     */
    private lateinit var mFragmentArgs: Bundle
    /**
     * Only addActionButtons sets this, and only for a confirm action on a transaction of type 40.
     * That button starts disabled.
     */
    protected var confirmButton: Button? = null
        private set

    /**
     * True while the approved or rejected banner is on screen. It stops showActionButtons from
     * restarting the banner, and stops the button animation from starting the spinner again.
     */
    private var statusShown = false
    /**
     * When true, showActionButtons shows a result or processing state instead of buttons. The
     * delayed callbacks there set it back to false.
     */
    var actionInProgress = false
    protected var footerView: View? = null
    /**
     * Read only by showActionButtons, where step status 20 gives the approved banner and 30 the
     * rejected one.
     */
    var currentStep: Transaction.TransactionStep? = null
    protected var currentAction: Transaction.Action? = null

    // transaction from the temp board
    protected var mRealTransaction: Transaction? = null
        private set
    /**
     * Set to true on every button tap. In this class it goes back to false only when the team
     * reassignment fails.
     */
    protected var isReassigning = false
    /**
     * Starts empty, so the first step shown never clears the step cache. Later, a different step
     * id clears it.
     */
    private var currentStepId = ""

    var isReassigningValue: Boolean
        get() = isReassigning
        set(value) {
            isReassigning = value
        }

    init {
        // Lets images in the rendered description respond to taps.
        subtitleTextView.setImgClickable(true)
        subtitleTextView.setTextColor(ThemeColors.getViewColor(subtitleTextView, R.attr.colorTextPrimary))
        // The description is laid out to the screen width minus 32dp. For example, a 1080px-wide
        // screen at density 3 gives 1080 − 96 = 984px.
        subtitleTextView.setContentWidth(
            FragmentNavigator.getDisplaySize(mContext).width.toInt() - FragmentNavigator.dip2px(
                context, 32f
            )
        )
        subtitleTextView.setTextSize(16f)
    }

    /**
     * Shows the due date only when it is positive. Templates get a relative period in secondary
     * colour. Other transactions get an absolute date, coloured by status and by whether the date
     * is today or past.
     */
    private fun updateDueDate() {
        val their = mBaseObject.getStatus()
        val time = mBaseObject.getDueDate()
        timeTextView.visibility =
            if (time > 0) View.VISIBLE else View.GONE
        if (time > 0) {
            if (mBaseObject.isTemplate()) {
                timeTextView.setTextColor(
                    ThemeColors.getViewColor(
                        timeTextView,
                        R.attr.colorTextSecondary
                    )
                )
                // Templates have no fixed date yet, so the text combines the stored time with
                // getDueInTimeframe into a relative phrase.
                timeTextView.text = mContext.resources.getString(
                    R.string.Period_Finished, TimeFormatter.formatRelativeDueDate(
                        mContext, time, mBaseObject.getDueInTimeframe()
                    )
                )
            } else {
                // For status 30 and above the formatter gets true and the colour stays secondary.
                // Below 30 the colour warns about lateness.
                timeTextView.text = TimeFormatter.formatDueDate(mContext, time, their >= 30)
                // Example: status 20 with a due time of yesterday, or of any time today, gets the
                // error colour. Status 20 due next week gets the secondary colour.
                if(their < 30){
                    if (TimeFormatter.isToday(time)) {
                        timeTextView.setTextColor(ThemeColors.getViewColor(
                            timeTextView,
                            R.attr.colorError
                        ))
                    } else if(time < System.currentTimeMillis()){
                        timeTextView.setTextColor(
                            ThemeColors.getViewColor(
                                timeTextView,
                                R.attr.colorError
                            )
                        )
                    }else {
                        timeTextView.setTextColor(
                            ThemeColors.getViewColor(
                                timeTextView,
                                R.attr.colorTextSecondary
                            )
                        )
                    }
                }else{
                    timeTextView.setTextColor(ThemeColors.getViewColor(timeTextView, R.attr.colorTextSecondary))
                }
            }
        }
    }

    private fun updateSubtitle() {
        // Shows the description after replacing flow variables with styled values in the link,
        // primary and error colours. The subtitle is hidden when the description is empty.
        val desc = mBaseObject.getDescription()
        if (!TextUtils.isEmpty(desc)) {
            // Falls back to the raw description when the replacement returns null.
            val description: String = DdrUtil.replaceVariables(
                desc,
                MyProfileInteractorImpl.getInstance().getCurrentUser().isClientUser(),
                mBaseObject.getWorkflow(),
                null,
                ThemeColors.getViewColor(subtitleTextView, R.attr.colorLink),
                ThemeColors.getViewColor(subtitleTextView, R.attr.colorTextPrimary),
                ThemeColors.getViewColor(subtitleTextView, R.attr.colorError)
            ) ?: desc
            subtitleTextView.setText(description)
            subtitleTextView.visibility = View.VISIBLE
        } else {
            subtitleTextView.visibility = View.GONE
        }
    }

    /**
     * Adds one attachment row for a flow variable. Masked variables show a placeholder. Others
     * show the literal variable token, covered by a span that draws the variable's display name
     * and value.
     */
    private fun addVariableAttachment(variable: FlowField, attachmentsContainer: ViewGroup?) {
        val attachmentItemView = LayoutInflater.from(mContext)
            .inflate(R.layout.item_attachment, null)
        attachmentsContainer?.addView(attachmentItemView)
        val tledit = attachmentItemView.findViewById<TextView>(R.id.drop_ddr_name)
        val tlcaption = attachmentItemView.findViewById<TextView>(R.id.drop_ddr_caption)
        val iverror = attachmentItemView.findViewById<ImageView>(R.id.drop_ddr_error)
        // Variable rows never show a caption.
        tlcaption.visibility = View.GONE
        if(variable.isMasked()){
            tledit.setText("{...}")
        }else{
            // Builds the literal text ${name}. The backslash only stops Kotlin string templating.
            val ddrStr = "\${" + variable.getName() + "}"
            val ddrSpannableString = SpannableStringBuilder(ddrStr)
            val color = ThemeColors.getViewColor(tledit, R.attr.colorTextPrimary)
            val maxWidth = FragmentNavigator.dip2px(mContext, 262f)
            val textSize = mContext.resources.getDimension(R.dimen.dp_17)
            // The span covers the whole token. For a variable named amount the text is ${amount},
            // so the span runs from 0 to 9.
            ddrSpannableString.setSpan(
                DdrRichTextSpan(
                    null,
                    color,
                    maxWidth,
                    variable.getDisplayName(),
                    variable.getValue(),
                    variable.getDefaultValue(),
                    textSize = textSize,
                    context = tledit.context
                ),
                0,
                ddrStr.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tledit.text = ddrSpannableString
        }
        iverror.setImageResource(R.drawable.ic_ddr_attachment)
    }

    /**
     * Adds the rows for one reference. A DDR reference whose variable resolves in the workflow
     * becomes a single variable row. Otherwise each file becomes a row with title, caption,
     * thumbnail and a click that reports the file to the item listener.
     */
    fun addAttachmentView(
        entity: BinderReference,
        attachmentsContainer: ViewGroup?,
        subtitle: String?
    ) {
        // an action outside a flow has no flow variable
        val assign =
            mBaseObject.getWorkflow()?.let { DdrUtil.fetchVariable(entity.getDdrVariable(), it, null) }
        // Both conditions are needed. A resolved variable on a non-DDR reference still falls
        // through to the file rows.
        if (assign != null && entity.isDdr()) {
            //for assign-variable
            addVariableAttachment(assign, attachmentsContainer)
            return
        }
        val attachments = entity.getFiles()
        // Returning here means a reference with no files adds nothing.
        if (attachments.isEmpty()) {
            return
        }
        var list = attachments
        // Non-DDR references show only their first file. Three files give one row. The emptiness
        // check above keeps subList(0, 1) in range.
        if (!entity.isDdr()) {
            list = list.subList(0, 1)
        }
        for (r in list) {
            val attachmentItemView = LayoutInflater.from(mContext)
                .inflate(R.layout.item_attachment, null)
            attachmentsContainer?.addView(attachmentItemView)
            val tledit = attachmentItemView.findViewById<TextView>(R.id.drop_ddr_name)
            val tlcaption = attachmentItemView.findViewById<TextView>(R.id.drop_ddr_caption)
            val iverror = attachmentItemView.findViewById<ImageView>(R.id.drop_ddr_error)
            tlcaption.visibility = View.VISIBLE
            // Caption priority: the given subtitle, then the file's own subtitle, else hidden.
            if (!TextUtils.isEmpty(subtitle)) {
                tlcaption.text = subtitle
            } else if (r is BinderFile) {
                val desc = FileRowHelper.getFileSubtitle(mContext, r)
                if (desc.length > 0) {
                    tlcaption.text = desc
                } else {
                    // INVISIBLE rather than GONE, so the row keeps the caption's space and all
                    // rows stay the same height.
                    tlcaption.visibility = View.INVISIBLE
                }
            } else {
                tlcaption.visibility = View.INVISIBLE
            }
            if (r is BinderFile) {
                val pageName = FileRowHelper.getFileTitle(mContext, r)
                tledit.text = pageName
            } else {
                // Non-file references get an empty title and no thumbnail.
                tledit.text = ""
            }

            // Attach thumbnail image
            if (r is BinderFile) FileRowHelper.bindThumbnail(r, iverror)
            // Reports the entry and whether the reference is DDR, so the listener can tell
            // variable-backed files from plain ones.
            attachmentItemView.setOnClickListener { v ->
                mItemClickListener?.onAttachmentClick(r, entity.isDdr())
            }
        }
    }

    protected fun getProcessingView(): ProcessingView {
        return processingView
    }

    protected fun getAlertTextView(): TextView {
        return alertTextView
    }

    protected fun getTypeImageView(): ImageView {
        return typeImageView
    }

    protected fun getButtonsLayout(): LinearLayout {
        return buttonsLayout
    }

    protected fun getSecondaryButtonsLayout(): LinearLayout {
        return secondaryButtonsLayout
    }

    protected fun getApprovedTextView(): TextView {
        return approvedTextView
    }

    protected fun getCustomLayout(): LinearLayout {
        return customLayout
    }

    protected fun getAttachmentsContainer(): ViewGroup {
        return attachmentsContainer
    }

    /**
     * Stores the transaction used by findStepGroup for templates, then redraws the steps right
     * away so group labels can use it.
     */
    fun setRealTransaction(transaction: Transaction) {
        Log.d("ActionDetailsViewHolder", "setRealTransactionFromTempBoard transaction = $transaction")
        mRealTransaction = transaction
        reloadSteps()
    }

    /**
     * Only records the step. Nothing is redrawn until the next showActionButtons.
     */
    fun selectStep(step: Transaction.TransactionStep) {
        currentStep = step
    }

    protected fun getAttachmentsLayout(): LinearLayout {
        return attachmentsLayout
    }

    /**
     * Replaces all buttons with one Prepare button. Its tap goes to the preparation callback, so
     * preparationCallback must already be set by setup.
     */
    private fun addPrimaryButton(isEnable: Boolean) {
        buttonsLayout.visibility = View.VISIBLE
        secondaryButtonsLayout.visibility = View.VISIBLE
        secondaryButtonsLayout.removeAllViews()
        // 8dp margin on each side, converted with the application context rather than the item's.
        val space = FragmentNavigator.dip2px(ApplicationDelegate.getContext(), 8f)
        val lparams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        lparams.setMargins(space, 0, space, 0)
        val actionItemView =
            LayoutInflater.from(mContext).inflate(R.layout.item_material_button, null, false)
        val lpButton = actionItemView.findViewById<Button>(R.id.fyi_button)
        lpButton.isEnabled = isEnable
        lpButton.setText(R.string.Prepare)
        lpButton.setOnClickListener { v -> preparationCallback.onPrepareClick() }
        secondaryButtonsLayout.addView(actionItemView)
        // Params are assigned after addView. They take effect on the next layout pass, filling an
        // equal-weight share of the row.
        lpButton.layoutParams = lparams
    }

    override fun getMaxFileCount(): Int {
        return mPreviewType
    }

    /**
     * Builds one section for a list of steps: a title by assignee type, a status label, one view
     * per step numbered by order group, and a completion-type label when there are several steps.
     * The section is appended to stepsContainer, so the caller must clear the container first.
     */
    fun addStepsContainerView(
        currentSteps: List<Transaction.TransactionStep>,
        assigneeType: AssigneeType,
        isPreviousPartFinished: Boolean = true
    ) {
        if (currentSteps.isEmpty()) return
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.partial_binder_action_details, null, false)
        val titleView = view.findViewById<TextView>(R.id.tv_process_info)
        val groupNameView = view.findViewById<TextView>(R.id.tv_completion_type)
        val statusView = view.findViewById<TextView>(R.id.progress_count)
        val groupsContainer = view.findViewById<LinearLayout>(R.id.step_container)
        when (assigneeType) {
            AssigneeType.NORMAL -> titleView.text = mContext.getString(R.string.Todo)
            AssigneeType.UPLOADER -> titleView.text = mContext.getString(R.string.Upload_By)
            AssigneeType.REVIEWER -> titleView.text = mContext.getString(R.string.Reviewers)
            AssigneeType.APPROVAL_REVIEWER -> titleView.text = mContext.getString(R.string.R_Approvals)
        }
        // Counts completed steps anywhere in the list, not just a leading run.
        val finished = currentSteps.filter { transStep -> transStep.isCompleted() }
        val index = finished.size
        val total = currentSteps.size
        val curAction = mBaseObject.getStatus()
        val status: String
        var color: Int
        // Checked in order: transaction status 40 or 50, then 30, then the item-level cancel and
        // workflow skip, and only then the step count.
        if (curAction == 40 || curAction == 50) {
            status = mContext.getString(R.string.Canceled)
            color = mContext.resources.getColor(R.color.status_canceled)
        } else if (curAction == 30) {
            status = mContext.getString(R.string.Completed)
            color = mContext.resources.getColor(R.color.status_completed)
        } else if (isCanceled()) {
            status = mContext.getString(R.string.Canceled)
            color = mContext.resources.getColor(R.color.status_canceled)
        } else if (isSkipped()) {
            status = mContext.getString(R.string.Skipped)
            color = ThemeColors.getViewColor(statusView, R.attr.colorTextSecondary)
        } else {
            // Example: an uploader section with 2 of 2 done shows Completed. A reviewer section
            // with 2 of 2 done still shows 2/2.
            if (assigneeType == AssigneeType.UPLOADER && index == total) {
                status = mContext.getString(R.string.Completed)
                color = mContext.resources.getColor(R.color.status_completed)
            } else {
                status = "$index/$total"
                color = ThemeColors.getViewColor(statusView, R.attr.colorTextSecondary)
            }
        }
        statusView.setTextColor(color)
        statusView.text = status
        // The order number of the first unfinished step marks the active group. It stays -1 when
        // every step is done.
        val activeTurn = currentSteps.firstOrNull { s -> !s.isCompleted() }
        var groupId = -1
        if (activeTurn != null) {
            groupId = activeTurn.getOrderNumber()
        }
        // If the earlier section is unfinished, no group in this section is marked active.
        if (!isPreviousPartFinished) groupId = -1
        var groupCounter = 0
        val multiGroup2Steps = currentSteps.groupBy { transStep -> transStep.getOrderNumber() }
        // True only when every step shares one order number. For example, order numbers [3, 3]
        // give true and [1, 2] give false.
        val hasParallelSteps = multiGroup2Steps.size == 1
        groupsContainer.removeAllViews()
        // The sentinel makes the first step always start group 1. The counter grows on each change
        // of order number while walking the list. For example, [1, 1, 2, 1] gives groups 1, 1, 2,
        // 3.
        var lastGroupId = Int.MIN_VALUE
        for (transStep in currentSteps) {
            if (transStep.getOrderNumber() != lastGroupId) {
                groupCounter++
                lastGroupId = transStep.getOrderNumber()
            }
            StepViewHelper.addTransactionStepView(
                mContext, mFragmentArgs, groupsContainer,
                mBaseObject, groupId, groupCounter, hasParallelSteps, transStep, this, mActionButtonCallback
            )
        }

        //add name
        if (currentSteps.size > 1) {
            // The label is looked up only for more than one step. If no group is found,
            // groupNameView keeps the layout's default visibility.
            val stepGroup = findStepGroup(assigneeType, currentSteps)
            if (stepGroup != null) {
                val groupName = StepViewHelper.getActionLabel(mContext, mBaseObject.getType(), stepGroup.getCompletionType(), assigneeType)
                if (groupName == null || groupName.isEmpty()) {
                    groupNameView.visibility = View.GONE
                } else {
                    groupNameView.visibility = View.VISIBLE
                    groupNameView.text = groupName
                }
            }
        }
        stepsContainer?.addView(view)
    }

    /**
     * Finds the step group whose id matches the first step's group id, compared as strings.
     * Templates look in the real transaction's steps for that assignee type, when one was set.
     * Other transactions use the given steps. Everything else returns null.
     */
    private fun findStepGroup(assigneeType: AssigneeType, steps: List<Transaction.TransactionStep>): Transaction.TransactionGroup? {
        if (mBaseObject.isTemplate() && mRealTransaction != null) {
            val target = when (assigneeType) {
                AssigneeType.NORMAL -> mRealTransaction!!.steps
                AssigneeType.UPLOADER -> TransactionSteps.getUploaderSteps(mRealTransaction!!)
                AssigneeType.REVIEWER -> TransactionSteps.getReviewerSteps(mRealTransaction!!)
                AssigneeType.APPROVAL_REVIEWER -> TransactionSteps.getApprovalReviewerSteps(mRealTransaction!!)
            }
            if (target.isNotEmpty())
            {
                return mRealTransaction!!.stepGroups.
                firstOrNull({ stepGroup -> stepGroup.getGroupId() == target[0].getGroupId().toString() })
            }
        } else if (!mBaseObject.isTemplate() && steps.isNotEmpty()) {
            return mBaseObject.stepGroups.
            firstOrNull({ stepGroup -> stepGroup.getGroupId() == steps[0].getGroupId().toString() })
        }
        return null
    }

    /** The transaction is completed (status 30). */
    override fun isFinished(): Boolean = mBaseObject.isCompleted()

    /** The action can't go on: canceled, or its workflow step skipped. */
    override fun isFailed(): Boolean = isCanceled() || isSkipped()

    /** Files can be removed while the action is open (neither finished nor failed). */
    override fun canRemove(): Boolean = !isBlocked()

    /**
     * Compares the item status from the base holder with 30. This is the same value
     * showActionButtons uses to hide all buttons.
     */
    override fun isCanceled(): Boolean {
        return getItemStatus() == 30
    }

    /**
     * Null-safe, so it can be asked before a workflow is attached. In that case the answer is
     * false.
     */
    override fun isSkipped(): Boolean {
        return mBaseObject != null && mBaseObject.getWorkflow() != null &&
                mBaseObject.getWorkflow().status == 50
    }

    /**
     * Needs both a workflow status below 10 and an item status of at most 10. A transaction with
     * no workflow is never reported as not started.
     */
    override fun isNotStarted(): Boolean {
        return mBaseObject.getWorkflow() != null && mBaseObject.getWorkflow().status < 10 &&
                getItemStatus() <= 10
    }

    /**
     * Submitting needs a workflow that is active and not completed.
     */
    override fun canSubmit(): Boolean {
        return mBaseObject != null && mBaseObject.getWorkflow() != null &&
                mBaseObject.isWorkflowActive() && !WorkflowUtil.isCompleted(mBaseObject.getWorkflow())
    }

    /**
     * Default shows all steps as one NORMAL section. Subclasses can split them by assignee type.
     */
    open fun setSteps(steps: List<Transaction.TransactionStep>) {
        addStepsContainerView(steps, AssigneeType.NORMAL)
    }

    open fun setAttachments(attachments: List<BinderReference>) {
        Log.d("ActionDetailsViewHolder", "setTransactionAttachment")
        showSupportFiles(mergeAttachments(attachments), attachmentsLayout)
    }

    /**
     * For templates viewed by a non-client user, the transaction's own references come first,
     * before the given attachments. The input list itself is not modified.
     */
    open fun mergeAttachments(attachments: List<BinderReference>): List<BinderReference> {
        val ret: MutableList<BinderReference> = ArrayList()
        ret.addAll(attachments)
        if (mBaseObject.isTemplate() && !MyProfileInteractorImpl.getInstance().getCurrentUser().isClientUser()) {
            ret.addAll(0, mBaseObject.getReferences(null))
        }
        return ret
    }

    /**
     * Chooses buttons from the step's status. 10 shows the spinner. Any other non-zero value
     * except 50 hides the row. 0 or 50 builds the buttons.
     */
    open fun showStepActionButtons(status: Int, step: Transaction.TransactionStep?) {
        buttonsLayout.visibility = View.GONE
        approvedTextView.visibility = View.GONE
        var stepStatus = 0
        if (step != null) {
            stepStatus = step.getStatus()
        }
        // Nothing changes beyond hiding the row when the transaction cannot be operated or no step
        // is given.
        if (mBaseObject.canOperate() && step != null) {
            if (stepStatus != 0) {
                if (stepStatus == 10) {
                    buttonsLayout.visibility = View.VISIBLE
                    processingView.visibility = View.VISIBLE
                    // The processing view replaces the buttons while the step is at status 10.
                    processingView.startProcessing()
                    secondaryButtonsLayout.visibility = View.GONE
                    return
                }
                if (stepStatus != 50) {
                    buttonsLayout.visibility = View.GONE
                    return
                }
            }
            // The step cache is cleared only when moving to a different step, not on the first one
            // and not on a redraw of the same step.
            if(!TextUtils.isEmpty(currentStepId) && !TextUtils.equals(currentStepId, step.getId())){
                ApplicationDelegate.getInstance().getStepCache().clear()
            }
            currentStepId = step.getId()
            buttonsLayout.visibility = View.VISIBLE
            processingView.visibility = View.GONE
            // Buttons are enabled only when the transaction status passed in is 10.
            updateActionButtons(mBaseObject, step, status == 10)
        }
    }

    /**
     * Leaves the row visible but empty.
     */
    open fun showDisableActionButtons() {
        Log.d("ActionDetailsViewHolder", "showDisableActionButtons")
        buttonsLayout.visibility = View.VISIBLE
        secondaryButtonsLayout.visibility = View.VISIBLE
        secondaryButtonsLayout.removeAllViews()
    }

    /**
     * Adds one button per step action. The label comes from the action type, falling back to the
     * action's own label. Decline is left out unless the transaction allows it. The layout is
     * vertical for more than two buttons or for transaction type 80.
     */
    open fun addActionButtons(trans: Transaction, step: Transaction.TransactionStep, isEnable: Boolean) {
        val actions: List<Transaction.Action> = step.getActions()
        buttonsLayout.visibility = View.VISIBLE
        var vertical = true
        // Example: two actions on type 20 sit side by side. Three actions, or any number on type
        // 80, stack vertically.
        if (actions.size <= 2 && mBaseObject.getType() != 80) {
            vertical = false
        }
        secondaryButtonsLayout.orientation =
            if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        for (action in actions) {
            if (action.mType == "ACTION_TYPE_DECLINE" && !(mBaseObject.getEnableDecline())) {
                continue
            }
            // Actions styled branding get the filled button. All others get the outlined one.
            val actionButtonView = createActionButton(TextUtils.equals(action.style, "branding"), true)
            val space = FragmentNavigator.dip2px(ApplicationDelegate.getContext(), 8f)
            // Vertical buttons fill the width with 8dp on all sides. Horizontal ones share the row
            // by weight 1 with side margins only.
            val lparams = if (vertical) {
                val layoutParams =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(space, space, space, space)
                layoutParams
            } else {
                val layoutParams =
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                layoutParams.setMargins(space, 0, space, 0)
                layoutParams
            }
            actionButtonView.layoutParams = lparams
            // Disabled when either the caller's flag or the base holder's mActionEnabled is false.
            actionButtonView.isEnabled = (isEnable && mActionEnabled)
            // The action is kept as the tag, so code holding only the button can find which action
            // it runs.
            actionButtonView.tag = action
            if (action.mType == "ACTION_TYPE_START_VERIFICATION") {
                actionButtonView.setText(R.string.Start_Verification)
            } else if (action.mType == "ACTION_TYPE_APPROVE") {
                actionButtonView.setText(R.string.Approve)
            } else if (action.mType == "ACTION_TYPE_FILL_FORM") {
                actionButtonView.setText(R.string.Fill_Form)
            } else if (action.mType == "ACTION_TYPE_CONFIRM") {
                actionButtonView.setText(R.string.Confirm)
                if (mBaseObject.getType() == 40) {
                    confirmButton = actionButtonView
                    actionButtonView.isEnabled = false
                }
            } else if (action.mType == "ACTION_TYPE_DONE") {
                actionButtonView.setText(R.string.Complete)
            } else if (action.mType == "ACTION_TYPE_SIGN") {
                actionButtonView.setText(R.string.Sign_Doc)
            } else if (action.mType == "ACTION_TYPE_DECLINE") {
                actionButtonView.setText(R.string.Decline)
                actionButtonView.setTextColor(ThemeColors.getViewColor(actionButtonView, R.attr.colorDanger))
            } else if (action.mType == "ACTION_TYPE_REOPEN") {
                actionButtonView.text =
                    getActionTypeLabel(action.mType)
            } else if (action.mType == "ACTION_TYPE_UPLOAD") {
                actionButtonView.setText(R.string.Upload_Files)
            } else if (action.mType == "ACTION_TYPE_ACKNOWLEDGE") {
                // Acknowledge becomes a sign label only when signing is required and the
                // transaction has at least one reference.
                if (action.mRequireSign && !trans.getReferences(null).isEmpty()) {
                    actionButtonView.setText(R.string.Sign_Document)
                } else {
                    actionButtonView.setText(R.string.Acknowledge)
                }
            } else if (!TextUtils.isEmpty(action.mLabel)) {
                actionButtonView.text = action.mLabel
            }
            actionButtonView.setOnClickListener { v ->
                onTransactionButtonAction(actionButtonView, trans, step, action)
            }
            secondaryButtonsLayout.addView(actionButtonView)
        }
        secondaryButtonsLayout.visibility = View.VISIBLE
    }

    /**
     * The button is returned without a parent, so the caller must add it. Its params default to an
     * equal share of a horizontal row.
     */
    fun createActionButton(useFilledButton: Boolean, isEnabled: Boolean): Button {
        val layoutId = if (useFilledButton) R.layout.item_material_button else R.layout.item_material_button_outlined
        val transactionButton = LayoutInflater.from(mContext).inflate(layoutId, null, false)
            .findViewById<Button>(R.id.fyi_button)
        val space = FragmentNavigator.dip2px(ApplicationDelegate.getContext(), 8f)
        val lparams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        lparams.setMargins(space, 0, space, 0)
        transactionButton.layoutParams = lparams
        transactionButton.isEnabled = isEnabled
        return transactionButton
    }

    /**
     * Shows or hides the holder's own attachments container by whether the list is empty. Then it
     * rebuilds rows in the given container, which can be a different view.
     */
    fun showSupportFiles(attachments: List<BinderReference>, attachmentsContainer: ViewGroup) {
        Log.d("ActionDetailsViewHolder", "showSupportFiles: ")
        if (!attachments.isEmpty()) {
            this.attachmentsContainer.visibility = View.VISIBLE
        } else {
            this.attachmentsContainer.visibility = View.GONE
        }
        attachmentsContainer.removeAllViews()
        if (!attachments.isEmpty()) {
            for (entity in attachments) {
                addAttachmentView(entity, attachmentsContainer, null)
            }
        }
    }

    /**
     * Only reopen has a label here. Any other type gives an empty string unless overridden.
     */
    open fun getActionTypeLabel(actionType: String): String {
        if (actionType == "ACTION_TYPE_REOPEN") {
            return mContext.resources.getString(R.string.Reopen)
        }
        return ""
    }

    /**
     * Clears the buttons and hides the row, then refills it. Not-started transactions get an empty
     * visible row instead of actions.
     */
    open fun updateActionButtons(
        trans: Transaction,
        step: Transaction.TransactionStep,
        isEnable: Boolean
    ) {
        Log.d("ActionDetailsViewHolder", "updateActionButtons")
        buttonsLayout.visibility = View.GONE
        secondaryButtonsLayout.removeAllViews()
        if (isNotStarted()) {
            showDisableActionButtons()
        } else {
            addActionButtons(trans, step, isEnable)
        }
    }

    /**
     * Hiding first means a banner from an earlier state disappears when no error applies now.
     */
    open fun updateBannerErrorViews() {
        Log.d("ActionDetailsViewHolder", "updateBannerErrorViews: start")
        alertTextView.visibility = View.GONE
        showNotStartedError()
        Log.d("ActionDetailsViewHolder", "updateBannerErrorViews: end")
    }

    /**
     * Picks an error banner for the preview type 102. Templates always get a message, in priority
     * order: preparation needed, unresolved assignee, role claim for internal users, or not
     * started. Others whose workflow status is below 20, or whose own status is below 30 when
     * there is no workflow, get a message only for the first two cases.
     */
    fun showNotStartedError() {
        Log.d("ActionDetailsViewHolder", "showNotStartedError")
        val canStart = mBaseObject.isTemplate()
        val hasStarted = canStart && mPreviewType == 102
        // True when the workflow still needs preparation and is not completed.
        val isCRXNoVar = mBaseObject.getWorkflow() != null && (mBaseObject.getWorkflow().needsPreparation() &&
                !WorkflowUtil.isCompleted(mBaseObject.getWorkflow()))
        var hasMandatoryVar = false
        if (isCRXNoVar) {
            val preparer = mBaseObject.getWorkflow().getPreparer()
            if (preparer != null && preparer.isUnresolved()) {
                hasMandatoryVar = true
            }
        }
        // Any unresolved step assignee counts, whether or not preparation is needed.
        for (step in mBaseObject.steps) {
            if (step.getAssignee().isUnresolved()) {
                hasMandatoryVar = true
                break
            }
        }
        val isCRX1NoStart = if (mBaseObject.getWorkflow() != null) {
            mBaseObject.getWorkflow().status < 20
        } else {
            mBaseObject.getStatus() < 30
        }

        if (hasStarted) {
            var msg = ""
            if (isCRXNoVar) {
                msg = mContext.getString(R.string.Error_CRX_Internal_Var)
            } else if (hasMandatoryVar) {
                msg = mContext.getString(R.string.Error_Mandatory_Missing)
            } else if (mBaseObject.getWorkflow() != null &&
                       mBaseObject.getWorkflow().isAssignToRole() &&
                       MyProfileInteractorImpl.getInstance().getCurrentUser().isInternalUser()) {
                msg = mContext.getString(R.string.Error_Assign_Claim)
            } else {
                msg = mContext.getString(R.string.Action_Error_Not_Started)
            }
            updateErrorMessageViews(msg)
        } else if (isCRX1NoStart && mPreviewType == 102) {
            var msg : String? = null
            if (isCRXNoVar) {
                msg = mContext.getString(R.string.Error_CRX_Internal_Var)
            } else if (hasMandatoryVar) {
                msg = mContext.getString(R.string.Error_Mandatory_Missing)
            }
            if (msg != null) {
                updateErrorMessageViews(msg)
            }
        }
    }

    /**
     * Shows msg in the banner. When buttonText is given, it is appended after a space and made a
     * tappable, uncoloured-underline link that runs onButtonClick.
     */
    fun updateErrorMessageViews(msg: String, buttonText: String? = null, onButtonClick: (()->Unit)? = null) {
        Log.d("ActionDetailsViewHolder",
            "updateErrorMessageViews msg = $msg buttonText = ${buttonText ?: ""}")
        val tv = alertTextView
        tv.visibility = View.VISIBLE
        var message = msg
        if(buttonText !=null && buttonText.isNotEmpty()) {
            message = String.format("%s %s", msg, buttonText)
        }
        if (buttonText !=null && buttonText.isNotEmpty()) {
            // the button text is matched literally to find the link range
            val pattern = Pattern.compile(Pattern.quote(buttonText))
            val matcher = pattern.matcher(message)
            val style = SpannableStringBuilder().append(message)
            var startIndexOfLink = 0
            var endIndexOfLink = 0
            // Keeps the last match, which is the appended text. For example, msg Not started. with
            // buttonText Retry gives Not started. Retry, and the link covers 13 to 18.
            while (matcher.find()) {
                startIndexOfLink = matcher.start()
                endIndexOfLink = matcher.end()
            }
            val linkLast = ActionLinkSpan(onButtonClick)
            style.setSpan(
                linkLast, startIndexOfLink, endIndexOfLink,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            style.setSpan(
                ForegroundColorSpan(
                    ThemeColors.getViewColor(tv, R.attr.colorPrimary)
                ),
                startIndexOfLink, endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Without the link movement method, taps on the ClickableSpan would not reach onClick.
            tv.movementMethod = LinkMovementMethod.getInstance()
            tv.text = style
        }else{
            tv.text = message
        }
    }

    /**
     * A tappable span that calls the given lambda, if any, and draws no underline.
     */
    class ActionLinkSpan(private val onButtonClick : (()->Unit)?) : ClickableSpan() {
        override fun onClick(widget: View) {
            onButtonClick?.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }

    private fun updateTitle() {
        titleTextView.text = mBaseObject.getTitle()
    }

    private fun updateTypeView() {
        val type = BinderActionUtil.getTransactionName(mBaseObject)
        typeTextView.text = type
    }

    open fun updateTypeImage() {
        typeImageView.setImageResource(
            BinderActionUtil.getTransactionTitleRes(
                mBaseObject
            )
        )
    }

    /**
     * Fills the fixed fields first, then rebuilds steps and buttons, then the banner. The banner
     * comes last so it reflects the preview type that setup stored.
     */
    override fun bind(position: Int) {
        super.bind(position)
        Log.i("ActionDetail", "ActionDetailViewHolder onBindViewHolder mBaseObject={}", mBaseObject)
        updateTitle()
        updateTypeView()
        updateTypeImage()
        updateSubtitle()
        updateDueDate()
        reloadSteps()
        updateBannerErrorViews()
    }

    /**
     * Must run before bind, because it sets the lateinit callbacks and arguments. The preview type
     * defaults to 102 when the arguments lack it.
     */
    fun setup(
        itemClickListener: BaseFlowViewHolder.ItemClickListener,
        actionButtonCallback: ActionStepCallbacks,
        isFromOverView: Boolean,
        preparationCallback: BaseFlowViewHolder.PreparationCallback,
        fragmentArgs: Bundle
    ) {
        setItemClickListener(itemClickListener)
        mActionButtonCallback = actionButtonCallback
        isFromOverViewValue = isFromOverView
        this.preparationCallback = preparationCallback
        mFragmentArgs = fragmentArgs
        mPreviewType = mFragmentArgs.getInt("workflow_preview_type", 102)
    }

    /** The integration's start event was sent again (a retry): the banner and the steps show the new state. */
    open fun onStartEventEmitted() {
        updateBannerErrorViews()
        reloadSteps()
    }

    /**
     * Rebuilds the step sections and buttons. When the transaction has no steps, nothing is
     * cleared or redrawn. A workflow still waiting for preparation gets a process section and a
     * Prepare button for the preparer. Otherwise the buttons follow the current user's step.
     */
    fun reloadSteps() {
        Log.d("ActionDetailsViewHolder", "reloadSteps")
        val action = mBaseObject.steps
        if (action.isEmpty()) return
        stepsContainer?.removeAllViews()
        val workflow = mBaseObject.getWorkflow()
        // The process section comes before the step sections because both are appended to the same
        // container.
        if (workflow != null && workflow.needsPreparation()) {
            addProcessInfoView()
        }
        setSteps(action)
        // Once preparation is done or not needed, buttons depend on the user's own step.
        if (workflow == null || !workflow.needsPreparation() || WorkflowUtil.isCompleted(workflow)) {
            // first unfinished step assigned to me, else any step assigned to me
            var ign: Transaction.TransactionStep? = mBaseObject.steps.firstOrNull { step ->
                StepViewHelper.isAssignedToMe(step.getAssignee()) && !step.isCompleted()
            }
            if (ign == null) {
                ign = action.firstOrNull { step -> StepViewHelper.isAssignedToMe(step.getAssignee()) }
            }
            // Preview types 100 and 101 never show action buttons, only an empty row.
            if (mPreviewType == 100 || mPreviewType == 101) {
                showDisableActionButtons()
            } else {
                showActionButtons(mBaseObject.getStatus(), ign)
            }
        } else {
            // Preview types 100 and 101 show a disabled Prepare button. The preparer gets an
            // enabled one. Everyone else sees no buttons.
            if (mPreviewType == 100 || mPreviewType == 101) {
                addPrimaryButton(false)
            } else if (StepViewHelper.isAssignedToMe(workflow.getPreparer())) {
                addPrimaryButton(true)
            } else {
                buttonsLayout.visibility = View.GONE
                secondaryButtonsLayout.removeAllViews()
            }
        }
    }

    protected fun isFromOverView() : Boolean {
        return isFromOverViewValue
    }

    /**
     * A team-assigned step is first reassigned to the current user, when canPerformAction allows
     * it, and then the action runs. If reassignment fails, the action does not run.
     */
    fun onTransactionButtonAction(
        transactionButton: Button,
        transaction: Transaction,
        step: Transaction.TransactionStep,
        action: Transaction.Action
    ) {
        isReassigning = true
        if (step.getAssignee().isTeam() && canPerformAction(transactionButton, action)) {
            mActionButtonCallback.reassignTeamToUser(step, object : ResultCallback<Void?> {
                override fun onCompleted(response: Void?) {
                    doTransactionAction(this@ActionDetailsViewHolder, transactionButton, transaction, step, action)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.d("ActionDetailsViewHolder", "reassignTeamToUser onFailure $errorCode - $message")
                    // Only failure clears the flag here. Success leaves it set for the action's
                    // handler.
                    isReassigningValue = false
                }
            })
        } else {
            doTransactionAction(this, transactionButton, transaction, step, action)
        }
    }

    /**
     * The first parameter is the holder itself. The result of the pre-action check is ignored,
     * because both outcomes reach onTransactionPerformed.
     */
    private fun doTransactionAction(
        step: ActionDetailsViewHolder,
        transactionButton: Button,
        transaction: Transaction,
        stepAction: Transaction.TransactionStep,
        action: Transaction.Action
    ) {
        step.confirmTransactionAction(
            step.mBaseObject.getType(),
            object : ResultCallback<Void?> {
                override fun onCompleted(reponse: Void?) {
                    step.onTransactionPerformed(
                        transactionButton, transaction,
                        stepAction, action
                    )
                }

                override fun onError(errorCode: Int, message: String?) {
                    step.onTransactionPerformed(
                        transactionButton, transaction,
                        stepAction, action
                    )
                }
            })
    }

    /**
     * Transaction types 75 and 77 skip the check and complete at once. Every other type asks the
     * callback to check first.
     */
    private fun confirmTransactionAction(transactionType: Int, callback: ResultCallback<Void?>) {
        when (transactionType) {
            75, 77 -> callback.onCompleted(null)
            else -> mActionButtonCallback.checkBeforeAction(callback)
        }
    }

    /**
     * With one button, hides the buttons and starts the spinner at once. Otherwise the tapped
     * button grows over 500ms. When it ends, the buttons are hidden, the button's params are reset
     * and the spinner starts. The spinner is skipped while a result banner is shown.
     */
    fun animateButtonTransition(view: View, onlyOne: Boolean) {
        if (onlyOne) {
            secondaryButtonsLayout.visibility = View.GONE
            if (!statusShown) {
                processingView.visibility = View.VISIBLE
                processingView.startProcessing()
            }
        } else {
            val space = FragmentNavigator.dip2px(ApplicationDelegate.getContext(), 8f)
            val lparams =
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            lparams.setMargins(space, 0, space, 0)
            // Grows to twice the width plus 8dp. For example, a 100px button at density 3 (8dp =
            // 24px) grows to (100 + 24) × 2 = 248px.
            val animator = ValueAnimator.ofInt(
                view.width, (view.width + FragmentNavigator.dip2px(ApplicationDelegate.getContext(), 8f)) * 2
            )
            animator.duration = 500
            animator.addUpdateListener { animation ->
                val value = animation.animatedValue as Int
                val layoutParams = view.layoutParams
                layoutParams.width = value
                view.requestLayout()
            }
            animator.start()
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    secondaryButtonsLayout.visibility = View.GONE
                    // Restores a weighted, zero-width params object, so the enlarged width does
                    // not stay on the view.
                    view.layoutParams = lparams
                    if (!statusShown) {
                        processingView.visibility = View.VISIBLE
                        processingView.startProcessing()
                    }
                }

                override fun onAnimationPause(animation: Animator) {
                    super.onAnimationPause(animation)
                }

                override fun onAnimationRepeat(animation: Animator) {
                    super.onAnimationRepeat(animation)
                }

                override fun onAnimationResume(animation: Animator) {
                    super.onAnimationResume(animation)
                }

                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                }
            })
        }
    }

    /**
     * Hides everything when the item status is 30 or the workflow status is 50. While an action is
     * in progress it shows a result or processing state and redraws later. Otherwise it hands over
     * to showStepActionButtons.
     */
    private fun showActionButtons(status: Int, step: Transaction.TransactionStep?) {
        Log.d("ActionDetailsViewHolder", "showActionButtons")
        if (getItemStatus() == 30) {
            buttonsLayout.visibility = View.GONE
            approvedTextView.visibility = View.GONE
            return
        }
        val currentWorkflow = mBaseObject.getWorkflow()
        if (currentWorkflow != null && currentWorkflow.status == 50) {
            buttonsLayout.visibility = View.GONE
            approvedTextView.visibility = View.GONE
            return
        }
        if (actionInProgress) {
            val actionStatus = mBaseObject.getType()
            // Compares the transaction type, read into actionStatus, with 30. Type 30 takes the
            // processing branch.
            if (actionStatus != 30) {
                if (currentStep?.getStatus() == 20 || currentStep?.getStatus() == 30) {
                    if (!statusShown) {
                        buttonsLayout.visibility = View.VISIBLE
                        secondaryButtonsLayout.visibility = View.GONE
                        processingView.visibility = View.GONE
                        approvedTextView.visibility = View.VISIBLE
                        if (currentStep?.getStatus() == 20) {
                            approvedTextView.setTextColor(mContext.resources.getColor(R.color.text_green))
                            // The approved text depends on transaction type: 10, 20 and 79 each
                            // get their own word. Other types keep the previous text.
                            if (actionStatus == 10) {
                                approvedTextView.text = mContext.getString(R.string.Title_Approved)
                            } else if (actionStatus == 20) {
                                approvedTextView.text = mContext.getString(R.string.Done)
                            } else if (actionStatus == 79) {
                                approvedTextView.text = mContext.getString(R.string.Completed)
                            }
                            approvedTextView.setBackgroundResource(R.drawable.approved)
                        } else if (currentStep?.getStatus() == 30) {
                            approvedTextView.text = mContext.getString(R.string.Rejected)
                            approvedTextView.setBackgroundResource(R.drawable.reject)
                            approvedTextView.setTextColor(mContext.resources.getColor(R.color.text_red))
                        }
                        statusShown = true
                        // After 3 seconds the flags are cleared and the steps are rebuilt. The
                        // approvedTextView must still be attached for the posted callback to run.
                        approvedTextView.postDelayed({
                            actionInProgress = false
                            statusShown = false
                            approvedTextView.visibility = View.GONE
                            buttonsLayout.visibility = View.GONE
                            reloadSteps()
                        }, 3000)
                    }
                }
            } else {
                // Type 30 shows only the spinner, then rebuilds after 500ms without a result
                // banner.
                buttonsLayout.visibility = View.VISIBLE
                secondaryButtonsLayout.visibility = View.GONE
                processingView.visibility = View.VISIBLE
                approvedTextView.visibility = View.GONE
                approvedTextView.postDelayed({
                    actionInProgress = false
                    statusShown = false
                    approvedTextView.visibility = View.GONE
                    buttonsLayout.visibility = View.GONE
                    reloadSteps()
                }, 500)
            }
        } else {
            showStepActionButtons(status, step)
        }
    }

    /**
     * Default allows every action. Subclasses can block the team reassignment path by returning
     * false.
     */
    open fun canPerformAction(button: Button, action: Transaction.Action): Boolean {
        return true
    }

    abstract fun onTransactionPerformed(
        transactionButton: Button,
        transaction: Transaction,
        step: Transaction.TransactionStep,
        stepAction: Transaction.Action
    )

    /**
     * Adds a Process section above the steps, shown as 0/1 or Completed. It holds the current
     * member's assignee view, active only when the workflow is unfinished and at status 10.
     */
    private fun addProcessInfoView() {
        val actionItemView = LayoutInflater.from(mContext)
            .inflate(R.layout.partial_binder_action_details, null, false)
        val titleView = actionItemView.findViewById<TextView>(R.id.tv_process_info)
        val statusView = actionItemView.findViewById<TextView>(R.id.progress_count)
        val groupsContainer = actionItemView.findViewById<LinearLayout>(R.id.step_container)
        titleView.text = mContext.getString(R.string.Process)
        val workflow = mBaseObject.getWorkflow()
        val status = workflow.status
        val finished =  WorkflowUtil.isCompleted(workflow)
        statusView.text = if (finished) mContext.getString(R.string.Completed) else "0/1"
        statusView.setTextColor(
            if (finished) mContext
            .resources.getColor(R.color.status_completed) else ThemeColors.getViewColor(
                statusView,
                R.attr.colorTextSecondary
            )
        )
        // A Board holding only the binder id is built for the assignee view.
        val board = Board()
        board.setObjectId(mBaseObject.getBinderId())
        // No assignee view is added when the binder has no current member, but the section itself
        // is still attached.
        val user = getBinder().getCurrentMember()
        if (user != null) {
            StepViewHelper.addAssigneeView(
                mContext, groupsContainer, board,
                mBaseObject.getType(), mFragmentArgs, user,
                finished, (!finished && status == 10),
                mPreviewType,
                preparationCallback
            )
        }
        stepsContainer?.addView(actionItemView)
    }

    companion object

}
