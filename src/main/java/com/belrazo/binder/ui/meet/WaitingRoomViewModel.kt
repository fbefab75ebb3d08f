/*
 * Tracks who is in a meeting's waiting room and lets the host approve or deny them, publishing
 * results through LiveData. subscribeRoomUsers registers a listener for incremental created,
 * updated and removed roster changes, then fetches the full list, which resets the users and
 * pendingUsers lists. Both paths keep pendingUsers limited to members whose status is pending.
 * Approve and block calls post REQUESTING first, then COMPLETED or FAILED from the repository
 * callback. The repository is released when the ViewModel is cleared.
 */
package com.belrazo.binder.ui.meet

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.belrazo.util.Log
import app.interactor.BinderRepository
import app.interactor.ResultCallback
import livedata.SingleLiveEvent
import app.model2.SessionRoster
import resource.Resource
import app.callbacks.WaitingStatus
class WaitingRoomViewModel(binderInteractor: BinderRepository) : ViewModel() {
    private val users: MutableList<SessionRoster>
    /**
     * Holds the subset of roster members whose waiting status is pending. Membership checks rely
     * on SessionRoster equality.
     */
    private val pendingUsers: MutableList<SessionRoster>

    // All available users
    val allUsersLiveData = MutableLiveData<List<SessionRoster>>()

    // Created users in the chat
    val createdUsersLiveData =
        SingleLiveEvent<List<SessionRoster>>()

    // Updated Users in the chat
    val updatedUsersLiveData = MutableLiveData<List<SessionRoster>>()

    // Deleted users in the chat
    val deletedUsersLiveData = MutableLiveData<List<SessionRoster>>()

    // Approved users in the waiting room
    val approveResultLiveData = MutableLiveData<Resource<List<SessionRoster>>>()

    // Denied user in the waiting room
    val blockResultLiveData = MutableLiveData<Resource<SessionRoster?>>()
    private val binderInteractor: BinderRepository

    /**
     * Returns the backing list itself, not a copy, so readers see later listener changes.
     */
    val pendingUserList: List<SessionRoster>
        /**
         * Get the list of pending users
         */
        get() = pendingUsers

