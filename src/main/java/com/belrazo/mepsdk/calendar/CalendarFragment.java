/*
 * Shows a horizontal date strip (CalendarView) above a RecyclerView of meet slots with sticky date
 * headers, and keeps the two in step. A ScheduleListPresenter created in onCreate drives the
 * screen through the ScheduleView callbacks, which fill the strip, replace or merge list items,
 * then re-sort and refresh the headers. Two flags record which view the user touched last: an idle
 * list selects a date and scrolls the strip, and a selected strip cell scrolls the list, with the
 * flags stopping each scroll from feeding back. Row clicks and action buttons go through onClick
 * to open, start, join, restart or invite; a callback registered on the SDK delegate takes
 * precedence over the built-in handling. Regaining network availability asks the presenter to
 * reload.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.graphics.Color;
import app.workspace.MepCoreManager;

import app.interactor.Callback;

import call.CallConnection;

import base.BaseFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import agenda.DateTextBinder;
import agenda.DayViewHolder;
import agenda.ScheduleAdapter;
import agenda.ScheduleListPresenter;
import agenda.ScheduleListPresenterImpl;
import agenda.ScheduleView;

import app.call.util.MeetUtil;
import app.color.ThemeColors;
import app.core.UserModel;
import app.interactor.ResultCallback;
import app.meet.MeetInfo;
import app.model2.BoardUser;
import app.model2.Document3;
import app.model2.UserBinder;
import app.res.AppRegistry;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.Placeholders;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.BinderNavigator;
import app.util2.BinderUtil;
import app.util2.DateUtils2;

import contact.DateSlot;
import contact.MeetSlot;

import livechat.MepClientDelegate;

import core.AppContext;

import parcel.ParcelUtil;

import dialog.AlertDialogBuilder;

import decoration.StickyHeaderDecoration;

import header.HeaderProvider;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.util.Log;

import invite.InviteRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The fragment is its own presenter view, click listener and CalendarView callback target; the
 * ScheduleAdapter and each strip cell get it, or a method of it, as their handler.
 */
public class CalendarFragment extends BaseFragment implements ScheduleView, View.OnClickListener, CalendarView.ViewHolderInterface, CalendarView.CalendarListener {
    private static final String TAG = "CalendarFragment";
    private ScheduleAdapter adapter;
    /**
     * Registered on the adapter in initViews so item inserts, removals and full changes recompute
     * the empty view.
     */
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    private CalendarView calendarView;
    private View emptyView;
    private PopupWindow popupWindow;
    private ScheduleListPresenter presenter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private StickyHeaderDecoration stickyDecoration;
    /**
     * Kept so onDestroy removes the listener from the same manager instance it was added to in
     * onCreate.
     */
    private MepCoreManager meetStateManager;
    /**
     * One-shot guard for the scroll to the selected date. The global layout listener is removed
     * after its first run, and this flag keeps that run to one scroll. addCalendarDays
     * clears it whenever a new set of dates arrives.
     */
    private boolean pendingScrollToDate = false;
    /**
     * Same guard for the list. It is set after the first scroll and cleared by showMeetPage.
     */
    private boolean pendingScrollToListDate = false;
    /**
     * calendarUserScrolling and listUserScrolling are set as a pair: touching the list sets only
     * the list flag, and touching the strip or tapping a cell sets only the calendar flag.
     * onItemSelected and onHeaderSelected act only for the flagged view, so a programmatic scroll
     * of the other view does not start a second round of syncing.
     */
    private boolean calendarUserScrolling = false;
    private boolean listUserScrolling = false;
    /**
     * columnCount, itemWidth and itemHeight cache layout metrics; 0 means not yet computed, so a 0
     * result (for example, a strip not yet laid out) is computed again on the next call.
     */
    private int columnCount = 0;
    private int itemWidth = 0;
    private int itemHeight = 0;
    /**
     * -1 matches no adapter position, so the first idle scroll after showMeetPage resets it always
     * reports a header.
     */
    private int lastHeaderPosition = -1;
    private final MepCoreManager.AvailabilityListener networkStateListener = new MepCoreManager.AvailabilityListener() {
        @Override
        public void onAvailabilityChanged(boolean connected) {
            Log.d(CalendarFragment.TAG, "onNetworkStateChanged connected={}", connected);
            // Reloads only on a transition to connected, and only when the presenter is not
            // already loading, so a reconnect during a load does not start a second one.
            if (connected && CalendarFragment.this.presenter != null && !CalendarFragment.this.presenter.isLoading()) {
                Log.d(CalendarFragment.TAG, "onNetworkStateChanged loadFirstPage isMeetStateUpToDate()={}", Boolean.valueOf(CalendarFragment.this.presenter.isLoading()));
                CalendarFragment.this.presenter.onSelectionChanged();
            }
        }
    };

