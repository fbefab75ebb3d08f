/*
 * Keeps the user's invited binders sorted into three lists (flow, group and team) and reports
 * loading and audio-call progress through LiveData. startObserving registers conversationListener
 * with the ConversationManager. Each listener callback changes the lists, re-sorts them with
 * BinderComparator and posts COMPLETED to loadState. Creation and full-load events also query
 * presence for the team binders' hosts. Because conversationManager is lateinit, startObserving
 * must run before onCleared, which unregisters the listener. startAudioCall works separately,
 * driving audioCallState from REQUESTING to COMPLETED or FAILED.
 */
package app.archived

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.res.AppRegistry
import app.workspace.ConversationManager
import app.workspace.MepCoreManager
import app.workspace.ObjectListener
import app.interactor.ResultCallback
import app.model2.BoardUser
import app.model2.UserBinder
import app.util2.BinderUtil
import app.call3.CallManager
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.util.Log
import app.res.FeatureFlags
import app.interactor.Callback2
import app.core.UserModel
import audio.AudioCall
import app.session.CallSession
import resource.Resource
import resource.Resource.ResourceStatus
import livechat.MepClientDelegate
import meeting.MeetConfig
import java.util.Collections

class ClientArchivedViewModel : ViewModel() {

    companion object {
        private const val TAG = "ClientArchivedViewModel"
        /**
         * Number of leading binders in each list that are left out of the duration sums.
         */
        private const val MAX_BINDERS = 3
    }

    /**
     * Only conversationListener fills these lists. Classification checks isBoardType100 first,
     * then isRegularBoard, and everything else counts as team.
     */
    val teamBinders = mutableListOf<UserBinder>()
    val flowBinders = mutableListOf<UserBinder>()
    val groupBinders = mutableListOf<UserBinder>()
    /**
     * Set to REQUESTING by startObserving, then to COMPLETED after every listener event and after
     * a successful presence query.
     */
    val loadState = MutableLiveData<Resource<Boolean>>()
    val audioCallState = MutableLiveData<Resource<UserBinder>>()
    /**
     * Recomputed only in onItemsLoaded through updateDurations, so create, update and delete
     * events leave these values as they were.
     */
    var teamDuration: Int = 0
        private set
    var flowDuration: Int = 0
        private set
    var groupDuration: Int = 0
        private set

    private val binderComparator: Comparator<UserBinder> = BinderComparator()
    private lateinit var conversationManager: ConversationManager
    /**
     * Listener registered in startObserving and removed in onCleared. It writes LiveData through
     * value, which must be done on the main thread.
     */
    private val conversationListener: ObjectListener<UserBinder> =
        object : ObjectListener<UserBinder> {
            override fun onItemsCreated(items: Collection<UserBinder>?) {
                items?.forEach {
                    // A binder with both flags goes to flowBinders, because the board-type check
                    // comes first.
                    if (it.isBoardType100) {
                        flowBinders.add(it)
                    } else if (it.isRegularBoard) {
                        groupBinders.add(it)
                    } else {
                        teamBinders.add(it)
                    }
                }
                sortBinders(teamBinders)
                sortBinders(flowBinders)
                sortBinders(groupBinders)
                loadState.value = Resource(ResourceStatus.COMPLETED)

                queryPresence()
            }

            // The items argument is not read. The existing lists are only re-sorted, so an updated
            // binder moves according to its changed fields.
            override fun onItemsUpdated(items: Collection<UserBinder>?) {
                sortBinders(teamBinders)
                sortBinders(flowBinders)
                sortBinders(groupBinders)
                loadState.value = Resource(ResourceStatus.COMPLETED)
            }

            override fun onItemsLoaded(items: Collection<UserBinder>?) {
                // A null collection keeps the previous lists. An empty one clears all three.
                if (items == null) return
                teamBinders.clear()
                flowBinders.clear()
                groupBinders.clear()
                // Works on a copy, so the removeAll calls below don't change the caller's
                // collection.
                val newItems = items.toMutableList()
                flowBinders.addAll(newItems.filter {
                    it.isBoardType100
                })
                groupBinders.addAll(newItems.filter {
                    it.isRegularBoard
                })
                // Removing the binders already taken into flow and group leaves those with neither
                // flag, and these become the team list.
                newItems.removeAll(flowBinders)
                newItems.removeAll(groupBinders)
                teamBinders.addAll(newItems)
                sortBinders(teamBinders)
                sortBinders(flowBinders)
                sortBinders(groupBinders)
                updateDurations()
                Log.d(
                    TAG,
                    "team size=${teamBinders.size}, flow size =${flowBinders.size}, groups size=${groupBinders.size}"
                )
                loadState.value = Resource(ResourceStatus.COMPLETED)

                queryPresence()
            }

            override fun onItemsDeleted(items: Collection<UserBinder>?) {
                // Uses the same check order as creation, so a binder is removed from the list it
                // was added to. Removal relies on equals.
                items?.forEach {
                    if (it.isBoardType100) {
                        flowBinders.remove(it)
                    } else if (it.isRegularBoard) {
                        groupBinders.remove(it)
                    } else {
                        teamBinders.remove(it)
                    }
                }
                sortBinders(teamBinders)
                sortBinders(flowBinders)
                sortBinders(groupBinders)
                loadState.value = Resource(ResourceStatus.COMPLETED)
            }
        }

