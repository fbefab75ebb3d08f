/*
 * Holds a board's member lists and the state of an invite request for the chat page, all exposed
 * as LiveData. The page calls observeBinder first: it stores the board id, registers
 * binderListener with the repository and then asks for the board summary, so member events arrive
 * through the listener. onMembersCreated and onMembersUpdated both push their lists into
 * membersUpdates. inviteBackupUser moves inviteState from REQUESTING to COMPLETED or FAILED
 * through a repository callback. addFiles reads the board id that observeBinder saved, and
 * onCleared releases the repository when the page goes away.
 */
package com.belrazo.binder.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.interactor.BinderRepository
import app.interactor.ResultCallback
import app.model2.BoardUser
import app.model2.Document2
import interactor.BinderFileInteractorImpl
import com.belrazo.util.Log
import invite.InviteRequest
import resource.Resource

class BinderViewModel(application: Application, val binderInteractor: BinderRepository) :
    AndroidViewModel(application) {
    /**
     * Takes REQUESTING, then COMPLETED or FAILED (with code and message) for each inviteBackupUser
     * call; a new call overwrites the previous state.
     */
    val inviteState = MutableLiveData<Resource<Boolean?>>()

    /**
     * Written only by onMembersUpdated, not by onMembersCreated.
     */
    val createdMembers = MutableLiveData<List<BoardUser?>?>()

    private val membersSnapshot = MutableLiveData<List<BoardUser?>?>()

    /**
     * Receives the list from both onMembersCreated and onMembersUpdated, so observers see the
     * first list and every later one.
     */
    val membersUpdates = MutableLiveData<List<BoardUser?>?>()

    /** The state of the invite request (inviteBackupUser). */
    fun getRequestState(): MutableLiveData<Resource<Boolean?>> = inviteState

    /** The members as they change (the page checks the backup user among them). */
    fun getAttachments(): MutableLiveData<List<BoardUser?>?> = membersUpdates

    /** The board observed (observeBinder). */
    private var binderId: String? = null

    /** Copies files into the chat's board, at its top level. */
    fun addFiles(files: List<Document2>) {
        // binderId is set only by observeBinder, so before that call this passes null as the
        // board.
        BinderFileInteractorImpl().copyFiles(files, binderId, null, null, false, false, null, null)
    }

    /** The viewer's names for the same two: the invite request's state and the members as they change. */
    fun getBinderEvent(): MutableLiveData<Resource<Boolean?>> = inviteState

    fun getMembers(): MutableLiveData<List<BoardUser?>?> = membersUpdates

    /**
     * Wraps the single user id in an InviteRequest and reports progress through inviteState.
     */
    fun inviteBackupUser(userId: String) {
        Log.d(TAG, "inviteBackupUser(), userId=$userId")
        val req = InviteRequest()
        req.userIds = listOf(userId)
        // REQUESTING is set at once, before the repository call, so the page can show progress
        // even if the result comes back quickly.
        inviteState.setValue(Resource(Resource.ResourceStatus.REQUESTING))
        binderInteractor.updateBinderMetadata(
            req,
            200,
            null,
            false,
            false,
            true,
            object : ResultCallback<Void?> {
                override fun onCompleted(result: Void?) {
                    Log.d(TAG, "inviteBackupUser() onCompleted")
                    inviteState.setValue(Resource(Resource.ResourceStatus.COMPLETED))
                }

                override fun onError(code: Int, msg: String?) {
                    Log.e(
                        TAG,
                        "inviteBackupUser() onError, errorCode=$code, message=$msg"
                    )
                    // The repository's error code and message are kept in the Resource for the
                    // page to show.
                    inviteState.setValue(Resource(Resource.ResourceStatus.FAILED, code, msg))
                }
            })
    }

    /**
     * The listener is registered before the summary fetch, so member events caused by that fetch
     * are not missed.
     */
    fun observeBinder(binderId: String) {
        this.binderId = binderId
        binderInteractor.registerCallbacks(binderListener, null)
        binderInteractor.fetchBinderSummary(binderId, null)
    }

    /**
     * Only member creation, member updates and up-to-date changes do anything here; every other
     * event is ignored.
     */
    private val binderListener: BinderRepository.BinderEventListener = object : BinderRepository.BinderEventListener {
        override fun onMembersCreated(members: List<BoardUser>) {
            membersSnapshot.setValue(members)
            membersUpdates.setValue(members)
        }

        override fun onMembersAdded(members: List<BoardUser>) {}
        override fun onMembersUpdated(members: List<BoardUser>) {
            Log.d(TAG, "onBinderMembersCreated()")
            createdMembers.setValue(members)
            membersUpdates.setValue(members)
        }

        // The browsing flag is not used; any change just triggers a refetch of recent boards.
        override fun onUpToDateChanged(browsing: Boolean) {
            binderInteractor.fetchRecentBinders(null)
        }

        override fun onUpToDate() {}
        override fun onFailed(errorCode: Int, errorMsg: String) {}
        override fun onStatusChanged(type: Int) {}
        override fun onRoutingUpdated() {}
        override fun onSessionsUpdated() {}
        override fun onRsvpUpdated() {}
        override fun onMemberChanged(member: BinderRepository.BinderMember) {}
        override fun onUpdateFailed(errorCode: Int, errorMsg: String) {}
        override fun onErrorReceived(errorCode: Int, errorMsg: String) {}
        override fun onCleared() {}
        override fun onThumbnailUpdated() {}
        override fun onTyping(member: BoardUser, timestamp: Long) {}
        override fun onDeleted() {}
    }

    /**
     * Releases the repository when the ViewModel is destroyed, after which no more listener events
     * are expected.
     */
    override fun onCleared() {
        super.onCleared()
        binderInteractor.release()
    }

    companion object {
        private const val TAG = "BinderViewModel"
    }
}
