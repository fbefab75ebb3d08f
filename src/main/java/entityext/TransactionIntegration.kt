package entityext

import app.model2.Transaction
import org.json.JSONException
import org.json.JSONObject

/**
 * The integration account an integration action (DocuSign, Jumio, ...) runs with, read from the
 * transaction's integration data (its JSON custom data); null when absent.
 */
private fun Transaction.integrationValue(key: String): String? {
    val text = json ?: return null
    return try {
        JSONObject(text).optString(key, "").ifEmpty { null }
    } catch (e: JSONException) {
        null
    }
}

/** The integration app of the action ("app_id"). */
fun Transaction.integrationAppId(): String? = integrationValue("app_id")

/** The integration service the account belongs to ("service_id"). */
fun Transaction.integrationServiceId(): String? = integrationValue("service_id")

/** The connected account the action authenticates with ("auth_id"). */
fun Transaction.integrationAccountId(): String? = integrationValue("auth_id")
