package app.meet

import app.scheduler.MeetRequest
import com.google.gson.Gson
import org.json.JSONObject

/**
 * The meeting request stored in an action's custom data ({"meetRequest": {...}}); an empty request
 * when there is none.
 */
fun parseMeetRequest(customData: String?): MeetRequest {
    if (customData.isNullOrEmpty()) return MeetRequest()
    return try {
        val json = JSONObject(customData).optJSONObject("meetRequest") ?: return MeetRequest()
        Gson().fromJson(json.toString(), MeetRequest::class.java) ?: MeetRequest()
    } catch (e: Exception) {
        MeetRequest()
    }
}
