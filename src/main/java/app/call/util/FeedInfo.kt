package app.call.util

import org.json.JSONException
import org.json.JSONObject

/**
 * The custom data (JSON) of a transaction, as its callers read it: the form content and its text.
 */
class FeedInfo(val content: Content?) {

    class Content(val text: String?)

    companion object {
        /** Null, empty or malformed data gives a FeedInfo with no content. */
        @JvmStatic
        fun parse(data: String?): FeedInfo {
            if (data.isNullOrEmpty()) return FeedInfo(null)
            return try {
                val content = JSONObject(data).optJSONObject("content")
                FeedInfo(content?.let { Content(if (it.has("text")) it.optString("text") else null) })
            } catch (e: JSONException) {
                FeedInfo(null)
            }
        }
    }
}
