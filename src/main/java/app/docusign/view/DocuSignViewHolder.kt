/*
 * Shows a DocuSign-backed transaction in an action-details card and routes signing, document
 * preview and error banners through the DocusignListener callback. Envelope data comes from the
 * transaction's JSON (mBaseObject.json), which is parsed again into JSONObject or EnvelopeParams
 * each time it is needed, so no envelope state is cached in the holder. Signing first calls
 * validateAuth. It then either opens a recipient view for an existing envelope_id, or builds
 * signers from the steps, calls createEnvelope and opens the recipient view for the new envelope.
 * Most failure callbacks send code 2083 to showCredentialsViews and other codes to an
 * access-denied alert, and the banner paths hide attachments and buttons before writing a message
 * through updateErrorMessageViews.
 */
package app.docusign.view

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.actionitems.WebAppLink
import app.envelope.DocuSignClient
import integration.model.EnvelopeModels
import integration.model.EnvelopeParams
import integration.model.EnvelopeResult
import integration.model.RecipientViewResponse
import integration.model.SigningRequest
import integration.model.ViewResponse
import app.interactor.MyProfileInteractorImpl
import app.model2.Board
import app.model2.BoardUser
import app.model2.BinderReference as ObjectInfo
import app.model2.Transaction
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import app.evreza.StepViews
import app.util2.DisplayNameUtils
import app.workspace.MepCoreManager
import com.google.gson.Gson
import com.talmelor.service.docusign.BaseTemplateListFragment
import com.belrazo.binder.ui.action.ActionDetailsViewHolder
import com.belrazo.binder.ui.action.viewholder.DocusignListener
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.ProgressHelper
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.mepsdk.browser.BrowserActivity
import com.belrazo.util.Log
import org.json.JSONObject
import java.io.File

/**
 * dsCallback is nullable, and every network step (auth check, envelope creation, download,
 * thumbnail, recipient view, retry event) is reached through it, so a holder built with null
 * renders views but starts no DocuSign request.
 */
