/*
 * Shows the details page of one workflow action (a transaction) and sends each user command on it
 * to a presenter or a remote client. The fragment picks a view holder from the transaction's type,
 * and that holder calls back through the listener interfaces this class implements. Those
 * callbacks submit step results, reassign steps or the preparer, schedule meetings, drive
 * e-signature envelopes and call integration endpoints. The shared state is mBaseObject, set from
 * the arguments in onCreate and replaced in onFlowDataReady, plus a few fields that carry a
 * pending step or meeting request from one callback to the next.
 */
package com.belrazo.binder.ui.action

import app.workflow.StepActionHandler
import app.action.api.TransactionContract
import app.action.api.SelectionListener
import app.action.api.queryMeetRequestInfo
import app.action.api.filterValidUserIds
import com.belrazo.binder.ui.action.viewholder.AcknowledgeViewHolder
import com.belrazo.binder.ui.action.viewholder.DecisionListener
import app.docusign.view.DecisionViewHolder
import app.docusign.view.DefaultStepViewHolder
import com.belrazo.binder.ui.action.viewholder.DocusignListener
import app.docusign.view.DocuSignViewHolder as DocusignViewHolder
import com.belrazo.binder.ui.action.viewholder.ExchangeTemplateViewHolder
import app.docusign.view.FileRequestViewHolder
import app.docusign.view.FormViewHolder
import com.belrazo.binder.ui.action.viewholder.IntegrationListener
import app.docusign.view.IntegrationViewHolder
import com.belrazo.binder.ui.action.viewholder.MeetRequestListener
import app.docusign.view.MeetRequestActionView as MeetRequestViewHolder
import com.belrazo.binder.ui.action.viewholder.SingleActionViewHolder
import app.docusign.view.StepActionListener
import com.belrazo.binder.ui.action.viewholder.TransactionStepListener
import com.belrazo.binder.ui.action.viewholder.TransactionStepViewHolder
import com.belrazo.binder.ui.action.viewholder.WorkflowStepListener
import app.docusign.view.WorkflowStepViewHolder
import app.model2.BaseEntity
import app.model2.BaseObject
import app.model2.Board as BinderObject
import app.model2.BinderReference
import app.model2.Transaction as BinderTransaction
import app.model2.Transaction.Action
import app.model2.Transaction.TransactionStep
import app.model2.BoardUser
import app.model2.FlowItem
import app.model2.UserBinder as Meet
import app.actionobject.AbsFlowDetailsFragment
import app.actionobject.BaseFlowViewHolder
import app.actionobject.SignatureHelper
import app.workspace.MepCoreManager
import app.chat.ChatController
import app.core.ObjectCache
import app.model2.AppConfig
import app.res.MepClientInternal
import app.res.AppRegistry
import mep.R
import core.AppContext
import analytics.Analytics
import app.util2.BinderActionUtil
import com.belrazo.binder.ui.action.ActionUtils as FileRequestStepUtil
import helper.BoardUserHelper
import app.util2.DisplayNameUtils
import app.util2.TimeFormatter
import app.util2.ToastUtil
import app.util2.WorkflowUtil
import app.interactor.AppSession
import app.interactor.Callback
import app.interactor.ResultCallback
import app.callbacks.WaitingRoomAudience
import app.scheduler.MeetRequest
import app.scheduler.TimeSlot
import meeting.MeetRequestClient
import integration.model.SigningRequest as EnvelopeBody
import integration.model.RecipientViewResponse
import integration.model.EnvelopeResult as EnvelopeCreateResult
import integration.model.EnvelopeModels
import integration.model.EnvelopeParams
import integration.model.EnvelopeResult
import envelope.JumioTokenParams
import envelope.MeetCreateResult
import integration.model.ViewResponse
import app.envelope.DocuSignClient
import docusign.DocusignEnvelopes
import integration.IntegrationClient
import jumio.JumioClient
import entityext.integrationAccountId
import entityext.integrationAppId
import entityext.integrationServiceId
import app.event.BusEvent
import app.datetime.DateTimePickers
import app.todo2.DateTimeDialogFragment
import app.actionitems.WebAppLink
import webappdata.WebAppLinkData
import app.call.util.TimeZoneUtil
import dialog.AlertDialogBuilder
import contact.ContactInfo
import contact.FeedRecord
import app.model2.FeedInfo
import invite.InviteRequest as ContactInfoList

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.talmelor.central.auth.AuthConstants
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthResult
import com.talmelor.central.auth.registerOAuthLauncher
import com.talmelor.service.docusign.NewEnvelopeActivity
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.vo.BinderObjectVO
import android.content.Intent
import com.belrazo.binder.ui.common.ProgressHelper
import com.belrazo.binder.ui.meetingrequest.MeetRequestParticipantActivity
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.mepsdk.browser.BrowserActivity
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords

import java.io.File

import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject
import org.parceler.Parcels
import app.model2.Transaction
import app.model2.User
import app.res.StringRes
import app.util2.UserCapUtil
import com.bumptech.glide.Glide
import com.belrazo.binder.ui.util.AndroidUtils
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/** The user id of a picked assignee (a board member or a user); "" for others. */
private val BaseObject.userId: String
    get() = when (this) {
        is BoardUser -> this.userId ?: ""
        is User -> this.userId ?: ""
        else -> ""
    }

/**
 * Fetches a DocuSign token and hands it to submitEnvelope together with every other argument
 * unchanged. This is a suspend function, so it must be called from a coroutine. Its outcome is
 * reported only through onSuccess or onFailure.
 */
suspend fun ActionDetailsFragment.createEnvelope(
    binderId: String,
    objectId: String,
    cabinetId: Long,
    signers: List<EnvelopeModels.Signer>,
    emailSubject: String,
    emailMessage: String,
    docApplicationConfiguration: EnvelopeParams,
    onSuccess: (EnvelopeResult) -> Unit,
    onFailure: (code: Int, msg: String) -> Unit
) {

    // A token is fetched on every call; none is kept between calls here.
    val token = DocuSignClient.fetchToken()

    DocuSignClient.submitEnvelope(
        token,
        binderId,
        objectId,
        cabinetId,
        signers,
        emailSubject,
        emailMessage,
        docApplicationConfiguration,
        onSuccess,
        onFailure
    )
}

/**
 * The base class holds the transaction, presenter, header holder, board and list. The type
 * arguments fix these as a TransactionContract presenter, a Transaction object and an
 * ActionDetailsViewHolder header.
 */
