/*
 * Shows a timeline list built from one ConcatAdapter whose section adapters are added and removed
 * as data arrives. A presenter held as MeetTimelineView does the loading: the fragment sends it
 * user actions from the rows, the search header, the filter screen and the mode menu, and it calls
 * back through MeetActionView methods such as onModeDataUpdated, showItems and showProgress. A
 * main-looper Handler debounces typed search text by 500 ms and also carries the delayed query
 * clear after a chat is opened, so clearing its messages cancels both. Pause/resume, hidden state
 * and the user-visible hint are combined in a FlagGate whose result is passed to the presenter on
 * each change. onCreate builds the adapters, onViewCreated attaches the presenter and restores
 * filter and mode, and getTitleView builds the mode title view on first use.
 */
package com.belrazo.mepsdk.timeline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chatsearch.ChatFilter;
import app.chatsearch.ChatGroup;
import app.chatsearch.ChatSearchResult;
import app.chatsearch.ChatSelectionListener;
import app.chatsearch.ChatListener;
import app.chatsearch.FilterContract;
import app.chatsearch.GroupedSearchResult;
import app.chatsearch.MeetActionView;
import app.chatsearch.MeetTimelineView;
import app.chatsearch.PlaceholderAdapter;
import app.chatsearch.SearchHeaderAdapter;
import app.chatsearch.SearchHeaderAdapter2;
import app.chatsearch.SearchMoreAdapter;
import app.chatsearch.SearchResultBase;
import app.chatsearch.StatusAdapter;
import app.chatsearch.TimelineFilterStore;

import app.res.AppRegistry;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.res.ViewIds2;

import app.call.util.FlagGate;
import app.call.util.MeetUtil;
import app.call4.CallLauncher;
import app.core.InteractorFactory;
import app.interactor.SearchRequestManager;
import app.interactor.UserMeetsInteractor;
import app.meet.MeetInfo;
import app.model2.UserBinder;
import app.util2.ToastUtil;
import app.workspace.MepCoreManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.LandingView;
import com.belrazo.mepsdk.widget.MXRecyclerView;
import com.belrazo.util.Log;

import app.interactor.Callback;
import call.CallConnection;

import livechat.MepClientDelegate;

import base.BaseFragment;

import theme.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The fragment is passed to SearchHeaderAdapter in onCreate, and its query callbacks below start
 * searches on the presenter.
 */
public final class TimelineFragment extends BaseFragment implements MeetActionView, SearchView.OnQueryTextListener {

    /**
     * Mode title view, built on the first getTitleView call and returned unchanged on later calls;
     * null until then.
     */
    private View rootView;
    private TextView titleText;

    /**
     * Last listener given to setLandingListener; it reaches landingView only if the view already
     * exists at that call.
     */
    private LandingView.LandingListener landingListener;

    private LandingView landingView;

    private MXRecyclerView recyclerView;

    private ProgressBar progressBar;