class DocuSignViewHolder(
    context: Context,
    itemView: View,
    private val dsCallback: DocusignListener?
) : ActionDetailsViewHolder(context, itemView) {

    /**
     * Set to true only in the reconnect handler of the creator auth-error banner; this class never
     * sets it back to false.
     */
    var isRetryPending: Boolean = false

    /**
     * Rebuilt from the transaction JSON on every read, so each access returns a new
     * EnvelopeParams, and it is null whenever mBaseObject or its json is null.
     */
    val credentials: EnvelopeParams?
        get() = mBaseObject?.json?.let { EnvelopeParams(it) }

    /**
     * When the viewer is the disconnected creator, the banner replaces the buttons and super is
     * not called, so no action buttons are added for that bind.
     */
    override fun updateActionButtons(transaction: Transaction, step: Transaction.TransactionStep, isEnable: Boolean) {
        if (isDisconnectedForCreator()) {
            updateBannerErrorViews()
        } else {
            super.updateActionButtons(transaction, step, isEnable)
        }
    }

    /**
     * For type 75 there are early returns that skip both the default disabled buttons and the
     * extra message. In preview type 102 it returns only when the first step has status 100 and
     * its assignee is visible. In any other preview it returns when no step has status 0: steps
     * with statuses [10, 20] return, while [0, 20] falls through to the disabled UI.
     */
    override fun showDisableActionButtons() {
        // 75 is the DocuSign transaction type
        if (mBaseObject != null && mBaseObject.getType() == 75) {
            val steps = mBaseObject.getSteps()
            if (previewType() == 102) {
                if (!steps.isNullOrEmpty() && steps[0].getStatus() == 100 && StepViews.isAssigneeVisible(steps[0].getUser())) {
                    return
                }
            } else {
                if (steps.none { it.getStatus() == 0 }) return
            }
        }
        super.showDisableActionButtons()
        // The explanatory text view is added to the secondary buttons layout after super has laid
        // out the disabled buttons, so it appears below them.
        val textView = createTextView(true, false)
        getSecondaryButtonsLayout().addView(textView)
        textView.setText(StringRes.docusign_action_disabled_msg)
    }

    /**
     * True only when all three hold: the transaction is type 75, DocuSignClient is not logged in,
     * and the envelope's user name equals the current org user's display name. The match is by
     * display name rather than an id, so for example envelope user "Ann Lee" with profile display
     * name "Ann Lee" counts as the creator.
     */
    private fun isDisconnectedForCreator(): Boolean {
        val transaction = mBaseObject
        if (transaction != null && transaction.getType() == 75 && !DocuSignClient.instance.isLoggedIn) {
            val json = mBaseObject.json?.let { JSONObject(it) }
            if (json != null && EnvelopeParams(json).getUserName() == MyProfileInteractorImpl.getInstance().orgUser.displayName) {
                return true
            }
        }
        return false
    }

    /**
     * disconnected needs type 75, an ACL manager that is not connected and a null template ID, so
     * a template-based transaction keeps its buttons even while disconnected.
     */
    override fun addActionButtons(transaction: Transaction, step: Transaction.TransactionStep, isEnable: Boolean) {
        val actions = step.actions
        var disconnected = (mBaseObject.getType() == 75
                && !MepCoreManager.getInstance().aclManager.isConnected
                && mBaseObject.getTemplateID() == null)

        // Buttons are hidden when the step has no actions, the session is
        // disconnected as above, or the step status is 100.
        if (!actions.isNullOrEmpty() && !disconnected && step.getStatus() != 100) {
            super.addActionButtons(transaction, step, isEnable)
        } else {
            buttonsLayout.visibility = View.GONE
        }
    }

    /**
     * Non-empty merged attachments use the default rendering. Otherwise the card lists the
     * envelope documents described in the transaction JSON, one row per document.
     */
    override fun setAttachments(attachments: List<ObjectInfo>) {
        val textView = attachmentsContainer.findViewById<AppCompatTextView>(ViewIds2.tv_attachments_title)
        // The title is set before the empty check so both branches label the section as DocuSign
        // documents.
        textView?.text = mContext.getString(StringRes.docusign_documents)

        if (mergeAttachments(attachments).isEmpty()) {
            val json = mBaseObject.json?.let { JSONObject(it) }
            if (json == null) return

            val params = EnvelopeParams(json)
            // For the disconnected creator the banner is shown instead of the document rows, and
            // the container visibility is left as it was.
            if (isDisconnectedForCreator()) {
                updateBannerErrorViews()
                return
            }

            attachmentsContainer.visibility = View.VISIBLE
            // Clearing the layout first keeps rows from piling up when the same holder is bound
            // more than once.
            attachmentsLayout.removeAllViews()

            attachmentsContainer.findViewById<AppCompatTextView>(ViewIds2.tv_attachments_title)?.text =
                mContext.getString(StringRes.docusign_documents)

            // optString returns an empty string for a missing key, so envelopeId and templateId
            // are never null when passed on to addDocumentView.
            val envelopeId = json.optString("envelope_id")
            val templateId = json.optString("template_id")
            val documents = json.optJSONArray("documents")
            // The documents array is wrapped under a "data" key, the shape Gson maps into
            // ViewResponse here. If "documents" is missing, put with a null value leaves the
            // object empty and getDocuments yields nothing to loop over.
            val viewResponseJson = JSONObject().put("data", documents)
            val viewResponse = Gson().fromJson(viewResponseJson.toString(), ViewResponse::class.java)

            if (viewResponse != null) {
                val entities = viewResponse.getDocuments()
                if (entities != null) {
                    for (entity in entities) {
                        addDocumentView(entity, envelopeId, templateId, params)
                    }
                }
            }
        } else {
            super.setAttachments(attachments)
        }
    }

    /**
     * Only ACTION_TYPE_SIGN is handled, and super is not called, so other action types do nothing
     * here. The network check comes before the progress dialog; after that the progress is hidden
     * by the failure callbacks or by startRecipientView's callbacks.
     */
    override fun onTransactionPerformed(button: Button, transaction: Transaction, step: Transaction.TransactionStep, action: Transaction.Action) {
        if (action.type == "ACTION_TYPE_SIGN") {
            if (!AndroidUtils.isNetworkConnected(mContext)) {
                Log.d("DocusignViewHolder", "TRANSACTION_TYPE_DOCUSIGN, network unavailable")
                AndroidUtils.showErrorAlert(mContext, null)
                return
            }

            val json = transaction.json?.let { JSONObject(it) }
            if (json == null) return

            ProgressHelper.show(mContext)
            val params = EnvelopeParams(json)

            dsCallback?.validateAuth(params, {
                        val envelopeId = json.optString("envelope_id")
                        val templateId = json.optString("template_id")

                        // An existing envelope goes straight to the recipient view, using the
                        // recipient_id stored in this action's payload.
                        if (!envelopeId.isNullOrEmpty()) {
                            val recipientId = JSONObject(action.payload).optString("recipient_id")
                            val request = SigningRequest(
                                recipientId,
                                mBaseObject.binderId,
                                transaction.startTime,
                                step.sequence,
                                action.id
                            )
                            startRecipientView(params, envelopeId, request)
                        } else {
                            // With no envelope yet, one signer is built per step of the
                            // transaction, in step order. Each signer's recipient_id comes from
                            // the payload of that step's first action, and its email and names
                            // come from the step user.
                            val signers = ArrayList<EnvelopeModels.Signer>()
                            val steps = mBaseObject.steps

                            for (s in steps) {
                                val actionData = s.actions?.get(0)?.payload ?: ""
                                val stepJson = JSONObject(actionData)
                                val user = s.user
                                val sign = EnvelopeModels.Signer(
                                    stepJson.optString("recipient_id"),
                                    null,
                                    user.email,
                                    user.fullName,
                                     null,
                                    user.displayName
                                )
                                signers.add(sign)
                            }

                            dsCallback.createEnvelope(
                                params,
                                templateId,
                                mBaseObject.binderId,
                                 mBaseObject.startTime,
                                signers,
                                mBaseObject.title,
                                 mBaseObject.subtitle,
                                { result: EnvelopeResult? ->
                                    if (result != null) {
                                        // The created envelope maps recipient ids by step sequence
                                        // as a string, so a step with sequence 2 looks up key "2".
                                        // A missing key gives a null recipientId in the request.
                                        val recipientId = result.data?.recipientIds?.get(step.sequence.toString())
                                        val signingRequest = SigningRequest(
                                            recipientId,
                                            mBaseObject.binderId,
                                            transaction.startTime,
                                            step.sequence,
                                            action.id
                                        )
                                        val createdEnvelopeId = result.data?.envelopeId
                                        if (createdEnvelopeId != null) {
                                            startRecipientView(params, createdEnvelopeId, signingRequest)
                                        }
                                    }
                                },
                                 { code, _ ->
                                    ProgressHelper.hide()
                                    // Envelope creation failures use the same rule as the other
                                    // callbacks: 2083 shows the credentials banner, anything else
                                    // an access-denied alert.
                                    if (code == 2083) {
                                        showCredentialsViews(params)
                                    } else {
                                        AndroidUtils.showAccessDeniedAlert(mContext)
                                    }
                                }
                            )
                        }
                    }, { code, _ ->
                ProgressHelper.hide()
                // This branch handles failure of the initial validateAuth, before any envelope
                // work starts.
                if (code == 2083) {
                    showCredentialsViews(params)
                } else {
                    AndroidUtils.showAccessDeniedAlert(mContext)
                }
            })
        }
    }

    /**
     * The alert is hidden first. A completed transaction, or one whose status is not 10, only gets
     * the credentials banner (for the disconnected creator) or the not-started error, then
     * returns. Otherwise the checks run in order: OAuth2 error code, any other error code, draft,
     * disconnected creator. For example {"draft":true,"error":{"code":"X"}} shows the generic
     * retry banner and the draft flag is never reached.
     */
    override fun updateBannerErrorViews() {
        Log.d("DocusignViewHolder", "updateBannerErrorViews: start")
        alertTextView.visibility = View.GONE

        val transaction = mBaseObject
        if (transaction.isCompleted || transaction.status != 10) {
            if (isDisconnectedForCreator()) {
                Log.d("DocusignViewHolder", "updateBannerErrorViews check DocuSign action: isDisconnectedForCreator() = ${isDisconnectedForCreator()}")
                showCredentialsViews(credentials)
            } else {
                showNotStartedError()
            }
            return
        }

        val json = transaction.json?.let { JSONObject(it) }
        // A missing or null json is treated as not a draft and with no error code.
        val isDraft = json?.optBoolean("draft") ?: false
        val errorCode = json?.optJSONObject("error")?.optString("code")

        Log.d("DocusignViewHolder", "updateBannerErrorViews check DocuSign action: draft = $isDraft errorCode = ${errorCode ?: ""}")

        if (errorCode == "RESPONSE_ERROR_CENTRAL_OAUTH2") {
            showErrorForDocuSignCreatorAuthError()
        } else if (!errorCode.isNullOrEmpty()) {
            val msg = mContext.getString(StringRes.DocuSign_other_error_msg)
            val btnTitle = mContext.getString(StringRes.retry)
            // Retry here passes isAuthError = false, unlike the auth-error retries, which use the
            // default true.
            updateErrorMessageViews(msg, btnTitle) { retryActionForDocuSign(false) }
        } else if (isDraft) {
            val msg = mContext.getString(StringRes.DocuSign_draft_error_msg)
            updateErrorMessageViews(msg)
        } else if (isDisconnectedForCreator()) {
            Log.d("DocusignViewHolder", "updateBannerErrorViews check DocuSign action: isDisconnectedForCreator() = ${isDisconnectedForCreator()}")
            showCredentialsViews(credentials)
        }
    }

    /**
     * Each document gets one inflated row with a fixed "-" description, and the page-1 thumbnail
     * is requested as soon as the row is added. A tap shows progress, checks auth, downloads the
     * document, then opens BaseTemplateListFragment with the document name and local file path.
     */
    private fun addDocumentView(entity: ViewResponse.Document, envelopeId: String, templateId: String, credentials: EnvelopeParams) {
        // The row is inflated with no parent and then added to attachmentsLayout explicitly.
        val itemView = LayoutInflater.from(mContext).inflate(LayoutRes.docusign_document_item, null)
        attachmentsLayout.addView(itemView)

        val tvName = itemView.findViewById<TextView>(ViewIds2.tv_name)
        val tvDesc = itemView.findViewById<TextView>(ViewIds2.tv_desc)
        val thumbIv = itemView.findViewById<ImageView>(ViewIds2.iv_thumb)

        tvDesc.visibility = View.VISIBLE
        tvDesc.text = "-"
        with(entity) {
            tvName.text = getName()

            itemView.setOnClickListener {
                ProgressHelper.show(mContext)
                dsCallback?.validateAuth(credentials, {
                    dsCallback.downloadDocument(credentials, envelopeId, templateId, entity, { file: File? ->
                        ProgressHelper.hide()
                        val bundle = Bundle()
                        // Inside with(entity), getName() is the document entity's name, not the
                        // holder's.
                        bundle.putString("doc_name", getName())
                        // A null file from the download puts a null file_path into the bundle; the
                        // fragment is opened either way.
                        bundle.putString("file_path", file?.path)
                        FragmentNavigator.startFragment(mContext, MXStackActivity::class.java, BaseTemplateListFragment::class.java, bundle)
                    }, { code, _ ->
                        ProgressHelper.hide()
                        if (code == 2083) {
                            showCredentialsViews(credentials)
                        } else {
                            AndroidUtils.showAccessDeniedAlert(mContext)
                        }
                    })
                }, { code, _ ->
                    ProgressHelper.hide()
                    if (code == 2083) {
                        showCredentialsViews(credentials)
                    } else {
                        AndroidUtils.showAccessDeniedAlert(mContext)
                    }
                })
            }
        }

        dsCallback?.loadPageThumbnail(credentials, envelopeId, templateId, entity, 1, thumbIv)
    }

    /**
     * A null credential shows nothing. Otherwise attachments and buttons are hidden and one of
     * three messages appears: the creator gets a reconnect button, other viewers whose org user is
     * not disconnected see the creator's name and email, and everyone else gets a generic detail
     * message.
     */
    private fun showCredentialsViews(userCredentials: EnvelopeParams?) {
        if (userCredentials == null) return

        attachmentsContainer.visibility = View.GONE
        buttonsLayout.visibility = View.GONE

        if (userCredentials.getUserName() == MyProfileInteractorImpl.getInstance().orgUser.displayName) {
            val msg = mContext.getString(StringRes.DocuSign_disconnected_msg_creator, userCredentials.email)
            val btnTitle = mContext.getString(StringRes.reconnect)
            updateErrorMessageViews(msg, btnTitle) {
                val callback = dsCallback
                callback?.doReconnected()
            }
        } else if (!MyProfileInteractorImpl.getInstance().orgUser.isDisconnected) {
            // A Board carrying only this transaction's board id is used to look up members. The
            // first member whose display name equals the envelope user name is taken, or null if
            // none matches, and that possibly null user is passed to DisplayNameUtils.
            val binderObject = Board().apply { setBoardId(this@DocuSignViewHolder.mBaseObject.getBoardId()) }
            val user = binderObject.getMembers(true).firstOrNull { userCredentials.getUserName() == it.displayName }

            val displayName = DisplayNameUtils.getUserDisplayName(user)
            val msg = mContext.getString(StringRes.DocuSign_disconnected_msg, displayName, userCredentials.email)
            updateErrorMessageViews(msg)
        } else {
            val msg = mContext.getString(StringRes.DocuSign_error_msg_for_detail)
            updateErrorMessageViews(msg)
        }
    }

    /**
     * Returns without changes when credentials is null. For the creator a second validateAuth
     * picks the button: on success a retry button; on failure with 2083 a reconnect button that
     * also sets isRetryPending. Any other failure code leaves the banner as it was, with
     * attachments and buttons already hidden.
     */
    private fun showErrorForDocuSignCreatorAuthError() {
        Log.d("DocusignViewHolder", "showErrorForDocuSignCreatorAuthError start")
        val params = credentials ?: return
        val binderObject = Board().apply { setBoardId(this@DocuSignViewHolder.mBaseObject.getBoardId()) }
        val user = binderObject.getMembers(true).find { params.getUserName() == it.displayName }

        attachmentsContainer.visibility = View.GONE
        buttonsLayout.visibility = View.GONE

        if (params.getUserName() == MyProfileInteractorImpl.getInstance().orgUser.displayName) {
            val msg = mContext.getString(StringRes.DocuSign_auth_error_msg_creator, params.email)
            dsCallback?.validateAuth(
                credentials!!,
                onSuccess = {
                    val btn = mContext.getString(StringRes.retry)
                    updateErrorMessageViews(msg, btn) { retryActionForDocuSign() }
                },
                onFailure = { code, _ ->
                    if (code == 2083) {
                        val btn = mContext.getString(StringRes.reconnect)
                        updateErrorMessageViews(msg, btn) {
                            isRetryPending = true
                            dsCallback.doReconnected()
                        }
                    }
                }
            )
        } else if (MyProfileInteractorImpl.getInstance().orgUser.isDisconnected) {
            // When the viewer's own org user is disconnected, the message names the creator but
            // gives no email and no button.
            val displayName = DisplayNameUtils.getUserDisplayName(user)
            updateErrorMessageViews(mContext.getString(StringRes.DocuSign_auth_error_msg, displayName))
        } else {
            // The remaining viewers get the internal message with a retry button.
            showErrorForInternal(user, params, true)
        }
    }

    /**
     * hasRetry false yields a null button title, while the retry handler is still passed along.
     * The only call here passes true.
     */
    private fun showErrorForInternal(user: BoardUser?, params: EnvelopeParams, hasRetry: Boolean) {
        Log.d("DocusignViewHolder", "showErrorForDocuSignCreatorAuthError showErrorForInternal hasRetry = $hasRetry")
        val displayName = DisplayNameUtils.getUserDisplayName(user)
        val msg = mContext.getString(StringRes.DocuSign_auth_error_msg_internal, displayName, params.email)
        val btnText = if (hasRetry) mContext.getString(StringRes.retry) else null

        updateErrorMessageViews(msg, btnText) { retryActionForDocuSign() }
    }

    /**
     * On success the progress is hidden and the returned URL opens in BrowserActivity. On failure,
     * 2083 shows the credentials banner, 110001 shows an expiry dialog whose text depends on
     * whether creator_user_id equals the viewer's display name, and any other code shows access
     * denied.
     */
    private fun startRecipientView(params: EnvelopeParams, envelopeId: String, body: SigningRequest) {
        dsCallback?.requestRecipientView(
            params,
            envelopeId,
            body,
            onSuccess = { response: RecipientViewResponse? ->
                Log.d("DocusignViewHolder", "createRecipientView: ${response?.getUrl()}")
                ProgressHelper.hide()
                val webAppLink = WebAppLink().apply {
                    // Identity and screenshot flag are fixed values for every signing link opened
                    // here.
                    identity = "default"
                    setShowScreenshot(1)
                    setUrl(response?.getUrl())
                }
                mContext.startActivity(BrowserActivity.createIntent(mContext, webAppLink, false))
            },
            onFailure = { code: Int, _ ->
                ProgressHelper.hide()
                when (code) {
                    2083 -> {
                        showCredentialsViews(params)
                    }
                    110001 -> {
                        val myJson = mBaseObject.json?.let { JSONObject(it) }
                        val message = if (TextUtils.equals(myJson?.optString("creator_user_id"),
                                MyProfileInteractorImpl.getInstance().orgUser.displayName)) {
                            mContext.getString(StringRes.DocuSign_expired_msg_creator)
                        } else {
                            mContext.getString(StringRes.DocuSign_expired_msg_client)
                        }
                        val title = mContext.getString(StringRes.DocuSign_expired_title)
                        val btnTitle = mContext.getString(StringRes.ok)
                        AndroidUtils.showDialogWithOptions(mContext, title, message, btnTitle, null, null, null, true)
                    }
                    else -> {
                        AndroidUtils.showAccessDeniedAlert(mContext)
                    }
                }
            }
        )
    }

    /**
     * Defaults to true for the auth-error banners; only the generic error banner passes false. It
     * just forwards the flag to emitStartEvent and does nothing when dsCallback is null.
     */
    private fun retryActionForDocuSign(isAuthError: Boolean = true) {
        Log.d("DocusignViewHolder", "retryActionForDocuSign")
        dsCallback?.emitStartEvent(isAuthError)
    }
}