    /**
     * Dispatches on tag.type: 0 start, 1 join, 2 pop to root, 3 add the binder through the
     * presenter, 4 restart. For 0, 1 and 4 a join listener from the delegate, if present, receives
     * a MeetInfo and replaces the built-in flow. A null tag or any other type does nothing.
     */
    private void handleMeetButtonClick(EventViewHolder.ActionTag tag) {
        if (tag == null) {
            return;
        }
        switch (tag.type) {
            case 0:
                UserBinder meet = tag.binder;
                Callback<CallConnection> listener = ((MepClientDelegate) AppRegistry.getDelegate()).getJoinMeetListener();
                if (listener != null) {
                    Log.i(TAG, "Click start button: notify callback");
                    listener.onResult(null, new MeetInfo(meet));
                } else if (!MeetUtil.confirmEarlyJoin(meet, getHostActivity(), (dialog, which) -> this.startMeetConfirmed(tag, dialog, which))) {
                    startMeet(meet, false);
                }
                break;
            case 1:
                UserBinder joinedMeet = tag.binder;
                Callback<CallConnection> joinListener = ((MepClientDelegate) AppRegistry.getDelegate()).getJoinMeetListener();
                if (joinListener != null) {
                    Log.i(TAG, "Click join button: notify callback");
                    joinListener.onResult(null, new MeetInfo(joinedMeet));
                } else if (joinedMeet.getVendorServiceType() == 1) {
                    Log.d(TAG, "joinMeet: join zoom meeting");
                    FragmentNavigator.openZoomUrl(requireContext(), joinedMeet.getVendorJoinMeetUrl(), true);
                } else {
                    joinMeet(joinedMeet);
                }
                break;
            case 2:
                FragmentNavigator.popToRoot();
                break;
            case 3:
                if (this.presenter != null) {
                    this.presenter.addUser(tag.binder);
                }
                break;
            case 4:
                UserBinder restartedMeet = tag.binder;
                Callback<CallConnection> restartListener = ((MepClientDelegate) AppRegistry.getDelegate()).getJoinMeetListener();
                if (restartListener != null) {
                    Log.i(TAG, "Click start button: notify callback");
                    restartListener.onResult(null, new MeetInfo(restartedMeet));
                } else {
                    // The true flag travels through startMeetInternal to presenter.setUserSelected
                    // as the restart marker.
                    startMeet(restartedMeet, true);
                }
                break;
        }
    }

    /**
     * Resources need an attached fragment, so before isAdded() this returns 0 and leaves the cache
     * empty for a later call.
     */
    private int getItemHeight() {
        if (this.itemHeight == 0 && isAdded()) {
            this.itemHeight = getResources().getDimensionPixelSize(Placeholders.itemHeight);
        }
        return this.itemHeight;
    }

    /**
     * Divides the strip width evenly across the columns. For example, a width of 1080 px with 7
     * columns gives cells 154 px wide. With 0 columns each cell takes the whole width. The value
     * is cached on first use, so later width changes do not resize new cells.
     */
    private int getItemWidth() {
        if (this.itemWidth == 0 && isAdded()) {
            int width = this.calendarView.getWidth();
            if (getColumnCount() != 0) {
                this.itemWidth = width / getColumnCount();
            } else {
                this.itemWidth = width;
            }
        }
        return this.itemWidth;
    }

    /**
     * Column count is the strip width divided by the item-width dimension, rounded down. For
     * example, 1080 / 150 gives 7. A strip narrower than one item gives 0.
     */
    private int getColumnCount() {
        if (this.columnCount == 0 && isAdded()) {
            this.columnCount = this.calendarView.getWidth() / getResources().getDimensionPixelSize(Placeholders.itemWidth);
        }
        return this.columnCount;
    }

    /**
     * For vendor type 1 an invitation carrying the join URL is first sent to the meet's original
     * board, then the start URL is opened. Every other meet goes to the presenter.
     */
    private void startMeet(UserBinder meet, boolean restart) {
        if (meet.getVendorServiceType() == 1) {
            Log.d(TAG, "handleStartMeet: start zoom meeting");
            MeetUtil.sendZoomInvitationToWorkspace(requireContext(), meet.getMeetOriginalBoardId(), meet.getVendorJoinMeetUrl(), null);
            FragmentNavigator.openZoomUrl(requireContext(), meet.getVendorStartMeetUrl(), false);
            return;
        }
        startMeetInternal(meet, restart);
    }

