/*
 * Exposes named fields of a Transaction's raw JSON as string properties, and picks the transaction
 * behind a feed or its workflow step.
 */
package app.feed.decision

import app.model2.Feed
import app.model2.Transaction
import org.json.JSONException
import org.json.JSONObject

/**
 * The JSON is parsed anew on every call. A null json, malformed JSON or a missing key all give an
 * empty string, so callers cannot tell these cases apart.
 */
private fun Transaction.jsonValue(key: String): String {
    val text = json ?: return ""
    return try {
        JSONObject(text).optString(key, "")
    } catch (e: JSONException) {
        ""
    }
}

val Transaction.appId: String
    get() = jsonValue("app_id")

val Transaction.appName: String
    get() = jsonValue("app_name")

val Transaction.authId: String
    get() = jsonValue("auth_id")

val Transaction.creatorUserId: String
    get() = jsonValue("creator_user_id")

val Transaction.creatorUserName: String
    get() = jsonValue("creator_user_name")

val Transaction.displayId: String
    get() = jsonValue("display_id")

/** The workflow step's object if there is a step (null unless it is a transaction), else the feed's transaction. */
val Feed.safeTransaction: Transaction?
    get() {
        val step = workflowStep
        // When a step exists, the feed's own transaction is never used, even if the cast fails.
        return if (step != null) step.baseObject as? Transaction else transaction
    }
