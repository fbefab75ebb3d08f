package meeting

import app.client.SdkClient
import envelope.MeetCreateResult
import invite.InviteRequest
import integration.IntegrationClient
import integration.api.MeetingRequestApi
import integration.model.MeetingResponse
import kotlinx.coroutines.CoroutineScope
import network.AccessTokenProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Schedules the meeting a meet request step booked, through the meeting-request service. */
object MeetRequestClient : AccessTokenProvider<MeetingRequestApi>() {
    override fun createService(): MeetingRequestApi = retrofit().create(MeetingRequestApi::class.java)

    /**
     * Creates the meeting: board (the meeting board's options, its session), the invitees, the
     * transaction it is booked for (its board id and sequence) and the host's name.
     */
    fun scheduleMeet(
        scope: CoroutineScope, board: JSONObject, invitees: InviteRequest, transactionBoardId: String?,
        transactionSequence: Long, hostName: String?,
        onSuccess: (MeetCreateResult?) -> Unit, onFailure: (Int, String?) -> Unit
    ) {
        val body = JSONObject(board.toString())
        val session = board.optJSONObject("board")?.optJSONArray("sessions")?.optJSONObject(0)?.optJSONObject("session")
        if (session != null) {
            // the booked slot and length, as the service takes them
            if (session.has("scheduled_start_time")) body.put("start_time", session.opt("scheduled_start_time"))
            if (session.has("scheduled_end_time") && session.has("scheduled_start_time")) {
                body.put("duration", session.optLong("scheduled_end_time") - session.optLong("scheduled_start_time"))
            }
        }
        val participants = JSONArray()
        invitees.userIds?.forEach { participants.put(JSONObject().put("userId", it)) }
        invitees.emails?.forEach { participants.put(JSONObject().put("email", it)) }
        invitees.phoneNumbers?.forEach { participants.put(JSONObject().put("phone", it)) }
        body.put("participants", participants)
        body.put("board_id", transactionBoardId)
        body.put("transaction_sequence", transactionSequence)
        body.put("host", JSONObject().put("name", hostName))
        service().createMeeting(
            "Integration access_token=" + SdkClient.getInstance().getUserObjectId(),
            body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        ).enqueue(IntegrationClient.ScopedCallback<MeetingResponse>(scope, { onSuccess(MeetCreateResult(it.data)) }, onFailure))
    }
}