    // Sums the unread counts of the binders beyond the first MAX_BINDERS of each list
    private fun updateDurations() {
        // Example: five team binders with unread counts 4, 2, 7, 1 and 3 give teamDuration = 1 + 3
        // = 4. With three or fewer binders it stays 0.
        teamDuration = 0
        flowDuration = 0
        groupDuration = 0
        if (teamBinders.size > MAX_BINDERS) {
            teamDuration = 0
            var index = 0
            for (entry in teamBinders) {
                // The post-increment compares the old index, so positions 0 to 2 are skipped and
                // sums start at the fourth binder.
                if (index++ >= MAX_BINDERS) teamDuration += entry.feedUnreadCount
            }
        }
        if (flowBinders.size > MAX_BINDERS) {
            flowDuration = 0
            var index = 0
            for (entry in flowBinders) {
                if (index++ >= MAX_BINDERS) flowDuration += entry.feedUnreadCount
            }
        }
        if (groupBinders.size > MAX_BINDERS) {
            groupDuration = 0
            var index = 0
            for (entry in groupBinders) {
                if (index++ >= MAX_BINDERS) groupDuration += entry.feedUnreadCount
            }
        }
    }

    private fun queryPresence() {
        // With no team binders, no query is sent and loadState is not touched again.
        if (teamBinders.isEmpty()) return
        val users = ArrayList<BoardUser>()
        teamBinders.forEach { users.add(it.getHost()) }
        MepCoreManager.getInstance().presenceManager.queryPresence(
            users,
            object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    Log.d(TAG, "query presence status successfully.")
                    // Posting COMPLETED again lets observers redraw once presence data has
                    // arrived. The error path below only logs.
                    loadState.value = Resource(ResourceStatus.COMPLETED)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, message)
                }
            })
    }

    /**
     * Sorts in place. Caching is switched on for every binder only while the sort runs, because
     * the comparator reads each binder's fields many times.
     */
    private fun sortBinders(binders: MutableList<UserBinder>) {
        binders.forEach {
            it.setCacheEnabled(true)
        }
        Collections.sort(binders, binderComparator)
        binders.forEach {
            it.setCacheEnabled(false)
        }
    }

    /**
     * Sets REQUESTING before registering, so any COMPLETED from the listener comes after it.
     */
    fun startObserving() {
        loadState.value = Resource(ResourceStatus.REQUESTING)
        conversationManager = MepCoreManager.getInstance().conversationManager
        conversationManager.addInvitedListener(conversationListener)
    }

    override fun onCleared() {
        super.onCleared()
        conversationManager.removeInvitedListener(conversationListener)
    }

    /**
     * Publishes REQUESTING first. The result is then COMPLETED carrying the binder, FAILED with an
     * error code, or FAILED without one when the host is missing.
     */
    fun startAudioCall(binder: UserBinder) {
        Log.d(TAG, "startAudioCall()")
        (AppRegistry.getClientDelegate() as (MepClientDelegate)).meetingListener
        (AppRegistry.getClientDelegate() as MepClientDelegate).userListener

        audioCallState.value = Resource(ResourceStatus.REQUESTING)

        val peer = binder.getHost()
        if (peer != null) {
            val types = FeatureFlags.getMeetServiceTypes()
            Log.d("ClientArchivedFragment", "doStartAudioCall: meetServiceTypes={}", types)
            // A call is started here only when the single service type is SERVICE_DEFAULT.
            // Otherwise COMPLETED is posted with the binder and no call is started.
            if (types.size == 1 && "SERVICE_DEFAULT" == types[0]) {
                val params = MeetConfig.MeetStartOptions()
                params.bindAudio = true
                params.video = false
                params.speakerOn = MepCoreManager.getInstance().aclManager.isSpeakerOn
                params.binder = binder
                params.recordingEnabled = false
                MeetManager.getInstance()
                    .startCall(null, UserModel(peer), params, object : Callback2<AudioCall> {
                        override fun onSuccess(call: AudioCall) {
                            // The call is stored in CallManager before observers learn of the
                            // success.
                            CallManager.getInstance().call = call
                            audioCallState.value = Resource(binder, ResourceStatus.COMPLETED)
                        }

                        override fun onError(errorCode: Int, errorMsg: String) {
                            Log.w(
                                TAG,
                                "startAudioCall() onError, errorCode={}, message={}",
                                errorCode,
                                errorMsg
                            )
                            audioCallState.value = Resource(ResourceStatus.FAILED, errorCode)
                        }
                    })
            } else {
                audioCallState.value = Resource(binder, ResourceStatus.COMPLETED)
            }
        } else {
            Log.w(TAG, "Peer is null.")
            audioCallState.value = Resource(ResourceStatus.FAILED)
        }
    }

    /**
     * Active binders sort before inactive ones. Within each group, a later meet effective time
     * comes first. Example: t1 = 200 and t2 = 100 returns -1, so o1 goes first.
     */
    class BinderComparator : Comparator<UserBinder> {
        override fun compare(o1: UserBinder, o2: UserBinder): Int {
            val inactive1 = o1.isInactive
            val inactive2 = o2.isInactive
            if (inactive1 && !inactive2) return 1
            else if (!inactive1 && inactive2) return -1
            else {
                val t1 = BinderUtil.getMeetEffectiveTime(o1)
                val t2 = BinderUtil.getMeetEffectiveTime(o2)
                if (t1 < t2) return 1
                else if (t1 > t2) return -1
            }
            // Ties return 0, and Collections.sort is stable, so tied binders keep their relative
            // order.
            return 0
        }
    }
}
