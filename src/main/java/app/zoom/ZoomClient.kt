/*
 * Bridges the Retrofit ZoomApi service into suspend functions that delete a meeting, fetch the
 * current user, and schedule or update a meeting. Each function wraps an enqueue call in
 * suspendCoroutine and hands the continuation to a small Callback class, which resumes it exactly
 * once. Every network failure resumes with null instead of throwing. The delete and user-info
 * callbacks also return null unless the body's status is RESPONSE_OK, while schedule and update
 * return the body as it is. The schedule and update functions build their JSON request body from
 * MeetInfo fields.
 */
package app.zoom

import android.text.TextUtils
import com.google.gson.Gson
import com.belrazo.util.Log
import contact.MeetInfo
import integration.api.ZoomApi
import network.AccessTokenProvider
import integration.model.ZoomBaseResponse
import integration.model.ZoomInvitee
import integration.model.ZoomMeetingResponse
import integration.model.ZoomUserInfo
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object ZoomClient : AccessTokenProvider<ZoomApi>() {
    class DeleteMeetCallback(
        private val continuation: Continuation<ZoomBaseResponse?>
    ) : Callback<ZoomBaseResponse> {
        override fun onResponse(
            call: Call<ZoomBaseResponse>,
            response: Response<ZoomBaseResponse>
        ) {
            val rsp = response.body()
            // A missing body or any status other than RESPONSE_OK becomes null, so callers only
            // see successful deletions.
            if (rsp?.status == "RESPONSE_OK") {
                continuation.resume(rsp)
            } else continuation.resume(null)
        }

        override fun onFailure(call: Call<ZoomBaseResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    class UserInfoCallback(private val continuation: Continuation<ZoomUserInfo?>) :
        Callback<ZoomUserInfo> {
        override fun onResponse(call: Call<ZoomUserInfo>, response: Response<ZoomUserInfo>) {
            // Logs the whole body before checking its status.
            Log.d("ZoomClient", "User info: ${response.body()}")
            val rsp = response.body()
            if (rsp?.status == "RESPONSE_OK") continuation.resume(rsp) else continuation.resume(
                null
            )
        }

        override fun onFailure(call: Call<ZoomUserInfo>, t: Throwable) {
            continuation.resume(null)
        }
    }

    class ScheduleMeetCallback(private val continuation: Continuation<ZoomMeetingResponse?>) :
        Callback<ZoomMeetingResponse> {
        override fun onResponse(
            call: Call<ZoomMeetingResponse>,
            response: Response<ZoomMeetingResponse>
        ) {
            // Retrofit gives a null body for non-2xx responses, so callers get null in that case.
            // Otherwise they get the body without any status check.
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<ZoomMeetingResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    class UpdateMeetCallback(private val continuation: Continuation<ZoomBaseResponse?>) :
        Callback<ZoomBaseResponse> {
        override fun onResponse(
            call: Call<ZoomBaseResponse>,
            response: Response<ZoomBaseResponse>
        ) {
            // Same as scheduling: the body is returned unchecked, and it is null when the response
            // is unsuccessful.
            continuation.resume(response.body())
        }

        override fun onFailure(call: Call<ZoomBaseResponse>, t: Throwable) {
            continuation.resume(null)
        }
    }

    /**
     * Creates the ZoomApi implementation from the Retrofit instance that retrofit() returns.
     */
    override fun createService(): ZoomApi {
        return retrofit().create(ZoomApi::class.java)
    }

    /**
     * A null or empty authId resumes at once with null and sends no request.
     */
    suspend fun deleteMeet(
        moxoAccessToken: String, authId: String?,
        meetId: String
    ): ZoomBaseResponse? {
        Log.d("ZoomClient", "deleteMeet: ")
        return suspendCoroutine { continuation ->
            if (authId?.isNotEmpty() == true) {
                service().deleteMeetingById(
                    "Integration access_token=$moxoAccessToken, auth_id=$authId",
                    meetId
                )
                    .enqueue(DeleteMeetCallback(continuation))
            } else continuation.resume(null)
        }
    }

    /**
     * Unlike the other calls, this one doesn't check authId before sending the request.
     */
    suspend fun getUserInfo(userAccessToken: String, authId: String): ZoomUserInfo? {
        Log.d("ZoomClient", "getUserInfo: ")
        return suspendCoroutine { continuation ->
            service().getMe("Integration access_token=$userAccessToken, auth_id=$authId")
                .enqueue(UserInfoCallback(continuation))
        }
    }

    suspend fun scheduleMeet(
        moxoAccessToken: String, authId: String?, data: MeetInfo,
        emails: List<ZoomInvitee>? = null
    ): ZoomMeetingResponse? {
        Log.d("ZoomClient", "scheduleMeet: authId=$authId")
        return suspendCoroutine { continuation ->
            if (authId?.isNotEmpty() == true) {
                val jObj = JSONObject()
                // Topic and agenda are sent only when non-empty. Start time is sent as the raw
                // time value of startTime.
                if (TextUtils.isEmpty(data.topic).not()) jObj.put("topic", data.topic)
                if (TextUtils.isEmpty(data.agenda).not()) jObj.put("agenda", data.agenda)
                if (data.startTime != null)
                    jObj.put("start_time", data.startTime!!.time)
                if (data.endTime != null)
                    // Duration in whole minutes. Example: 10:00 to 10:45 gives 2,700,000 ms /
                    // 60,000 = 45. Integer division truncates, so 90 seconds becomes 1.
                    jObj.put(
                        "duration",
                        (data.endTime!!.time - data.startTime!!.time) / (60 * 1000)
                    )
                jObj.put("host_video", data.hostVideo)
                jObj.put("participant_video", data.participantVideo)
                jObj.put("mute_upon_entry", data.muteUponEntry)
                if (!emails.isNullOrEmpty()) {
                    val jArray = JSONArray()
                    emails.forEach {
                        // Each invitee is serialized with Gson and parsed back, so it nests as a
                        // JSON object rather than a string.
                        jArray.put(JSONObject(Gson().toJson(it)))
                    }
                    jObj.put("meeting_invitees", jArray)
                }
                jObj.put("auto_recording", data.autoRecording)
                // Scheduling sends the meeting type from data, unlike updateMeet.
                jObj.put("type", data.type)

                Log.d("ZoomClient", "scheduleMeet: $jObj")
                val requestBody =
                    jObj.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                service().createZoomMeeting(
                    "Integration access_token=$moxoAccessToken, auth_id=$authId",
                    requestBody
                ).enqueue(ScheduleMeetCallback(continuation))
            } else continuation.resume(null)
        }
    }

    /**
     * Builds the same kind of body as scheduleMeet and sends it with data.meetingId. A null or
     * empty authId returns null without a request.
     */
    suspend fun updateMeet(
        moxoAccessToken: String, authId: String?, data: MeetInfo,
        emails: List<ZoomInvitee>? = null
    ): ZoomBaseResponse? {
        Log.d("ZoomClient", "updateMeet: ")
        return suspendCoroutine { continuation ->
            if (authId?.isNotEmpty() == true) {
                val jObj = JSONObject()
                if (TextUtils.isEmpty(data.topic).not()) jObj.put("topic", data.topic)
                if (TextUtils.isEmpty(data.agenda).not()) jObj.put("agenda", data.agenda)
                if (data.startTime != null)
                    jObj.put("start_time", data.startTime!!.time)
                if (data.endTime != null)
                    jObj.put(
                        "duration",
                        (data.endTime!!.time - data.startTime!!.time) / (60 * 1000)
                    )
                if (!emails.isNullOrEmpty()) {
                    val jArray = JSONArray()
                    emails.forEach {
                        jArray.put(JSONObject(Gson().toJson(it)))
                    }
                    jObj.put("meeting_invitees", jArray)
                }
                jObj.put("auto_recording", data.autoRecording)
                // Always sends type 2, whatever data.type holds.
                jObj.put("type", 2)

                jObj.put("host_video", data.hostVideo)
                jObj.put("participant_video", data.participantVideo)
                jObj.put("mute_upon_entry", data.muteUponEntry)

                Log.d("ZoomClient", "updateMeet: $jObj")
                val requestBody =
                    jObj.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
                // The meeting to change is identified by data.meetingId, and the JSON body carries
                // the new values.
                service().updateMeeting(
                    "Integration access_token=$moxoAccessToken, auth_id=$authId",
                    data.meetingId, requestBody
                ).enqueue(UpdateMeetCallback(continuation))
            } else continuation.resume(null)
        }
    }
}
