/*
 * Schedules a meet from a ViewModel and reports progress through one observable state. The
 * scheduling call first checks a duration cap. When a local board is involved, it syncs that board
 * to get a board id, then creates the meet on the server and optionally invites attendees. Each
 * callback-based call is wrapped as a suspend function that resumes with the result binder, or
 * null on any error, so the coroutine runs the steps in order. The shared repository is released
 * when the ViewModel is cleared.
 */
package app.meet.schedule

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.util3.LocalBoardUtils
import app.core.InteractorFactory
import app.event.ActionItem
import app.res.FeatureFlags
import app.interactor.ResultCallback
import app.interactor.UserMeetsInteractor
import app.interactor.VendorMeetRepository
import invite.InviteRequest
import app.model2.UserBinder
import resource.Resource
import app.util2.UserCapUtil
import app.workspace.MepCoreManager
import com.belrazo.util.Log
import contact.MeetInfo
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.greenrobot.eventbus.EventBus

class ScheduleMeetViewModel : ViewModel() {

    companion object {
        private const val TAG = "OfflineMeetViewModel"
    }

    /**
     * Observers see REQUESTING once the coroutine starts, then exactly one COMPLETED (carrying the
     * meet binder) or FAILED per accepted scheduling call.
     */
    val meetState = MutableLiveData<Resource<UserBinder>>()
    /**
     * Used by every server step and released in onCleared, so it must not be used after the
     * ViewModel is cleared.
     */
    private val meetService: VendorMeetRepository = UserMeetsInteractor()

    fun scheduleMeet(
        meetInfo: MeetInfo,
        invitees: InviteRequest?,
        boardBinder: UserBinder?,
        originalBoardId: String?
    ) {
        // Return if it failed UserCapUtil.
        if (UserCapUtil.checkMeetDurationLimit((meetInfo.endDate.time - meetInfo.startDate.time))) {
            // Exits before launching, so meetState gets no update at all for a rejected duration.
            return
        }
        viewModelScope.launch {
            meetState.value = Resource(Resource.ResourceStatus.REQUESTING)
            var bId: String? = originalBoardId
            // The sync runs only for a local board with a non-empty board id; otherwise
            // originalBoardId is passed through unchanged.
            if (boardBinder != null && boardBinder.isLocal() && !TextUtils.isEmpty(originalBoardId)) {
                val resultBinder = queryBinder(boardBinder)
                // If the sync or query yields null, bId keeps originalBoardId and scheduling still
                // proceeds.
                if (!originalBoardId.isNullOrEmpty() && resultBinder != null) {
                    bId = resultBinder.getBoardId()
                }
            }
            val result = scheduleMeetOnServer(meetInfo, bId)
            if (result != null) {
                // With no invitees, the freshly scheduled binder is reported as COMPLETED directly
                // below.
                invitees?.let {
                    val invitedMeet = inviteToMeet(result, invitees)
                    if (invitedMeet != null) {
                        meetState.value = Resource(result, Resource.ResourceStatus.COMPLETED)
                    } else {
                        // The meet already exists on the server here, yet the overall state is
                        // FAILED because the invite step returned null.
                        meetState.value = Resource(Resource.ResourceStatus.FAILED)
                    }
                    // Skips the COMPLETED assignment below so only one terminal state is posted.
                    return@launch
                }
                meetState.value = Resource(result, Resource.ResourceStatus.COMPLETED)
            } else {
                meetState.value = Resource(Resource.ResourceStatus.FAILED)
            }
        }
    }

    /**
     * Resumes with the same meet binder passed in when the invite succeeds, or null on error; the
     * binder returned by the server is not used.
     */
    private suspend fun inviteToMeet(meet: UserBinder, inviteesVO: InviteRequest) =
        suspendCancellableCoroutine<UserBinder?> { continuation ->
            meetService.inviteAttendees(meet, null, inviteesVO, false, false, true, null,
                object : ResultCallback<Void> {
                    override fun onCompleted(response: Void?) {
                        Log.v(TAG, "inviteToMeet onCompleted()")
                        continuation.resume(meet, null)
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.i(TAG, "inviteToMeet onError(), errorCode={}, message={}", errorCode, message)
                        // getMeeting is called before resuming with null; the coroutine does not
                        // wait on it.
                        meetService.getMeeting(meet, null)
                        continuation.resume(null, null)
                    }
                })
        }

