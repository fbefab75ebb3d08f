package com.belrazo.binder.ui.action.viewholder

import android.widget.ImageView
import integration.model.EnvelopeModels
import integration.model.EnvelopeParams
import integration.model.EnvelopeResult
import integration.model.RecipientViewResponse
import integration.model.SigningRequest
import integration.model.ViewResponse
import java.io.File

/**
 * What the DocuSign action holder asks of its screen: the account check, the envelope, its
 * documents and thumbnails, a reconnect and a retry. Failures carry the server's code (2083: the
 * account must be connected again) and message.
 */
interface DocusignListener {
    fun validateAuth(credentials: EnvelopeParams, onSuccess: () -> Unit, onFailure: (Int, String?) -> Unit)

    fun createEnvelope(
        credentials: EnvelopeParams,
        templateId: String,
        boardId: String,
        transactionSequence: Long,
        signers: List<EnvelopeModels.Signer>,
        title: String,
        description: String,
        onSuccess: (EnvelopeResult?) -> Unit,
        onFailure: (Int, String?) -> Unit
    )

    /** The signing page of the envelope for the recipient, step and action in body. */
    fun requestRecipientView(
        credentials: EnvelopeParams,
        envelopeId: String,
        body: SigningRequest,
        onSuccess: (RecipientViewResponse?) -> Unit,
        onFailure: (Int, String?) -> Unit
    )

    fun downloadDocument(
        credentials: EnvelopeParams,
        envelopeId: String,
        templateId: String,
        doc: ViewResponse.Document,
        onSuccess: (File?) -> Unit,
        onFailure: (Int, String?) -> Unit
    )

    fun loadPageThumbnail(
        credentials: EnvelopeParams,
        envelopeId: String,
        templateId: String,
        doc: ViewResponse.Document,
        pageNo: Int,
        thumbIv: ImageView
    )

    /** The DocuSign account is to be connected again. */
    fun doReconnected()

    /** The action is to be tried again (isAuthError: after an authorization failure). */
    fun emitStartEvent(isAuthError: Boolean)
}
