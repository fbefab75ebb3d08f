package app.call.util

import android.net.Uri
import app.customdata.TransactionContext
import org.json.JSONException
import org.json.JSONObject
import webappdata.WebAppLinkData

/**
 * Reads the web app a launch action opens from the transaction's custom data (JSON: url, app_id,
 * title), with each ${name} the context knows replaced by its value (encoded in the url).
 */
object CustomDataParser {

    @JvmStatic
    fun parse(customData: String?, context: TransactionContext): WebAppLinkData {
        val json = try {
            JSONObject(customData ?: "")
        } catch (e: JSONException) {
            JSONObject()
        }
        val values = context.values()
        return WebAppLinkData(
            fill(json.optString("url"), values, true),
            json.optString("app_id"),
            fill(json.optString("title"), values, false)
        )
    }

    private fun fill(text: String, values: Map<String, String?>, encode: Boolean): String {
        var result = text
        for ((name, value) in values) {
            val v = value ?: ""
            result = result.replace("\${$name}", if (encode) Uri.encode(v) else v)
        }
        return result
    }
}
