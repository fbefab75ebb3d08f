/*
 * Shows a file request transaction inside an action details card. It lists the uploader and
 * reviewer steps, splits the attachments into support files and submitted files, and adds the
 * action buttons. The data comes from baseObject, cast to Transaction, and for templates also from
 * mRealTransaction. ActionUtils picks out the uploader and reviewer steps, and the step and
 * transaction status values 20 and 10 decide which files are counted and whether the edit button
 * appears. Clicks go through companion functions that receive the holder and then reach either the
 * nullable DecisionListener or mActionButtonCallback.
 */
package app.docusign.view

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu

import app.callbacks.AssigneeType
import app.color.ThemeColors
import app.filerequest.FileRequestFragment
import app.interactor.MyProfileInteractorImpl
import app.model2.BinderReference
import app.model2.BoardUser
import app.model2.Transaction
import app.model2.Transaction.TransactionStep
import parcel.ParcelUtil
import app.res.ColorRes
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import app.evreza.StepViews
import app.util2.BinderActionUtil
import app.util2.DisplayNameUtils

import com.belrazo.binder.ui.action.ActionDetailsViewHolder
import com.belrazo.binder.ui.action.viewholder.DecisionListener
import com.belrazo.binder.ui.action.ActionUtils
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.files.WorkFlowFilesActivity
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.util.Log

/**
 * Every use of callback goes through a safe call, so a null listener just skips the steps dialog
 * and the dismissDialog call.
 */
