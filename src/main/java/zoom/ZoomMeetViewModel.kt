/*
 * Each public call first sets its own state to requesting on the calling thread. It then launches
 * one coroutine in viewModelScope that makes a single network call and posts the outcome to that
 * same state, so the five states never share a value. disconnect and loadSettings go through the
 * Retrofit service, using the header built by auth, and enqueue turns that call into a suspend
 * call. join, schedule and end call suspend helpers of ZoomClient with the token's fields. On
 * every path, isOk decides success and failed builds the failure.
 */
package zoom

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zoom.ZoomClient
import contact.MeetInfo
import integration.model.ZoomBaseResponse
import integration.model.ZoomInvitee
import integration.model.ZoomMeetingResponse
import integration.model.ZoomUserInfo
import invite.InviteRequest
import kotlinx.coroutines.launch
import resource.Resource
import resource.Resource.ResourceStatus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import zoomapi.AccessTokenResponse.Token
import zoomapi.ZoomSettingsResponse
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The connected meeting account's calls for the meet editor (ZoomMeetComponent): its settings,
 * disconnecting it, checking it before a join, scheduling and deleting a meeting. Each call posts
 * REQUESTING, then COMPLETED with the reply or FAILED (error message: the reply's status).
 */
class ZoomMeetViewModel : ViewModel() {
    /**
     * Each state has exactly one writing method and is exposed read-only through the matching
     * getter.
     */
    private val disconnectState = MutableLiveData<Resource<Boolean>>()
    private val settingsState = MutableLiveData<Resource<ZoomSettingsResponse>>()
    private val joinState = MutableLiveData<Resource<ZoomUserInfo>>()
    private val scheduleState = MutableLiveData<Resource<ZoomMeetingResponse>>()
    private val endState = MutableLiveData<Resource<ZoomUserInfo>>()

    fun getDisconnectState(): LiveData<Resource<Boolean>> = disconnectState

    fun getSettingsState(): LiveData<Resource<ZoomSettingsResponse>> = settingsState

    fun getJoinState(): LiveData<Resource<ZoomUserInfo>> = joinState

    fun getScheduleState(): LiveData<Resource<ZoomMeetingResponse>> = scheduleState

    fun getEndState(): LiveData<Resource<ZoomUserInfo>> = endState

    fun disconnect(token: Token?) {
        // LiveData's value setter must run on the main thread, so these methods have to be called
        // from it.
        disconnectState.value = Resource(ResourceStatus.REQUESTING)
        viewModelScope.launch {
            val rsp = enqueue(ZoomClient.service().disconnect(auth(token)))
            disconnectState.value = if (isOk(rsp)) Resource(true, ResourceStatus.COMPLETED) else failed(rsp)
        }
    }

    fun loadSettings(token: Token?) {
        settingsState.value = Resource(ResourceStatus.REQUESTING)
        viewModelScope.launch {
            val rsp = enqueue(ZoomClient.service().getSettings(auth(token)))
            settingsState.value = if (isOk(rsp)) Resource(rsp, ResourceStatus.COMPLETED) else failed(rsp)
        }
    }

    /** Checks the connected account before joining meeting meetId on it. */
    fun join(meetId: String, token: Token?) {
        joinState.value = Resource(ResourceStatus.REQUESTING)
        viewModelScope.launch {
            // A missing token is passed as empty strings rather than stopping the call.
            val rsp = ZoomClient.getUserInfo(token?.accessToken ?: "", token?.authId ?: "")
            joinState.value = if (isOk(rsp)) Resource(rsp, ResourceStatus.COMPLETED) else failed(rsp)
        }
    }

    fun schedule(meetInfo: MeetInfo, token: Token?, invitees: InviteRequest?) {
        scheduleState.value = Resource(ResourceStatus.REQUESTING)
        viewModelScope.launch {
            // When invitees or its email list is null, null is passed on, not an empty list.
            val emails = invitees?.emails?.map { ZoomInvitee(it) }
            val rsp = ZoomClient.scheduleMeet(token?.accessToken ?: "", token?.authId, meetInfo, emails)
            scheduleState.value = if (isOk(rsp)) Resource(rsp, ResourceStatus.COMPLETED) else failed(rsp)
        }
    }

    /** Deletes the meet's meeting from the connected account. */
    fun end(meetInfo: MeetInfo, token: Token?) {
        endState.value = Resource(ResourceStatus.REQUESTING)
        viewModelScope.launch {
            val rsp = ZoomClient.deleteMeet(token?.accessToken ?: "", token?.authId, meetInfo.vendorMeetId ?: "")
            // Success is posted as COMPLETED with no data, so observers learn only that the delete
            // went through.
            endState.value = if (isOk(rsp)) Resource(null, ResourceStatus.COMPLETED) else failed(rsp)
        }
    }

    /**
     * With a null token, the string template renders the text null for both fields, and the
     * request is still sent.
     */
    private fun auth(token: Token?): String =
        "Integration access_token=${token?.accessToken}, auth_id=${token?.authId}"

    /**
     * Only the exact status RESPONSE_OK counts as success; a null reply is always a failure.
     */
    private fun isOk(rsp: ZoomBaseResponse?): Boolean = rsp != null && rsp.status == "RESPONSE_OK"

    /**
     * Example: a null reply gives FAILED with code 0 and a null message. Otherwise the reply's
     * code (0 when that is null) and its status text are used.
     */
    private fun <T> failed(rsp: ZoomBaseResponse?): Resource<T> =
        Resource(ResourceStatus.FAILED, rsp?.code ?: 0, rsp?.status)

    /**
     * Turns Retrofit's callback into a suspend call that resumes with the body, or with null on a
     * transport failure. Retrofit's body() is null for non-2xx replies, so those also come back
     * null and end as FAILED with code 0.
     */
    private suspend fun <T> enqueue(call: Call<T>): T? = suspendCoroutine { continuation ->
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                continuation.resume(response.body())
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                continuation.resume(null)
            }
        })
    }
}
