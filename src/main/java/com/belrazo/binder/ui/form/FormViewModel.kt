/*
 * Holds the form Transaction and a Board for its binder, and builds the URLs FormFragment loads.
 * init must run before any other member because form, binderObj and objSubscriber are lateinit,
 * and viewUrl also needs viewType to be set. init subscribes an ActionObjectSubscriber to the
 * form, which onCleared cleans up. shareAsPdf asks BinderController for public view URLs of the
 * form's PDF and reports the document through callbacks, and findFileBySequence scans the form's
 * references for a file.
 */
package com.belrazo.binder.ui.form

import androidx.lifecycle.ViewModel
import app.actionobject.ActionObjectSubscriber
import app.interactor.BinderController
import app.interactor.CommentEvents
import common.Logger
import app.model2.Board
import app.model2.Document2
import app.model2.Document3
import app.model2.Transaction
import app.res.MepClientInternal

class FormViewModel : ViewModel() {
    lateinit var binderObj: Board
    lateinit var form: Transaction
    private lateinit var objSubscriber: ActionObjectSubscriber
    /**
     * Read only in the temporary-board branch of viewUrl; the other branch checks viewType
     * instead.
     */
    var templatePreview = false
    lateinit var viewType: ViewType

    companion object {
        private const val TAG = "FormViewModel"
    }

    fun init(form: Transaction) {
        Logger.debug(TAG, "init: form=$form")
        this.form = form
        binderObj = Board(form.getBinderId())

        objSubscriber = ActionObjectSubscriber()
        objSubscriber.subscribe(form)
    }

    override fun onCleared() {
        objSubscriber.cleanup()
        super.onCleared()
    }

    fun shareAsPdf(onSuccess: ((Document3) -> Unit)?, onFailure: ((Int, String?) -> Unit)?) {
        // When the form has no PDF, neither onSuccess nor onFailure is invoked.
        form.getPdfFile()?.let { doc ->
            Logger.debug(TAG, "shareAsPdf: ")
            val ctrl = BinderController(binderObj)
            ctrl.fetchPublicViewUrls(doc, PublicViewUrlCallback(onSuccess, doc, onFailure))
        }
    }

    fun findFileBySequence(sequence: Long, onSuccess: (Document2?)->Unit) {
        // Scans references in order and reports the first Document2 whose sequence matches; other
        // file types are skipped, and onSuccess runs once, with null when nothing matches.
        form.getReferences(null).let { references ->
            for (reference in references) {
                for (any in reference.files) {
                    if (any is Document2 && any.sequence == sequence) {
                        onSuccess(any)
                        return
                    }
                }
            }
            onSuccess(null)
        }
    }

    /**
     * Adapts CommentEvents to the two lambdas: onCommentAdded counts as success and passes the
     * stored document, not the three URLs it receives.
     */
    private class PublicViewUrlCallback(
        val onSuccess: ((Document3) -> Unit)?,
        val document: Document3,
        val onFailure: ((Int, String?) -> Unit)?) : CommentEvents {
        override fun onCommentAdded(viewUrl: String, pictureUrl: String, downloadUrl: String) {
            Logger.debug(TAG, "onRequestPublicViewUrlSuccess: ")

            onSuccess?.invoke(document)
        }

        override fun onCommentError(code: Int, message: String?) {
            Logger.error(TAG, "onRequestPublicViewUrlFailed() called with: code = $code, message = $message")
            onFailure?.invoke(code, message)
        }
    }

    val viewUrl: String
        get() {
            return if (form.hasTmpBoard()) {
                val binder = form.getTmpBoard()
                val url = StringBuilder()
                url.append("https://").append(MepClientInternal.getCurrentUserId())
                    .append("/web/form/?boardId=")
                    .append(binder?.tmpBoardId ?: "")
                    .append("&view_token=")
                    .append(binder?.tmpBoardViewToken)
                    .append("&transactionSeq=")
                    .append(form.getTransactionSeq())
                    .append("&requestType=VIEW_FORM")
                    .append("&originBoardId=")
                    .append(form.getBoardId())
                if (templatePreview) {
                    url.append("&previewMode=isTemplatePreview")
                }
                url.toString()
            } else {
                val url = StringBuilder()
                url.append("https://").append(MepClientInternal.getCurrentUserId())
                    .append("/web/form/?boardId=")
                    .append(form.getBoardId())
                    .append("&transactionSeq=")
                    .append(form.getTransactionSeq())
                    .append("&requestType=VIEW_FORM")
                // Without a temporary board, preview mode is added only for TEMPLATE_PREVIEW.
                if (viewType == ViewType.TEMPLATE_PREVIEW) {
                    url.append("&previewMode=isTemplatePreview")
                }
                    url.toString()
            }
        }

    val fillFormUrl: String
        get() {
            val url = StringBuilder()
            url.append("https://").append(MepClientInternal.getCurrentUserId())
                    .append("/web/form/?boardId=")
                    .append(form.getBoardId())
                    .append("&transactionSeq=")
                    .append(form.getTransactionSeq())
                    .append("&requestType=FILL_FORM")
            return url.toString()
        }
}
