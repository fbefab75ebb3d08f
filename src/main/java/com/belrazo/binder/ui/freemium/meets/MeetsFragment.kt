/*
 * Shows the meets of one selected day under a calendar picker, in a single list, and lets the user
 * start or schedule a call. onViewCreated gets activity-scoped view models, registers a reset
 * broadcast receiver, and builds a ConcatAdapter of calendar header, meet rows and empty
 * placeholder before observing the view model's LiveData streams. Monthly results fill both the
 * day list and the picker's marked days. Create, update and delete completions trigger refetches.
 * Picker callbacks write startDate and endDate back to the view model and request new data.
 * Tapping a meet fetches its reply flow, and completion of that flow navigates to it.
 */
package com.belrazo.binder.ui.freemium.meets

import base.BaseFragment
import app.chat.ChatImpl
import app.util2.DateFormatter
import extensions.setMargins
import app.res.FeatureFlags
import impl.Caller
import livechat.MepClientDelegate
import app.meets.MeetItemHelper
import app.meets.MeetListViewModel
import app.meets.MeetsActionHandler
import app.meets.isOnDay
import app.meets.toCalendar
import app.model2.UserBinder
import app.model2.FlowItem
import app.placeholder.ProjectViewModel
import app.res.AppRegistry
import sdk.R
import app.interactor.AppSession
import theme.ThemeManager
import app.util2.BinderUtil
import app.workspace.MepCoreManager
import androidx.appcompat.widget.PopupMenu
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.mepsdk.calendar.EventViewHolder
import com.belrazo.util.Log
import resource.Resource
import resource.Resource.ResourceStatus
import java.util.ArrayList
import java.util.Calendar

class MeetsFragment : BaseFragment(), View.OnClickListener {

    private lateinit var projectViewModel: ProjectViewModel
    /**
     * Obtained from the activity's ViewModelProvider, so its values (meetStarted, startDate,
     * endDate, replyFlow) are shared with the activity and outlive this fragment's views.
     */
    private lateinit var viewModel: MeetListViewModel
    private lateinit var itemHelper: MeetItemHelper

    private lateinit var addBtn: Button

    /**
     * Null until onCreateView runs, so getContext falls back to the host context. Afterwards,
     * every inflation through `context`, including the adapters', uses the ThemeManager theme.
     */
    private var themedContext: ContextThemeWrapper? = null

    // RecyclerView
    private lateinit var concatAdapter: ConcatAdapter
    /**
     * Filled by setupRecyclerView. The receiver, the observers and showMeetList all touch these
     * lateinit adapters, so setupRecyclerView must run before any of them.
     */
    private lateinit var calendarAdapter: CalendarAdapter
    private lateinit var meetsAdapter: MeetsAdapter
    private lateinit var emptyAdapter: EmptyAdapter
    private lateinit var meetListView: RecyclerView