class ActionDetailsFragment : AbsFlowDetailsFragment<TransactionContract<SelectionListener>,
        BinderTransaction, ActionDetailsViewHolder>(),
    DocusignListener,
    IntegrationListener,
    MeetRequestListener,
    BaseFlowViewHolder.ActionListener,
    SelectionListener,
    ActionStepCallbacks,
    StepActionListener,
    DecisionListener,
    WorkflowStepListener,
    TransactionStepListener,
    DateTimeDialogFragment.Listener {
    // The base class's names for the object, presenter, header holder, board and list.
    private var mBaseObject: BinderTransaction
        get() = baseObject
        set(value) { baseObject = value }
    private val mFlow get() = flow
    /**
     * True while the page is finishing; onCreate stops early when it is set.
     */
    private val mIsInvalid get() = finishing
    private val mObserver get() = permissionHelper
    private var mFlowDataController
        get() = attachmentController
        set(value) { attachmentController = value }
    private var mChatController
        get() = chatController
        set(value) { chatController = value }
    private var mChatConfig
        get() = chatSettings
        set(value) { chatSettings = value }
    private val mPresenter get() = presenter
    private var mViewHolder: ActionDetailsViewHolder?
        get() = detailView
        set(value) { detailView = value }
    private val mBinderObject get() = binder
    private val mRecyclerView get() = recyclerView
    /**
     * A mocked object has no board of its own, so its binder id comes from the workflow step, and
     * the real object is looked up by a temp binder view token.
     */
    private val isBaseObjectMocked get() = baseObject.isMockedBaseObject
    /**
     * Holds only the dialog opened by showStepsDialog, so that dismissDialog can close it. It is
     * null when no such dialog is showing or after it has been dismissed.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * A value of -1 means unknown. onCreate reads it from the arguments, and onViewCreated
     * computes it from the board if it is still -1. It then picks the toolbar title and is the
     * position passed to addStep.
     */
    private var workflowStepPosition: Int = -1

    /**
     * The latest meeting request from onMeetDataReady. createMeeting needs its duration and
     * options, onMeetRequestConfirmed returns early while it is null, and openParticipantPicker
     * reads its organizer.
     */
    private var meetResultData: MeetRequest? = null

    /**
     * Set in onCreate from the arguments, with 102 as the default. Only 102 builds the options
     * menu and the "This step" titles, and only 101 turns on role replacement in
     * openParticipantPicker.
     */
    private var workflowPreviewType = 0
    /**
     * Sign-in launcher shared by doReconnected and doIntegrationAppReconnected. A null result is
     * ignored. DocuSign results authorize and may retry the start event. Integration-app results
     * rebind the first row. Any other result type shows the access-denied alert.
     */
    private val authLauncher = registerOAuthLauncher(
        this,
        onSuccess = { it: OAuthResult? ->
            Log.d(TAG, "auth success: ${it?.type}")
            if (it == null) return@registerOAuthLauncher
            if (it.type == AuthConstants.DOCUSIGN) {
                // The cast below assumes the DocuSign holder, which createViewHolder builds only
                // for type 75; with any other holder the cast throws.
                doDocusignAuth(it)
                // do pending retry when auth success
                if ((mViewHolder as DocusignViewHolder).isRetryPending) {
                    (mViewHolder as DocusignViewHolder).isRetryPending = false
                    // The pending flag is cleared before the retry, so a later success does not
                    // emit the start event a second time.
                    Log.d(TAG, "getAuthResult: emitStartEvent")
                    // Passing true makes the success snackbar show the retrying message instead of
                    // the processed message.
                    emitStartEvent(true)
                }
            } else if (it.type == AuthConstants.INTEGRATION_APP) {
                // Rebinds only the first adapter row, as onHeaderChanged does, so the holder shows
                // the app as connected.
                adapter.notifyItemChanged(0)
            } else {
                AndroidUtils.showAccessDeniedAlert(requireContext())
            }
        },
        onError = { errorCode: Int, message: String? ->
            Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")

            if (mBaseObject.transactionType == 75) {
                // A failed sign-in on a type 75 transaction shows the access-denied alert; every
                // other type gets the generic error dialog.
                AndroidUtils.showAccessDeniedAlert(requireContext())
            } else {
                AndroidUtils.showErrorDialog(requireContext(), null)
            }
        })
    /**
     * Receives the assignee picker opened by launchTransactionDetail; the picked user or team
     * becomes the transaction's editor.
     */
    private val transactionDetailLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleTransactionResult(it)
        }
    /**
     * Receives the assignee picker opened by launchStepDetail; handleReassignResult applies the
     * pick to reassignStep.
     */
    private val stepDetailLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleReassignResult(it)
        }

    
    /**
     * The step being reassigned. It is set in launchStepDetail before the picker opens and cleared
     * once the new assignee is applied. A picker result that arrives while it is null is dropped.
     */
    private var reassignStep: TransactionStep? = null

    /**
     * True only when all of these hold: the type is 79, the current user passes hasAcdAccess, the
     * status is not 30, and the board is known and is not a transaction board. The action must
     * also be either not editable or unable to show its actions. The options menu uses it to offer
     * the reminder items.
     */
    private val isReassignAllowed: Boolean
        get() {
            if (mBaseObject.transactionType == 79
                && AppSession.getInstance().currentUser.hasAcdAccess()
                && mBaseObject.status != 30) {
                val binder = mBinderObject
                if (binder != null && !binder.isTransaction
                    && (!WorkflowUtil.isActionEditable(mBaseObject) || !canShowActions())) {
                    return true
                }
            }
            return false
        }

    /**
     * Shows a progress dialog while the OAuth params are exchanged. Success runs onFlowDataReady
     * again with the current flow, so the presenter reloads meeting data, attachments, the
     * transaction and the steps. Failure shows the access-denied alert.
     */
    private fun doDocusignAuth(result: OAuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        ProgressHelper.show(requireContext())
        DocuSignClient.authorize(lifecycleScope, result.params, {
            ProgressHelper.hide()
            onFlowDataReady(mFlow)
        }, { _, _ ->
            ProgressHelper.hide()
            AndroidUtils.showAccessDeniedAlert(requireContext())
        })
    }

    /**
     * Defaults to 0 when the arguments lack the key; it is used only to open the feed from the
     * delete-tracking item.
     */
    private val feedSequence: Long
        get() = requireArguments().getLong("feed_sequence", 0)

    /**
     * For a draft whose full transaction the presenter has already loaded, that loaded
     * transaction's flag decides. Otherwise, including before the load, mBaseObject's own flag
     * decides.
     */
    private val isEditable: Boolean
        get() {
            if (mBaseObject.isDraft && mPresenter.getTransaction() != null) {
                return mPresenter.getTransaction()!!.isEditable
            }
            return mBaseObject.isEditable
        }

    /**
     * True only when the start-from-tag argument is present and equals 5; a missing key or any
     * other value gives false. When true, the menu drops the step, delete and reminder items and
     * adds the delete-tracking item.
     */
    private val isStartedFromTag: Boolean
        get() = requireArguments().containsKey("arg_start_from_tag")
                && requireArguments().getInt("arg_start_from_tag") == 5

    /**
     * Applies an assignee-picker result to the step stored in reassignStep. The result must be
     * non-null. The step is cleared inside the apply lambda, so it stays set if that lambda is
     * never called.
     */
    private fun handleReassignResult(a: ActivityResult?) {
        if (reassignStep == null) {
            return
        }
        // The step's objectId identifies the object to the result handler.
        val transSeq = reassignStep!!.objectId
        BinderActionUtil.handleReassignResult(a!!, transSeq) { newAssignee: BaseObject, callback: Callback<Void> ->
            val isTeam = newAssignee is BoardUser && newAssignee.isGroupType
            // Exactly one of the two ids is set. For example, a team with teamId T1 sends ("",
            // "T1"), and a plain user U1 sends ("U1", ""). The feed flag is false here, while
            // reassignTeamToUser passes true.
            mPresenter.setStepValue(reassignStep, if (isTeam) "" else newAssignee.userId,
                if (isTeam) (newAssignee as BoardUser).teamId else "", false, callback)
            reassignStep = null
        }
    }

    /**
     * Parses the result the same way as handleReassignResult, but for the whole transaction. The
     * pick becomes the editor through setEditor, without suppressing the feed. The result must be
     * non-null.
     */
    private fun handleTransactionResult(result: ActivityResult?) {
        val transSeq = mBaseObject.objectId
        BinderActionUtil.handleReassignResult(result!!, transSeq) { newAssignee: BaseObject, callback: Callback<Void> ->
            setEditor(newAssignee, false, callback)
        }
    }

    /**
     * Asks the presenter to remove the action; actionId names the manual action chosen in
     * showManualActionPicker, or is null. Status 30 stops early with the already-completed alert.
     * On an error, a yes/no dialog offers a retry that calls this method again with the same id.
     * Error 3000 is passed as the dialog's flag. Success does nothing here.
     */
    private fun requestRemove(actionId: String?) {
        if (mBaseObject.status == 30) {
            AndroidUtils.showAlreadyCompletedAlert(
                requireContext(),
                BinderActionUtil.getTransactionName(mBaseObject)
            )
            return
        }
        val callback: Callback<Void> = object : Callback<Void> {
            override fun onError(errorCode: Int, message: String?) {
                AndroidUtils.showYesNoDialog(
                    requireActivity(),
                    errorCode == 3000,
                    { _, _ -> requestRemove(actionId) },
                    null)
            }

            override fun onCompleted(response: Void?) {}
        }
        mPresenter.removeAction(actionId, callback)
    }

    /**
     * Runs after the delete confirmation and checks the object again. A deleted object only logs,
     * an unstarted one shows the unable-to-remove alert, and a started one has its envelope
     * deleted before the presenter opens the transaction page.
     */
    private fun onDeleteTransactionConfirmBtnClicked(di: DialogInterface?, i: Int) {
        if (mBaseObject == null || mBaseObject.isDeleted) {
            Log.w(TAG, "MENU_ID_TRANSACTION_DELETE: click positive button, invalid action object!")
            return
        }
        if (!mBaseObject.isStarted) {
            BinderActionUtil.showUnableToRemoveAlert(
                requireContext(),
                BinderActionUtil.getTransactionName(mBaseObject)
            )
        } else {
            DocusignEnvelopes.deleteEnvelope(lifecycleScope, mBaseObject)
            mPresenter.openTransactionPage()
        }
    }

    /**
     * The picked time goes to the presenter; 0 comes from the picker's clear button and removes
     * the reminder.
     */
    private fun onRemindDatePicked(time: Long) {
        mPresenter?.updateReminder(time)
    }

    /** The reminder picker's clear button removes the reminder (as on the to-do details page). */
    override fun onPickerCleared(tag: String?, view: View?) {
        // Only the reminder picker's tag is handled; a clear from any other picker is ignored.
        if ("REMIND_DATE_PICKER" == tag) {
            onRemindDatePicked(0)
        }
    }

    private fun onNavigationClick(view: View) {
        // Back is forwarded only while a host activity exists.
        if (getHostActivity() != null) {
            requireActivity().onBackPressed()
        }
    }

    private fun onFinishConfirmed(di: DialogInterface?, i: Int) {
        // Confirming the mark-complete prompt only closes the host activity.
        requireActivity().finish()
    }

    /**
     * A type 50 transaction that is editable goes to the next-step editor with action type 20 in
     * edit mode. Every other case opens the new-action screen with isReopen passed through. For a
     * mocked object, the binder id is the workflow step's objectId instead of getBinderId.
     */
    private fun openNewAction(isReopen: Boolean = false) {
        if (mBaseObject.transactionType == 50 && isEditable) {
            val args = Bundle()
            args.putInt("arg_action_type", 20)
            args.putBoolean("arg_edit_action", true)
            BinderActionUtil.prepareNextStep(
                requireContext(),
                args,
                mBaseObject.workflowStep,
                20,
                false
            )
        } else {
            val binderId = if (isBaseObjectMocked)
                mBaseObject.workflowStep.objectId else getBinderId()
            startActivity(
                NewActionActivity.createTransactionReopenIntent(
                    requireContext(),
                    binderId,
                    mBaseObject,
                    isReopen,
                    false)
            )
        }
    }

    /**
     * Makes sure the current user is the preparer before running callback. If the editor is a
     * team, the user is invited to the board and set as editor with the feed suppressed, and
     * callback runs only after that succeeds. A failure offers a retry that starts this method
     * over. With a non-team editor, or none, callback runs at once and nothing changes.
     */
    private fun reassignPreparerToMyself(callback: () -> Unit) {
        Log.d(TAG, "reassignPreparerToMyself")
        val currentPreparer = mBaseObject.editor
        if (currentPreparer != null && currentPreparer.isGroupType) {
            // invite myself into the binder before taking over as preparer
            val me = AppSession.getInstance().currentUser
            BinderActionUtil.inviteUserIfNeeded(mBinderObject, me.userId)
            setEditor(me, true, object : Callback<Void> {
                override fun onCompleted(response: Void?) {
                    callback.invoke()
                }

                override fun onError(errorCode: Int, message: String?) {
                    AndroidUtils.showYesNoDialog(
                        requireActivity(),
                        errorCode == 3000,
                        { _, _ -> reassignPreparerToMyself(callback) },
                        null)
                }

            })
        } else {
            callback.invoke()
        }
    }

    /**
     * Checks the DocuSign credentials. Error 2083 also scrolls the list back to the top before the
     * caller's handler runs. Every error still reaches onFailure with its code and message.
     */
    override fun validateAuth(
        credentials: EnvelopeParams,
        onSuccess: () -> Unit,
        onFailure: (Int, String?) -> Unit
    ) {
        Log.d(TAG, "validateAuth")
        DocuSignClient.validateAuth(
            lifecycleScope, credentials, onSuccess = onSuccess,
            onFailure = { errorCode, message ->
                if (errorCode == 2083) {
                    mRecyclerView.smoothScrollToPosition(0)
                }
                onFailure.invoke(errorCode, message)
            })
    }

    /**
     * The list must be non-null; if no holder exists yet, the update is skipped.
     */
    override fun onAttachmentsLoaded(attachments: List<BinderReference>?) {
        mViewHolder?.setAttachments(attachments!!)
    }

    /**
     * Keeps only the loaded transaction's attachment references and shows them. It then gives the
     * holder the loaded transaction to use alongside mBaseObject.
     */
    override fun onTransactionLoaded(transaction: BinderTransaction) {
        val attachments = transaction.getReferences { it.type == BinderReference.TYPE_ATTACHMENT }
        onAttachmentsLoaded(attachments)

        if (mViewHolder != null) {
            (mViewHolder as ActionDetailsViewHolder).setRealTransaction(transaction)
        }
    }

    /**
     * Inflates the single detail layout and wraps it in a holder chosen by transaction type; for
     * example 40 gets the meeting-request holder, 75 the DocuSign holder, and any type not listed
     * gets DefaultStepViewHolder. The casts to DocuSign, acknowledge and meeting holders elsewhere
     * in this class depend on this mapping.
     */
    override fun createViewHolder(): ActionDetailsViewHolder {
        val view =
            LayoutInflater.from(getHostActivity()).inflate(R.layout.action_details, mRecyclerView, false)
        mContentView = view
        mViewHolder = when (mBaseObject.transactionType) {
            10 -> SingleActionViewHolder(requireContext(), view, this)
            20 -> AcknowledgeViewHolder(requireContext(), view, this)
            30 -> FileRequestViewHolder(requireContext(), view, this)
            40 -> MeetRequestViewHolder(requireContext(), view, this)
            50 -> FormViewHolder(requireContext(), view)
            75 -> DocusignViewHolder(requireContext(), view, this)
            90 -> WorkflowStepViewHolder(requireContext(), view)
            77 -> ExchangeTemplateViewHolder(requireContext(), view, this)
            78 -> IntegrationViewHolder(requireContext(), view, this)
            79 -> TransactionStepViewHolder(requireContext(), view)
            80 -> DecisionViewHolder(requireContext(), view)
            else -> DefaultStepViewHolder(requireContext(), view)
        }
        // This fragment fills all three listener slots, because it implements each listener
        // interface the holders call.
        mViewHolder!!.setup(
            this, this,
            isStartedFromTag, this, requireArguments()
        )
        // The holder shows the transaction this page was opened with (no flow object carries it here).
        mViewHolder!!.setBaseObject(mBaseObject)

        return mViewHolder!!
    }

    /**
     * Queries the meeting request again through the presenter extension, passing the preview type
     * and arguments. onFlowDataReady calls it for type 40, and both meeting callbacks and onCancel
     * call it to rebuild the view.
     */
    override fun refreshDetails() {
        (mPresenter as TransactionContract<SelectionListener>).queryMeetRequestInfo(
            lifecycleScope, workflowPreviewType, requireArguments())
    }

    /**
     * Feed items get no context menu on this page.
     */
    override fun onCreateFeedContextMenu(menu: ContextMenu?, view: View?, menuInfo: ContextMenu.ContextMenuInfo?) {}

    /**
     * A new contract for each fragment; onCreate gives it the binder id and mBaseObject before any
     * load starts.
     */
    override fun createPresenter(): TransactionContract<SelectionListener> {
        return TransactionContract()
    }

    /**
     * Only the edit-content item is handled, and only when a feed record is given; it goes through
     * onOptionsItemSelected like a menu tap.
     */
    override fun onOptionsItem(item: MenuItem, feed: FeedRecord?) {
        if (feed == null) return

        if (item.itemId == MENU_ID_EDIT_CONTENT) {
            onOptionsItemSelected(item)
        }
    }

    /**
     * A non-empty envelope id loads that envelope's page; otherwise the template's page is loaded.
     * Page 1 is requested, and the document id and name must be non-null. A failure leaves the
     * image unchanged.
     */
    override fun loadPageThumbnail(credentials: EnvelopeParams, envelopeId: String, templateId: String, doc: ViewResponse.Document, pageNo: Int, thumbIv: ImageView) {
        Log.d(TAG, "loadPageThumbnail: doc=$doc")
        if (!envelopeId.isNullOrEmpty()) {
            DocuSignClient.loadEnvelopeThumbnail(lifecycleScope, envelopeId, credentials, doc.documentId!!, doc.name!!, 1, {
                thumbIv.setImageURI(it.toUri())
            }, { _, _-> })
        } else {
            DocuSignClient.loadTemplateThumbnail(lifecycleScope, templateId, credentials, doc.documentId!!, doc.name!!, 1, {
                thumbIv.setImageURI(it.toUri())
            }, { _, _-> })
        }
    }

    /**
     * Submits the ids of the upload steps in list order, then sends the callback request for the
     * given step and action. Every list entry, the step and the action must be non-null. With no
     * presenter, nothing is sent.
     */
    override fun onUploadStepsUpdated(uploadSteps: List<TransactionStep?>, actionStep: TransactionStep?, action: Action?) {
        val stepIds: MutableList<String> = ArrayList()

        for (s in uploadSteps) {
            stepIds.add(s!!.id)
        }
        mPresenter?.let {
            it.submitStepIds(stepIds)
            TransactionContract.sendCallbackRequest(mBaseObject, actionStep!!, action!!)
        }
    }

    override fun canShowActions(): Boolean {
        // Adds a rule to the base one: a finished object shows no actions. The menu and
        // isReassignAllowed both rely on this.
        return super.canShowActions() && !BinderActionUtil.isFinished(mBaseObject)
    }

    /**
     * Opens the assignee picker for the whole transaction, seeded with the current editor. The
     * result lands in handleTransactionResult.
     */
    override fun launchTransactionDetail() {
        // A new Board that has only the binder id set supplies isTransaction.
        val binderObject = BinderObject()
        binderObject.setObjectId(mBaseObject.binderId)
        val isMyGroupAssignee =
            binderObject.isTransaction && mBaseObject.workflowStep.memberCount <= 10
        // Type 75 turns off step reassignment in the picker.
        val isStepReassign = mBaseObject.transactionType != 75
        transactionDetailLauncher.launch(
            BinderActionUtil.createReassignIntentWithoutSignature(
                    requireActivity(),
                    mBaseObject.objectId,
                    mBaseObject.editor,
                    isMyGroupAssignee,
                    isStepReassign,
                    true,
                    null,
                    true)
        )
    }

    /**
     * Starts an external service for one step action. The Jumio subtype records the step, asks for
     * a token and opens the first returned URL outside the app. Any other subtype posts a payload
     * to the integration app's endpoint and acts on the forms, commands and alert in the reply.
     * The progress dialog shown here is hidden on every path: success, failure and an unparsable
     * payload.
     */
    override fun createServiceUrl(customData: JSONObject, actionSubtype: String?, step: TransactionStep, action: Action) {
        Log.d(TAG, "createServiceUrl: customData=$customData")
        ProgressHelper.show(requireContext())
        if (actionSubtype == "Jumio") {
            // Status -1 is recorded before the token request, so it is submitted even when the
            // token request fails.
            mPresenter?.submitStepWithFields(step, action, -1, null, null, null)
            val param = JumioTokenParams(
                customData.optString("inputs", ""), mBaseObject.binderId,
                mBaseObject.sequence, step.orderNumber, action.id
            )
            // An empty or missing first URL shows the error dialog instead of opening anything.
            JumioClient.createToken(lifecycleScope, param, onSuccess = { list ->
                val url = list?.get(0)?.url ?: ""
                ProgressHelper.hide()
                if (!TextUtils.isEmpty(url)) {
                    BinderActionUtil.openExternalUrl(
                        requireContext(), url)
                } else {
                    AndroidUtils.showErrorDialog(requireContext(), null)
                }
            },
                onFailure = { _, _ ->
                    ProgressHelper.hide()
                    AndroidUtils.showErrorDialog(requireContext(), null)
                })
        } else {
            // The payload carries the board id, the button id, the action's own payload as input,
            // and the step and transaction sequences.
            val payload = JSONObject()
            payload.put("board_id", mBinderObject.binderId)
            payload.put("button_id", action.id)
            // JSONObject(action.payload) throws JSONException unless the payload parses as a JSON
            // object.
            val input = try {
                JSONObject(action.payload)
            } catch (e: org.json.JSONException) {
                ProgressHelper.hide()
                AndroidUtils.showErrorDialog(requireContext(), null)
                return
            }
            payload.put("input", input)
            payload.put("step_sequence", step.sequence)
            payload.put("transaction_sequence", mBaseObject.sequence)

            val templateId = mBaseObject.integrationAppId()
            // A missing integration app id is sent as an empty string.
            IntegrationClient.callEndpoint(lifecycleScope, templateId ?: "", payload, onSuccess = {
                ProgressHelper.hide()

                if (it != null) {
                    val formData = it.data
                    if (formData != null) {
                        // if has form data contained in response, then show it
                        if (!(formData.forms as Collection<*>?).isNullOrEmpty()) {
                            // The form page URL is built on the default domain from the board id,
                            // the transaction and step sequences and the button id, with
                            // requestType FILL_FORM.
                            val formBoardUrl = "https://" + MepClientInternal.getDefaultDomain() + "/web/form/?" +
                                    "boardId=" + mBinderObject.binderId +
                                    "&transactionSeq=" + mBaseObject.sequence +
                                    "&stepSeq=" + step.sequence +
                                    "&buttonId=" + action.id +
                                    "&requestType=FILL_FORM"
                            startActivity(IntegrationAppFormActivity.createIntent(requireContext(), formBoardUrl))
                        }

                        // if has redirect url contained in response, then open it
                        val commands = formData.commands
                        if (commands != null) {
                            // Each open_url command is opened, and other command types are
                            // skipped. A target that is set and is not "redirect" opens inside the
                            // web view; an empty target or "redirect" opens externally.
                            for (redirectUrl in commands) {
                                if (redirectUrl.type == "open_url") {
                                    if (!TextUtils.isEmpty(redirectUrl.params.target) && redirectUrl.params.target != "redirect") {
                                        BinderActionUtil.openInsideWebView(
                                            requireContext(), redirectUrl.params.url)
                                    } else {
                                        BinderActionUtil.openExternalUrl(
                                            requireContext(), redirectUrl.params.url)
                                    }
                                }
                            }
                        }
                    }

                    // if has alert then show it
                    val alert = it.alert
                    if (alert != null) {
                        // A reply alert is shown with only an OK button and no action on it.
                        AndroidUtils.showDialogWithOptions(
                            requireContext(),
                            alert.title,
                            alert.message,
                            getString(R.string.OK), null, null, null, true)
                    }
                }
            },
            onFailure = { _, _ ->
                ProgressHelper.hide()
                AndroidUtils.showErrorDialog(requireContext(), null)
            })
        }
    }

    /**
     * Restarts sign-in for the integration app, passing its app id. The result arrives in
     * authLauncher, which rebinds the first row.
     */
    override fun doIntegrationAppReconnected() {
        lifecycleScope.launch {
            val redirectUrl = DocuSignClient.redirectUri()
            Log.d(TAG, "onViewCreated: connecting...")
            authLauncher.launch(
                OAuthActivity.createIntent(
                    requireActivity(),
                    AuthConstants.INTEGRATION_APP,
                    redirectUrl, null, mBaseObject.integrationAppId()))
        }
    }

    /**
     * Passes the request straight to the DocuSign client, scoped to this fragment's lifecycle.
     */
    override fun requestRecipientView(credentials: EnvelopeParams,
                                    envelopeId: String,
                                    body: EnvelopeBody,
                                    onSuccess: (RecipientViewResponse?) -> Unit,
                                    onFailure: (Int, String?) -> Unit) {
        Log.d(TAG, "downloadDSDocument: ")
        DocuSignClient.requestRecipientView(
            this.lifecycleScope, credentials, envelopeId, body,
            onSuccess, onFailure)
    }

    /**
     * Picks the source the same way as loadPageThumbnail: an envelope when its id is non-empty,
     * otherwise the template. The document id and name must be non-null.
     */
    override fun downloadDocument(credentials: EnvelopeParams,
                                    envelopeId: String,
                                    templateId: String,
                                    doc: ViewResponse.Document,
                                    onSuccess: (File?) -> Unit,
                                    onFailure: (Int, String?) -> Unit) {
        Log.d(TAG, "downloadDSDocument: ")
        if (!envelopeId.isNullOrEmpty()) {
            DocuSignClient.downloadEnvelopeDocument(
                this.lifecycleScope, envelopeId, credentials, doc.documentId!!, doc.name!!,
                onSuccess, onFailure)
        } else {
            DocuSignClient.downloadTemplateDocument(
                this.lifecycleScope, templateId, credentials, doc.documentId!!, doc.name!!,
                onSuccess, onFailure)
        }
    }

    /**
     * Closes the dialog opened by showStepsDialog, if any, and forgets it.
     */
    override fun dismissDialog() {
        alertDialog?.dismiss()
        alertDialog = null
    }

    /**
     * Builds the envelope payload and creates the envelope in one coroutine, so the create call
     * uses the payload just built. The launched coroutine's own scope is passed on to the client.
     */
    override fun createEnvelope(credentials: EnvelopeParams,
                                templateId: String,
                                boardId: String,
                                transactionSequence: Long,
                                signers: List<EnvelopeModels.Signer>,
                                title: String,
                                description: String,
                                onSuccess: (EnvelopeCreateResult?) -> Unit,
                                onFailure: (Int, String?) -> Unit) {
        lifecycleScope.launch {
            val payload = DocuSignClient.buildEnvelopePayload(templateId, signers, title, description, boardId, transactionSequence)
            DocuSignClient.createEnvelope(this, credentials, templateId, payload, onSuccess, onFailure)
        }
    }

    /**
     * Stores the step in reassignStep for handleReassignResult, then opens the assignee picker
     * seeded with the step's assignee.
     */
    override fun launchStepDetail(step: TransactionStep) {
        reassignStep = step
        val binderObject = BinderObject()
        binderObject.setObjectId(mBaseObject.binderId)

        // Uses the same rule as launchTransactionDetail: a workflow step of at most 10 members
        // counts as a group assignee.
        val isMyGroupAssignee =
            binderObject.isTransaction && mBaseObject.workflowStep.memberCount <= 10
        val isStepReassign =
            mBaseObject.transactionType != 75
        val isReassignAllowed = !WorkflowUtil.isReassignDisabled(mBaseObject)

        // Despite its name, this holds steps. Type 50 takes every step. Type 30 takes the reviewer
        // steps when the picked step is a review step, and the uploader steps otherwise. Other
        // types leave it empty.
        val userIds: MutableList<TransactionStep> = ArrayList()
        if (mBaseObject.transactionType == 50) {
            userIds.addAll(mBaseObject.steps)
        } else if (mBaseObject.transactionType == 30) {
            userIds.addAll(
                if (FileRequestStepUtil.isReviewStep(step))
                    FileRequestStepUtil.getReviewerSteps(mBaseObject) else
                    FileRequestStepUtil.getUploaderSteps(mBaseObject))
        }
        // For example, two uploader steps assigned to A and B give [A's uniqueId, B's uniqueId].
        // Every listed step must have an assignee.
        val users = ArrayList(userIds.map { it.assignee.uniqueId })
        // A step status of 200 is passed as the picker's last flag.
        val isDocuSign = step.status == 200
        stepDetailLauncher.launch(
            BinderActionUtil.createReassignIntentWithoutSignature(
                requireActivity(),
                step.objectId,
                step.assignee,
                isMyGroupAssignee,
                isStepReassign,
                isReassignAllowed,
                users,
                isDocuSign
            ))
    }

    /**
     * Records a step result with the given status and optional log, data and result strings, then
     * sends the callback request. Step and action must be non-null. The complete-manually item
     * calls it with 20 for each action, and a decline calls it with 30.
     */
    override fun logStepStatus(
        step: TransactionStep?,
        action: Action?,
        stepStatus: Int,
        customActionLog: String?,
        customData: String?,
        customResult: String?
    ) {
        mPresenter?.let {
            it.submitStepWithFields(step!!, action!!, stepStatus, customActionLog, customData, customResult)
            TransactionContract.sendCallbackRequest(
                mBaseObject,
                step,
                action)
        }
    }

    override fun onUpdatedIds(updatedList: List<Long>?) {
        // Updated ids are marked as viewed in the acknowledge holder.
        onAttachmentsAcknowledged(updatedList)
    }

    override fun onDeletedIds(updatedList: List<Long>?) {
        // Deleted ids go to the acknowledge holder's submit instead.
        onAcknowledgeAttachments(updatedList)
    }

    /**
     * Valid only when the holder is the acknowledge holder, which createViewHolder builds for type
     * 20; otherwise the cast throws. ids must be non-null.
     */
    fun onAttachmentsAcknowledged(ids: List<Long>?) {
        //根据Id标记已查看
        val adapter = mViewHolder as AcknowledgeViewHolder
        adapter.markViewed(ids!!)
    }

    override fun onStepsAdded(addedArray: List<TransactionStep>?) {
        // Adding, submitting and changing steps all make the holder reload its steps.
        mViewHolder?.reloadSteps()
    }

    /**
     * Keeps the meeting request for createMeeting and openParticipantPicker, then hands everything
     * to the meeting holder.
     */
    override fun onMeetDataReady(
        meetResultData: MeetRequest?,
        availabilities: List<TimeSlot>?,
        meet: Meet?,
        isMeetDelete: Boolean,
        isViewer: Boolean,
        userList: List<ContactInfo<*>>?,
        availabilitiesReady: Boolean,
        noDataCauseByRole: Boolean
    ) {
        this.meetResultData = meetResultData

        // A Handler made this way uses the calling thread's looper, so the holder is bound on a
        // later pass of that loop rather than inside this callback.
        Handler().post{
            notifyMeetViewHolder(meetResultData, availabilities, meet, isMeetDelete,  isViewer,
            userList, availabilitiesReady, noDataCauseByRole)
        }

    }

    override fun onStepsSubmitted(updatedArray: List<TransactionStep>?) {
        mViewHolder?.reloadSteps()
    }

    override fun onStepsChanged(deletedArray: List<TransactionStep>?) {
        mViewHolder?.reloadSteps()
    }

    /**
     * Builds the create-meeting request: one session with times, topic, agenda, time zone and
     * options, inside a board object with waiting-room settings and option tags. It then schedules
     * the meeting for the invitees. A progress dialog stays up until either callback runs.
     * meetResultData must be non-null.
     */
    private fun createMeeting(invitees: ContactInfoList, originalBoardId: String, slot: Long) {
        val session = LinkedHashMap<String, Any>()
        session["scheduled_start_time"] = slot
        // The end is start plus duration. For example, a slot of 1,000,000 with a duration of
        // 1,800,000 gives 2,800,000, in the unit the request's duration uses.
        session["scheduled_end_time"] = slot + meetResultData!!.duration

        // meeting options
        val meetingOptions = JSONArray()
        meetResultData?.let { meetRequest ->
            meetRequest.sessionOption?.let { sessionOption: MeetRequest.SessionOption ->
                if (!AppSession.getInstance().currentUser.isInternalUser ||
                    !MepCoreManager.getInstance().orgConfig.isRecordingMeetingsEnabled
                ) {
                    sessionOption.autoRecording = false
                }
                // When the org disables meeting video, both host and participant video are forced
                // off.
                if (!MepCoreManager.getInstance().orgConfig.isMeetVideoEnabled) {
                    sessionOption.hostVideoOn = false
                    sessionOption.participantVideoOn = false
                }
                // The group's private-meeting setting wins over its password setting, and either
                // one turns off the waiting room and clears its audience. With neither set, the
                // request's own values remain.
                if (MepCoreManager.getInstance().groupManager.group.isPrivateMeetEnabled) {
                    sessionOption.isPrivate = true
                    sessionOption.passwordProtected = false
                    sessionOption.enableWaitingRoom = false
                    sessionOption.waitingRoomAudience = null
                } else if (MepCoreManager.getInstance().groupManager.group.isMeetPasswordEnabled) {
                    sessionOption.isPrivate = false
                    sessionOption.passwordProtected = true
                    sessionOption.enableWaitingRoom = false
                    sessionOption.waitingRoomAudience = null
                }

                // Each option is written as a tag whose client_uuid equals its name, with a string
                // value of "1" or "0". A null flag counts as "0".
                val hostVideo = JSONObject()
                hostVideo.put("client_uuid", "API_host_video_on")
                hostVideo.put("name", "API_host_video_on")
                hostVideo.put(
                    "string_value",
                    if (sessionOption.hostVideoOn == true) "1" else "0"
                )
                meetingOptions.put(hostVideo)

                val participantVideo = JSONObject()
                participantVideo.put("client_uuid", "API_participant_video_on")
                participantVideo.put("name", "API_participant_video_on")
                participantVideo.put(
                    "string_value",
                    if (sessionOption.participantVideoOn == true) "1" else "0"
                )
                meetingOptions.put(participantVideo)

                val muteEntry = JSONObject()
                muteEntry.put("client_uuid", "API_mute_participants_upon_entry")
                muteEntry.put("name", "API_mute_participants_upon_entry")
                muteEntry.put(
                    "string_value",
                    if (sessionOption.muteParticipantsUponEntry == true) "1" else "0"
                )
                meetingOptions.put(muteEntry)

                // Null session flags are sent as false.
                session["auto_recording"] = sessionOption.autoRecording ?: false
                session["is_private"] = sessionOption.isPrivate ?: false
                session["password_protected"] = sessionOption.passwordProtected ?: false
            }
        }

        var meetingTopic = meetResultData?.sessionOption?.topic
        // With no topic on the request, the transaction title is used.
        if (meetingTopic == null) {
            meetingTopic = mBaseObject.title
        }
        session["topic"] = meetingTopic
        session["agenda"] = mBaseObject.subtitle
        session["timezone"] = TimeZoneUtil.defaultZoneId()
        session["original_board_id"] = originalBoardId
        session["disable_video"] =
            !MepCoreManager.getInstance().orgConfig.isMeetVideoEnabled
        // 30 * 60 * 1000 = 1,800,000 milliseconds, so joining may start 30 minutes before the
        // start time.
        session["milliseconds_allowed_to_join_before_start"] = 30 * 60 * 1000

        val sessionEntry = JSONObject()
        sessionEntry.put("session", JSONObject(session.toMap()))

        val sessions = JSONArray()
        sessions.put(sessionEntry)

        val option = JSONObject()
        option.put("sessions", sessions)
        option.put("name", mBaseObject.title)
        option.put(
            "is_flexible",
            true
        )
        // Without a request or options, the waiting room is off and the audience defaults to the
        // guests value's name.
        option.put(
            "enable_waiting_room",
            meetResultData?.sessionOption?.enableWaitingRoom ?: false
        )
        option.put(
            "waiting_room_audience",
            meetResultData?.sessionOption?.waitingRoomAudience ?: WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUESTS.name
        )

        val board = JSONObject()
        board.put("board", option)
        option.put("tags", meetingOptions)

        showProgress()

        // Success refreshes the board users, clears the holder's in-progress flag and rebuilds the
        // view through refreshDetails.
        val onSuccess: (MeetCreateResult?) -> Unit = { _ ->
            hideProgress()

            BoardUserHelper.refresh(mBaseObject)

            (mViewHolder as ActionDetailsViewHolder).actionInProgress = false
            // rebuild view
            refreshDetails()
        }
        // Failure does the same cleanup as success and also shows the error dialog.
        val onFailure: (Int, String?) -> Unit = { _, _ ->
            hideProgress()

            AndroidUtils.showErrorDialog(requireContext(), null)
            (mViewHolder as ActionDetailsViewHolder).actionInProgress = false
            // rebuild view
            refreshDetails()
        }
        // The first step's assignee supplies the full name, so the transaction must have at least
        // one step.
        MeetRequestClient.scheduleMeet(
            lifecycleScope,
            board,
            invitees,
            mBaseObject.objectId,
            mBaseObject.sequence,
            DisplayNameUtils.getFullName(mBaseObject.steps[0].assignee),
            onSuccess,
            onFailure
        )
    }

    /**
     * Turns a picked user or team into the editor field's (userId, teamId) pair: a team gives ("",
     * teamId) and anything else gives (userId, ""). With no current editor, nothing is sent and
     * callback is never called.
     */
    private fun setEditor(
        newAssignee: BaseObject,
        suppressFeed: Boolean,
        callback: Callback<Void>
    ) {
        Log.d(TAG, "setEditor($newAssignee, $suppressFeed)")
        val userId: String
        var teamId = ""
        if (newAssignee is BoardUser) {
            if (newAssignee.isGroupType) {
                teamId = newAssignee.teamId
                userId = ""
            } else {
                userId = newAssignee.userId
            }
        } else {
            userId = newAssignee.userId
        }
        val boardUser = mBaseObject.editor
        if (boardUser != null) {
            mPresenter.setFieldValue(boardUser, userId, teamId, suppressFeed,  callback)
        }
    }

    private fun onReassignCancelled(di: DialogInterface?, i: Int) {
        // Submits the acknowledge holder's viewed marks with a null id list. It is the Continue
        // action of showCompleteDialog and needs the acknowledge holder.
        onAcknowledgeAttachments(null)
    }

    /**
     * Lists each action of the first step as a "complete manually" choice. Continue makes the
     * first step the holder's current step and removes the chosen action.
     */
    private fun showManualActionPicker() {
        val actions = mBaseObject.steps[0].actions
        // A one-element array, so the click lambda can update the choice. It starts at 0, matching
        // the preselected first row.
        val selectIndex = intArrayOf(0)
        val contentView =
            LayoutInflater.from(context).inflate(R.layout.layout_mark_as_completed_title, null)

        AlertDialogBuilder(
            requireActivity()).setCustomTitle(contentView)
            .setSingleChoiceItems(actions.map {
                getString(R.string.complete_manually, it.label) }.toTypedArray(), 0) { _, which ->
                selectIndex[0] = which
            }
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Continue) { dialog, which ->
                    (mViewHolder as ActionDetailsViewHolder).currentStep = mBaseObject.steps[0]
                    // For example, with three actions, picking the second sets which to 1 and
                    // removes actions[1].id.
                    requestRemove(actions[selectIndex[0]].id)
                }.show()
    }

    private fun onReopenConfirmed(isReopen: Boolean, di: DialogInterface?, i: Int) {
        openNewAction(isReopen)
    }

    /**
     * Submits the ids of all steps given to showStepsDialog, in order; the dialog offers no
     * per-step choice, so Edit sends the whole list.
     */
    private fun onStepsSelected(steps: List<TransactionStep>, di: DialogInterface?, i: Int) {
        val stepIds: MutableList<String> = ArrayList()

        for (s in steps) {
            stepIds.add(s.id)
        }
        mPresenter?.submitStepIds(stepIds)
    }

    /**
     * Next opens the new-action screen in reopen mode; Cancel does nothing.
     */
    private fun showConfirmEditDialog() {
        AlertDialogBuilder(
            requireActivity()).setTitle(R.string.Edit_Action)
            .setMessage(R.string.The_action_must_be_re_opened)
            .setPositiveButton(R.string.Next) { dialog, which -> openNewAction(true) }
            .setNegativeButton(R.string.Cancel, null).show()
    }

    private fun showSnackbar(msg: String): Snackbar {
        // Uses the activity's snackbar container when it has one, and the content root otherwise.
        var contentView = requireActivity().findViewById<View>(R.id.layout_snackbar)
        if (contentView == null) {
            contentView = requireActivity().findViewById(android.R.id.content)
        }
        val snackbar = ToastUtil.makeSnackbar(
            requireContext(), contentView,
            msg, Snackbar.LENGTH_LONG, false)
        snackbar.show()
        return snackbar
    }

    /**
     * Same container fallback as showSnackbar, with the progress flag set and the wait text.
     * Callers keep the returned snackbar to dismiss it.
     */
    private fun showLoadingSnackbar(): Snackbar {
        var contentView = requireActivity().findViewById<View>(R.id.layout_snackbar)
        if (contentView == null) {
            contentView = requireActivity().findViewById(android.R.id.content)
        }
        val snackbar = ToastUtil.makeSnackbar(
                requireContext(), contentView,
                AppContext.getString(R.string.Please_wait_), Snackbar.LENGTH_LONG,  true)
        snackbar.show()
        return snackbar
    }

    private fun notifyMeetViewHolder(
        data: MeetRequest?,
        availabilities: List<TimeSlot>?,
        meet: Meet?,
        isMeetDelete: Boolean,
        isViewer: Boolean,
        userList: List<ContactInfo<*>>?,
        availabilitiesReady: Boolean,
        noDataCauseByRole: Boolean
    ) {
        // Valid only with the meeting-request holder, which createViewHolder builds for type 40;
        // otherwise the cast throws.
        if (mViewHolder != null) {
            (mViewHolder as MeetRequestViewHolder).bindMeetDetails(
                data, availabilities, meet, isMeetDelete, isViewer, userList,
                availabilitiesReady, noDataCauseByRole)
        }
    }

    /**
     * True only for a type 78 Jumio transaction with status 10 and at least one step, viewed by an
     * internal user. In that case the first step's own flag decides.
     */
    private fun canCompleteManually(): Boolean {
        if (mBaseObject.transactionType == 78 && mBaseObject.subType == "Jumio" && mBaseObject.status == 10) {
            val steps = mBaseObject.steps
            if (!steps.isEmpty() && AppSession.getInstance().currentUser.isInternalUser) {
                return mBaseObject.steps[0].canCompleteManually
            }
        }
        return false
    }

    /**
     * True only for a transaction outside any workflow (no workflow step) that is started and
     * preparable for its owner flag.
     */
    private fun canPrepare(): Boolean {
        if (mBaseObject.workflowStep == null) {
            if (BinderActionUtil.isPreparable(mBaseObject.isOwner, mBaseObject) && mBaseObject.isStarted) {
                return true
            }
        }
        return false
    }

    /**
     * A mocked object is never reopenable. Otherwise, with no board or a non-transaction board, a
     * board of binderType 0 allows reopening. A missing board or any other type leaves it to
     * whether the user is internal. A transaction board gives false.
     */
    private fun canReopen(): Boolean {
        var result = false
        if (!isBaseObjectMocked) {
            val binder = mBinderObject
            if (binder == null || !binder.isTransaction) {
                val binderObject = mBinderObject
                result = if (binderObject != null && binderObject.binderType == 0) true
                    else AppSession.getInstance().currentUser.isInternalUser
            }
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (requireArguments().containsKey("BinderTransactionVO")) {
            // The object is unwrapped before super.onCreate, so the base class starts with it.
            // Without the argument, the base class's existing object is kept.
            mBaseObject = Parcels.unwrap<BinderTransactionVO>(requireArguments().getParcelable("BinderTransactionVO"))
                .toBinderTransaction()
        }
        super.onCreate(savedInstanceState)
        // A finishing page stops here, so no controllers are made and nothing is registered with
        // the event bus.
        if (mIsInvalid) {
            return
        }
        val binderId = if (requireArguments().containsKey("binderId")) {
            requireArguments().getString("binderId")
        } else {
            null
        }
        if (binderId != null) {
            // Without a binderId argument, no signature helper, chat controller or board is set
            // up.
            mFlowDataController = SignatureHelper(this, mObserver, this, this, binderId)
            // The chat controller is read from the object cache under the binder id; if none is
            // cached, the chat settings stay unset.
            val chatController = ObjectCache.getInstance().get(binderId, "ChatController") as? ChatController
            mChatController = chatController
            if (chatController != null) {
                mChatConfig = chatController.chatListener
            }
            mPresenter.setBinderId(binderId)
            setBinder(BinderObject(binderId))
        }
        mPresenter.setBaseObject(mBaseObject)
        // -1 lets onViewCreated compute the position from the board.
        workflowStepPosition = requireArguments().getInt("workflow_step_position", -1)
        workflowPreviewType = requireArguments().getInt("workflow_preview_type", 102)
        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = findView(R.id.toolbar) as MaterialToolbar
        // The toolbar becomes the support action bar below, so the menu and Up button appear on
        // it.
        toolbar.setVisibility(if (shouldShowToolbar()) View.VISIBLE else View.GONE)
        toolbar.setNavigationOnClickListener { view -> onNavigationClick(view) }

        setHasOptionsMenu(true)
        if (getHostActivity() != null) {
            (getHostActivity() as AppCompatActivity?)!!.setSupportActionBar(toolbar)
            val actionBar = (getHostActivity() as AppCompatActivity).supportActionBar
            if (actionBar != null) {
                // Show the Up button in the action bar.
                actionBar.setDisplayHomeAsUpEnabled(true)

                // Computed only when the arguments gave no position; if it is still -1, the title
                // falls back to owner and creation time.
                if (workflowStepPosition == -1) {
                    workflowStepPosition = WorkflowUtil.getStepPosition(mBinderObject, mBaseObject)
                }
                if (workflowStepPosition == -1) {
                    // base object may be null
                    if (mBaseObject != null) {
                        actionBar.setTitle(DisplayNameUtils.getDisplayName(mBaseObject.ownerUser))
                        actionBar.setSubtitle(TimeFormatter.formatDateTime(mBaseObject.createdTime))
                    } else {
                        Log.e(TAG, "mBaseObject  is null in onViewCreated")
                    }
                } else {
                    // For example, preview 102 at position 3 shows This_Step_Pos with 3. A preview
                    // other than 102 at position 0 shows the capitalized Step_preview.
                    if (workflowPreviewType == 102) {
                        if (workflowStepPosition == 0) {
                            actionBar.setTitle(getString(R.string.This_Step))
                        } else {
                            actionBar.setTitle(
                                getString(
                                    R.string.This_Step_Pos,
                                    (workflowStepPosition))
                            )
                        }
                    } else {
                        if (workflowStepPosition == 0) {
                            actionBar.setTitle(getString(R.string.Step_preview).capitalizeWords())
                        } else {
                            actionBar.setTitle(
                                getString(
                                    R.string.next_step_pos,
                                    (workflowStepPosition)).capitalizeWords())
                        }
                    }
                }
            }
        }

        if (mBaseObject != null && mViewHolder != null) {
            // The holder got the same object in createViewHolder; a mocked object is set again
            // here.
            if (isBaseObjectMocked) {
                Log.i("ActionDetail", "ActionDetailFragment mBaseObject={}", mBaseObject)
                (mViewHolder as ActionDetailsViewHolder).setBaseObject(mBaseObject)
            }
        }

        if (isBaseObjectMocked) {
            val arg = arguments
            val mockedBaseObject = arg?.getString("workflow_step_temp_binder_view_token")
            // A mocked object is looked up by the temp binder view token from the arguments. The
            // presenter reports the found object through its callbacks.
            mPresenter.findTransactionObject(mockedBaseObject)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only preview type 102 gets a menu; other previews skip even the base class items.
        if (workflowPreviewType != 102) {
            return
        }
        super.onCreateOptionsMenu(menu, inflater)
        Log.i(
            "ActionDetail",
            "ActionDetailsFragment onCreateOptionsMenu mBaseObject={}",
            mBaseObject)

        // Edit and Edit Content exclude each other, and both need canShowActions.
        if (WorkflowUtil.canEditContent(mBaseObject) && canShowActions()) {
            menu.add(Menu.NONE, MENU_ID_EDIT_ACTION, Menu.FIRST, R.string.Edit)
        } else if (WorkflowUtil.isActionEditable(mBaseObject) && canShowActions()) {
            menu.add(Menu.NONE, MENU_ID_EDIT_CONTENT, Menu.FIRST, R.string.Edit_Content)
        }
        if (WorkflowUtil.isRemovable(mBaseObject)) {
            menu.add(Menu.NONE, MENU_ID_REMOVE_ACTION, Menu.FIRST + 1, R.string.Remove_Action)
        }
        if (canCompleteManually()) {
            Log.d(TAG, "onCreateOptionsMenu: can complete it manually.")
            // The label depends on whether the transaction sits in a workflow step.
            menu.add(
                Menu.NONE,
                MENU_ID_COMPLETE_STEP,
                Menu.FIRST + 2,
                if (mBaseObject.workflowStep != null) R.string.Complete_Manually else
                    R.string.Complete_Action)
        }
        if (canReopen()) {
            menu.add(
                Menu.NONE,
                MENU_ID_TRANSACTION_REOPEN,
                Menu.FIRST + 4,
                getString(if (!TextUtils.isEmpty(mBaseObject.referenceId)) R.string.Modify_Unnumbered_Action else R.string.Reopen)
            )
        }
        if (!isStartedFromTag) {
            Log.d(TAG, "onCreateOptionsMenu: isOwner=" + (if (mBaseObject.ownerUser != null) mBaseObject.ownerUser.isMyself else false))

            // Step, delete and reminder items are offered only when the page was not opened from a
            // tag.
            if (WorkflowUtil.canAddStep(
                    mBaseObject.workflowStep)
            ) menu.add(
                Menu.NONE,
                MENU_ID_ADD_STEP,
                Menu.FIRST + 6,
                R.string.add_step
            )

            // Delete needs canPrepare and is hidden only when the object is completed and actions
            // cannot be shown. Its whole title is colored red.
            if (canPrepare() && !(mBaseObject.isCompleted && !canShowActions())) {
                val item = menu.add(Menu.NONE, MENU_ID_TRANSACTION_DELETE, Menu.FIRST + 7,
                    R.string.Delete
                )
                val styledString: Spannable = SpannableString(item.title.toString())
                styledString.setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.red)),
                    0,  // start
                    styledString.length,  // end
                    0
                )
                item.setTitle(styledString)
            }
            if (isReassignAllowed) {
                // A reminder time above 0 means one exists, so the item edits it; otherwise it
                // offers to set one.
                if ((mBaseObject as BinderTransaction).reminderTime > 0) {
                    menu.add(
                        Menu.NONE,
                        MENU_ID_EDIT_REMIND,
                        Menu.FIRST + 3,
                        R.string.Edit_Reminder
                    )
                } else {
                    // Remind me uses order NONE (0), which sorts it before the items ordered from
                    // Menu.FIRST.
                    menu.add(
                        Menu.NONE,
                        MENU_ID_EDIT_REMIND,
                        Menu.NONE,
                        R.string.Remind_me)
                }
            }
        } else {
            menu.add(
                Menu.NONE,
                MENU_ID_DELETE_TRACKING,
                Menu.FIRST + 5,
                R.string.tag_delete_tracking_action
            )
        }

        // An empty menu is closed rather than shown.
        if (menu.size() == 0) {
            // close it if menu options is empty
            val activity = getHostActivity()
            activity?.closeOptionsMenu()
        }
    }

    override fun onDestroy() {
        // Unregisters the subscriber registered in onCreate and clears the analytics binder set in
        // onFlowDataReady. It also empties the app-wide board cache.
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        Analytics.getInstance().setCurrentBinderId(null)
        // remove cached board
        AppContext.getInstance().cachedBoards.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The position from onCreate or onViewCreated decides where the new step goes.
            MENU_ID_ADD_STEP -> addStep(workflowStepPosition, mBaseObject.workflowStep)
            MENU_ID_EDIT_REMIND -> {
                // A status-30 object opens no picker. The picker starts at the current reminder
                // time and sends the pick to onRemindDatePicked.
                if (mBaseObject != null && mBaseObject.status != 30) {
                    DateTimePickers.showDateTimePicker(context, this,
                            (mBaseObject as BinderTransaction).reminderTime,
                            "REMIND_DATE_PICKER", this,
                            this::onRemindDatePicked)
                }
            }
            MENU_ID_COMPLETE_STEP -> {
                Log.d(TAG, "onOptionsItemSelected: MENU_ID_COMPLETE_STEP")
                // Logs status 20 with a MANUAL_COMPLETE_ACTION log for each action of the first
                // step; each call sends its own callback request.
                val step = mBaseObject.steps[0]
                val actions = step.actions
                for (action in actions) {
                    logStepStatus(
                            step,
                            action, 20,
                            "{\"type\":\"MANUAL_COMPLETE_ACTION\"}", null, null)
                }
            }
            MENU_ID_REMOVE_ACTION -> {
                // Type 80 lets the user pick which action to complete; every other type is removed
                // with no action id.
                if (mBaseObject.transactionType == 80) {
                    showManualActionPicker()
                } else {
                    requestRemove(null)
                }
            }
            // A mocked type 75 object opens the envelope editor with the workflow step's objectId;
            // other mocked types open the new-action screen.
            MENU_ID_EDIT_CONTENT -> if (isBaseObjectMocked) {
                Log.d(
                    TAG,
                    "onOptionsItemSelected: MENU_ID_EDIT_CONTENT, base object not existing"
                )
                Log.d(
                    TAG,
                    "onOptionsItemSelected: mocked base object -> " + mBaseObject
                )
                if (mBaseObject != null && mBaseObject.transactionType == 75) {
                    startActivity(
                        NewEnvelopeActivity.createIntent(
                            requireContext(), mBaseObject.workflowStep.objectId,
                            mBaseObject
                        )
                    )
                } else {
                    openNewAction()
                }
            } else {
                // A real type 75 object opens the envelope editor for this binder; every other
                // type first asks to reopen.
                if (mBaseObject != null && mBaseObject.transactionType == 75) {
                    startActivity(NewEnvelopeActivity.createIntent(requireContext(), binderId, mBaseObject))
                } else {
                    showReopenDialog(false)
                }
            }
            MENU_ID_TRANSACTION_REOPEN -> {
                if (mPresenter != null) {
                    // An empty reference id means a reopen and a set one means a modify, matching
                    // the item's title.
                    val isReopen = TextUtils.isEmpty(mBaseObject.referenceId)
                    mPresenter.reopenObject(
                        "transaction",
                        mBaseObject.id, isReopen)
                }
            }
            // The same checks as the confirm handler run before the dialog; the handler repeats
            // them once the user confirms.
            MENU_ID_TRANSACTION_DELETE -> if (mBaseObject == null || mBaseObject.isDeleted) {
                Log.w(
                    TAG, "onOptionsItemSelected: MENU_ID_TRANSACTION_DELETE, invalid action object!",
                )
            } else if (!mBaseObject.isStarted) {
                BinderActionUtil.showUnableToRemoveAlert(
                    requireContext(),
                    BinderActionUtil.getTransactionName(mBaseObject)
                )
            } else {
                BinderActionUtil.showConfirmAlert(
                    requireContext(), mBaseObject.title, this::onDeleteTransactionConfirmBtnClicked)
            }
            MENU_ID_EDIT_ACTION -> showConfirmEditDialog()
            // Opens the tracked feed item from feedSequence.
            MENU_ID_DELETE_TRACKING -> AppRegistry.openFeed(
                mBaseObject.binderId, feedSequence, null)
            MENU_ID_VIEW_ENVELOPE -> if (!mBaseObject.isCompleted) {
                showDueDatePicker(mBaseObject.dueDate)
            }
            android.R.id.home -> {
                // Up finishes the host activity.
                requireActivity().finish()
            }
        }
        // Every branch falls through to the base class, whose result is returned.
        return super.onOptionsItemSelected(item)
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Delivered only between register in onCreate and unregister in onDestroy. The four step
        // events show a short snackbar when the view exists, reassign success reloads the steps,
        // and other types are ignored.
        when (event.type) {
            // ACTION_FLOW_STEP_ADDED
            228 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_ADDED")
                val view = view
                if (view != null) {
                    ToastUtil.showSnackbar(view, R.string.Transaction_sequential_step_has_added, Snackbar.LENGTH_SHORT)
                }
            }
            // ACTION_FLOW_STEP_EDITED
            230 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_EDITED")
                val view = view
                if (view != null) {
                    ToastUtil.showSnackbar(view, R.string.Transaction_sequential_step_has_edited, Snackbar.LENGTH_SHORT)
                }
            }
            // ACTION_EVENT_STEP_PREPARE_COMMITTED
            246 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_EVENT_STEP_PREPARE_COMMITTED")
                val view = view
                if (view != null) {
                    ToastUtil.showSnackbar(view, R.string.Step_prepare_has_ready_to_start, Snackbar.LENGTH_SHORT)
                }
            }
            // ACTION_REGULAR_OBJECT_EDITED
            229 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_REGULAR_OBJECT_EDITED")
                val view = view
                if (view != null) {
                    ToastUtil.showSnackbar(view, R.string.step_edited_successfully, Snackbar.LENGTH_SHORT)
                }
            }
            // ACTION_REASSIGN_SUCCESS
            221 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_REASSIGN_SUCCESS")
                if (mViewHolder != null) {
                    (mViewHolder as ActionDetailsViewHolder).reloadSteps()
                }
            }
        }
    }

    /**
     * Records the step with the given status first, then opens the web app in the in-app browser.
     * Step and action must be non-null.
     */
    override fun launchWebApp(step: TransactionStep?, action: Action?, stepStatus: Int, launchWebAppData: WebAppLinkData) {
        Log.d(StepActionHandler.TAG, "onLaunchWebApp(), stepStatus={}",stepStatus)
        if (mPresenter != null) {
            mPresenter.submitStepWithFields(step!!, action!!, stepStatus, null, null, null)
        }
        val link = WebAppLink()
        link.setUrl(launchWebAppData.url)
        link.setType(1)
        link.setAppId(launchWebAppData.appId)
        link.setTitle(launchWebAppData.title)
        startActivity(BrowserActivity.createIntent(context, link))
    }

    override fun onFileClick(finalFileOrPage: BaseObject?, isFromDDR: Boolean) {
        // A file from DDR opens from its own binder. Otherwise a mocked object opens the
        // presenter's board and transaction in the attachments view, and a real one opens from
        // this page's board and object.
        if (isFromDDR) {
            Navigator.openFileFromDDR(
                getHostActivity(),
                finalFileOrPage?.binderId,
                finalFileOrPage,
                true,
                true,
                false,
                false
            )
        } else {
            if (isBaseObjectMocked) {
                Navigator.navigateToAttachmentsPageViewAll(
                    getHostActivity(), mPresenter.getBinder(),
                    mPresenter.getTransaction(),
                    finalFileOrPage,
                    null, true, true, false,  isStartedFromTag, false, false)
            } else {
                Navigator.openFile(
                    getHostActivity(), mBinderObject, mBaseObject, finalFileOrPage, null, true,
                    true, false, isStartedFromTag, true)
            }
        }
    }

    /**
     * Replaces mBaseObject before the base class runs, so the base class and the loads below use
     * the flow's object. With a null flow, the current object stays.
     */
    override fun onFlowDataReady(flow: FlowItem?) {
        if (flow != null) {
            mBaseObject = flow.baseObject as BinderTransaction
            Analytics.getInstance()
                .setCurrentBinderId(mBaseObject.binderId)
            Log.i("ActionDetail", "onFlowDataReady mBaseObject =$mBaseObject")
        }

        super.onFlowDataReady(flow)

        // Meeting data, attachments, the transaction and the steps load in this order. Their
        // results come back through onMeetDataReady, onAttachmentsLoaded, onTransactionLoaded and
        // the step callbacks.
        if (mPresenter != null) {
            mPresenter.loadMeetData()
            mPresenter.fetchFlowAttachments()
            mPresenter.reloadTransaction()
            mPresenter.loadSteps()
            // a meeting request shows its times (or its booked meeting) from the request's data
            if (mBaseObject.transactionType == 40) refreshDetails()
        }
    }

    override fun onResumeSync() {
        super.onResumeSync()
        // Only sync state 30 with a type 30 transaction reloads it on resume; other states and
        // types keep the loaded copy.
        if (getSyncState() == 30 && mBaseObject.transactionType == 30) {
            mPresenter.reloadTransaction()
        }
    }

    override fun checkBeforeAction(a: ResultCallback<Void?>) {
        // The presenter refreshes first and then lets the caller's action go on through a.
        mPresenter?.refresh(a)
    }

    override fun finishActions(callback: ResultCallback<Void?>) {
        // the finished actions are read again before the callback goes on
        mPresenter?.refresh(callback)
    }

    override fun runStep(step: TransactionStep?, callback: ResultCallback<Void?>) {
        // the current user runs the step: a team's step is first taken over
        reassignTeamToUser(step, callback)
    }

    override fun onStepStarted(step: TransactionStep?) {
        // the step menu's Reassign (StepViews): the assignee picker for the step
        step?.let { launchStepDetail(it) }
    }

    override fun onCancel() {
        // the step action picker was closed: the holder leaves its in-progress state
        (mViewHolder as? ActionDetailsViewHolder)?.actionInProgress = false
        refreshDetails()
    }

    override fun onSelectionChanged(item: BaseObject?, fromUser: Boolean) {
        // a picked attachment opens
        if (fromUser) onFileClick(item, false)
    }

    override fun onSlotsCleared() {
        // the picked slots live in the holder; the slot to book reaches onMeetRequestConfirmed
    }

    /**
     * Restarts DocuSign sign-in with the client's login URL. The result arrives in authLauncher,
     * which authorizes and may retry a pending start event.
     */
    override fun doReconnected() {
        lifecycleScope.launch {
            val redirectUrl = DocuSignClient.redirectUri()
            Log.d(TAG, "doReconnected")
            authLauncher.launch(
                OAuthActivity.createIntent(
                    requireActivity(),
                    AuthConstants.DOCUSIGN,
                    redirectUrl,
                    DocuSignClient.fetchLoginUrl()
                )
            )
        }
    }

    /**
     * Sends the DocuSign start event with the transaction's stored credentials, or null when it
     * has none. Success tells the holder and shows a processed or retrying snackbar, while failure
     * dismisses the loading snackbar and shows the error dialog.
     */
    override fun emitStartEvent(isAuthError: Boolean) {
        Log.d(TAG, "emitStartEvent")
        val loadingSnackbar = showLoadingSnackbar()
        val credentials = mBaseObject.integrationCredentials
        val docusignParams = if (credentials != null) EnvelopeParams(credentials) else null
        // A failure dismisses the loading snackbar and shows the error dialog.
        DocuSignClient.emitStartEvent(lifecycleScope, docusignParams, mBaseObject.binderId, mBaseObject.sequence,
        onSuccess = {
            Log.d(TAG, "emitStartEvent onSuccess")

            (mViewHolder as ActionDetailsViewHolder).onStartEventEmitted()

            showSnackbar(getString(if (isAuthError) R.string.docusign_retrying else R.string.Processed_successfully))
        },
        onFailure = { _: Int, _: String? ->
            loadingSnackbar.dismiss()
            AndroidUtils.showErrorDialog(requireContext(), null)
        })
    }

    override fun onPrepareClick() {
        // Type 77 and finished objects cannot be prepared, and the user is told so.
        if (mBaseObject.transactionType == 77 || BinderActionUtil.isFinished(mBaseObject)) {
            BinderActionUtil.showNotAvailableAlert(
                requireContext(),
                null
            )
            return
        }
        Log.d(TAG, "onPrepareClick");

        if (mBaseObject.transactionType == 50 && isEditable) {
            val args = Bundle()
            args.putInt("arg_action_type", 20)
            args.putBoolean("arg_edit_action", true)
            args.putBoolean("arg_prepare_action", true)
            // The hook lets the next-step flow make the current user preparer before it continues.
            BinderActionUtil.prepareNextStep(
                requireContext(), args,
                mBaseObject.workflowStep,
                20,  true
            ) { callback: () -> Unit -> reassignPreparerToMyself { callback() } }
        } else {
            // The new-action screen opens only after the user has become preparer; its last flag
            // opens it in prepare mode.
            reassignPreparerToMyself {
                val binderId = if (isBaseObjectMocked) mBaseObject.workflowStep
                    .objectId else getBinderId()
                val intent =
                    NewActionActivity.createTransactionReopenIntent(
                        requireContext(),
                        binderId, mBaseObject, false, true)
                startActivity(intent)
            }
        }
    }

    override fun showReopenDialog(isReopen: Boolean) {
        // Reopen hands isReopen to openNewAction; Cancel does nothing.
        AlertDialogBuilder(requireContext()).setTitle(R.string.Reopen_Action)
            .setMessage(R.string.The_action_has_been_completed)
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Reopen_Button) { dialog, which -> onReopenConfirmed(isReopen, dialog, which) }
            .show()
    }

    override fun showDeleteConfirm() {
        // The prompt's wording depends on whether the transaction is in a workflow and whether a
        // signature is in progress. Confirming closes the host activity.
        BinderActionUtil.showMarkCompletedPrompt(
            requireContext(), mBaseObject.workflowStep != null,
            BinderActionUtil.getTransactionName(mBaseObject),
            BinderActionUtil.isSignatureInProgress(mBaseObject)) { dialog, which ->
                onFinishConfirmed(dialog, which)
            }
    }

    override fun showStepsDialog(steps: List<TransactionStep>) {
        // The dialog cannot be cancelled by tapping outside. It is kept in alertDialog so
        // dismissDialog can close it.
        val builder = AlertDialogBuilder(requireContext())
        builder.setTitle(R.string.Remove_Step)
            .setMessage(R.string.select_step_to_remove)
            .setCancelable(false)
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Edit) { dialog, which -> onStepsSelected(steps, dialog, which) }
        alertDialog = builder.show()
    }

    /** The step and its Decline waiting for the reason screen's answer (request 125). */
    private var declining: Pair<TransactionStep, Action>? = null

    override fun showDeclineReason(step: TransactionStep, action: Action) {
        // Kept until the reason screen returns with request code 125.
        declining = step to action
        val args = Bundle()
        // The reason screen gets a board built only from the transaction's binder id.
        args.putParcelable("BinderObjectVO", parcel.ParcelUtil.wrap(BinderObjectVO.from(app.model2.Board(mBaseObject.binderId))))
        FragmentNavigator.startForResult(requireContext(), this, 125, Navigator.getActivityClass(8),
            app.decline.DeclineFragment::class.java.name, args)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val declined = declining
        // Only request 125 with RESULT_OK and a stored decline logs status 30 with the reason as
        // its action log and the action id as its result. Every other result goes to the base
        // class.
        if (requestCode == 125 && resultCode == android.app.Activity.RESULT_OK && declined != null) {
            // the reason goes with the decline as its action log
            logStepStatus(declined.first, declined.second, 30, data?.getStringExtra("KEY_DECLINE_REASON"), null, declined.second.id)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showCompleteDialog() {
        // The dialog cannot be cancelled by tapping outside; Continue goes to onReassignCancelled.
        val builder = AlertDialogBuilder(requireContext())
        builder.setTitle(R.string.Mark_as_Complete)
            .setMessage(R.string.marking_the_action_as_complete)
            .setCancelable(false)
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Continue) { dialog, which -> onReassignCancelled(dialog, which) }
        builder.show()
    }

    override fun downloadSignedDocument(onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit) {
        // Validates the integration connection with its service and account ids, sending an empty
        // string for a missing one. Both outcomes go straight to the caller.
        IntegrationClient.validateConnection(
            lifecycleScope,
            mBaseObject.integrationServiceId() ?: "",
            mBaseObject.integrationAccountId() ?: "",
            onSuccess = onSuccess, onFailure =  onFailure
        )
    }

    /**
     * Makes the current user the step's assignee: it invites them to the board, then sets the step
     * value with an empty team id and the feed flag true. Progress stays up until the call ends.
     * On error the caller is told first, then a retry dialog can run this method again with the
     * same step and callback.
     */
    override fun reassignTeamToUser(step: TransactionStep?, callback: ResultCallback<Void?>) {
        showProgress()
        BinderActionUtil.inviteUserIfNeeded(mBinderObject, AppSession.getInstance().currentUser.userId)
        mPresenter.setStepValue(
            step,
            AppSession.getInstance().currentUser.userId,
            "",
            true,
            object : Callback<Void> {
                override fun onError(errorCode: Int, message: String) {
                    callback?.onError(errorCode, message)
                    hideProgress()
                    AndroidUtils.showYesNoDialog(
                        requireActivity(),
                        errorCode == 3000,
                        { _, _ -> reassignTeamToUser(step, callback) }, null)
                }

                override fun onCompleted(v: Void?) {
                    hideProgress()
                    callback?.onCompleted(v)
                }
            }
        )
    }

    /**
     * Menu item ids; each is distinct, so onOptionsItemSelected can tell the items apart.
     */
    companion object {
        private const val TAG = "ActionDetailsFragment"

        private const val MENU_ID_DELETE_TRACKING = 1023
        private const val MENU_ID_TRANSACTION_REOPEN = 1026
        private const val MENU_ID_VIEW_ENVELOPE = 1027
        private const val MENU_ID_TRANSACTION_DELETE = 1028
        private const val MENU_ID_EDIT_REMIND = 1031
        private const val MENU_ID_EDIT_CONTENT = 1034
        private const val MENU_ID_ADD_STEP = 1035
        private const val MENU_ID_COMPLETE_STEP = 1036
        private const val MENU_ID_EDIT_ACTION = 1037
        private const val MENU_ID_REMOVE_ACTION = 1038
    }

    override fun onHeaderChanged() {
        // A detached fragment skips the refresh. Otherwise the first row is rebound and the menu
        // is rebuilt through onCreateOptionsMenu.
        if (getHostActivity() == null) return
        adapter?.notifyItemChanged(0)
        requireActivity().invalidateOptionsMenu()
    }

    fun onStepAction(
        step: TransactionStep,
        action: Action,
        stepStatus: Int
    ) {
        // Submits the step at the given status straight through the presenter.
        mPresenter.submitStepAt(step, action, stepStatus)
    }

    override fun onStepAction(step: TransactionStep, action: Action, stepCustomData: String) {
        mPresenter?.let {
            // Submits the step with its custom data string; step, action and data must be
            // non-null.
            it.submitStepWithValue(step!!, action!!, stepCustomData!!)
        }
    }

    override fun notifyBaseObjectUpdate() {
        Log.d(TAG, "notifyBaseObjectUpdate mBaseObject = $mBaseObject")
        // After the base class update, a mocked object is looked up again by the workflow step's
        // temp binder view token.
        super.notifyBaseObjectUpdate()
        if (isBaseObjectMocked) {
            mPresenter.findTransactionObject(mBaseObject.workflowStep.tempBinderViewToken)
        }
    }

    override fun isPrepareVisible(): Boolean {
        // A mocked object never shows Prepare; otherwise the base class's file-button rule
        // decides.
        return if (isBaseObjectMocked) false else hasFileButton()
    }

    fun onAcknowledgeAttachments(ids: List<Long>?) {
        //提交标记已查看
        val adapter = mViewHolder as AcknowledgeViewHolder
        adapter.submitViewed(ids)
    }

    override fun openParticipantPicker(userList: List<ContactInfo<*>>?) {
        // Holds the organizer's user id, which may be replaced by a role's chosen contact below.
        var url = meetResultData?.organizer?.userId
        val workflows: List<TransactionStep> = mBaseObject.steps
        // Each step with an assignee gives its team id if the assignee is a team, or its user id
        // otherwise. Steps without an assignee are left out.
        var assignedParty = workflows.filter { it.assignee != null }
            .map { if (it.assignee.isGroupType) it.assignee.teamId else it.assignee.userId }
        // Only preview type 101 replaces roles with the contacts chosen for them.
        if (workflowPreviewType != 100 && workflowPreviewType == 101) {
            val bundle = requireArguments()
            // The typed getParcelable overload exists from API 33; older versions use the untyped
            // one.
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= 33) {
                bundle.getParcelable("workflow_assigned_roles", Parcelable::class.java)
            } else {
                bundle.getParcelable("workflow_assigned_roles")
            }
            val assignRoles: Map<String, ContactInfo<*>>? = Parcels.unwrap(parcelable)
            if (assignRoles != null) {
                for (role in assignRoles.keys) {
                    // replace the preparer with the one chosen for this role
                    if (!TextUtils.isEmpty(url) && url!!.contains(role)) {
                        val contactInfo: ContactInfo<*>? = assignRoles[role]
                        if (contactInfo != null) {
                            url = contactInfo.userId
                        }
                    }

                    // replace all assignees which were assigned to this role
                    val assignPartyWithLatestUid: MutableList<String> = ArrayList()
                    // For example, with role key R1 mapped to contact u9, ["xR1y", "u2", ""]
                    // becomes ["u9", "u2", ""]. An entry containing a role whose contact is null
                    // is dropped.
                    for (userId in assignedParty) {
                        if (!TextUtils.isEmpty(userId)) {
                            if (userId.contains(role)) {
                                val contactInfo: ContactInfo<*>? = assignRoles[role]
                                if (contactInfo != null) {
                                    assignPartyWithLatestUid.add(contactInfo.userId)
                                }
                            } else {
                                assignPartyWithLatestUid.add(userId)
                            }
                        } else {
                            assignPartyWithLatestUid.add(userId)
                        }
                    }
                    assignedParty = assignPartyWithLatestUid
                }
            }
        }
        // userList must be non-null, or the intent cannot be built.
        val intent =
            MeetRequestParticipantActivity.createIntent(
                requireContext(),
                userList!!, url, assignedParty)
        startActivity(intent)
    }

    override fun onMeetRequestConfirmed(startTime: Long) {
        Log.d(TAG, "onMeetRequestConfirmed: ")
        // Nothing happens until meeting data has arrived through onMeetDataReady.
        if (meetResultData == null || mBaseObject == null) {
            return
        }
        lifecycleScope.launch {
            val meetRequestInfo = ContactInfoList()

            val emailAddress: MutableList<String> = mutableListOf()
            val phoneAddress: MutableList<String> = mutableListOf()
            val userId = mutableListOf<String>()

            val contacts = meetResultData!!.participants
            contacts?.let {
                for (item in it) {
                    // A participant with a new user id is added by that id. One with no user id,
                    // or with an id already collected, falls through to its email and then its
                    // phone, so a repeated id that has an email adds that email.
                    if (!TextUtils.isEmpty(item.userId) && !userId.contains(item.userId!!)) {
                        userId.add(item.userId!!)
                    } else if (!TextUtils.isEmpty(item.email)) {
                        emailAddress.add(item.email!!)
                    } else if (!TextUtils.isEmpty(item.phone)) {
                        phoneAddress.add(item.phone!!)
                    }
                }
            }

            // check contact list include current user
            val uid = AppSession.getInstance().currentUser.userId
            // The current user, the organizer and each step's assignee are added once each, after
            // the participants. Each step must have an assignee.
            if (!userId.contains(uid)) {
                userId.add(uid)
            }

            meetResultData!!.organizer?.let {
                val creator = it.userId
                if (creator != null && !userId.contains(creator)) {
                    userId.add(creator)
                }
            }

            // check steps include current user
            for (step in mBaseObject.steps) {
                val user = step.assignee.userId
                if (!userId.contains(user)) {
                    userId.add(user)
                }
            }

            // Only the ids the presenter accepts for this board go to the invite's user list; the
            // full list is still used for the board check below.
            val calendars: List<String> =
                mPresenter.filterValidUserIds(userId, mBinderObject)

            meetRequestInfo.setUserIds(calendars)
            meetRequestInfo.setEmails(emailAddress)
            meetRequestInfo.setPhoneNumbers(phoneAddress)

            val distinctList: MutableList<String> = mutableListOf()
            mBinderObject.members.forEach {
                if (!it.isBoardUserDeleted)
                    distinctList.add(it.userId)
            }
            // The meeting keeps this binder as its original board only when there are no emails or
            // phones and the collected ids equal the non-deleted members as sets. For example,
            // members {A, B} with ids [A, B] match, while adding C or any email gives an empty id.
            val meetId = if (emailAddress.isEmpty() && phoneAddress.isEmpty()
                && userId.toSet() == distinctList.toSet()) {
                mBaseObject.binderId
            } else ""
            createMeeting(meetRequestInfo, meetId, startTime)
        }
    }


    private class StatusPredicate(private val transaction: Transaction) : (BinderReference) -> Boolean {
        override fun invoke(reference: BinderReference): Boolean {
            val actualStatus = reference.type
            if (transaction.transactionType == 30) {
                return actualStatus == 5
            }
            val requiredStatus = 0
            return actualStatus == requiredStatus
        }
    }

    private object IgnoreFailure : (Int, String) -> Unit {
        private fun onFailure(errorCode: Int, errMsg: String) {
        }

        override fun invoke(code: Int, msg: String) {
            onFailure(code, msg)
        }
    }

    private object IgnoreFailureAlt : (Int, String) -> Unit {
        private fun onFailure(errorCode: Int, errMsg: String) {
        }

        override fun invoke(code: Int, msg: String) {
            onFailure(code, msg)
        }
    }

    private class InvokeCallback(private val callback: Function0<Unit>) : () -> Unit {
        private fun invokeCallback() {
            callback.invoke()
        }

        override fun invoke() {
            invokeCallback()
        }
    }

    private object LogFailureCallback : (Int, String) -> Unit {

        private fun logFailure(errorCode: Int, errMsg: String) {
            Log.d("ActionDetailsFragment", "emitStartEvent onFailure $errorCode - $errMsg")
        }

        override fun invoke(code: Int, msg: String) {
            logFailure(code, msg)
        }
    }

    private class UserActionListener(private val fragment: ActionDetailsFragment) : Callback<User> {

        private fun showErrorDialog(isNetworkError: Boolean) {

            fun onRetryClicked(di: DialogInterface, i: Int) {
                fragment.launchTransactionDetail()
            }

            AndroidUtils.showYesNoDialog(
                fragment.requireActivity(),
                isNetworkError,
                DialogInterface.OnClickListener(::onRetryClicked),
                null
            )
        }

        override fun onSuccess(userObject: User) {
            fragment.setEditor(
                userObject,
                suppressFeed = true,
                callback = object : Callback<Void> {
                    override fun onSuccess(param: Void?) {
                        ToastUtil.showToast(
                            fragment.view!!,
                            StringRes.Assignee_Updated,
                            -1
                        )
                    }

                    override fun onError(errorCode: Int, message: String) {
                        showErrorDialog(errorCode == 3000)
                    }
                }
            )
        }

        override fun onError(errorCode: Int, message: String) {
            if (errorCode == 120) {
                UserCapUtil.showErrorDialog(fragment.requireActivity())
            } else {
                showErrorDialog(errorCode == 3000)
            }
        }

    }

    private class UserSelectionListener(private val fragment: ActionDetailsFragment) : Callback<User> {

        private fun showErrorDialog(isNetworkError: Boolean) {

            fun onRetryClicked(di: DialogInterface, i: Int) {
                val currentStep = fragment.reassignStep!!
                fragment.launchStepDetail(currentStep)
            }

            AndroidUtils.showYesNoDialog(
                fragment.requireActivity(),
                isNetworkError,
                DialogInterface.OnClickListener(::onRetryClicked),
                null
            )
        }

        override fun onSuccess(userOrTeam: User) {
            val ownerName = userOrTeam.displayName
            val ownerId: String
            if (userOrTeam is BoardUser && userOrTeam.isGroupType) {
                ownerId = userOrTeam.groupId
            } else {
                ownerId = ""
            }

            val presenter = fragment.mPresenter as TransactionContract<SelectionListener>
            val currentStep = fragment.reassignStep!!

            presenter.setStepValue(
                currentStep,
                ownerName,
                ownerId,
                false,
                object : Callback<Void> {
                    override fun onSuccess(param: Void?) {
                        fragment.reassignStep = null
                        if (fragment.view != null) {
                            ToastUtil.showToast(
                                fragment.view!!,
                                StringRes.Assignee_Updated,
                                -1
                            )
                        }
                    }

                    override fun onError(errorCode: Int, message: String) {
                        showErrorDialog(errorCode == 3000)
                    }
                }
            )
        }

        override fun onError(errorCode: Int, message: String) {
            if (errorCode == 120) {
                UserCapUtil.showErrorDialog(fragment.requireActivity())
            } else {
                showErrorDialog(errorCode == 3000)
            }
        }
    }

    private class CallbackListener(private val callback: () -> Unit) : Callback<Void> {

        override fun onSuccess(param: Void?) {
            callback.invoke()
        }

        override fun onError(errorCode: Int, message: String?) {
        }
    }

    private class ShowImageFile constructor(private val imageView: ImageView) : (File) -> Unit {

        private fun loadIntoImageView(imageFile: File) {
            val requestOptions = RequestOptions()

            requestOptions.transform(
                CenterCrop(),
                RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.attachment_thumbnail_radius))
            )

            Glide.with(AppContext.getContext()).load(imageFile).apply(requestOptions).into(imageView)
        }

        override fun invoke(imageFile: File) {
            loadIntoImageView(imageFile)
        }
    }

    private class ShowImageFileCopy constructor(private val imageView: ImageView) : (File) -> Unit {

        private fun loadIntoImageView(imageFile: File) {
            val requestOptions = RequestOptions()

            requestOptions.transform(
                CenterCrop(),
                RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.attachment_thumbnail_radius))
            )

            Glide.with(AppContext.getContext()).load(imageFile).apply(requestOptions).into(imageView)
        }

        override fun invoke(imageFile: File) {
            loadIntoImageView(imageFile)
        }
    }
}