    private FloatingActionButton fab;
    private AppCompatImageView arrowIcon;
    /**
     * Search header section with the query text, filter badge and filter button. It is created in
     * onCreate, so it is null before that, which is why onModeDataUpdated checks it.
     */
    private SearchHeaderAdapter filterAdapter;
    /**
     * Section filled by showItems. While a search runs it is taken out of the list, then put back
     * at index 0 or 1 depending on the session type.
     */
    private TimelineAdapter meetAdapter;
    /**
     * Holds every section; the order of its adapters is the order of rows on screen, so the add
     * positions used below decide the layout.
     */
    private ConcatAdapter adapters;
    /**
     * Passed to the presenter in onViewCreated so it can restore the saved filter and mode.
     */
    private TimelineFilterStore viewHelper;
    /**
     * Used as activeCallback until setCallback replaces it.
     */
    private final TimelineListener defaultCallback =
            new TimelineListener() {

                @Override
                public void onJoinClicked(UserBinder binder) {
                    // A join listener registered on the client takes precedence: it gets the meet
                    // info and no call is launched here.
                    Callback<CallConnection> callback =
                            ((MepClientDelegate) AppRegistry.getClient()).getJoinMeetListener();
                    if (callback != null) {
                        Log.i("TimelineFragment", "Click join button: notify callback");
                        callback.onComplete(null, new MeetInfo(binder));
                        return;
                    }
                    new CallLauncher(TimelineFragment.this.getHostActivity(), binder).startOrJoinCall();
                }

                @Override
                public void onDataReady() {
                }

                @Override
                public void onDataPending() {
                }

                @Override
                public void onChatOpenClicked(UserBinder binder) {
                    new OpenChat(TimelineFragment.this.getHostActivity(), null).startChat(binder);
                    // Queues a delayed clear of the search query 500 ms after the chat opens. It
                    // goes through searchHandler, so it is dropped if that handler's messages are
                    // cleared first.
                    TimelineFragment.this.scheduleRefresh();
                }
            };
    private final ChatListener chatClickListener =
            new ChatListener() {

                @Override
                public void onChatClicked(ChatItem item) {
                    Log.d("TimelineFragment", "onChatClicked, {}", item);
                    // setCallback accepts null, so each forward to activeCallback checks it first.
                    if (TimelineFragment.this.activeCallback != null) {
                        TimelineFragment.this.activeCallback.onChatOpenClicked(item.getBinder());
                    }
                }
            };
    /**
     * Selecting a chat row opens its settings; unselecting it hands the row back to the presenter
     * as a timeline entry.
     */
    private final ChatSelectionListener meetListener =
            new ChatSelectionListener() {

                @Override
                public void onChatSelected(ChatItem item) {
                    TimelineFragment.this.openChatSettings(item.getBinder());
                }

                @Override
                public void onChatUnselected(ChatItem item) {
                    TimelineFragment.this.timelineView.addTimelineEntry(item);
                }
            };
    /**
     * Maps each TimelineAdapter row action either to a presenter call or to navigation; the
     * presenter updates the list through the MeetActionView callbacks.
     */
    private final TimelineAdapter.TimelineListener meetClickListener =
            new TimelineAdapter.TimelineListener() {

                @Override
                public void onAccept(MeetItem item) {
                    Log.d("TimelineFragment", "onMeetAcceptClicked, {}", item);
                    TimelineFragment.this.timelineView.markItemRead(item);
                }

                @Override
                public void onJoin(MeetItem item) {
                    FragmentNavigator.navigateToMeetActivity();
                }

                @Override
                public void onDecline(MeetItem item) {
                    Log.d("TimelineFragment", "onMeetDeclineClicked, {}", item);
                    TimelineFragment.this.timelineView.showItemDetails(item);
                }

                @Override
                public void onReschedule(MeetItem item) {
                    Log.d("TimelineFragment", "onMeetStartClicked, {}", item);
                    TimelineFragment.this.startMeet(item);
                }

                // Sends the item's binder to the active callback's join handler; nothing happens
                // when no callback is set.
                @Override
                public void onCancel(MeetItem item) {
                    Log.d("TimelineFragment", "onMeetJoinClicked, {}", item);
                    if (TimelineFragment.this.activeCallback != null) {
                        TimelineFragment.this.activeCallback.onJoinClicked(item.getBinder());
                    }
                }

                @Override
                public void snooze(MeetItem item, long time) {
                    Log.d("TimelineFragment", "onMeetRemindClicked, {} {}", item, time);
                    TimelineFragment.this.timelineView.snoozeItem(item, time);
                }

                @Override
                public void onCollapse() {
                    // Scrolls back to the first row after a section collapses.
                    TimelineFragment.this.recyclerView.smoothScrollToPosition(0);
                }

                @Override
                public void onClearSnooze(MeetItem item) {
                    Log.d("TimelineFragment", "onMeetDismissClicked, {}", item);
                    TimelineFragment.this.timelineView.unsnoozeItem(item);
                }

                @Override
                public void onOpen(MeetItem item) {
                    Log.d("TimelineFragment", "onMeetClicked, {}", item);
                    MeetUtil.openMeetDetails(TimelineFragment.this.requireContext(), item.getBinder());
                }
            };
    /**
     * Opens the filter screen with the presenter's current filter; the result comes back through
     * onFilterResult.
     */
    private final View.OnClickListener filterClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TimelineFragment.this.filterLauncher.launch(
                            TimelineFragment.this.timelineView.getFilter());
                }
            };
    private final View.OnClickListener allClickListener = v -> TimelineFragment.this.onAllClicked(v);
    /**
     * Pending debounced searches are cancelled first so a delayed message cannot search the old
     * text after the reset. The presenter's filter object is reset in place and applied again,
     * then an empty search restores the unsearched list.
     */
    private final View.OnClickListener clearSearchListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TimelineFragment.this.searchHandler.removeCallbacksAndMessages(null);
                    TimelineFragment.this.filterAdapter.clearSearchQuery();
                    ChatFilter filter = TimelineFragment.this.timelineView.getFilter();
                    filter.reset();
                    TimelineFragment.this.applyFilter(filter);
                    TimelineFragment.this.timelineView.search("", false);
                }
            };
    private final View.OnClickListener archiveClickListener = v -> TimelineFragment.this.onArchivedClicked(v);
    /**
     * Created with the fragment instance, so it outlives the view: it is attached in
     * onViewCreated, destroyed in onDestroyView and released in onDestroy.
     */
    private final MeetTimelineView timelineView =
            new TimelinePresenter(
                    InteractorFactory.getInstance().createTeamInteractor(),
                    SortOrder.DEFAULT,
                    new SearchRequestManager(),
                    new UserMeetsInteractor());
    /**
     * Chat section shown while chat data is not a search result; showChatData fills it.
     */
    private final ChatSectionAdapter chatAdapter =
            new ChatSectionAdapter(chatClickListener, meetListener);
    /**
     * Loading row appended at the end of the list while a next page is requested. hideItems and
     * both chat show methods remove it.
     */
    private final PlaceholderAdapter loadMoreItem = new PlaceholderAdapter();
    private final SearchHeaderAdapter2 chatHeader =
            new SearchHeaderAdapter2(StringRes.chat_results_header);
    private final SearchHeaderAdapter2 membersHeader =
            new SearchHeaderAdapter2(StringRes.member_results_header);
    /**
     * Search results split into chats matched by title and chats matched by member; each has its
     * own header and "more" footer.
     */
    private final ChatSectionAdapter chatSearchAdapter =
            new ChatSectionAdapter(chatClickListener, meetListener);
    private final ChatSectionAdapter memberSearchAdapter =
            new ChatSectionAdapter(chatClickListener, meetListener);
    /**
     * The footers ask the presenter for another page of title or member matches;
     * showChatSearchData resets their searching flag once results arrive.
     */
    private final SearchMoreAdapter chatMoreFooter =
            new SearchMoreAdapter(v -> TimelineFragment.this.onChatMoreClicked(v));
    private final SearchMoreAdapter membersMoreFooter =
            new SearchMoreAdapter(v -> TimelineFragment.this.onMembersMoreClicked(v));
    /**
     * One adapter per group key, kept so the groups can be removed on the next update and their
     * expanded state carried over. LinkedHashMap keeps the groups in the order they were added to
     * the list.
     */
    private final LinkedHashMap<String, ChatListAdapter> meetItems =
            new LinkedHashMap<>();
    /**
     * Status row for empty or no-result states, shown and hidden by onModeDataUpdated.
     */
    private final StatusAdapter modeHeader =
            new StatusAdapter();

    /**
     * Receives join, chat-open and data-ready events; starts as defaultCallback.
     */
    private TimelineListener activeCallback = defaultCallback;
    /**
     * Collects three visibility signals (resumed, not hidden, visible hint); shouldShow gives the
     * combined value passed to the presenter.
     */
    private final FlagGate visibilityTracker =
            new FlagGate();
    /**
     * Registered during construction, because the Activity Result API requires registration before
     * the fragment is started.
     */
    private final ActivityResultLauncher<ChatFilter> filterLauncher =
            registerForActivityResult(
                    new FilterContract(), filter -> TimelineFragment.this.onFilterResult(filter));
    // Debounces search queries typed into the search header.
    private final Handler searchHandler =
            new Handler(Looper.getMainLooper()) {
                // The query is read when the message fires, not when it was queued, so only the
                // latest text is searched.
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    TimelineFragment.this.timelineView.search(
                            TimelineFragment.this.filterAdapter.getSearchQuery(), false);
                }
            };

    /**
     * Counts the filter options in use for the header badge. The owner, archived and pinned
     * options count only when hasChatFilter is true. Example: unread, members and pinned-only with
     * a chat filter give 1 + 1 + 1 = 3.
     */
    private static int countActiveFilters(ChatFilter filter) {
        int count = filter.isUnread() ? 1 : 0;
        if (filter.hasMeets()) count++;
        if (filter.hasMembers()) count++;
        if (filter.hasChatFilter()) {
            if (filter.isOwnerOnly()) count++;
            if (filter.isArchivedOnly()) count++;
            if (filter.isPinnedOnly()) count++;
        }
        return count;
    }

    /**
     * Stores both flags in the arguments; isEmbeddable reads "embeddable_fragment", and a missing
     * bundle counts as not embeddable.
     */
    public static Fragment newInstance(boolean showTabs, boolean embeddable) {
        Fragment fragment = new TimelineFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_tabs", showTabs);
        bundle.putBoolean("embeddable_fragment", embeddable);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Appends the label for modes 150, 200, 300, 400 and 500 to the base title. For example, 300
     * gives the timeline title, " / ", then mode_label_300. Any other value, including 100, gives
     * the bare title.
     */
    private String modeTitle(int mode) {
        if (mode != 150) {
            if (mode != 200) {
                if (mode != 300) {
                    if (mode != 400) {
                        if (mode != 500) {
                            return this.getString(StringRes.timeline_title);
                        }
                        return this.getString(StringRes.timeline_title)
                                + " / "
                                + this.getString(StringRes.mode_label_500);
                    }
                    return this.getString(StringRes.timeline_title)
                            + " / "
                            + this.getString(StringRes.mode_label_400);
                }
                return this.getString(StringRes.timeline_title)
                        + " / "
                        + this.getString(StringRes.mode_label_300);
            }
            return this.getString(StringRes.timeline_title)
                    + " / "
                    + this.getString(StringRes.mode_label_200);
        }
        return this.getString(StringRes.timeline_title)
                + " / "
                + this.getString(StringRes.mode_label_150);
    }

    private boolean isEmbeddable() {
        if (this.getArguments() == null) {
            return false;
        }
        return this.getArguments().getBoolean("embeddable_fragment", false);
    }

    public int getRecyclerViewId() {
        return ViewIds2.recycler_view;
    }

    /**
     * changeMode writes to titleText, so this must have run before the mode can change. The
     * context passed on the first call is kept for the mode menu.
     */
    public View getTitleView(Context context) {
        if (this.rootView == null) {
            Context themed;
            if (this.isEmbeddable()) {
                int themeId = ThemeManager.getInstance().getThemeResId(context);
                themed = new ContextThemeWrapper(context, themeId);
            } else {
                themed = context;
            }
            // Inflated with no parent; the caller decides where the view is attached.
            this.rootView = LayoutInflater.from(themed).inflate(LayoutRes.timeline_mode_title, null, false);
            this.titleText = this.rootView.findViewById(ViewIds2.mode_title);
            this.titleText.setText(this.modeTitle(this.timelineView.getTimelineMode()));
            this.arrowIcon = this.rootView.findViewById(ViewIds2.mode_arrow);
            this.rootView.setOnClickListener(view -> TimelineFragment.this.showModeMenu(context, view));
        }
        return this.rootView;
    }

    /**
     * A registered join listener wins first. Vendor service type 1 sends a workspace invitation
     * and opens the meet session without confirmation. Otherwise the early-join check decides.
     */
    private void startMeet(MeetItem item) {
        Log.d("TimelineFragment", "handleStartMeet: ");
        Callback<CallConnection> callback =
                ((MepClientDelegate) AppRegistry.getClient()).getJoinMeetListener();
        UserBinder binder = item.getBinder();
        if (callback != null) {
            Log.i("TimelineFragment", "Click start button: notify callback");
            callback.onComplete(null, new MeetInfo(binder));
            return;
        }
        if (binder.getVendorServiceType() == 1) {
            Log.d("TimelineFragment", "handleStartMeet: start zoom meeting");
            MeetUtil.sendZoomInvitationToWorkspace(
                    this.requireContext(), binder.getMeetOriginalBoardId(), binder.getVendorJoinMeetUrl(), null);
            FragmentNavigator.openMeetSession(this.requireContext(), binder.getMeetSessionKey(), false);
            return;
        }
        // When confirmEarlyJoin returns false, the item is removed at once; otherwise removal is
        // left to the dialog listener, onStartConfirmed.
        if (!MeetUtil.confirmEarlyJoin(
                binder, this.getContext(), (dialog, which) -> onStartConfirmed(item, dialog, which))) {
            this.timelineView.removeTimelineItem(item);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void showChatData(ChatSearchResult result) {
        Log.d("TimelineFragment", "onModeDataUpdated[Chat]: size={}", result.getChats().size());
        this.chatAdapter.setChats(result.getChats(), null, true);
        this.chatAdapter.notifyDataSetChanged();
        this.adapters.removeAdapter(this.chatHeader);
        this.adapters.removeAdapter(this.chatSearchAdapter);
        this.adapters.removeAdapter(this.chatMoreFooter);
        this.adapters.removeAdapter(this.membersHeader);
        this.adapters.removeAdapter(this.memberSearchAdapter);
        this.adapters.removeAdapter(this.membersMoreFooter);
        this.adapters.removeAdapter(this.loadMoreItem);
        if (!this.adapters.getAdapters().contains(this.chatAdapter)) {
            this.adapters.addAdapter(this.chatAdapter);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void showChatSearchData(ChatSearchResult result) {
        List<ChatItem> titleMatched = result.getChats();
        List<ChatItem> memberMatched = result.getMemberMatchedChats();
        Log.d(
                "TimelineFragment",
                "onModeDataUpdated[ChatSearch]: key={}, title={}, member={}, loadMore={}",
                result.getKey(),
                titleMatched.size(),
                memberMatched.size(),
                result.isLoadMore());
        if (result.isLoadMore()) {
            int start;
            if (!titleMatched.isEmpty()) {
                start = this.chatSearchAdapter.getItemCount();
                this.chatSearchAdapter.addChats(titleMatched);
                this.chatSearchAdapter.notifyItemRangeInserted(start, titleMatched.size());
            }
            if (!memberMatched.isEmpty()) {
                start = this.memberSearchAdapter.getItemCount();
                this.memberSearchAdapter.addChats(memberMatched);
                this.memberSearchAdapter.notifyItemRangeInserted(start, memberMatched.size());
            }
        } else {
            this.chatSearchAdapter.setChats(titleMatched, result.getKey(), true);
            this.chatSearchAdapter.notifyDataSetChanged();
            this.memberSearchAdapter.setChats(memberMatched, result.getKey(), true);
            this.memberSearchAdapter.notifyDataSetChanged();
        }
        this.chatMoreFooter.setSearching(false);
        this.membersMoreFooter.setSearching(false);
        // The contains checks below use this list, read before chatAdapter and loadMoreItem are
        // removed.
        List<? extends RecyclerView.Adapter<?>> current = this.adapters.getAdapters();
        this.adapters.removeAdapter(this.chatAdapter);
        this.adapters.removeAdapter(this.loadMoreItem);
        if (this.chatSearchAdapter.getItemCount() > 0) {
            // Indexes 1 to 3 put the header, rows and footer right after the first section. With
            // [filterAdapter] as the list this gives [filterAdapter, chatHeader,
            // chatSearchAdapter, chatMoreFooter].
            if (!current.contains(this.chatHeader)) this.adapters.addAdapter(1, this.chatHeader);
            if (!current.contains(this.chatSearchAdapter))
                this.adapters.addAdapter(2, this.chatSearchAdapter);
            // The footer stays only while the result reports more title matches.
            if (!result.getHasMoreTitleMatched()) {
                this.adapters.removeAdapter(this.chatMoreFooter);
            } else if (!current.contains(this.chatMoreFooter)) {
                this.adapters.addAdapter(3, this.chatMoreFooter);
            }
        } else {
            this.adapters.removeAdapter(this.chatHeader);
            this.adapters.removeAdapter(this.chatSearchAdapter);
            this.adapters.removeAdapter(this.chatMoreFooter);
        }
        // Member sections are appended at the end, after the title-match block.
        if (this.memberSearchAdapter.getItemCount() > 0) {
            if (!current.contains(this.membersHeader)) this.adapters.addAdapter(this.membersHeader);
            if (!current.contains(this.memberSearchAdapter)) this.adapters.addAdapter(this.memberSearchAdapter);
            if (!result.getHasMoreMemberMatched()) {
                this.adapters.removeAdapter(this.membersMoreFooter);
            } else if (!current.contains(this.membersMoreFooter)) {
                this.adapters.addAdapter(this.membersMoreFooter);
            }
        } else {
            this.adapters.removeAdapter(this.membersHeader);
            this.adapters.removeAdapter(this.memberSearchAdapter);
            this.adapters.removeAdapter(this.membersMoreFooter);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void showMeetData(GroupedSearchResult result) {
        Log.d(
                "TimelineFragment",
                "onModeDataUpdated, key={}, size={}",
                result.getKey(),
                result.getItems().size());
        if (!result.isEmpty()) {
            // Carry the expanded state of existing groups over to the new data.
            for (String key : result.getItems().keySet()) {
                ChatGroup newGroup = result.getItems().get(key);
                if (newGroup == null) continue;
                ChatListAdapter oldAdapter = this.meetItems.get(key);
                if (oldAdapter == null) continue;
                newGroup.setExpanded(oldAdapter.getItemData().isExpanded());
            }
        }
        // Old group adapters are removed before the new ones are added, and the map is cleared so
        // it tracks only the current keys.
        for (ChatListAdapter adapter : this.meetItems.values()) {
            this.adapters.removeAdapter(adapter);
        }
        this.meetItems.clear();
        for (String key : result.getItems().keySet()) {
            ChatGroup group = result.getItems().get(key);
            if (group == null) continue;
            ChatListAdapter adapter =
                    new ChatListAdapter(
                            group, result.getKey(), this.chatClickListener, this.meetListener);
            // Appended in the result's key order, after any sections already in the list.
            this.adapters.addAdapter(adapter);
            this.meetItems.put(key, adapter);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void showModeHeader(
            int titleRes, int subtitleRes, Boolean isClear, Boolean withArchive) {
        View.OnClickListener clearListener =
                isClear == null
                        ? null
                        : isClear
                        ? this.clearSearchListener
                        : this.allClickListener;
        this.modeHeader.bind(
                titleRes,
                subtitleRes,
                clearListener,
                withArchive ? this.archiveClickListener : null);
        this.modeHeader.notifyDataSetChanged();
        // Added at the end once; later calls only rebind it.
        if (!this.adapters.getAdapters().contains(this.modeHeader)) {
            this.adapters.addAdapter(this.modeHeader);
        }
    }

    private void hideModeHeader() {
        this.adapters.removeAdapter(this.modeHeader);
    }

    private void openChatSettings(UserBinder binder) {
        new OpenChatSetting(this.getContext(), null, true).execute(binder);
    }

    /**
     * The presenter owns the filter; this fragment holds no copy of it.
     */
    private void applyFilter(ChatFilter filter) {
        this.timelineView.setFilter(filter);
    }

    /**
     * Choosing the current mode again does nothing. Any pending debounced search is cancelled
     * before the query is cleared so it cannot fire into the new mode. setTimelineMode runs last,
     * after the list has been emptied, so the new data lands in a clean list.
     */
    private void changeMode(int mode) {
        final int prevType = this.timelineView.getTimelineMode();
        if (prevType == mode) return;
        this.titleText.setText(this.modeTitle(mode));
        this.searchHandler.removeCallbacksAndMessages(null);
        this.filterAdapter.clearSearchQuery();
        // Only mode 100 uses the chat and chat-search sections, so they are removed only when
        // leaving it.
        if (prevType == 100) {
            this.adapters.removeAdapter(this.chatAdapter);
            this.adapters.removeAdapter(this.chatHeader);
            this.adapters.removeAdapter(this.chatSearchAdapter);
            this.adapters.removeAdapter(this.membersHeader);
            this.adapters.removeAdapter(this.memberSearchAdapter);
            this.adapters.removeAdapter(this.chatMoreFooter);
            this.adapters.removeAdapter(this.membersMoreFooter);
            this.adapters.removeAdapter(this.loadMoreItem);
        }
        // Group adapters are dropped for any previous mode before the presenter loads the new one.
        for (ChatListAdapter adapter : this.meetItems.values()) {
            this.adapters.removeAdapter(adapter);
        }
        this.meetItems.clear();
        this.timelineView.setTimelineMode(mode);
    }

    /**
     * Posted on searchHandler, so any removeCallbacksAndMessages(null) on it also cancels this
     * refresh.
     */
    private void scheduleRefresh() {
        this.searchHandler.postDelayed(() -> TimelineFragment.this.refreshSearch(), 500L);
    }

    /**
     * The listener is stored and, if landingView already exists, handed to it now.
     */
    public void setLandingListener(LandingView.LandingListener listener) {
        this.landingListener = listener;
        if (this.landingView != null) {
            this.landingView.setListener(listener);
        }
    }

    public void setCallback(TimelineListener delegate) {
        this.activeCallback = delegate;
    }

    /**
     * A null binder is ignored and leaves the board id unchanged.
     */
    public void setSelectedProject(UserBinder binder) {
        Log.d("TimelineFragment", "setSelectedProject: ");
        if (binder != null) {
            this.chatAdapter.setBoardId(binder.getBoardId());
        }
    }

    @Override
    public void showMessage(int messageRes) {
        View view;
        if (this.getHostActivity() != null) {
            view = this.getHostActivity().findViewById(ViewIds2.snackbar_anchor);
        } else {
            view = null;
        }
        ToastUtil.showMessage(view == null ? this.recyclerView : view, messageRes, 0);
    }

    @Override
    public void showProgress() {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void showTitle(String title) {
        if (this.titleText != null) {
            this.titleText.setText(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TimelineFragment", "onCreate");
        Context theme = this.requireContext();
        if (this.isEmbeddable()) {
            int themeId = ThemeManager.getInstance().getThemeResId(theme);
            theme = new ContextThemeWrapper(theme, themeId);
        }
        this.filterAdapter = new SearchHeaderAdapter(theme, this, this.filterClickListener);
        this.meetAdapter = new TimelineAdapter(theme, this.meetClickListener);
        // A customer session starts with an empty list, and meetAdapter is later added at index 0.
        // Otherwise the search header sits at index 0 and meetAdapter at index 1, which is the
        // index onModeDataUpdated re-inserts it at.
        if (MepClientInternal.isCustomerSession()) {
            this.adapters =
                    new ConcatAdapter(new RecyclerView.Adapter[0]);
        } else {
            this.adapters =
                    new ConcatAdapter(
                            this.filterAdapter, this.meetAdapter);
        }
        this.viewHelper = new TimelineFilterStore(theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Context context = this.requireContext();
        if (this.isEmbeddable()) {
            int themeId = ThemeManager.getInstance().getThemeResId(this.requireContext());
            Log.d("TimelineFragment", "onCreateView: themeRes={}, running in embeddable mode.", themeId);
            inflater = inflater.cloneInContext(new ContextThemeWrapper(context, themeId));
            return inflater.inflate(LayoutRes.fragment_timeline, parent, false);
        }
        return inflater.inflate(LayoutRes.fragment_timeline, parent, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.timelineView.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("TimelineFragment", "onDestroyView");
        this.searchHandler.removeCallbacksAndMessages(null);
        this.timelineView.destroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("TimelineFragment", "onHiddenChanged: " + hidden);
        if (this.getHostActivity() == null) return;
        this.visibilityTracker.setDismissed(hidden);
        this.timelineView.setVisible(this.visibilityTracker.shouldShow());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("TimelineFragment", "onPause");
        this.visibilityTracker.setVisible(false);
        this.timelineView.setVisible(this.visibilityTracker.shouldShow());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TimelineFragment", "onResume");
        this.filterAdapter.clearSearchFocus();
        this.visibilityTracker.setVisible(true);
        this.timelineView.setVisible(this.visibilityTracker.shouldShow());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("TimelineFragment", "setUserVisibleHint: " + isVisibleToUser);
        if (this.getHostActivity() != null) {
            this.visibilityTracker.setAllowed(isVisibleToUser);
            this.timelineView.setVisible(this.visibilityTracker.shouldShow());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("TimelineFragment", "onViewCreated");
        this.landingView = new LandingView(this.requireActivity(), view);
        this.landingView.init();
        this.fab = view.findViewById(ViewIds2.fab);
        this.landingView.bindFab(this.fab);
        // The floating button is shown only when the landing view reports it was opened from the
        // app.
        if (this.landingView.isCalledFromApp()) {
            Log.d("TimelineFragment", "onViewCreated: called from app");
            this.fab.show();
        } else {
            this.fab.hide();
        }
        this.progressBar = view.findViewById(ViewIds2.progress_bar);
        this.recyclerView = view.findViewById(ViewIds2.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapters);
        this.recyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        TimelineFragment.this.filterAdapter.clearSearchFocus();
                        // Paging applies only in mode 100, with the default filter and an empty
                        // query, and only once scrolling has stopped.
                        if (TimelineFragment.this.timelineView.getTimelineMode() != 100) return;
                        if (!TimelineFragment.this.timelineView.getFilter().isDefault()) return;
                        if (newState != RecyclerView.SCROLL_STATE_IDLE) return;
                        if (!TimelineFragment.this.timelineView.getFilter().isDefault()) return;
                        if (!TimelineFragment.this.filterAdapter.getSearchQuery().isEmpty()) return;
                        // Reached the end of the list: show the loading row and request more.
                        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                        int itemCount = layoutManager.getItemCount();
                        // For example, with 30 rows and row 29 last visible, the loading row is
                        // added and the next page requested. The contains check keeps a second
                        // request from starting while the row is still shown.
                        if (lastVisibleItemPosition == itemCount - 1
                                && !TimelineFragment.this.adapters.getAdapters().contains(TimelineFragment.this.loadMoreItem)) {
                            TimelineFragment.this.adapters.addAdapter(TimelineFragment.this.loadMoreItem);
                            TimelineFragment.this.timelineView.loadNextPage();
                        }
                    }
                });
        // restoreFilterAndMode runs after attach so the restored state is delivered to this view.
        this.timelineView.attach(this);
        this.timelineView.restoreFilterAndMode(this.viewHelper);
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void showItems(ArrayList<MeetItem> matched) {
        // When both the old and new lists are empty, the refresh is skipped; otherwise the section
        // is replaced and fully redrawn.
        if (this.meetAdapter.hasItems() || !matched.isEmpty()) {
            this.meetAdapter.setItems(matched);
            this.meetAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void hideItems() {
        if (this.adapters.getAdapters().contains(this.loadMoreItem)) {
            this.adapters.removeAdapter(this.loadMoreItem);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        this.searchHandler.removeCallbacksAndMessages(null);
        this.filterAdapter.clearSearchFocus();
        if (!TextUtils.isEmpty(query.trim())) {
            this.timelineView.search(query, false);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String key) {
        this.searchHandler.removeCallbacksAndMessages(null);
        if (TextUtils.isEmpty(key)) {
            this.timelineView.search(key, false);
        } else if (!TextUtils.isEmpty(key.trim())) {
            this.searchHandler.sendMessageDelayed(new Message(), 500L);
        }
        return false;
    }

    @Override
    public void showSearchKey(String key) {
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onModeDataUpdated(SearchResultBase result, boolean ready) {
        ChatSearchResult chatResult;
        if (this.filterAdapter != null) {
            this.filterAdapter.setBadgeCount(countActiveFilters(result.getFilter()));
            this.filterAdapter.notifyDataSetChanged();
        }
        // meetAdapter is hidden during any search and returns at index 0 for a customer session
        // (empty initial list) or index 1 (after the search header).
        if (result.isSearching()) {
            this.adapters.removeAdapter(this.meetAdapter);
        } else if (!this.adapters.getAdapters().contains(this.meetAdapter)) {
            if (MepClientInternal.isCustomerSession()) {
                this.adapters.addAdapter(0, this.meetAdapter);
            } else {
                this.adapters.addAdapter(1, this.meetAdapter);
            }
        }
        if (result instanceof ChatSearchResult) {
            if (result.isSearching()) {
                chatResult = (ChatSearchResult) result;
                showChatSearchData(chatResult);
                if (chatResult.isLoadMore()) return;
            } else {
                showChatData((ChatSearchResult) result);
            }
        } else if (result instanceof GroupedSearchResult) {
            showMeetData((GroupedSearchResult) result);
        }

        // Outside mode 100, a result with no more data and no search shows the empty state with
        // the switch-to-100 action; otherwise it shows no-results with the clear-search action. In
        // mode 100, for example, a result that is not searching and has no more data shows the
        // empty timeline hint with no action.
        if (!result.hasStatus()) {
            hideModeHeader();
        } else if (timelineView.getTimelineMode() != 100) {
            if (!result.hasMore() && !result.isSearching()) {
                showModeHeader(
                        StringRes.empty_title,
                        StringRes.no_results_hint,
                        Boolean.FALSE,
                        Boolean.FALSE);
            } else {
                showModeHeader(
                        StringRes.no_results_title,
                        StringRes.no_results_hint,
                        Boolean.TRUE,
                        Boolean.FALSE);
            }
        } else if (result.hasMore()) {
            showModeHeader(
                    StringRes.no_results_title,
                    StringRes.no_results_hint,
                    Boolean.TRUE,
                    Boolean.FALSE);
        } else if (result.isSearching()) {
            showModeHeader(
                    StringRes.no_results_title,
                    StringRes.search_no_results_hint,
                    null,
                    Boolean.FALSE);
        } else {
            showModeHeader(
                    StringRes.empty_title,
                    StringRes.empty_timeline_hint,
                    null,
                    Boolean.FALSE);
        }

        // Tells the host whether the presenter considers the data complete.
        if (activeCallback != null) {
            if (ready) {
                Log.d("TimelineFragment", "onModeDataUpdated: data ready");
                activeCallback.onDataReady();
            } else {
                activeCallback.onDataPending();
            }
        }
    }

    /**
     * Menu item ids are positions in the mode list, and the id equal to mode (6) opens the
     * archived conversations screen. For example, id 3 gives list.get(3) = 300, so changeMode(300)
     * runs.
     */
    private boolean onModeMenuItemSelected(int mode, List list, MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == mode) {
            Intent archivedIntent = new Intent(requireContext(), ArchivedConversationsActivity.class);
            startActivity(archivedIntent);
        } else {
            changeMode((Integer) list.get(itemId));
        }
        return true;
    }

    /**
     * Turns the arrow back to its closed position.
     */
    private void onMenuDismissed(PopupMenu menu) {
        arrowIcon.setRotation(0f);
    }

    /**
     * Builds the mode menu with item ids equal to positions in modes and labels. Mode 300 is left
     * out without meet scheduling permission, and 400 and 500 without the flow template library.
     * The current mode gets a check mark; if it is not in the list, indexOf gives -1 and nothing
     * is marked.
     */
    private void showModeMenu(Context host, View anchor) {
        final boolean canSchedule = MepCoreManager.getInstance().getGroupManager().getGroup().canScheduleMeet();
        final boolean canRecord = MepCoreManager.getInstance().getGroupManager().getGroup().isFlowTemplateLibraryEnabled();
        final int[] labels = {
                StringRes.filter_all,
                StringRes.mode_label_150,
                StringRes.mode_label_200,
                StringRes.mode_label_300,
                StringRes.mode_label_400,
                StringRes.mode_label_500
        };
        final List modes = Arrays.asList(100, 150, 200, 300, 400, 500);
        final int activePos = modes.indexOf(timelineView.getTimelineMode());
        final PopupMenu menu = new PopupMenu(host, anchor);
        for (int i = 0; i < 6; i++) {
            if ((((Integer) modes.get(i)) == 300 && !canSchedule)
                    || (((Integer) modes.get(i)) == 400 && !canRecord)
                    || (((Integer) modes.get(i)) == 500 && !canRecord)) {
                continue;
            }
            if (i == activePos) {
                menu.getMenu().add(0, i, 0, "\u2713 " + getString(labels[i]));
            } else {
                menu.getMenu().add(0, i, 0, getString(labels[i]));
            }
        }
        // The archived entry takes id 6, right after the six mode positions, and the click handler
        // tests for that id.
        menu.getMenu().add(0, 6, 0, StringRes.archived_conversations);
        menu.setOnMenuItemClickListener(item -> onModeMenuItemSelected(6, modes, item));
        menu.setOnDismissListener(dismissMenu -> onMenuDismissed(dismissMenu));
        // The arrow stays rotated until the dismiss listener resets it.
        arrowIcon.setRotation(180f);
        menu.show();
    }

    /**
     * Runs from the early-join dialog and removes the started item from the timeline.
     */
    private void onStartConfirmed(MeetItem item, DialogInterface dialog, int which) {
        timelineView.removeTimelineItem(item);
    }

    /**
     * Bound to the status header when isClear is FALSE and switches back to mode 100.
     */
    private void onAllClicked(View view) {
        changeMode(100);
    }

    /**
     * Bound to the status header only when withArchive is true.
     */
    private void onArchivedClicked(View view) {
        MepClientInternal.createFlowConversation(requireActivity(), null);
    }

    /**
     * Bound to the title-match footer; results come back as a load-more ChatSearchResult.
     */
    private void onChatMoreClicked(View view) {
        timelineView.searchMoreTitles();
    }

    private void onMembersMoreClicked(View view) {
        timelineView.searchMoreMembers();
    }

    /**
     * Runs 500 ms after a chat is opened, from scheduleRefresh.
     */
    private void refreshSearch() {
        filterAdapter.clearSearchQuery();
    }

    /**
     * A null result leaves the current filter unchanged.
     */
    private void onFilterResult(ChatFilter filter) {
        if (filter == null) {
            return;
        }
        applyFilter(filter);
    }

    /**
     * Host hooks: the join and chat-open events come from row actions, and onDataReady or
     * onDataPending ends each onModeDataUpdated call that does not return early.
     */
    public interface TimelineListener {
        void onJoinClicked(UserBinder binder);

        void onDataReady();

        void onDataPending();

        void onChatOpenClicked(UserBinder binder);
    }
}
