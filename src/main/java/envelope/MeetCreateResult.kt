package envelope

import com.google.gson.JsonElement

/** The meeting the meeting-request service scheduled (its "data"). */
class MeetCreateResult(val data: JsonElement?)
