/*
 * Shows a form transaction as a list item. On bind, it inflates a form-response section from a
 * ViewStub the first time it is needed. It then fills that section with a single response row or
 * an empty message, depending on the object's state, and decides whether the preview button is
 * visible. Attachments arrive separately through setAttachments. They are merged, filtered to type
 * 0, and shown in a second lazily inflated stub only when the transaction has type-20 steps. The
 * preview button, the response row and the fill-form action each start FormActivity with a
 * different ViewType. The stub-backed view fields stay null until their stub is inflated, so every
 * access to them uses safe calls.
 */
package app.docusign.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.model2.Board
import app.model2.BinderReference
import app.model2.BoardUser
import app.model2.Transaction
import app.model2.Transaction.Action
import app.model2.Transaction.TransactionStep
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import app.evreza.StepViews
import app.util2.BinderActionUtil
import app.util2.DisplayNameUtils
import com.belrazo.binder.ui.action.ActionDetailsViewHolder
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.ViewType
import com.belrazo.util.Log

class FormViewHolder(
    context: Context,
    itemView: View,
) : ActionDetailsViewHolder(context, itemView) {

    /**
     * A ViewStub can be inflated only once, so each inflate is guarded by formSection still being
     * null.
     */
    private val formStub: ViewStub
    /**
     * Null means the form stub has not been inflated yet; bind uses this as its inflate-once
     * guard.
     */
    private var formSection: LinearLayout? = null
    private var formTitleView: TextView? = null
    private var responseEmptyView: TextView? = null
    private var responseContainer: LinearLayout? = null
    private var previewButton: TextView? = null

    private val fileRequestStub: ViewStub
    /**
     * Null until the first non-empty attachment list inflates fileRequestStub; later lists reuse
     * it.
     */
    private var attachmentSection: View? = null
    private var attachmentContainer: LinearLayout? = null
    private var attachmentTitleView: TextView? = null
    private var attachmentSubtitleView: TextView? = null

    init {
        formStub = itemView!!.findViewById<ViewStub>(ViewIds2.form_response_stub)
        // The layout must be set before any inflate call, because ViewStub.inflate inflates
        // whatever layoutResource holds at that moment.
        formStub.layoutResource = LayoutRes.form_response_section

        previewButton = itemView.findViewById<TextView>(ViewIds2.form_preview)
        // mBaseObject is read when the click happens, not when the listener is set, so the preview
        // always uses the object from the latest bind. The sixth argument is true only when
        // previewType() returns 100.
        previewButton?.setOnClickListener {
            val intent = FormActivity.newIntent(
                mContext,
                ViewType.FORM_PREVIEW,
                null,
                mBaseObject as Transaction,
                null,
                previewType() == 100,
                0,
                null
            )
            mContext.startActivity(intent)
        }

        fileRequestStub = itemView.findViewById<ViewStub>(ViewIds2.file_request_stub)
        fileRequestStub.layoutResource = LayoutRes.file_request_section
    }

    /**
     * Same arguments as the preview intent except the view type and a false flag.
     */
    private fun openFormFilling(transaction: Transaction) {
        val intent = FormActivity.newIntent(
            mContext,
            ViewType.FORM_FILLING,
            null,
            transaction,
            null,
            false,
            0,
            null
        )
        mContext.startActivity(intent)
    }

    /**
     * Keeps the type-20 steps in order, including repeated assignees, and returns an empty list
     * when there are none. showAttachments only checks whether it is empty.
     */
    private fun collectFormSteps(): List<BoardUser> =
        (mBaseObject as Transaction).steps
            .filter { it.type == 20 }
            .map { it.assignee }

    private fun showFormResponses() {
        responseEmptyView?.visibility = View.GONE
        responseContainer?.visibility = View.VISIBLE
        // Clearing first means repeated binds in state 30 still leave exactly one response row.
        responseContainer?.removeAllViews()

        val response = LayoutInflater.from(mContext).inflate(LayoutRes.form_response_item, null)
        val taskName = response.findViewById<TextView>(ViewIds2.response_task_name)
        val taskAction = response.findViewById<TextView>(ViewIds2.response_task_action)

        taskName.text = mContext.getString(StringRes.form_responses)

        val transaction = mBaseObject as Transaction
        // The assignee comes from the first type-20 step. If no step has type 20, a null assignee
        // is still passed to getUserDisplayName. When the assignee is the signed-in user, the
        // suffix string is appended after a space before being formatted into by_user.
        if (transaction.steps.isNotEmpty()) {
            taskAction.visibility = View.VISIBLE
            val firstFormAssignee = transaction.steps.firstOrNull {
                it.type == 20
            }?.assignee
            val name = DisplayNameUtils.getUserDisplayName(firstFormAssignee)
            taskAction.text = mContext.getString(
                StringRes.by_user,
                if (firstFormAssignee != null && firstFormAssignee.isSignedInUser) "$name ${mContext.getString(StringRes.user_status_suffix)}" else name
            )
        }

        // This opens the RESPONSE view for the object bound at click time.
        response.setOnClickListener {
            val intent = FormActivity.newIntent(
                mContext,
                ViewType.RESPONSE,
                null,
                mBaseObject as Transaction,
                null,
                false,
                0,
                null
            )
            mContext.startActivity(intent)
        }
        responseContainer?.addView(response)
    }

    /**
     * With no type-20 steps this hides the section, if it was inflated, and returns.
     */
    private fun showAttachments(displayAttachments: List<BinderReference>) {
        val formSteps = collectFormSteps()
        val formAssigneeIds = (mBaseObject as Transaction).steps
            .filter { it.type == 20 }
            .map { it.assigneeId }
        // Only type-0 references are displayed; all others are dropped before the emptiness check.
        val attachments = displayAttachments.filter { it.type == 0 }

        if (formSteps.isEmpty()) {
            attachmentSection?.visibility = View.GONE
            return
        }

        if (attachments.isNotEmpty()) {
            // The stub is inflated on the first non-empty list only; the section and its child
            // views are looked up once and cached.
            if (attachmentSection == null) {
                fileRequestStub.inflate()
                attachmentSection = itemView.findViewById<View>(ViewIds2.file_request_container).also { section ->
                    attachmentContainer = section?.findViewById(ViewIds2.file_request_attachments)
                    attachmentTitleView = section?.findViewById(ViewIds2.file_request_title)
                    attachmentSubtitleView = section?.findViewById(ViewIds2.file_request_subtitle)
                }
            }

            attachmentSection?.visibility = View.VISIBLE
            attachmentSubtitleView?.visibility = View.GONE
            // Old rows are removed before rebuilding, so repeated setAttachments calls do not
            // duplicate entries.
            attachmentContainer?.removeAllViews()

            attachments.forEach { attachment ->
                val creator = attachment.creator
                val creatorName = DisplayNameUtils.getUserDisplayName(creator)
                addAttachmentView(attachment, attachmentContainer, mContext.getString(StringRes.by_user, creatorName))
            }
            return
        }

        // With type-20 steps but no type-0 attachments, the section is hidden if it exists and is
        // never inflated if it does not.
        attachmentSection?.visibility = View.GONE
    }

    override fun setAttachments(attachments: List<BinderReference>) {
        Log.d("FormViewHolder", "setTransactionAttachment")
        // The incoming list goes through the base mergeAttachments before the type and step
        // checks.
        showAttachments(mergeAttachments(attachments))
    }

    override fun showDisableActionButtons() {
        super.showDisableActionButtons()
        // One extra button is added to the secondary layout after the base setup.
        val button = createActionButton(true, false)
        getSecondaryButtonsLayout().addView(button)
        button.setText(StringRes.form_button)
    }

    override fun bind(position: Int) {
        super.bind(position)

        // This returns early, so while a signature is in progress neither the response section nor
        // the preview logic below runs.
        if (BinderActionUtil.isSignatureInProgress(mBaseObject)) {
            formSection?.visibility = View.GONE
            previewButton?.visibility = View.GONE
            return
        }

        if (formSection == null) {
            formStub.inflate()
            formSection = itemView.findViewById<LinearLayout>(ViewIds2.form_response_container).also { section ->
                formTitleView = section?.findViewById(ViewIds2.form_response_title)
                responseEmptyView = section?.findViewById(ViewIds2.form_response_empty)
                responseContainer = section?.findViewById(ViewIds2.form_response_list)
            }
        }

        formSection?.visibility = View.VISIBLE
        formTitleView?.setText(StringRes.form_section_title)

        // State 30 shows the single response row; every other state shows the empty message and
        // hides the list.
        if (mBaseObject.state == 30) {
            showFormResponses()
        } else {
            responseEmptyView?.visibility = View.VISIBLE
            responseEmptyView?.setText(StringRes.no_form_responses)
            responseContainer?.visibility = View.GONE
        }

        Board().setTransactionId(mBaseObject.id)

        // Example: canSubmit() is false, state is 10, and one step has an active assignee. If the
        // object is editable and previewType() is 102, isOwnedByMe is true and the preview is
        // shown. Without either flag it stays hidden.
        val isOwnedByMe = mBaseObject.isEditable && previewType() == 102
        val isCompletedForViewer = previewType() == 102 && getItemStatus() == 30
        // Preview needs state 10 and no submit right; then no step may have an active assignee, unless one of the flags above holds
        val showPreview = !canSubmit() && mBaseObject.state == 10 &&
                (mBaseObject as Transaction).steps.let { steps ->
                    steps.isEmpty() ||
                        steps.none { StepViews.isAssigneeActive(it.assignee) } ||
                        isOwnedByMe || isCompletedForViewer
                }
        Log.d("FormViewHolder", "onBindViewHolder: showPreview=$showPreview")
        previewButton?.visibility = if (showPreview) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun canPerformAction(button: Button, action: Action): Boolean {
        return false
    }

    /**
     * Only ACTION_TYPE_FILL_FORM is handled here; any other action type does nothing.
     */
    override fun onTransactionPerformed(button: Button, transaction: Transaction, step: TransactionStep, action: Action) {
        if (action.type == "ACTION_TYPE_FILL_FORM") {
            openFormFilling(transaction)
        }
    }
}
