package docusign

import app.envelope.DocuSignClient
import app.model2.Transaction
import integration.model.EnvelopeParams
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException
import org.json.JSONObject

/** The DocuSign envelopes behind DocuSign actions. */
object DocusignEnvelopes {
    /**
     * Deletes the envelope of a DocuSign action (the "envelope_id" of its JSON, with its
     * credentials) when the action is removed; nothing without one. Failures are not reported.
     */
    @JvmStatic
    fun deleteEnvelope(scope: CoroutineScope, transaction: Transaction) {
        val text = transaction.json ?: return
        val json = try { JSONObject(text) } catch (e: JSONException) { return }
        val envelopeId = json.optString("envelope_id")
        if (envelopeId.isEmpty()) return
        DocuSignClient.deleteEnvelope(scope, EnvelopeParams(json), envelopeId, {}, { _, _ -> })
    }
}
