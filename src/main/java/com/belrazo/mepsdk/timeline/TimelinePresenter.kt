package com.belrazo.mepsdk.timeline

import app.chatsearch.ChatFilter
import app.chatsearch.MeetActionView
import app.chatsearch.MeetTimelineView
import app.chatsearch.SearchResultBase
import app.chatsearch.TimelineFilterStore
import app.interactor.ResultCallback
import app.interactor.SearchRequestManager
import app.interactor.TeamInteractor
import app.interactor.UserMeetsInteractor
import com.belrazo.mepwl.R
import com.belrazo.util.Log
import core.AppContext

/**
 * The timeline's presenter. Its timeline mode: 100 all chats (searchable, newest
 * first), 150 by client team, 200 by client, 300 by owner, 400 by flow template, 500 by flow status;
 * each mode has its presenter (TimelinePresenter2 family) over one ChatDataProvider. The meetings
 * among the chats that have not ended are shown above them (showItems). The mode and the filter are
 * kept in the user's TimelineFilterStore.
 */
class TimelinePresenter(
    private val teamInteractor: TeamInteractor?,
    private val sortOrder: SortOrder,
    private val searchRequestManager: SearchRequestManager,
    private val meetsInteractor: UserMeetsInteractor?,
) : MeetTimelineView {

    private val provider = ChatDataProvider()
    private var view: MeetActionView? = null
    private var store: TimelineFilterStore? = null
    private var mode = 100
    private val filter = ChatFilter()
    private var modePresenter: TimelinePresenter2? = null
    private var visible = false
    private val meets = ArrayList<MeetItem>()

    private val listener = object : TimelineListener {
        override fun onModeDataUpdated(data: SearchResultBase, baseData: Boolean) {
            view?.onModeDataUpdated(data, baseData)
            publishMeets()
        }
    }

    override fun attachView(view: MeetActionView) {
        this.view = view
        // Before restoreFilterAndMode reads the user's mode there is none to show: the plain list of mode 100 would stay above
        // the saved mode's sections.
        if (store != null) {
            switchMode(mode)
        }
    }

    override fun detachView() {
        view = null
    }

    override fun cleanup() {
        modePresenter?.detachListener()
        modePresenter = null
        provider.stop()
        view = null
    }

    override fun restoreFilterAndMode(timelineFilterStore: TimelineFilterStore) {
        store = timelineFilterStore
        val saved = timelineFilterStore.loadFilterData()
        filter.isUnreadChecked = saved.isUnreadChecked
        filter.isClientChecked = saved.isClientChecked
        filter.isInternalChecked = saved.isInternalChecked
        filter.isDirectChecked = saved.isDirectChecked
        filter.isGroupChecked = saved.isGroupChecked
        filter.isFlowChecked = saved.isFlowChecked
        switchMode(timelineFilterStore.loadTimelineMode())
    }

    override fun getTimelineMode(): Int = mode

    override fun setTimelineMode(mode: Int) {
        store?.saveTimelineMode(mode)
        switchMode(mode)
    }

    private fun switchMode(newMode: Int) {
        Log.d(TAG, "switchMode: {} -> {}", mode, newMode)
        mode = newMode
        modePresenter?.detachListener()
        val presenter = when (newMode) {
            150 -> ClientGroupedChatsPresenter(listener, provider, AppContext.getString(R.string.home_non_client_group))
            200 -> MemberGroupedChatsPresenter(listener, provider, AppContext.getString(R.string.home_non_client))
            300 -> ByOwnerTimelinePresenter(listener, provider)
            400 -> FlowTimelinePresenter(listener, provider, AppContext.getString(R.string.home_instance_flow),
                AppContext.getString(R.string.home_non_flow))
            500 -> StatusTimelinePresenter(listener, provider, AppContext.getString(R.string.home_status_overdue),
                AppContext.getString(R.string.home_status_in_progress), AppContext.getString(R.string.home_status_completed),
                AppContext.getString(R.string.home_status_none))
            else -> SearchResultsPresenter(listener, provider)
        }
        presenter.applyFilter(filter)
        modePresenter = presenter
        if (view != null) {
            provider.setCallback(presenter)
        }
    }

    override fun setFilter(chatFilter: ChatFilter) {
        store?.saveFilterData(chatFilter)
        modePresenter?.applyFilter(chatFilter)
        // The mode presenters copy the flags they match by; keep them all here too, as the filter
        // screen opens on getFilter().
        filter.isUnreadChecked = chatFilter.isUnreadChecked
        filter.isClientChecked = chatFilter.isClientChecked
        filter.isInternalChecked = chatFilter.isInternalChecked
        filter.isDirectChecked = chatFilter.isDirectChecked
        filter.isGroupChecked = chatFilter.isGroupChecked
        filter.isFlowChecked = chatFilter.isFlowChecked
    }

    override fun getFilter(): ChatFilter = filter

    /** The search header's text: a keyword searches, an empty one ends the search. */
    override fun search(title: String?, enabled: Boolean) {
        provider.search(title ?: "")
    }

    /** More chats matching the keyword by name. */
    override fun searchMoreTitles() {
        provider.searchMoreTitles()
    }

    /** More chats matching the keyword by member. */
    override fun searchMoreMembers() {
        provider.searchMoreMembers()
    }

    /** The list was scrolled to its end: load the next page of chats. */
    override fun loadNextPage() {
        if (!provider.hasMore()) {
            view?.hideItems()
            return
        }
        provider.loadMore(object : ResultCallback<Void?> {
            override fun onCompleted(result: Void?) {
                view?.hideItems()
            }

            override fun onError(errorCode: Int, message: String?) {
                view?.hideItems()
            }
        })
    }

    override fun addTimelineEntry(chatItem: ChatItem?) {
        Log.d(TAG, "addTimelineEntry: {}", chatItem)
    }

    override fun removeTimelineItem(meetItem: MeetItem) {
        meets.remove(meetItem)
        val now = System.currentTimeMillis()
        view?.showItems(ArrayList(meets.filter { it.snoozedUntil <= now }))
    }

    override fun markItemRead(meetItem: MeetItem) {
        Log.d(TAG, "markItemRead: {}", meetItem)
    }

    override fun showItemDetails(meetItem: MeetItem) {
        Log.d(TAG, "showItemDetails: {}", meetItem)
    }

    /** Snoozes the meeting until time. */
    override fun snoozeItem(meetItem: MeetItem, time: Long) {
        meetItem.snoozedUntil = time
        publishMeets()
    }

    /** Clears the meeting's snooze. */
    override fun unsnoozeItem(meetItem: MeetItem) {
        meetItem.snoozedUntil = 0L
        publishMeets()
    }

    override fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    private fun publishMeets() {
        val now = System.currentTimeMillis()
        val current = provider.chatWrappers.filter { it.binder.isMeet && !it.binder.isMeetEnded }
        val kept = meets.associateBy { it.getMeetId() }
        meets.clear()
        for (chat in current) {
            meets += kept[chat.binderId] ?: MeetItem(chat.binder)
        }
        view?.showItems(ArrayList(meets.filter { it.snoozedUntil <= now }))
    }

    companion object {
        private const val TAG = "TimelinePresenter"
    }
}