class FileRequestViewHolder(
    context: Context,
    itemView: View,
    private val callback: DecisionListener?
) :
    ActionDetailsViewHolder(context, itemView) {
    private val fileRequestStub: ViewStub
    private val submittedFilesRoot: View
    /**
     * This container is nullable and every write to it uses a safe call, so if the inflated layout
     * lacks the view, rows and visibility changes are skipped without failing.
     */
    private val submittedFilesContainer: LinearLayout?
    private val editButton: TextView
    private val infoText: TextView

    init {
        fileRequestStub = itemView.findViewById(ViewIds2.file_request_stub)
        fileRequestStub.layoutResource = LayoutRes.file_request_content
        // The stub must be inflated before the lookups below, because file_request_layout and its
        // children exist only once the stub's layout is in the hierarchy. A ViewStub can be
        // inflated only once, which is why this happens in init.
        fileRequestStub.inflate()
        submittedFilesRoot = itemView.findViewById(ViewIds2.file_request_layout)
        submittedFilesContainer =
            submittedFilesRoot.findViewById(ViewIds2.layout_submitted_files)
        editButton = submittedFilesRoot.findViewById(ViewIds2.tv_submit_edit)
        infoText = submittedFilesRoot.findViewById(ViewIds2.tv_submit_info)

        //Set click listeners
        editButton.setOnClickListener { onEditClick(this@FileRequestViewHolder, it) }
    }

    /**
     * Appends one row after the submitted file rows and colours only the tail of the text,
     * assuming the formatted string ends with the folder name. For example, a 17-character text
     * ending in a 9-character name gets a span covering indices 8 to 17. An empty name gives an
     * empty span at the end.
     */
    private fun addCustomFolderRow() {
        // add a row linking to the custom folder at the end
        val attachmentRow = LayoutInflater.from(context).inflate(LayoutRes.custom_folder_row, null)
        submittedFilesContainer?.addView(attachmentRow)
        val tvTextWithLink: TextView = attachmentRow.findViewById(ViewIds2.tv_custom_folder_name)
        val folderDetail = baseObject.getCustomFolderName() ?: ""
        val folderText = context.getString(StringRes.File_Folder_x, folderDetail)
        val str = SpannableString(folderText)
        val linkColor = ThemeColors.getViewColor(tvTextWithLink, ColorRes.folder_link_color)
        val boldKeySpan = ForegroundColorSpan(linkColor)
        str.setSpan(
            boldKeySpan,
            folderText.length - folderDetail.length,
            folderText.length,
            0
        )
        tvTextWithLink.text = str
        tvTextWithLink.setOnClickListener { onFolderClick(this@FileRequestViewHolder, it) }
    }

    /**
     * The getter recomputes the list on every read; nothing is cached. The same assignee appears
     * more than once if they hold several matching steps.
     */
    private val submittedUsers: List<BoardUser>
        /**
         * Returns the assignees of the uploader steps whose status is 20
         * @return assignees of those uploader steps
         */
        private get() {
            val steps = ActionUtils.getUploaderSteps(baseObject as Transaction)
            return steps.filter { it.getStatus() == 20 }.map { it.getAssignee() }
        }

    /**
     * Packs a copy of the current transaction, the binder id, the step sequence and the action id
     * into the arguments, then opens FileRequestFragment inside MXStackActivity. arg_show_all_file
     * is true only when StepViews reports a single upload group.
     */
    private fun openUploadScreen(step: TransactionStep, action: Transaction.Action) {
        val b = Bundle()
        val transaction = BinderTransactionVO()
        transaction.copyFrom(baseObject)
        b.putParcelable("BinderTransactionVO", ParcelUtil.wrap(transaction))
        b.putString("dest_binder_id", baseObject.getBinderId())
        b.putLong("step.sequence", step.getSequence())
        b.putString("action.mId", action.mId)
        b.putBoolean("arg_show_all_file", StepViews.isSingleUploadGroup(baseObject as Transaction))

        FragmentNavigator.startFragment(
            context, MXStackActivity::class.java,
            FileRequestFragment::class.java.name, b
        )
    }

    /**
     * Builds a popup with a single item. Any click on it goes to menuListener, which here runs the
     * button's transaction action.
     */
    private fun showActionMenu(
        anchor: View,
        menuListener: PopupMenu.OnMenuItemClickListener?
    ) {
        val popup = PopupMenu(context, anchor)
        val menu = popup.menu
        menu.add(StringRes.action_more_menu_item)
        popup.setOnMenuItemClickListener(menuListener)
        popup.show()
    }

    /**
     * For a template with no uploader steps of its own, the step sequence numbers are taken from
     * mRealTransaction and used to pick the matching entries from stepList. Otherwise this
     * transaction's own uploader and reviewer steps are used and stepList is ignored.
     */
    override fun setSteps(stepList: List<TransactionStep>) {
        val single = baseObject.isTemplate()
        if (single && ActionUtils.getUploaderSteps(baseObject as Transaction).isEmpty() && mRealTransaction != null) {
            // take the uploader and reviewer steps from the real transaction
            val transaction = mRealTransaction!!
            val uploaders = ActionUtils.getUploaderSteps(transaction)
            val uploadersSteps = uploaders.map(TransactionStep::getSequence)
            val uploderSteps = stepList.filter { it.getSequence() in uploadersSteps }
            addStepsContainerView(uploderSteps, AssigneeType.UPLOADER)
            // check for the reviewer steps
            val hideDividers = uploderSteps.all { it.isCompleted() }
            val reviewers = ActionUtils.getReviewerSteps(transaction)
            val reviewerSteps = reviewers.map(TransactionStep::getSequence)
            val reviewerList = stepList.filter { it.getSequence() in reviewerSteps }
            addStepsContainerView(reviewerList, AssigneeType.REVIEWER, hideDividers)
            // Returning here keeps the fallback below from adding a second pair of step
            // containers.
            return
        }

        // show the uploader and reviewer steps of this transaction
        val list = ActionUtils.getUploaderSteps(baseObject as Transaction)
        addStepsContainerView(list, AssigneeType.UPLOADER)
        val hideDividers = list.all { it.isCompleted() }
        addStepsContainerView(
            ActionUtils.getReviewerSteps(baseObject as Transaction),
            AssigneeType.REVIEWER,
            hideDividers
        )
    }

    /**
     * Splits the attachments into support files (type 5 or flagged as support) and submitted files
     * (type 0), then picks which message, rows and edit button to show. The edit button is first
     * set to GONE so that it ends up visible only when the checks below pass.
     */
    override fun setAttachments(attachments: List<BinderReference>) {
        Log.d("FileRequestViewHolder", "setTransactionAttachment")
        editButton.visibility = View.GONE
        val originalFiles = mergeAttachments(attachments)
        val supportFlies = originalFiles.filter { it.getType() == 5 || it.isSupportFile() }
        showSupportFiles(supportFlies, attachmentsLayout)
        val userList: List<BoardUser?> = submittedUsers
        val uploaderSteps = ActionUtils.getUploaderSteps(baseObject as Transaction)
        val uploadedSteps = uploaderSteps.filter { it.getStatus() == 20 }
        val uploadedStepIds = uploadedSteps.map(TransactionStep::getSequence)
        //skip if attachment created by non-uploader
        var submittedFiles =
            originalFiles.filter { it.getType() == 0 }
        // If no uploader step has status 20, the list of submissions is skipped and the "no
        // submissions yet" text is shown instead.
        if (userList.isNotEmpty()) {
            // With more than one upload group, a file is kept only if it belongs to an uploader. A
            // file without a step sequence is matched by its creator among the status-20
            // assignees, and a file with one is matched by that sequence among the status-20
            // uploader steps. With a single group, every type 0 file is kept.
            if (!StepViews.isSingleUploadGroup(baseObject as Transaction)) {
                // filter out files that are submitted by non-uploaders
                submittedFiles = submittedFiles.filter { attachment ->
                    // here in pending request the files might not have stepId, filter it by uploader
                    if (attachment.getCustomDataStepSequence() == null) {
                        attachment.getCreator() in userList && attachment.getType() == 0
                    } else {
                        attachment.getCustomDataStepSequence() in uploadedStepIds && attachment.getType() == 0
                    }
                }
            }
            if (submittedFiles.isNotEmpty()) {
                submittedFilesContainer?.visibility = View.VISIBLE
                infoText.visibility = View.GONE
            } else {
                // no submitted files, show the no files string
                submittedFilesContainer?.visibility = View.GONE
                infoText.setText(StringRes.no_files_submitted)
                infoText.visibility = View.VISIBLE
            }

            // Existing rows are cleared first so that binding again does not repeat them.
            submittedFilesContainer?.removeAllViews()
            if (submittedFiles.isNotEmpty()) {
                for (attachment in submittedFiles) {
                    val createdBy = attachment.getCreator()
                    val createdByName = DisplayNameUtils.getDisplayName(createdBy)
                    val attachmentFiledByString = context.getString(StringRes.submitted_by_x, createdByName)
                    addAttachmentView(attachment, submittedFilesContainer, attachmentFiledByString)
                }
                // The folder link is added only after at least one file row.
                if (baseObject.hasCustomFolder) {
                    addCustomFolderRow()
                }
            }
            // show the edit button if the current user has a completed uploader step
            val approverSteps = ActionUtils.getUploaderSteps(baseObject as Transaction)
                .filter(TransactionStep::isCompleted)
            val approvers = approverSteps.map(TransactionStep::getAssignee)
            if (approvers.any(BoardUser::isMyself)) {
                if (baseObject.getStatus() == 10 && (mRealTransaction == null || mRealTransaction!!.getStatus() == 10)
                ) {
                    editButton.visibility = View.VISIBLE
                }
            }
        } else {
            submittedFilesContainer?.visibility = View.GONE
            infoText.setText(StringRes.no_submissions_yet)
            infoText.visibility = View.VISIBLE
        }

        // The listener's dialog is dismissed whenever editing is not offered, which includes the
        // "no submissions yet" case.
        if (editButton.visibility == View.GONE) {
            callback?.dismissDialog()
        }
    }

    /**
     * Adds a hint text to the secondary buttons. When the transaction has more than one step, it
     * also adds the "more" button in a disabled state.
     */
    public override fun showDisableActionButtons() {
        super.showDisableActionButtons()
        val texView = createTextView(true, false)
        getSecondaryButtonsLayout().addView(texView)
        texView.setText(StringRes.action_disabled_hint)
        if ((baseObject as Transaction).getSteps().size > 1) {
            val buttonsLayout =
                LayoutInflater.from(context).inflate(LayoutRes.action_more_button, null, false)
            val acceptButton = buttonsLayout.findViewById<Button>(ViewIds2.btn_action_more)
            acceptButton?.isEnabled = false
            getSecondaryButtonsLayout().addView(buttonsLayout)
        }
    }

    /**
     * For each upload action on the step, a "more" button is added only if the transaction has
     * reviewer steps and StepViews finds no other uploaders in the same group. A step with several
     * upload actions gets several buttons.
     */
    public override fun addActionButtons(
        transaction: Transaction,
        step: TransactionStep,
        isEnable: Boolean
    ) {
        super.addActionButtons(transaction, step, isEnable)
        val actions: List<Transaction.Action> = step.getActions()
        for (action in actions) {
            if ("ACTION_TYPE_UPLOAD" == action.mType) {
                val allReviewers = ActionUtils.getReviewerSteps(transaction)
                if (allReviewers.isNotEmpty()) {
                    val uploadersInSameGroup =
                        StepViews.getUploadersInSameGroup(baseObject as Transaction, step)
                    if (uploadersInSameGroup.isEmpty()) {
                        val buttonsLayout =
                            LayoutInflater.from(context).inflate(LayoutRes.action_more_button, null, false)
                        val acceptButton = buttonsLayout.findViewById<Button>(ViewIds2.btn_action_more)
                        if (acceptButton != null) {
                            val lp = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            lp.setMargins(0, 0, FragmentNavigator.dpToPx(context, 4f), 0)
                            acceptButton.layoutParams = lp

                            // Both the caller's flag and the holder-wide mActionEnabled must be
                            // true for the button to be enabled.
                            acceptButton.isEnabled = isEnable && mActionEnabled
                            acceptButton.setOnClickListener {
                                onActionClick(
                                    this@FileRequestViewHolder, acceptButton, transaction, step,
                                    action, it
                                )
                            }
                        }
                        getSecondaryButtonsLayout().addView(buttonsLayout)
                    }
                }
            }
        }
    }

    /**
     * Only confirm actions, or any action coming from the "more" button, pass this check.
     */
    override fun canPerformAction(button: Button, action: Transaction.Action): Boolean {
        return "ACTION_TYPE_CONFIRM" == action.mType
                || button.id == ViewIds2.btn_action_more
    }

    override fun onTransactionPerformed(
        button: Button,
        transaction: Transaction, step: TransactionStep,
        action: Transaction.Action
    ) {
        // The button id is checked before the action type. A click on the "more" button therefore
        // logs status 20 even for an upload action, instead of opening the upload screen.
        when {
            button.id == ViewIds2.btn_action_more -> mActionButtonCallback.logStepStatus(
                step, action, 20, null, null, null
            )

            "ACTION_TYPE_UPLOAD" == action.mType -> openUploadScreen(step, action)
            "ACTION_TYPE_REOPEN" == action.mType -> {
                // The in-progress flag and the current step are set before the button animation
                // and the callback, so the holder's state is already updated when the callback
                // runs.
                actionInProgress = true
                currentStep = step
                animateButtonTransition(button, false)
                mActionButtonCallback.onUploadStepsUpdated(
                    ActionUtils.getUploaderSteps(transaction), step, action
                )
            }

            "ACTION_TYPE_CONFIRM" == action.mType -> {
                actionInProgress = true
                currentStep = step
                animateButtonTransition(button, false)
                mActionButtonCallback.logStepStatus(
                    step, action, 20, null, null, null
                )
            }
        }
    }

    /**
     * Returns a new list, so the caller's list is left unchanged. For a template whose
     * organisation does not hide support files, the type 5 references are placed at the front of
     * the list.
     */
    public override fun mergeAttachments(attachments: List<BinderReference>): List<BinderReference> {
        val newData = ArrayList(attachments)
        if (baseObject.isTemplate()
            && !MyProfileInteractorImpl.getInstance().organization.isSupportFilesHidden()
        ) {
            newData.addAll(0, (baseObject as Transaction).getReferences(SupportFileFilter))
        }
        return newData
    }

    override fun bind(position: Int) {
        super.bind(position)
        // The whole submitted-files area is hidden only when the transaction is completed and no
        // uploader step has status 20. In every other case it is shown again, which resets any
        // earlier state of a reused holder.
        if (BinderActionUtil.isTransactionCompleted(baseObject) && submittedUsers.isEmpty()) {
            submittedFilesRoot.visibility = View.GONE
        } else {
            submittedFilesRoot.visibility = View.VISIBLE
        }
    }

    /**
     * Selects the references of type 5, the same type that setAttachments treats as support files.
     */
    private object SupportFileFilter : (BinderReference) -> Boolean {
        override fun invoke(ref: BinderReference) = ref.getType() == 5
    }

    companion object {
        /**
         * Keeps the first uploader step of each group id. If exactly one group remains and the
         * uploader assignee group exists with status 10, every uploader step goes to the dialog.
         * Otherwise only the first completed step assigned to the current user is passed, or an
         * empty list if there is none.
         */
        private fun onEditClick(holder: FileRequestViewHolder, view: View) {
            val transaction = holder.baseObject as Transaction
            val uploaderSteps = ActionUtils.getUploaderSteps(transaction)
            val addedStepIds = HashSet<Any?>()
            val subList = ArrayList<TransactionStep>()
            for (step in uploaderSteps) {
                if (addedStepIds.add(step.getGroupId())) {
                    subList.add(step)
                }
            }
            val poolUploader = ActionUtils.getAssigneeGroup(transaction, AssigneeType.UPLOADER)
            val steps =
                if (subList.size == 1 && (poolUploader != null && poolUploader.getStatus() == 10)) ActionUtils.getUploaderSteps(
                    transaction
                ) else listOfNotNull(
                    uploaderSteps.firstOrNull { s: TransactionStep -> s.isCompleted() && s.getAssignee().isMyself() })
            holder.callback?.showStepsDialog(steps)
        }

        /**
         * Without a custom folder id the click does nothing. Otherwise it opens the folder's file
         * list for the board's user binder.
         */
        private fun onFolderClick(holder: FileRequestViewHolder, view: View) {
            val binder = holder.baseObject.getBoard()
            val folderId = holder.baseObject.getCustomFolder()
            if (folderId != null) {
                holder.context.startActivity(
                    WorkFlowFilesActivity.createIntent(
                        holder.context,
                        binder.getUserBinder(), folderId
                    )
                )
            }
        }

        /**
         * Shows the popup anchored on the button, and a click on its item forwards the same
         * transaction, step and action.
         */
        private fun onActionClick(
            holder: FileRequestViewHolder, actionButton: Button,
            step: Transaction, stepItem: TransactionStep, action: Transaction.Action, v: View?
        ) {
            holder.showActionMenu(
                actionButton,
                { menuItem: MenuItem? ->
                    onActionMenuItemClick(
                        holder,
                        actionButton, step, stepItem, action, menuItem
                    )
                })
        }

        /**
         * Returning true marks the menu click as handled.
         */
        private fun onActionMenuItemClick(
            holder: FileRequestViewHolder, actionButton: Button, step: Transaction,
            stepItem: TransactionStep, action: Transaction.Action, item: MenuItem?
        ): Boolean {
            holder.onTransactionButtonAction(actionButton, step, stepItem, action)
            return true
        }
    }
}
