package app.scheduler

import app.protocol.Request
import app.protocol.Response
import com.belrazo.util.Log
import core.AppContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.util.TimeZone
import java.util.UUID

/**
 * The users' calendars: the times between start and end (ms) at which all of userIds are free,
 * one TimeSlot per day. Asked of the server with QUERY_USER_CALENDARS; the answers are handed
 * over on the main thread of scope.
 */
object CalendarRepository {
    private const val TAG = "CalendarRepository"

    fun queryCalendars(
        scope: CoroutineScope,
        userIds: List<String>,
        startTime: Long,
        endTime: Long,
        timeZone: String?,
        onSuccess: (List<TimeSlot>) -> Unit,
        onError: (Int, String) -> Unit,
    ) {
        query(scope, userIds, startTime, endTime, 0L, timeZone, onSuccess, onError)
    }

    internal fun query(
        scope: CoroutineScope,
        userIds: List<String>,
        startTime: Long,
        endTime: Long,
        durationMs: Long,
        timeZone: String?,
        onSuccess: (List<TimeSlot>) -> Unit,
        onError: (Int, String) -> Unit,
    ) {
        val request = Request("QUERY_USER_CALENDARS")
        request.requestId = UUID.randomUUID().toString()
        request.addParam("user_ids", userIds)
        request.addParam("start_time", startTime)
        request.addParam("end_time", endTime)
        if (durationMs > 0) {
            request.addParam("duration", durationMs)
        }
        request.addParam("timezone", timeZone ?: TimeZone.getDefault().id)
        Log.i(TAG, "query(), req={}", request)
        AppContext.getSdkClient().sendRequest(request) { response, _ ->
            if (response.isPending) {
                return@sendRequest
            }
            if (response.status == Response.ResponseStatus.SUCCESS) {
                val slots = parseTimeSlots(response.data?.toJson()?.optJSONArray("time_slots"))
                scope.launch(Dispatchers.Main) { onSuccess(slots) }
            } else {
                val code = response.errorCode
                val message = response.errorMessage ?: ""
                scope.launch(Dispatchers.Main) { onError(code, message) }
            }
        }
    }

    /** [{"date": start of day, "slots": [start times]}, ...] */
    private fun parseTimeSlots(days: JSONArray?): List<TimeSlot> {
        val result = mutableListOf<TimeSlot>()
        if (days == null) {
            return result
        }
        for (i in 0 until days.length()) {
            val day = days.optJSONObject(i) ?: continue
            val slot = TimeSlot(day.optLong("date"))
            val starts = day.optJSONArray("slots")
            if (starts != null) {
                for (j in 0 until starts.length()) {
                    slot.slots.add(starts.optLong(j))
                }
            }
            result.add(slot)
        }
        return result
    }
}

/**
 * The times between start and end at which all of userIds have durationMs free, for the meet
 * request's time picker (device time zone).
 */
fun fetchTimeSlots(
    scope: CoroutineScope,
    userIds: List<String>,
    startTime: Long,
    endTime: Long,
    durationMs: Long,
    onSuccess: (List<TimeSlot>) -> Unit,
    onError: (Int, String) -> Unit,
) {
    CalendarRepository.query(scope, userIds, startTime, endTime, durationMs, null, onSuccess, onError)
}