    /**
     * Builds vendor flags as "1" entries, with only the enabled options present. It resumes with
     * the created meet binder or null on error.
     */
    private suspend fun scheduleMeetOnServer(
        meetInfo: MeetInfo,
        originalBoardId: String?
    ) = suspendCancellableCoroutine<UserBinder?> { continuation ->
        val vendorData = HashMap<String, String>()
        // The video-disabled flag comes from the account ACL, not from meetInfo.
        if (!MepCoreManager.getInstance().aclManager.isVideoEnabled()) {
            Log.d(TAG, "schedule: video disabled")
            vendorData["API_disable_video"] = "1"
        }
        if (meetInfo.isHostVideoOn) {
            vendorData["API_host_video_on"] = "1"
        }
        if (meetInfo.isParticipantVideoOn) {
            vendorData["API_participant_video_on"] = "1"
        }
        if (meetInfo.isMuteParticipantsUponEntry) {
            vendorData["API_mute_participants_upon_entry"] = "1"
        }
        // Any record type other than "none" is forwarded. A "none" value leaves the key absent
        // rather than sending it.
        if (!TextUtils.equals(meetInfo.vendorAutoRecordType, "none")) {
            // add VENDOR_RECORDING_TYPE into vendorData
            vendorData["vendor_recording_type"] = meetInfo.vendorAutoRecordType
        }
        val vendorServiceData = FeatureFlags.buildVendorServiceData(meetInfo)
        meetService.scheduleMeeting(meetInfo.topic, meetInfo.startDate.time, meetInfo.endDate.time, meetInfo.timeZone, originalBoardId, meetInfo.agenda,
            false, meetInfo.recurrenceRule, meetInfo.reminder, false, meetInfo.isPasswordProtected, meetInfo.isWaitingRoomEnabled, meetInfo.waitingRoomAudience, vendorData, true,
            meetInfo.location, vendorServiceData, object : ResultCallback<UserBinder> {
                override fun onCompleted(meet: UserBinder) {
                    Log.i(TAG, "schedule onCompleted()")
                    continuation.resume(meet, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(TAG, "schedule onError() errorCode={}, message={}", errorCode, message)
                    continuation.resume(null, null)
                }
            })
    }

    /**
     * Runs two steps in a chain: it syncs the local board to get a board id string, then queries
     * that board. Success posts a MEET_SCHEDULED event keyed by the old local board id with the
     * new binder, then resumes with that binder. A null id or either error resumes with null.
     */
    private suspend fun queryBinder(userBinder: UserBinder) = suspendCancellableCoroutine<UserBinder?> { continuation ->
        LocalBoardUtils.syncLocalBoard(
            userBinder.getBoardId(),
            object : ResultCallback<String> {
                override fun onCompleted(response: String?) {
                    Log.i(TAG, "syncLocalBoard: response={}", response)
                    if (response != null) {
                        // Query the board, then post ActionItem with the new
                        // board binder.
                        InteractorFactory.getInstance().createTeamInteractor().queryBoard(
                            response,
                            object : ResultCallback<UserBinder> {
                                override fun onCompleted(response: UserBinder) {
                                    Log.i(TAG, "queryBinder: success")
                                    val e = ActionItem(
                                        ActionItem.ActionType.MEET_SCHEDULED,
                                        userBinder.getBoardId(), response
                                    )
                                    // The event is posted before resuming, so subscribers see it
                                    // before scheduling continues.
                                    EventBus.getDefault().post(e)
                                    continuation.resume(response, null)
                                }

                                override fun onError(errorCode: Int, message: String) {
                                    Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, message)
                                    continuation.resume(null, null)
                                }
                            })
                    } else {
                        continuation.resume(null, null)
                    }
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, message)
                    continuation.resume(null, null)
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the repository after the base cleanup; coroutines in viewModelScope are
        // cancelled by the framework at clear.
        meetService.release()
    }


}
