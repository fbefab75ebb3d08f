/*
 * Holds the meet list state for one bound board and publishes it as LiveData for a screen to
 * observe. Construction sets up a meeting repository, whose create, update and delete callbacks
 * feed three streams, and a schedule presenter that carries accept, decline and start actions.
 * bindBinder sets the board id that filters those callbacks and scopes every range query, swaps in
 * a board session for members, replies and session end, and joins the event bus. Today's, monthly
 * and highlighted lists and the badge count come from day or month range queries, which a timer
 * reruns while the meet tab is shown.
 */
package app.meets

import agenda.ScheduleListPresenterImpl as BoardProperty
import agenda.ScheduleListPresenter
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.event.BusEvent
import app.interactor.BinderController
import app.interactor.BinderRepository
import app.interactor.ResultCallback
import app.interactor.UserMeetsInteractor
import app.interactor.VendorMeetRepository
import app.model2.Board
import app.model2.BoardUser
import app.model2.FlowItem
import app.model2.UserBinder
import app.util2.BinderUtil
import app.workspace.MepCoreManager
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import resource.Resource
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class MeetListViewModel : ViewModel(), VendorMeetRepository.MeetingStateListener {
    /**
     * Only init assigns it, so callers can read it but never replace it.
     */
    var meetActions: ScheduleListPresenter? = null
        private set
    /**
     * Every range query goes through it, and onCleared sets it to null, so after that the refresh
     * methods skip their fetch.
     */
    private var meetRepository: VendorMeetRepository? = null
    /**
     * Null until the first bindBinder and replaced on each later one, so fetchReplyFlow and the
     * up-to-date listener only work with a board bound.
     */
    private var meetSession: BinderRepository? = null
    /**
     * bindBinder can run many times, but EventBus throws when the same subscriber registers twice,
     * so this flag keeps registration to one.
     */
    private var subscribed = false
    /**
     * Non-null only between startTimer and stopTimer.
     */
    private var timer: Timer? = null
    /**
     * Timer ticks run on the timer's own thread, and posting through this handler moves the
     * refreshes to the main thread, where LiveData values may be set.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var binder: Board? = null
    /**
     * containsBinderMeet filters on it and every fetchMeetingsByRange call is scoped by it; it
     * stays null until bindBinder.
     */
    private var binderId: String? = null
    private var binderTimestamp: Long = 0

    /**
     * Published only when the changed list holds a meet of the bound board, and then the whole
     * list is passed, not just the matching meets.
     */
    val createdMeets = MutableLiveData<Resource<List<UserBinder>>>()
    val updatedMeets = MutableLiveData<Resource<List<UserBinder>>>()
    /**
     * Published for every delete callback, with no board filtering.
     */
    val deletedMeets = MutableLiveData<Resource<List<UserBinder>>>()

    /**
     * monthlyMeets and highlightedMeets go to REQUESTING and then to COMPLETED or FAILED, but
     * todaysMeets never gets a REQUESTING state.
     */
    val todaysMeets = MutableLiveData<Resource<List<UserBinder>>>()
    val monthlyMeets = MutableLiveData<Resource<List<UserBinder>>>()
    val highlightedMeets = MutableLiveData<Resource<List<UserBinder>>>()

    /**
     * Count of today's meets that still need attention, set by refreshMeetBadgeCount and reset to
     * 0 on error.
     */
    val badgeCount = MutableLiveData<Int>()
    val replyFlow = MutableLiveData<Resource<FlowItem>>()
    /**
     * Replaced with the callback's list whether it reports updated, added or removed members.
     */
    val members = MutableLiveData<List<BoardUser>>()
    val sessionEnded = MutableLiveData<Boolean>()

    // The project screen (app.placeholder.ProjectActivity) observes these under its own names.
    fun getUnreadCount(): LiveData<Int> = badgeCount
    fun getMeetListState(): LiveData<Resource<List<UserBinder>>> = createdMeets
    fun getMeetInfoState(): LiveData<Resource<List<UserBinder>>> = updatedMeets
    fun getMeetStatusState(): LiveData<Resource<List<UserBinder>>> = deletedMeets

    /** Reloads today's and this month's meets and the badge count. */
    fun refresh() {
        refreshTodaysMeetList()
        refreshMonthlyMeetList()
        refreshMeetBadgeCount()
    }

    /**
     * The bus handler sets it to true for both the started and the ended action, and onCleared
     * sets it back to false.
     */
    var meetStarted = false
    /**
     * When set, refreshMonthlyMeetList uses its month instead of the current one.
     */
    var startDate: Calendar? = null

    var endDate: Calendar? = null
    init {
        // The listener is added before fetchMeetingList, so any change callback that fetch
        // triggers already reaches this model.
        val userMeetsInteractor = UserMeetsInteractor()
        meetRepository = userMeetsInteractor
        userMeetsInteractor.addMeetingStateListener(this)
        userMeetsInteractor.fetchMeetingList(null)

        val boardProperty = BoardProperty()
        boardProperty.attachView(null)
        meetActions = boardProperty
    }

    /**
     * Returns true at the first meet whose meetOriginalBoardId equals binderId, and false for a
     * null list. With no board bound, binderId is null and a meet whose original board id is also
     * null matches.
     */
    private fun containsBinderMeet(meets: List<UserBinder>?): Boolean {
        if (meets != null) {
            val iterator = meets.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().meetOriginalBoardId == binderId) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Works on a clone so the caller's calendar is left unchanged. Fields 5, 11, 12, 13 and 14 are
     * Calendar's DAY_OF_MONTH, HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. For day 14 of a 30-day
     * month the result is day 30 at 23:59:59.000, in the calendar's own time zone.
     */
    private fun computeMonthEnd(calendar: Calendar): Long {
        val cloned = calendar.clone() as Calendar
        cloned.set(5, calendar.getActualMaximum(5))
        cloned.set(11, 23)
        cloned.set(12, 59)
        cloned.set(13, 59)
        cloned.clear(14)
        return cloned.timeInMillis
    }

    /**
     * Same steps toward the month's first day: the cleared fields resolve to 0, so day 14 gives
     * day 1 at 00:00:00.000.
     */
    private fun computeMonthStart(calendar: Calendar): Long {
        val cloned = calendar.clone() as Calendar
        cloned.set(5, calendar.getActualMinimum(5))
        cloned.set(11, 0)
        cloned.clear(12)
        cloned.clear(13)
        cloned.clear(14)
        return cloned.timeInMillis
    }

    /**
     * Hands the meet to the presenter's addUser, or does nothing if there is no presenter.
     */
    fun acceptMeet(meet: UserBinder) {
        Log.d("MeetListViewModel", "acceptMeet: ")
        val actions = this.meetActions
        actions?.addUser(meet)
    }

    /**
     * The board and its id must be non-null, because binderId!! below throws otherwise.
     */
    fun bindBinder(binder: Board?) {
        Log.d("MeetListViewModel", "init: ")
        this.binder = binder
        binderId = binder?.id
        binderTimestamp = binder?.createdTime ?: 0L

        // Releases the previous board's session before the new one replaces it and the old
        // reference is lost.
        meetSession?.release()
        val controller = BinderController(Board(binderId))
        meetSession = controller
        controller.addBinderListener(object : BinderRepository.BinderEventListener {
            // Any up-to-date change, true or false, triggers a recent-binders fetch on the current
            // session.
            override fun onUpToDateChanged(upToDate: Boolean) {
                meetSession?.fetchRecentBinders(null)
            }

            override fun onMembersUpdated(members: List<BoardUser>) {
                this@MeetListViewModel.members.value = members
            }

            override fun onMembersAdded(members: List<BoardUser>) {
                this@MeetListViewModel.members.value = members
            }

            override fun onCleared() {
                sessionEnded.value = true
            }

            override fun onMembersRemoved(members: List<BoardUser>) {
                this@MeetListViewModel.members.value = members
            }

            override fun onSessionsUpdated() {
                Log.d("MeetListViewModel", "onBinderSessionsUpdated: ")
            }
        })
        controller.fetchBinderSummary(binderId!!, null)

        if (!subscribed) {
            EventBus.getDefault().register(this)
            subscribed = true
        }
    }

    /**
     * Either the rename or the task-assignment permission from the ACL manager is enough.
     */
    fun canCreateMeets(): Boolean {
        val permission = MepCoreManager.getInstance().aclManager
        if (permission.canRename()) {
            return true
        }
        return permission.canAssignTask()
    }

    fun declineMeet(meet: UserBinder) {
        Log.d("MeetListViewModel", "declineMeet: ")
        // Declining goes through the presenter's updateMeet, with a null second argument.
        meetActions?.updateMeet(meet, null)
    }

    /**
     * With no board bound, meetSession is null, so no fetch runs and replyFlow stays REQUESTING.
     * Errors are logged and published as FAILED with their code and message.
     */
    fun fetchReplyFlow(entity: UserBinder) {
        replyFlow.value = Resource<FlowItem>(Resource.ResourceStatus.REQUESTING)
        meetSession?.fetchBinderContent(entity, 60,
            object : ResultCallback<FlowItem> {
                override fun onSuccess(response: FlowItem?) {
                    replyFlow.value = Resource(
                        response,
                        Resource.ResourceStatus.COMPLETED
                    )
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(
                        "MeetListViewModel",
                        "fetchReplyFlow: code=" + errorCode + ", message=" + message
                    )
                    replyFlow.value = Resource<FlowItem>(
                        Resource.ResourceStatus.FAILED,
                        errorCode,
                        message
                    )
                }
            })
    }

    /** The project screen binds its board (ProjectActivity). */
    fun setBoard(board: Board?) = bindBinder(board)

    fun hasMeets(): Boolean = hasBinderMeets()

    /** The meet tab is shown: its lists are kept fresh while it stays shown. */
    fun onMeetTabSelected() = startTimer()

    /**
     * Stops the periodic refresh that onMeetTabSelected started.
     */
    fun onMeetTabUnselected() = stopTimer()

    /** The day picked in the meet calendar, if any. */
    fun getSelectedDate(): Calendar? = startDate

    /**
     * True only when a board is bound and its sessions collection is non-null and non-empty.
     */
    fun hasBinderMeets(): Boolean {
        val binder = this.binder
        val sessionKeys = binder?.sessions
        return binder != null && sessionKeys != null && sessionKeys.isNotEmpty()
    }

    /**
     * False when no board is bound; otherwise BinderUtil.canWrite decides.
     */
    fun isMeetEnabled(): Boolean {
        val binder = this.binder ?: return false
        return BinderUtil.canWrite(binder)
    }

    /**
     * The timer stops before pending handler messages are removed, so no tick can queue a new
     * refresh after the queue is emptied. Only then are the repository, session and presenter
     * released and the bus subscription dropped.
     */
    override fun onCleared() {
        stopTimer()
        mainHandler.removeCallbacksAndMessages(null)
        val meetRepository = this.meetRepository
        meetRepository?.release()
        this.meetRepository = null

        val meetSession = this.meetSession
        meetSession?.release()
        this.meetSession = null

        val meetActions = this.meetActions
        meetActions?.release()

        EventBus.getDefault().unregister(this)
        subscribed = false
        meetStarted = false
        super.onCleared()
    }

    /**
     * If containsBinderMeet finds no meet of the bound board, the callback is only logged.
     */
    override fun onMeetingCreated(meets: List<UserBinder>?) {
        val notify = containsBinderMeet(meets)
        Log.d("MeetListViewModel", "onMeetsCreated: notify=" + notify)
        if (notify) {
            createdMeets.value = Resource<List<UserBinder>>(
                meets,
                Resource.ResourceStatus.COMPLETED
            )
        }
    }

    override fun onMeetingDeleted(meets: List<UserBinder>?) {
        deletedMeets.value = Resource<List<UserBinder>>(
            meets,
            Resource.ResourceStatus.COMPLETED
        )
    }

    override fun onMeetingUpdated(meets: List<UserBinder>?) {
        val notify = containsBinderMeet(meets)
        Log.d("MeetListViewModel", "onMeetsUpdated: notify=" + notify)
        if (notify) {
            updatedMeets.value = Resource<List<UserBinder>>(
                meets,
                Resource.ResourceStatus.COMPLETED
            )
        }
    }

    /**
     * Events arrive only after bindBinder has registered this model with the default EventBus.
     * Both actions 146 and 147 set meetStarted, and every other action is ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        when (event.action) {
            // meet started / meet ended actions
            146, 147 -> {
                Log.d("MeetListViewModel", "onSubscribeEvent: ACTION_MEET_STARTED or ACTION_MEET_ENDED")
                meetStarted = true
            }
        }
    }

    /**
     * Counts the bound board's meets from 00:00:00.000 to 23:59:59.000 today in the default time
     * zone. A meet counts when it is either not expired or can be restarted, and its rsvpStatus is
     * not 20.
     */
    fun refreshMeetBadgeCount() {
        Log.d("MeetListViewModel", "refreshMeetBadgeCount: ")
        viewModelScope.launch {
            val calendar = Calendar.getInstance()

            val startDate = calendar.clone() as Calendar
            startDate.set(Calendar.HOUR_OF_DAY, 0)
            startDate.clear(Calendar.MINUTE)
            startDate.clear(Calendar.SECOND)
            startDate.clear(Calendar.MILLISECOND)

            val endDate = calendar.clone() as Calendar
            endDate.set(Calendar.HOUR_OF_DAY, 23)
            endDate.set(Calendar.MINUTE, 59)
            endDate.set(Calendar.SECOND, 59)
            endDate.clear(Calendar.MILLISECOND)

            meetRepository?.fetchMeetingsByRange(
                startDate.getTimeInMillis(),
                endDate.getTimeInMillis(),
                binderId,
                object : ResultCallback<Collection<UserBinder>> {
                    override fun onSuccess(meetings: Collection<UserBinder>?) {
                        val startingMeets: List<UserBinder>
                        if (meetings != null) {
                            val restartable = ArrayList<UserBinder>()
                            // For each meet, this gathers every meet in the result with the same
                            // meetSessionKey, itself included, and lets BinderUtil.canRestartMeet
                            // judge it against that group. Comparing each pair makes the work grow
                            // with the square of the list size.
                            for (item in meetings) {
                                var sessionsList = ArrayList<UserBinder>()
                                for (item2 in meetings) {
                                    if (item.meetSessionKey == item2.meetSessionKey) {
                                        sessionsList.add(item2)
                                    }
                                }
                                if (BinderUtil.canRestartMeet(item, sessionsList)) {
                                    restartable.add(item)
                                }
                            }
                            startingMeets = restartable
                        } else {
                            startingMeets = emptyList()
                        }

                        val badges = ArrayList<UserBinder>()
                        badges.addAll(startingMeets)

                        val count = if (meetings != null) {
                            val filtered = ArrayList<UserBinder>()
                            for (item in meetings) {
                                // Example: meets A and B share a session key and C stands alone.
                                // If A is expired but restartable it still counts, B counts only
                                // while not expired, and C is left out whenever its rsvpStatus is
                                // 20.
                                if ((BinderUtil.isNotExpired(item) || badges.contains(item)) &&
                                    item.rsvpStatus != 20
                                ) {
                                    filtered.add(item)
                                }
                            }
                            filtered.size
                        } else {
                            0
                        }
                        badgeCount.value = count
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        // Any error sets the badge to 0 rather than keeping the previous count.
                        badgeCount.value = 0
                    }
                })
        }
    }

    /**
     * Uses the same month window as the monthly list, but for a calendar the caller gives, and
     * publishes to highlightedMeets. A null result is published as a null list with status
     * COMPLETED.
     */
    fun refreshMonthlyHighlightedMeets(calendar: Calendar) {
        Log.d("MeetListViewModel", "refreshMonthlyHighlightedMeets: ")
        highlightedMeets.value = Resource<List<UserBinder>>(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            meetRepository?.fetchMeetingsByRange(
                computeMonthStart(calendar),
                computeMonthEnd(calendar),
                binderId,
                object : ResultCallback<Collection<UserBinder>> {
                    override fun onSuccess(meetings: Collection<UserBinder>?) {
                        highlightedMeets.value = Resource(
                            if (meetings != null) meetings.toList() else null,
                            Resource.ResourceStatus.COMPLETED
                        )
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        highlightedMeets.value = Resource<List<UserBinder>>(Resource.ResourceStatus.FAILED)
                    }
                }
            )
        }
    }

    fun refreshMonthlyMeetList() {
        Log.d("MeetListViewModel", "refreshMonthlyMeetList: ")
        monthlyMeets.value = Resource<List<UserBinder>>(Resource.ResourceStatus.REQUESTING)
        viewModelScope.launch {
            // Uses the month of the picked startDate, or the current month if none is picked.
            val calendar = startDate ?: Calendar.getInstance()
            meetRepository?.fetchMeetingsByRange(
                computeMonthStart(calendar),
                computeMonthEnd(calendar),
                binderId,
                object : ResultCallback<Collection<UserBinder>> {
                    override fun onSuccess(meetings: Collection<UserBinder>?) {
                        monthlyMeets.value = Resource(
                            if (meetings != null) meetings.toList() else null,
                            Resource.ResourceStatus.COMPLETED
                        )
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        monthlyMeets.value = Resource<List<UserBinder>>(Resource.ResourceStatus.FAILED)
                    }
                }
            )
        }
    }

    fun refreshTodaysMeetList() {
        Log.d("MeetListViewModel", "refreshTodaysMeetList: ")
        // Unlike the other refreshes, this one returns early when binderId is null or empty, which
        // leaves todaysMeets unchanged.
        if (TextUtils.isEmpty(binderId)) {
            Log.w(
                "MeetListViewModel",
                "refreshTodaysMeetList: no original binderId, ignore it!"
            )
            return
        }
        viewModelScope.launch {
            val calendar = Calendar.getInstance()

            val startDate = calendar.clone() as Calendar
            startDate.set(Calendar.HOUR_OF_DAY, 0)
            startDate.clear(Calendar.MINUTE)
            startDate.clear(Calendar.SECOND)
            startDate.clear(Calendar.MILLISECOND)

            val endDate = calendar.clone() as Calendar
            endDate.set(Calendar.HOUR_OF_DAY, 23)
            endDate.set(Calendar.MINUTE, 59)
            endDate.set(Calendar.SECOND, 59)
            endDate.clear(Calendar.MILLISECOND)

            meetRepository?.fetchMeetingsByRange(
                startDate.getTimeInMillis(),
                endDate.getTimeInMillis(),
                binderId,
                object : ResultCallback<Collection<UserBinder>> {
                    override fun onSuccess(meetings: Collection<UserBinder>?) {
                        todaysMeets.value = Resource(
                            if (meetings != null) meetings.toList() else null,
                            Resource.ResourceStatus.COMPLETED
                        )
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        todaysMeets.value = Resource<List<UserBinder>>(Resource.ResourceStatus.FAILED)
                    }
                }
            )
        }
    }

    fun startMoxoMeet(meet: UserBinder, isRestart: Boolean) {
        Log.d("MeetListViewModel", "startMoxoMeet: ")
        meetActions?.setUserSelected(meet, isRestart)
    }

    fun startTimer() {
        Log.d("MeetListViewModel", "startTimer: ")
        // Does nothing if a timer already runs, so repeated tab selections do not stack timers.
        // The first tick runs at once (delay 0) and then every 300000 ms, which is five minutes.
        if (timer == null) {
            Log.d("MeetListViewModel", "startTimer: create timer")
            val t = Timer()
            timer = t
            t.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // All three refreshes are posted together, and any still queued when onCleared
                    // runs are removed there.
                    mainHandler.post {
                        refreshMonthlyMeetList()
                        refreshMeetBadgeCount()
                        refreshTodaysMeetList()
                    }
                }
            }, 0L, 300000L)
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and the next startTimer
     * builds a new one. purge drops the cancelled task from its queue.
     */
    fun stopTimer() {
        Log.d("MeetListViewModel", "stopTimer: ")
        timer?.let { t ->
            t.cancel()
            t.purge()
        }
        timer = null
    }
}