    /**
     * Reacts to the "action_reset_today" local broadcast by refreshing the picker. It does nothing
     * while the calendar header has not been bound yet.
     */
    private val resetReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                calendarAdapter.currentHolder?.refreshPicker()
            }
        }

    /**
     * Returning the themed wrapper here means requireContext() and `context` also yield it once
     * the view exists.
     */
    override fun getContext(): Context? = themedContext ?: super.getContext()

    /**
     * Read right after showMeetList refills meetsAdapter.meets. It decides whether the empty
     * placeholder row exists.
     */
    private val isMeetListEmpty: Boolean
        get() = meetsAdapter.itemCount == 0

    companion object {

        private const val TAG = "MeetsFragment"

        /**
         * Used as menu item ids in showCallOptionMenu and matched again in onCallOptionSelected.
         */
        private const val ACTION_SCHEDULE_MEET = 0
        private const val ACTION_CREATE_FREE_CALL = 1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Uses super.getContext() because the override would return the existing wrapper on a
        // later view, and wrapping it again would nest themes.
        val theme = ThemeManager.getInstance().getThemeResId(super.getContext())
        themedContext = ContextThemeWrapper(super.getContext(), theme)
        return inflater
            .cloneInContext(themedContext)
            .inflate(R.layout.fragment_meets, container, false)
    }

    override fun onDestroy() {
        // Unregisters the receiver registered in onViewCreated. LocalBroadcastManager keys its
        // instance on the application context, so the themed context reaches the same instance.
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(resetReceiver)

        // The view model outlives this fragment. A COMPLETED reply flow left in it would be
        // delivered to the next observer on registration and navigate again at once.
        viewModel.replyFlow.value = Resource<FlowItem>(Resource.ResourceStatus.IDLE)

        super.onDestroy()
    }

    override fun onDestroyView() {
        // The fragment may get a new view without being destroyed, so the reply flow is also
        // reset here before the next view observes it.
        viewModel.replyFlow.value = Resource<FlowItem>(Resource.ResourceStatus.IDLE)

        super.onDestroyView()
    }

    override fun onResume() {
        // meetStarted is set outside this file. It is cleared after one refetch so that later
        // resumes do not reload the list.
        if (viewModel.meetStarted) {
            viewModel.refreshMonthlyMeetList()
            viewModel.meetStarted = false
        }

        super.onResume()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        projectViewModel = ViewModelProvider(requireActivity()).get(ProjectViewModel::class.java)
        viewModel = ViewModelProvider(requireActivity()).get(MeetListViewModel::class.java)

        itemHelper = MeetItemHelper(requireContext(), viewModel)

        // The action string must match the one used by whoever sends the reset broadcast.
        val filter = IntentFilter("action_reset_today")
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(
                resetReceiver,
                filter
            )

        meetListView = view.findViewById(R.id.meet_list)

        setupRecyclerView()

        addBtn = view.findViewById(R.id.btn_add_meet)
        addBtn.text = getString(R.string.add_button_format, getString(R.string.meet))
        addBtn.setOnClickListener(this)

        // Must follow the addBtn assignment, since it writes to that lateinit field. It runs again
        // whenever members or sessionEnded change.
        updateAddBtnVisibility()

        // Only marks days on the picker. A null payload is treated as no meets.
        viewModel.highlightedMeets.observe(viewLifecycleOwner) {
            when (it.status) {
                ResourceStatus.REQUESTING -> {
                    showLoading()
                }
                ResourceStatus.COMPLETED -> {
                    hideLoading()

                    val data = it.data ?: emptyList()

                    calendarAdapter.currentHolder?.setMeets(data)
                }
                ResourceStatus.FAILED -> {
                    hideLoading()
                }
                else -> {}
            }
        }

        // Feeds both the day list and the picker marks. This observer and the highlightedMeets one
        // both call setMeets, so whichever completes last decides which days are marked.
        viewModel.monthlyMeets.observe(viewLifecycleOwner) {
            when (it.status) {
                ResourceStatus.REQUESTING -> {
                    showLoading()
                }
                ResourceStatus.COMPLETED -> {
                    hideLoading()

                    val data = it.data ?: emptyList()

                    Log.d(TAG, "meetListObserver: all meets=$data")

                    showMeetList(data)

                    calendarAdapter.currentHolder?.setMeets(data)

                }
                ResourceStatus.FAILED -> {
                    hideLoading()
                }
                else -> {}
            }
        }

        // endDate holds the month last reported by the picker's onMonthChanged. Before any month
        // change it is null, and the current time is used instead.
        viewModel.createdMeets.observe(viewLifecycleOwner) {
            if (it.status == ResourceStatus.COMPLETED) {
                viewModel.refreshMonthlyMeetList()

                val startDate = viewModel.endDate ?: Calendar.getInstance()
                viewModel.refreshMonthlyHighlightedMeets(startDate)
            }
        }

        viewModel.updatedMeets.observe(viewLifecycleOwner) {
            if (it.status == ResourceStatus.COMPLETED) {
                viewModel.refreshMonthlyMeetList()

                val startDate = viewModel.endDate ?: Calendar.getInstance()
                viewModel.refreshMonthlyHighlightedMeets(startDate)
            }
        }

        // Only the list is refetched here. Its COMPLETED result also calls setMeets, which updates
        // the picker marks.
        viewModel.deletedMeets.observe(viewLifecycleOwner) {
            if (it.status == ResourceStatus.COMPLETED) {
                viewModel.refreshMonthlyMeetList()
            }
        }

        // The restart flag is true only if the returned meet equals (via equals) one of
        // meetsAdapter.meets. That list holds only the meets of the shown day that passed
        // canRestartMeet.
        viewModel.replyFlow.observe(viewLifecycleOwner) {
            when (it.status) {
                ResourceStatus.REQUESTING -> {
                    showLoading()
                }
                ResourceStatus.COMPLETED -> {
                    hideLoading()

                    val meet1 = it.data.baseObject
                    val existingMeet = meetsAdapter.meets.find { meet2 ->
                        meet2 == meet1
                    }

                    val bundle = bundleOf("start_meet_is_restart_flag" to (existingMeet != null))

                    Navigator.navigateToFlowAsync(requireActivity(), it.data, bundle)
                }
                ResourceStatus.FAILED -> {
                    hideLoading()
                }
                else -> {}
            }
        }

        viewModel.members.observe(viewLifecycleOwner) {
            updateAddBtnVisibility()
        }

        viewModel.sessionEnded.observe(viewLifecycleOwner) {
            updateAddBtnVisibility()
        }

        // meetActions is nullable. When it is null, no action handler is attached.
        viewModel.meetActions?.attachView(MeetsActionHandler(requireContext()))

        // Initial load. Its result goes through the monthlyMeets observer above.
        viewModel.refreshMonthlyMeetList()
    }

    private fun setupRecyclerView() {
        meetListView.layoutManager = LinearLayoutManager(requireContext())

        calendarAdapter = CalendarAdapter()
        meetsAdapter = MeetsAdapter(requireContext(), this)
        emptyAdapter = EmptyAdapter()

        // The order fixes the positions: the calendar header is always position 0, followed by the
        // meet rows, with the empty row last.
        concatAdapter = ConcatAdapter(calendarAdapter, meetsAdapter, emptyAdapter)

        meetListView.adapter = concatAdapter
    }

    private fun showCallOptionMenu(anchor: View) {
        val popup = PopupMenu(requireContext(), anchor)
        val menu = popup.menu
        // Each option is added only when its ACL check passes. The checks used are canRename for
        // call-now and canAssignTask for scheduling.
        val sessionManager = MepCoreManager.getInstance().aclManager
        if (sessionManager.canRename()) {
            menu.add(1, ACTION_CREATE_FREE_CALL, 0, R.string.call_now)
        }
        if (sessionManager.canAssignTask()) {
            menu.add(
                1,
                ACTION_SCHEDULE_MEET,
                0,
                R.string.schedule_meet
            )
        }
        popup.setOnMenuItemClickListener { item: MenuItem ->
            onCallOptionSelected(
                item
            )
        }
        popup.show()
    }

    /**
     * Returns false only when a host status listener handles scheduling. Every other path returns
     * true, including unknown ids. Both casts require the registered delegate to be a
     * MepClientDelegate.
     */
    private fun onCallOptionSelected(item: MenuItem): Boolean {
        if (item.itemId == ACTION_CREATE_FREE_CALL) {
            val delegate = AppRegistry.getDelegate() as MepClientDelegate
            val callNowListener = delegate.getCallNowListener()
            // A call-now listener supplied by the host takes over. Otherwise this opens the
            // call-now screen for unrestricted users who may use the calendar, or when calls are
            // disabled. Every other case starts an audio call directly.
            if (callNowListener != null) {
                callNowListener.onEvent(null, null)
            } else if (
                (!AppSession.getInstance().getCurrentUser().isRestricted() && MepCoreManager.getInstance().aclManager.canUseCalendar()) ||
                !FeatureFlags.isCallEnabled()
            ) {
                projectViewModel.navigateToCallNow()
            } else {
                // Example: a restricted user with calls enabled fails both conditions and lands
                // here. An unrestricted user who can use the calendar navigates to call-now
                // instead.
                projectViewModel.startAudioCall(false)
            }
        } else if (item.itemId == ACTION_SCHEDULE_MEET) {
            val delegate = AppRegistry.getDelegate() as MepClientDelegate
            val statusListener = delegate.getStatusListener()
            if (statusListener != null) {
                Log.i(TAG, "showCallOptionMenu: didTapScheduleMeet")
                // With no current project, an empty UserBinder is passed rather than null.
                val caller = Caller(ChatImpl(projectViewModel.project ?: UserBinder()))
                statusListener.onEvent(null, caller)

                return false
            }

            // Reached only when no status listener is registered.
            projectViewModel.preScheduleMeet()
        }
        return true
    }

    private fun showMeetDetails(item: UserBinder?) {
        // A view whose tag is not a UserBinder is ignored. The result arrives through the
        // replyFlow observer, not here.
        if (item != null) {
            Log.d(TAG, "showMeetDetails: ")

            viewModel.fetchReplyFlow(item)
        }
    }

    private fun showMeetList(meets: List<UserBinder>) {
        val meetsOfDay = ArrayList<UserBinder>()
        meets.forEach {
            // The day comes from the picker's selected date, or from the current time while the
            // header is unbound. Example: meets on the 3rd and 5th with the 5th selected keeps
            // only the 5th's.
            val targetTime =
                (calendarAdapter.currentHolder?.selectedTimeMillis
                    ?: System.currentTimeMillis())
            if (it.isOnDay(targetTime)) {
                meetsOfDay.add(it)
            }
        }

        Log.d(TAG, "showMeetList: meetsOfDay=$meetsOfDay")

        meetsAdapter.meets.clear()
        // Each meet is judged together with every meet of that day sharing its meetSessionKey,
        // itself included. Example: A1 and A2 with key k and B with key j give groups [A1, A2],
        // [A1, A2] and [B].
        meetsAdapter.meets.addAll(meetsOfDay.filter { meet1 ->
            val meets = ArrayList<UserBinder>()
            meetsOfDay.forEach { meet2 ->
                if (meet1.meetSessionKey == meet2.meetSessionKey) {
                    meets.add(meet2)
                }
            }

            BinderUtil.canRestartMeet(meet1, meets)
        })

        // allMeets receives the whole day's meets sorted by MeetsAdapter.comparator, or null when
        // the day has none. The restartable subset above goes to meets separately.
        if (meetsOfDay.isNotEmpty()) {
            val comparator = MeetsAdapter.comparator

            meetsAdapter
                .allMeets
                .submit(meetsOfDay.sortedWith(comparator))
        } else {
            meetsAdapter
                .allMeets
                .submit(null)
        }

        // Must come after meets is refilled, because isMeetListEmpty reads meetsAdapter's count.
        emptyAdapter.setShowEmpty(isMeetListEmpty)
    }

    private fun updateAddBtnVisibility() {
        // The button is shown only for an active board with timeline items. Its enabled state then
        // comes from isMeetEnabled, and otherwise it is removed from layout.
        val isActive = !BinderUtil.isInactiveBinder(projectViewModel.board)

        Log.d(TAG, "updateAddBtnVisibility: isActive=$isActive")

        if (projectViewModel.hasTimelineItems() && isActive) {
            addBtn.visibility = View.VISIBLE
            addBtn.isEnabled = viewModel.isMeetEnabled()
        } else {
            addBtn.visibility = View.GONE
        }
    }

    /**
     * The fragment is also passed to MeetsAdapter as its click listener, so row views route here
     * by id. Their tags carry the meet or action data, and a mismatched tag becomes null. Clicks
     * on menuButton are deliberately ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_add_meet -> {
                showCallOptionMenu(v)
            }
            R.id.tv_title -> {
                showMeetDetails(v.tag as? UserBinder)
            }
            R.id.menuButton -> {
            }

            R.id.libraryGroup,
            R.id.sessionGroup,
            R.id.acceptBtn -> {
                itemHelper.handleAction(v.tag as? EventViewHolder.ActionTag)
            }

            else -> {
                Log.w(TAG, "onClick: ")
            }
        }
    }

    /**
     * Always exactly one row. currentHolder is recorded on bind so the fragment can reach the
     * picker, and it stays null until the first bind.
     */
    inner class CalendarAdapter : RecyclerView.Adapter<CalendarAdapter.CalendarViewHolder>() {
        var currentHolder: CalendarViewHolder? = null
            private set

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarViewHolder {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_meets_calendar, parent, false)

            return CalendarViewHolder(view)
        }

        override fun onBindViewHolder(holder: CalendarViewHolder, position: Int) {
            currentHolder = holder
        }

        override fun getItemCount(): Int = 1

        inner class CalendarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val datePicker: DatePickerView = itemView.findViewById(R.id.date_picker)

            init {
                datePicker.setFragmentManager(childFragmentManager)

                datePicker.mListener = object : DatePickerView.CalendarPickerListener {
                    // Confirming a date refetches the monthly list. Its completion runs
                    // showMeetList, which filters by the newly selected day.
                    override fun onDateConfirmed() {
                        viewModel.startDate = datePicker.calendar
                        viewModel.refreshMonthlyMeetList()
                    }

                    override fun onVisibilityChanged(isVisible: Boolean) {
                        // Rebinding the empty row recomputes its icon margin for the picker's new
                        // expanded state.
                        emptyAdapter.notifyItemChanged(0)
                    }

                    override fun onMonthChanged(calendar: Calendar) {
                        // Stored so that later create and update refreshes reuse the month being
                        // viewed.
                        viewModel.endDate = calendar

                        viewModel.refreshMonthlyHighlightedMeets(calendar)
                    }
                }
            }

            val selectedTimeMillis: Long
                get() = datePicker.calendar.timeInMillis

            fun isExpanded(): Boolean = datePicker.isExpanded()

            fun refreshPicker() {
                datePicker.refresh()
            }

            // Collects one calendar entry per distinct day of the given meets
            fun setMeets(meets: List<UserBinder>) {
                val uniqueMeets = ArrayList<Calendar>()

                // Example: meets at 09:00 and 15:00 on one day plus one on the next day yield two
                // entries. The first meet seen for a day supplies its calendar.
                meets.forEach {
                    val calendar = it.toCalendar()
                    val sameDayMeet = uniqueMeets.firstOrNull { ii ->
                        DateFormatter.isSameDay(calendar.timeInMillis, ii.timeInMillis)
                    }

                    if (sameDayMeet == null) {
                        uniqueMeets.add(calendar)
                    }
                }

                datePicker.setMeets(uniqueMeets)
            }
        }
    }

    inner class EmptyAdapter : RecyclerView.Adapter<EmptyAdapter.EmptyViewHolder>() {
        /**
         * Either 0 or 1, so the placeholder row exists only while the day list is empty.
         */
        private var itemCount = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmptyViewHolder {
            val view =
                LayoutInflater.from(context)
                    .inflate(R.layout.item_meets_empty, parent, false)

            return EmptyViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: EmptyViewHolder,
            position: Int
        ) {
            holder.updateIconMargin()
        }

        override fun getItemCount(): Int = itemCount

        fun setShowEmpty(canShow: Boolean) {
            itemCount = if (canShow) 1 else 0

            // Called after every showMeetList, even when the count is unchanged.
            notifyDataSetChanged()
        }

        inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(
            itemView
        ) {
            private val icon: ImageView

            init {

                icon = itemView.findViewById(R.id.empty_icon)
            }

            fun updateIconMargin() {
                // Falls back to the collapsed case while the header is unbound. This gives a 44 dp
                // top margin under an expanded picker and 116 dp otherwise.
                val isExpanded = calendarAdapter.currentHolder?.isExpanded() ?: false

                if (isExpanded) {
                    icon.setMargins(
                        top = FragmentNavigator.dpToPx(requireContext(), 44f)
                    )
                } else {
                    icon.setMargins(
                        top = FragmentNavigator.dpToPx(requireContext(), 116f)
                    )
                }
            }
        }
    }
}
