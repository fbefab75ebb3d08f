package envelope

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.envelope.DocuSignClient
import app.step.ActionStep
import com.belrazo.binder.ui.action.ActionError
import com.belrazo.binder.ui.action.TransactionViewModel
import com.google.gson.Gson
import envelopedata.DSDocumentList
import integration.model.EnvelopeParams
import org.json.JSONObject
import java.io.File

/**
 * A DocuSign envelope step (transaction type 75). Its transaction's envelope data (extraInfo) names
 * the DocuSign account (EnvelopeParams), the envelope or the template it comes from, and their
 * documents; the documents and their first pages are read from the integration server through
 * DocuSignClient. actionEvents tells the screens when DocuSign has to be connected again (2083).
 */
class NewEnvelopeViewModel : TransactionViewModel() {

    override val actionTemplate: ActionStep
        get() = ActionStep()

    val actionEvents = MutableLiveData<ActionError>()

    /** The envelope's (or template's) documents; null while the transaction carries none. */
    val documentList: DSDocumentList?
        get() = envelopeData()?.let { Gson().fromJson(it, DSDocumentList::class.java) }

    private val credentials: EnvelopeParams?
        get() = envelopeData()?.let { EnvelopeParams(it) }

    private val envelopeId: String
        get() = envelopeData()?.let { JSONObject(it).optString("envelope_id") } ?: ""

    private val templateId: String
        get() = envelopeData()?.let { JSONObject(it).optString("template_id") } ?: ""

    private fun envelopeData(): String? = transaction?.extraInfo

    /** A failure that says DocuSign is not (or no longer) connected goes to actionEvents too. */
    private fun report(onError: (Int, String?) -> Unit): (Int, String?) -> Unit = { code, message ->
        if (code == 2083) {
            actionEvents.postValue(ActionError(code, message))
        }
        onError(code, message)
    }

    /** Before a template's documents are read: DocuSign must be connected for this user. */
    fun prepareTemplate(onSuccess: () -> Unit, onError: (Int, String?) -> Unit) {
        if (DocuSignClient.isAuthorized()) {
            onSuccess()
            return
        }
        DocuSignClient.authorize(viewModelScope, null, onSuccess, report(onError))
    }

    fun downloadTemplateDocument(item: DSDocumentList.Item, onSuccess: (File?) -> Unit, onError: (Int, String?) -> Unit) {
        DocuSignClient.downloadTemplateDocument(
            viewModelScope, templateId, credentials, item.id ?: "", item.name ?: "", onSuccess, report(onError)
        )
    }

    fun downloadEnvelopeDocument(
        documentId: String, name: String, onSuccess: (String, File?) -> Unit, onError: (Int, String?) -> Unit
    ) {
        DocuSignClient.downloadEnvelopeDocument(
            viewModelScope, envelopeId, credentials, documentId, name, { file -> onSuccess(documentId, file) }, report(onError)
        )
    }

    /** The first page of a template's document as an image; nothing is shown when it can't be read. */
    fun loadTemplateThumbnail(item: DSDocumentList.Item, onLoaded: (File?) -> Unit) {
        DocuSignClient.loadTemplateThumbnail(
            viewModelScope, templateId, credentials, item.id ?: "", item.name ?: "", 1, onLoaded, report { _, _ -> }
        )
    }

    /** The first page of an envelope's document as an image; nothing is shown when it can't be read. */
    fun loadEnvelopeThumbnail(documentId: String, onLoaded: (String, File?) -> Unit) {
        DocuSignClient.loadEnvelopeThumbnail(
            viewModelScope, envelopeId, credentials, documentId, "", 1, { file -> onLoaded(documentId, file) }, report { _, _ -> }
        )
    }
}