    /**
     * Must run after setContentView, because every findView here depends on the inflated layout.
     * It ends by attaching the presenter, so the presenter's callbacks find views that already
     * exist.
     */
    private void initViews() {
        this.calendarView = findView(ViewIds2.calendarView);
        Log.d(TAG, "initViews: mCalendarView={}, this={}", this.calendarView, this);
        this.calendarView.setViewHolderInterface(this);
        this.calendarView.setListener(this);
        this.emptyView = findView(ViewIds2.emptyView);
        this.recyclerView = findView(ViewIds2.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getHostActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        // Any touch reaching the list marks it as the driving view. Returning false never steals
        // the gesture from the list.
        this.recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                CalendarFragment.this.listUserScrolling = true;
                CalendarFragment.this.calendarUserScrolling = false;
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        // Both listeners are kept: this one is added to the listener list, and the one below is
        // installed through the setter. Both see the idle state, one rebinding every row and the
        // other syncing the header date.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // On reaching idle, every row is rebound once scrolling ends.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && CalendarFragment.this.adapter != null) {
                    CalendarFragment.this.adapter.notifyDataSetChanged();
                }
            }
        });
        this.adapter = new ScheduleAdapter(getHostActivity(), this);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (!(layoutManager instanceof LinearLayoutManager)) {
                    return;
                }
                // Only a change in the first visible position is reported. For example, with last
                // = 3 and row 5 on top, onHeaderSelected(5) runs; a later idle with 5 still on top
                // does nothing.
                int first = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
                if (first != CalendarFragment.this.lastHeaderPosition) {
                    CalendarFragment.this.lastHeaderPosition = first;
                    CalendarFragment.this.onHeaderSelected(CalendarFragment.this.lastHeaderPosition);
                }
            }
        });
        // Only full changes, inserts and removals are overridden. Range changes and moves do not
        // reach updateEmptyView.
        this.adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                CalendarFragment.this.updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                CalendarFragment.this.updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                CalendarFragment.this.updateEmptyView();
            }
        };
        this.adapter.registerAdapterDataObserver(this.adapterDataObserver);
        this.swipeRefreshLayout = findView(ViewIds2.swipeRefreshLayout);
        this.swipeRefreshLayout.setOnRefreshListener(() -> {
            reloadMeets();
        });
        // Uses the theme's refresh color, or black when the theme does not supply one.
        this.swipeRefreshLayout.setColorSchemeColors(ThemeColors.getThemeColor(requireContext(), app.res.ColorRes.refreshColor, Color.BLACK));
        ScheduleListPresenter scheduleListPresenter = this.presenter;
        if (scheduleListPresenter != null) {
            scheduleListPresenter.attachView(this);
        }
    }

    /**
     * A null meet is ignored. While already in a meet only the status dialog shows. Otherwise the
     * meet is shared to chat, then a binder call is tried, then the call flag picks
     * startOrJoinCall, and any other meet joins by session key. The loading indicator is hidden on
     * both success and error.
     */
    private void joinMeet(UserBinder meet) {
        if (meet != null) {
            if (MeetManager.isInMeet()) {
                MeetUtil.showMeetStatusDialog(true);
                return;
            }
            MeetUtil.shareMeetToChat(meet);
            if (BinderNavigator.openBinderCallIfEligible(meet, getContext())) {
                return;
            }
            if (meet.isCallFlagOn()) {
                startOrJoinCall(meet);
            } else {
                MepClientInternal.joinMeet(requireContext(), meet.getMeetSessionKey(), null, true, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        CalendarFragment.this.hideLoading();
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        CalendarFragment.this.hideLoading();
                        MepClientInternal.showErrorDialog(CalendarFragment.this.requireContext(), errCode);
                    }
                });
            }
        }
    }

    /**
     * A system phone call in progress blocks the action with an alert. Otherwise the meet goes to
     * presenter.removeUser.
     */
    private void startOrJoinCall(UserBinder meet) {
        if (AndroidUtils.isPhoneInUse(AppContext.getContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.show(AppContext.getContext(), AppContext.getString(StringRes.phoneCallInProgress), null);
        } else {
            this.presenter.removeUser(meet);
        }
    }

    /**
     * The dialog and button arguments are ignored; a confirmed start is never a restart.
     */
    private void startMeetConfirmed(EventViewHolder.ActionTag tag, DialogInterface dialog, int which) {
        startMeet(tag.binder, false);
    }

    /**
     * Claims the strip as the driving view before scrolling, so the resulting onItemSelected
     * passes its check while the list's header callback stays inactive.
     */
    private void scrollCalendarToPosition(View view, int position) {
        if (this.calendarView != null) {
            this.listUserScrolling = false;
            this.calendarUserScrolling = true;
            this.calendarView.scrollToPosition(position);
        }
    }

    /**
     * Swipe-to-refresh reloads the selected month (the strip's first slot is the day before it).
     */
    private void reloadMeets() {
        if (this.presenter != null) {
            this.presenter.setLoading(false);
            this.presenter.refresh();
        }
    }

    /**
     * Runs its scroll at most once per set of strip data; addCalendarDays clears the flag again.
     */
    private void scrollToSelectedDate() {
        if (!this.pendingScrollToDate) {
            scrollCalendarTo(this.presenter.getMeetDate());
            this.pendingScrollToDate = true;
        }
    }

    /**
     * Appends columnCount - 1 placeholder slots to the caller's list. For example, 7 columns add 6
     * slots, and 0 or 1 column adds none. The order matters: set the data, clear the guard, then
     * scroll on the next layout pass once the new cells exist.
     */
    private void addCalendarDays(List<DateSlot> datas) {
        for (int i = 0; i < getColumnCount() - 1; i++) {
            datas.add(new DateSlot(true));
        }
        this.calendarView.setDatas(datas);
        this.pendingScrollToDate = false;
        this.calendarView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                CalendarFragment.this.calendarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollToSelectedDate();
            }
        });
    }

    /**
     * List counterpart of scrollToSelectedDate: one scroll per showMeetPage.
     */
    private void scrollListToSelectedDate() {
        if (!this.pendingScrollToListDate) {
            scrollListTo(this.presenter.getMeetDate());
            this.pendingScrollToListDate = true;
        }
    }

    /**
     * Opens the URL of the meet's record resource. A missing tag, binder, resource or an empty URL
     * makes it do nothing.
     */
    private void copyMeetId(EventViewHolder.ActionTag tag) {
        Document3 recordResource;
        if (tag == null || tag.binder == null || (recordResource = tag.binder.getMeetRecordResource()) == null) {
            return;
        }
        String url = recordResource.getUrl();
        if (!TextUtils.isEmpty(url)) {
            FragmentNavigator.openFile(AppContext.getContext(), url);
        }
    }

    /**
     * The strip scrolls only when both the presenter and the strip exist.
     */
    private void scrollCalendarTo(Date date) {
        if (this.presenter != null && this.calendarView != null) {
            this.calendarView.scrollToDate(date);
        }
    }

    /**
     * A position outside the adapter range, such as a negative "not found" result, is ignored.
     * Offset 0 pins the matched row to the top. The cast relies on the LinearLayoutManager set in
     * initViews.
     */
    private void scrollListTo(Date date) {
        if (this.adapter != null && this.presenter != null) {
            int index = this.adapter.findPositionForDate(date);
            if (index < 0 || index >= this.adapter.getItemCount()) {
                return;
            }
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(index, 0);
        }
    }

    /**
     * With no presenter, the start request is dropped.
     */
    private void startMeetInternal(UserBinder meet, boolean isRestart) {
        if (this.presenter != null) {
            this.presenter.setUserSelected(meet, isRestart);
        }
    }

    // Shows the empty view only when the list has no items and the feature flags allow it
    private void updateEmptyView() {
        if (this.emptyView != null && this.adapter != null) {
            boolean empty = this.adapter.hasNoEvents();
            this.emptyView.setVisibility(empty && (MepCoreManager.getInstance().getFeatures().isMeetEnabled() || MepCoreManager.getInstance().getFeatures().isScheduleEnabled()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Users are processed in order, and the method returns at the first one whose sort time is
     * after the presenter's meet start millis, before the refresh steps below. Each removed event
     * returns a date string, and a non-empty one is unmarked on the strip. The list then gets
     * today's entry, is re-sorted and scrolls to the selected date.
     */
    @Override
    public void showSelectedUsers(List<UserBinder> users) {
        String date;
        for (UserBinder user : users) {
            long meetTime = BinderUtil.getMeetSortTime(user);
            if (meetTime > this.presenter.getMeetStartMillis()) {
                return;
            }
            if (this.adapter != null) {
                date = this.adapter.removeEvent(user, false);
            } else {
                date = null;
            }
            if (date != null && date.length() > 0 && this.calendarView != null) {
                this.calendarView.markDate(date, false);
            }
        }
        if (this.adapter != null) {
            this.adapter.ensureTodayEntry();
            this.adapter.sortItems();
            scrollListTo(getSelectedDate());
        }
        if (this.calendarView != null) {
            this.calendarView.refreshDates();
        }
        if (this.stickyDecoration != null) {
            this.stickyDecoration.refresh();
        }
    }

    /**
     * The page id is stored as the strip's tag. Adding the days is posted to the view's queue, so
     * column padding is computed after this call returns.
     */
    @Override
    public void showContactPage(List<DateSlot> datas, int pageId) {
        Log.d(TAG, "setCalendarListItems listDays = " + datas.size() + " / position = " + pageId);
        this.calendarView.setTag(pageId);
        this.calendarView.post(() -> {
            addCalendarDays(datas);
        });
    }

    /**
     * Shows a non-cancelable error alert whose only button is OK.
     */
    @Override
    public void onRefreshDone() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        builder.setTitle(StringRes.errorTitle).setMessage(StringRes.errorMessage).setPositiveButton(StringRes.okButton, null).setCancelable(false);
        builder.show();
    }

    /**
     * Falls back to the current time when there is no presenter.
     */
    public Date getSelectedDate() {
        return this.presenter != null ? this.presenter.getMeetDate() : new Date();
    }

    /**
     * Replaces the list with a new page. It resets the header tracking and the refresh spinner,
     * removes the previous sticky decoration before adding a new one so only one set of headers is
     * drawn, then sets and sorts the items and schedules one scroll to the selected date after
     * layout.
     */
    @Override
    public void showMeetPage(List<MeetSlot> users, int pageId) {
        this.lastHeaderPosition = -1;
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setRefreshing(false);
        }
        if (this.stickyDecoration != null) {
            this.recyclerView.removeItemDecoration(this.stickyDecoration);
        }
        this.stickyDecoration = StickyHeaderDecoration.Builder.create(new HeaderProvider() {
            @Override
            public String getHeaderName(int position) {
                // Positions outside the adapter get no header name, which also covers -1.
                if (CalendarFragment.this.adapter.getItemCount() <= position || position < 0) {
                    return null;
                }
                return CalendarFragment.this.adapter.getItem(position).getLabel();
            }

            @Override
            public View getHeaderView(int position) {
                View header = null;
                if (CalendarFragment.this.adapter.getItemCount() > position && position >= 0) {
                    int width = CalendarFragment.this.recyclerView.getWidth();
                    // A fresh header view is inflated for each request and bound at the list's
                    // current width.
                    header = CalendarFragment.this.getHostActivity().getLayoutInflater().inflate(LayoutRes.stickyHeaderLayout, null, false);
                    new DateTextBinder(CalendarFragment.this.getHostActivity()).bindDate(header, CalendarFragment.this.adapter.getItem(position), width);
                }
                return header;
            }
        }).setHeaderHeight(FragmentNavigator.dpToPx(getHostActivity(), 30.0f)).setHeaderBackground(ThemeColors.getThemeColor(requireContext(), app.res.ColorRes.dividerColor, 0)).build();
        this.recyclerView.addItemDecoration(this.stickyDecoration);
        this.adapter.setItems(users);
        // Sorting before the layout listener runs means findPositionForDate searches the sorted
        // order.
        this.adapter.sortItems();
        this.recyclerView.setTag(pageId);
        this.pendingScrollToListDate = false;
        this.recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                CalendarFragment.this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollListToSelectedDate();
            }
        });
    }

    @Override
    public void showInvitee(InviteRequest request) {
    }

    /**
     * Merges added meets into the strip and list, returning at the first user whose sort time is
     * after the meet start millis. Each time is formatted and parsed back, and strip slots are
     * matched by comparing formatted strings, so two times that format the same count as one date.
     * A match is marked selected; otherwise a new selected slot is added. A slot is added to the
     * list without a duplicate check.
     */
    @Override
    public void showInvitees(List<UserBinder> users) {
        DateSlot dateSelected;
        Log.d(TAG, "notifyItemsAdded: mCalendarView={}, this={}", this.calendarView, this);
        for (UserBinder user : users) {
            long meetTime = BinderUtil.getMeetSortTime(user);
            if (meetTime > this.presenter.getMeetStartMillis()) {
                return;
            }
            String dateStr = DateUtils2.formatDate(meetTime);
            Date dateTime = DateUtils2.parseDate(dateStr);
            boolean found = false;
            if (this.calendarView != null) {
                List<DateSlot> dataList = this.calendarView.getDataList();
                if (dataList != null) {
                    int i = 0;
                    while (true) {
                        if (i >= dataList.size()) {
                            break;
                        }
                        DateSlot item = dataList.get(i);
                        // Slots with a null date, such as the placeholder padding, never match.
                        if (item.getDate() == null || !TextUtils.equals(DateUtils2.formatDate(item.getDate().getTime()), DateUtils2.formatDate(dateTime.getTime()))) {
                            i++;
                        } else {
                            dateSelected = item;
                            dateSelected.setSelected(true);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    dateSelected = new DateSlot(dateTime, true);
                    this.calendarView.addDate(dateSelected, false);
                }
            }
            if (this.adapter != null) {
                this.adapter.addItem(new MeetSlot(dateTime, dateStr, user), false);
            }
        }
        if (this.calendarView != null) {
            this.calendarView.refresh();
        }
        if (this.adapter != null) {
            this.adapter.ensureTodayEntry();
            this.adapter.sortItems();
        }
        if (this.stickyDecoration != null) {
            this.stickyDecoration.refresh();
        }
    }

    /**
     * New strip slots are inserted at the page id; the list is left untouched.
     */
    @Override
    public void showMemberPage(List<DateSlot> datas, int pageId) {
        if (this.calendarView != null) {
            this.calendarView.insertDatas(datas, pageId);
        }
    }

    /**
     * Acts only when the list is the driving view, so a strip-driven list scroll does not move the
     * strip back. A null slot is ignored; otherwise the strip scrolls to that row's date and the
     * presenter stores it.
     */
    public void onHeaderSelected(int position) {
        if (this.presenter != null && this.listUserScrolling) {
            Log.d(TAG, "onHeaderSelect position = " + position);
            if (this.adapter == null) {
                return;
            }
            MeetSlot slot = this.adapter.getItem(position);
            if (slot == null) {
                return;
            }
            Date selectedDate = slot.getDate();
            scrollCalendarTo(selectedDate);
            this.presenter.setMeetDate(selectedDate);
        }
    }

    /**
     * A view-meet listener from the delegate takes precedence. Otherwise meet details open for a
     * result, flagged with whether the adapter lists the meet for restart; the result comes back
     * through onActivityResult.
     */
    public void onMeetItemClick(UserBinder meet) {
        Callback<CallConnection> listener = ((MepClientDelegate) AppRegistry.getDelegate()).getViewMeetListener();
        if (listener != null) {
            Log.i(TAG, "Click meet item: notify callback");
            listener.onResult(null, new MeetInfo(meet));
            return;
        }
        MeetUtil.openMeetDetailsForResult(getHostActivity(), this, meet, this.adapter.isInRestartList(meet));
    }

    /**
     * Keeps today's entry present even when the presenter reports no data, then rebinds every row
     * and refreshes the headers.
     */
    @Override
    public void onNoData() {
        if (this.adapter != null) {
            this.adapter.ensureTodayEntry();
            this.adapter.notifyDataSetChanged();
        }
        if (this.stickyDecoration != null) {
            this.stickyDecoration.refresh();
        }
    }

    /**
     * The tab title is set only when the host is MainActivity; other hosts ignore it.
     */
    @Override
    public void showTitle(String title) {
        if (getHostActivity() instanceof MainActivity) {
            ((MainActivity)getHostActivity()).setTabTitle(title, CalendarFragment.class);
        }
    }

    /**
     * Only stops the refresh spinner.
     */
    @Override
    public void hideEmptyState() {
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Routes to the same handling as tapping a meet row.
     */
    @Override
    public void removeInvitee(UserBinder binder) {
        onMeetItemClick(binder);
    }

    /**
     * Inserts a page of slots at the given position, then rebinds every row rather than notifying
     * the inserted range.
     */
    @Override
    public void showMeetList(List<MeetSlot> datas, int position) {
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setRefreshing(false);
        }
        if (this.adapter != null) {
            this.adapter.insertItems(datas, position);
            this.adapter.notifyDataSetChanged();
        }
        if (this.stickyDecoration != null) {
            this.stickyDecoration.refresh();
        }
    }

    /**
     * The message text is not used; it navigates to the live meet screen with an empty bundle.
     */
    @Override
    public void showMessage(String msg) {
        Navigator.navigateToLiveMeet(getContext(), new Bundle());
    }

    /**
     * setContentView has to come before initViews, which looks up views in that layout.
     */
    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        super.setContentView(LayoutRes.calendarLayout);
        Log.d(TAG, "onCreateViewLazy()");
        initViews();
    }

    /**
     * Acts only when the strip is the driving view. Placeholder slots have a null date and are
     * ignored. A real date scrolls the list and is stored in the presenter.
     */
    @Override
    public void onItemSelected(int position) {
        Date date;
        if (this.presenter != null && this.calendarUserScrolling) {
            Log.d(TAG, "onItemSelect position = " + position);
            DateSlot slot = this.calendarView.getDataList().get(position);
            if (slot == null || (date = slot.getDate()) == null) {
                return;
            }
            scrollListTo(date);
            this.presenter.setMeetDate(date);
        }
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getHostActivity()).inflate(LayoutRes.eventItemLayout, parent, false);
        // Every cell gets the lazily computed size, and its click handler scrolls the strip to
        // that cell's position.
        return new CalendarItemViewHolder(getHostActivity(), view, getItemWidth(), getItemHeight(), (v, position) -> this.scrollCalendarToPosition(v, position));
    }

    @Override
    public void showLoading() {
        ProgressHelper.show(getHostActivity(), AppContext.getString(StringRes.loadingMessage));
    }

    /**
     * Reconciles changed meets, processing every user rather than stopping early. The adapter
     * reschedules each event and the old date is unmarked. Meets at or before the meet start
     * millis get their strip date selected or added. Later meets are removed from the list, and
     * earlier ones are added only if the adapter lacks them, which avoids duplicates.
     */
    @Override
    public void showUsers(List<UserBinder> users) {
        DateSlot dateSelected;
        if (users != null) {
            for (UserBinder user : users) {
                long meetTime = BinderUtil.getMeetSortTime(user);
                String dateStr = DateUtils2.formatDate(meetTime);
                Date dateTime = DateUtils2.parseDate(dateStr);
                String date = null;
                if (this.adapter != null) {
                    date = this.adapter.rescheduleEvent(user, false);
                }
                if (date != null && date.length() > 0 && this.calendarView != null) {
                    this.calendarView.markDate(date, false);
                }
                boolean found = false;
                if (this.calendarView != null && meetTime <= this.presenter.getMeetStartMillis()) {
                    List<DateSlot> dataList = this.calendarView.getDataList();
                    if (dataList != null) {
                        int i = 0;
                        while (true) {
                            if (i >= dataList.size()) {
                                break;
                            }
                            DateSlot item = dataList.get(i);
                            if (item.getDate() == null || !TextUtils.equals(DateUtils2.formatDate(item.getDate().getTime()), DateUtils2.formatDate(dateTime.getTime()))) {
                                i++;
                            } else {
                                item.setSelected(true);
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        dateSelected = new DateSlot(dateTime, true);
                        this.calendarView.addDate(dateSelected, false);
                    }
                }
                // This comparison and the branch below use the adapter without the null check used
                // above.
                if (meetTime > this.presenter.getMeetStartMillis()) {
                    this.adapter.removeEvent(user, false);
                } else if (!this.adapter.containsEvent(user)) {
                    this.adapter.addItem(new MeetSlot(dateTime, dateStr, user), false);
                }
            }
        }
        if (this.calendarView != null) {
            this.calendarView.refreshDates();
        }
        if (this.adapter != null) {
            this.adapter.ensureTodayEntry();
            this.adapter.sortItems();
        }
        if (this.stickyDecoration != null) {
            this.stickyDecoration.refresh();
        }
    }

    /**
     * Opens an audio call for the meet, passing its host as the peer user under "call_peer_user".
     */
    @Override
    public void addInvitee(UserBinder binder) {
        if (binder != null) {
            Bundle extras = new Bundle();
            extras.putParcelable("call_peer_user", new UserModel(binder.getHost()));
            Navigator.navigateToAudioCall(getContext(), new MeetInfo(binder), extras);
        }
    }

    /**
     * Moves both views without touching the driver flags.
     */
    @Override
    public void showDate(Date date) {
        scrollCalendarTo(date);
        scrollListTo(date);
    }

    /**
     * Only results for request code 133 are handled. On Activity.RESULT_OK
     * data is read without a null check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 133) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            Bundle args = data.getExtras();
            // The join flag chooses between joining at once and handing the meet back to the
            // presenter with its restart flag.
            boolean joinMeeting = data.getBooleanExtra("join_meer_flag", false);
            if (this.presenter != null) {
                UserBinderVO meetVO = ParcelUtil.unwrap(args.getParcelable("arg_meet_from_calendar"));
                if (meetVO != null) {
                    if (joinMeeting) {
                        joinMeet(meetVO.toUserBinder());
                    } else {
                        boolean isRestart = data.getBooleanExtra("start_meet_is_restart_flag", false);
                        this.presenter.setUserSelected(meetVO.toUserBinder(), isRestart);
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
    }

    /**
     * Dispatches on view id, and each id expects a different tag type: meet rows and the invite
     * button carry a UserBinder, while the action button and both copy views carry an ActionTag.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (ViewIds2.meetItem == id) {
            UserBinder meet = (UserBinder) v.getTag();
            // A meet opens its details, board type 500 opens the scheduled workspace screen, type
            // 100 opens the chat, and any other type does nothing.
            if (meet.isMeet()) {
                onMeetItemClick(meet);
                return;
            } else if (meet.isBoardType500()) {
                startActivity(ScheduledWorkspaceDetailsActivity.createIntent(getHostActivity(), meet));
                return;
            } else {
                if (meet.isBoardType100()) {
                    new OpenChat(getHostActivity(), null).openChat(meet);
                    return;
                }
                return;
            }
        }
        if (ViewIds2.actionButton == id) {
            EventViewHolder.ActionTag tag = (EventViewHolder.ActionTag) v.getTag();
            handleMeetButtonClick(tag);
            return;
        }
        if (ViewIds2.copyMeetIdIcon == id || ViewIds2.copyMeetIdText == id) {
            EventViewHolder.ActionTag tag = (EventViewHolder.ActionTag) v.getTag();
            copyMeetId(tag);
            return;
        }
        // The invite uses the board user's email when it has one, else the display name. With no
        // board user, an empty request is still sent to the presenter.
        if (ViewIds2.inviteButton == id) {
            UserBinder binder = (UserBinder) v.getTag();
            InviteRequest request = new InviteRequest();
            BoardUser boardUser = binder.getInnerBoard().getBoardUser();
            if (boardUser != null) {
                if (!TextUtils.isEmpty(boardUser.getEmail())) {
                    List<String> emails = new ArrayList<>();
                    emails.add(boardUser.getEmail());
                    request.setEmails(emails);
                } else {
                    List<String> names = new ArrayList<>();
                    names.add(boardUser.getDisplayName());
                    request.setNames(names);
                }
            }
            if (this.presenter != null) {
                this.presenter.updateMeet(binder, request);
            }
        }
    }

    /**
     * The presenter exists before any view is created, so initViews can attach to it. The
     * availability listener added here is removed in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() : savedInstanceState:" + savedInstanceState);
        this.presenter = new ScheduleListPresenterImpl();
        this.presenter.init(null);
        this.meetStateManager = MepCoreManager.getInstance();
        this.meetStateManager.addAvailabilityListener(this.networkStateListener);
    }

    /**
     * Tears down the presenter, dismisses any progress dialog and unregisters the availability
     * listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        if (this.presenter != null) {
            this.presenter.onDestroy();
        }
        ProgressHelper.dismiss(getHostActivity());
        this.meetStateManager.removeAvailabilityListener(this.networkStateListener);
    }

    /**
     * The presenter drops its view before the base class destroys the view hierarchy.
     */
    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        if (this.presenter != null) {
            this.presenter.onDestroyView();
        }
        this.popupWindow = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    /**
     * Pausing asks the presenter to refresh, and resuming asks it to load more.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        if (this.presenter != null) {
            this.presenter.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        if (this.presenter != null) {
            this.presenter.loadMore();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * A touch on the strip makes it the driving view, turning off list-driven syncing.
     */
    @Override
    public void onTouch(View v, MotionEvent event) {
        this.listUserScrolling = false;
        this.calendarUserScrolling = true;
    }

    /**
     * Once visible, it asks the presenter for the title and makes sure today's entry is in the
     * list.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (this.presenter != null) {
                this.presenter.getTitle();
            }
            onNoData();
        }
    }
}