    /**
     * subscribes to all room participants
     */
    fun subscribeRoomUsers() {
        // The listener is registered before the full fetch starts, so changes can arrive before or
        // after the fetch result.
        binderInteractor.registerShareListener(object : BinderRepository.ShareCallback {
            override fun onShareCreated(members: List<SessionRoster>?) {
                Log.d(TAG, "onRoomUsersCreated()")
                // A null or empty batch is ignored and no created event is posted.
                if (members != null && !members.isEmpty()) {
                    users.addAll(members)
                    for (member in members) {
                        when (member.waitingUserStatus) {
                            // Created members are appended without a duplicate check, unlike in
                            // the update path.
                            WaitingStatus.pending -> pendingUsers.add(member)
                            else -> {}
                        }
                    }
                    createdUsersLiveData.postValue(members)
                }
            }

            // Only pendingUsers is adjusted here; the users list is left as it was.
            override fun onShareUpdated(members: List<SessionRoster>?) {
                Log.d(TAG, "onRoomUsersUpdated()")
                if (members != null) {
                    for (member in members) {
                        when (member.waitingUserStatus) {
                            // For example, a member arriving as pending is added if absent, and
                            // the same member later arriving as approved is removed.
                            WaitingStatus.pending -> if (!pendingUsers.contains(member)) {
                                pendingUsers.add(member)
                            }
                            else -> if (pendingUsers.contains(member))
                                pendingUsers.remove(member)
                        }
                    }
                }

                if (members != null) {
                    // An empty but non-null update is still posted, unlike in the created path.
                    updatedUsersLiveData.postValue(members)
                }
            }

            override fun onShareRemoved(members: List<SessionRoster>?) {
                Log.d(TAG, "onRoomUsersDeleted()")
                if (members != null) {
                    for (member in members) {
                        // A removed member is dropped from both the full list and the pending
                        // list.
                        if (users.contains(member)) users.remove(member)
                        if (pendingUsers.contains(member)) pendingUsers.remove(member)
                    }
                }
                if (members != null) {
                    deletedUsersLiveData.postValue(members)
                }
            }
        })

        binderInteractor.fetchSharedItems(object : ResultCallback<List<SessionRoster>?> {
            override fun onCompleted(response: List<SessionRoster>?) {
                Log.d(TAG, "subscribeWaitingRoomUsers() onCompleted")
                // The fetched list replaces everything the listener added so far, and pending
                // members are then rebuilt from it.
                users.clear()
                pendingUsers.clear()
                // A null response throws here, before either LiveData is posted.
                users.addAll(response!!)
                for (member in users) {
                    when (member.waitingUserStatus) {
                        WaitingStatus.pending -> pendingUsers.add(member)
                        else -> {}
                    }
                }
                allUsersLiveData.postValue(response)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "subscribeWaitingRoomUsers() errorCode=$errorCode, message=$message"
                )
                // On error the observers receive an empty list, while the internal lists stay as
                // they were.
                allUsersLiveData.postValue(emptyList())
            }
        })
    }

    /**
     * Approves the given waiting room users
     * @param rosterList
     */
    fun approveWaitingRoomUsers(rosterList: List<SessionRoster>) {
        Log.d(TAG, "approveWaitingRoomUsers()")
        // REQUESTING is posted before the call so the UI can show progress. postValue lets this
        // run from any thread.
        approveResultLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        binderInteractor.shareItems(
            rosterList,
            WaitingStatus.approved,
            object : ResultCallback<Void?> {
                override fun onCompleted(response: Void?) {
                    Log.d(TAG, "approveWaitingRoomUsers() onCompleted")
                    approveResultLiveData.postValue(
                        Resource(
                            rosterList,
                            Resource.ResourceStatus.COMPLETED
                        )
                    )
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        TAG,
                        "approveWaitingRoomUsers() onError, errorCode=$errorCode, " + "message=$message"
                    )
                    approveResultLiveData.postValue(
                        Resource(
                            Resource.ResourceStatus.FAILED,
                            errorCode,
                            message
                        )
                    )
                }
            })
    }

    /**
     * Denies the given waiting room user
     * @param sessionRoster
     */
    fun blockWaitingRoomUser(sessionRoster: SessionRoster) {
        Log.d(TAG, "blockWaitingRoomUser()")
        blockResultLiveData.postValue(Resource(Resource.ResourceStatus.REQUESTING))
        // shareItems takes a list, so the single denied member is wrapped in a one-element list.
        val rosterList: MutableList<SessionRoster> =
            ArrayList<SessionRoster>()
        rosterList.add(sessionRoster)
        binderInteractor.shareItems(
            rosterList,
            WaitingStatus.denied,
            object : ResultCallback<Void?> {
                override fun onCompleted(response: Void?) {
                    Log.d(TAG, "blockWaitingRoomUser() onCompleted")
                    blockResultLiveData.postValue(
                        Resource(
                            sessionRoster,
                            Resource.ResourceStatus.COMPLETED
                        )
                    )
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        TAG,
                        "blockWaitingRoomUser() onError, errorCode=$errorCode, message=$message"
                    )
                    blockResultLiveData.postValue(
                        Resource(
                            Resource.ResourceStatus.FAILED,
                            errorCode,
                            message
                        )
                    )
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        // Releasing the repository when the ViewModel is cleared ends its work tied to this
        // screen.
        binderInteractor.release()
    }

    /**
     * Fetches the binder summary without a callback
     * @param binderId
     */
    fun startMeeting(binderId: String) {
        // No callback is passed, so the summary result is not observed here.
        binderInteractor.fetchBinderSummary(binderId, null)
    }

    companion object {
        private const val TAG = "LiveMeetingViewModel"
    }

    /**
     * Init blocks run in declaration order, so this one runs after the LiveData initializers
     * above. Nothing touches the lists before it runs.
     */
    init {
        this.binderInteractor = binderInteractor
        users = ArrayList()
        pendingUsers = ArrayList()
    }
}
