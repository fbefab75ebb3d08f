/*
 * Builds a sorted list of search result entries for a view by merging groups from a GroupStore
 * with favorite and shared boards from a ConversationManager, filtered by archive state and
 * pending invites. Call initialize first to fetch the managers and register listeners, then
 * attachView, which runs the first rebuild and starts presence updates. Each later create, update
 * or delete event from the stores rebuilds the whole list in refreshEntries. Presence callbacks
 * only update User objects already in the list and ask the view to redraw. release removes what
 * initialize and attachView registered.
 */
package app.actionitems;

import app.workspace.ConversationManager;
import app.workspace.GroupStore;
import app.workspace.MepCoreManager;
import app.workspace.ObjectListener;
import app.workspace.PresenceManager;

import app.chatsearch.MeetActionUtils;

import app.res.FeatureConfig;

import core.AppContext;

import app.model2.BaseObject;
import app.model2.BinderInfo;
import app.model2.User;
import app.model2.UserBinder;

import app.util2.BinderUtil;

import app.interactor.ItemInteractor;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.UserRelationInteractorImpl;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ContactsPresenter implements ChatSearchView, ObjectListener<UserBinder>, PresenceManager.PresenceListener {
    private static final String TAG = "z0";
    /**
     * Orders entries with hidden meets last, then by descending sort time, then by ascending page
     * index of the status. For example, times 200 and 100 put the 200 item first, and equal times
     * with pages 1 and 3 put page 1 first.
     */
    private static final Comparator<SearchResultItem> SORT_ORDER = new Comparator<SearchResultItem>() {

        public int compare(SearchResultItem item1, SearchResultItem item2) {
            UserBinder binder1 = item1.getChat();
            UserBinder binder2 = item2.getChat();
            boolean hidden1 = binder1 != null ? BinderUtil.isHiddenMeet(binder1) : false;
            boolean hidden2 = binder2 != null ? BinderUtil.isHiddenMeet(binder2) : false;
            if (hidden1 && !hidden2) {
                return 1;
            }
            if (!hidden1 && hidden2) {
                return -1;
            }
            long time1 = getSortTime(item1);
            long time2 = getSortTime(item2);
            if (time1 < time2) {
                return 1;
            }
            if (time1 > time2) {
                return -1;
            }
            BinderInfo status1 = item1.getStatus();
            BinderInfo status2 = item2.getStatus();
            if (status1 != null && status2 != null) {
                int page1 = status1.getPageIndex();
                int page2 = status2.getPageIndex();
                if (page1 > page2) {
                    return 1;
                }
                if (page1 < page2) {
                    return -1;
                }
            }
            return 0;
        }

        // Uses the chat's effective meet time when a chat is attached, otherwise the status's
        // creation time, and 0 when the item has neither, so such items fall after any item with a
        // positive time.
        public long getSortTime(SearchResultItem item) {
            UserBinder binder = item.getChat();
            User status = item.getStatus();
            if (binder != null) {
                return BinderUtil.getMeetEffectiveTime(binder);
            }
            if (status != null) {
                return status.getCreatedTime();
            }
            return 0;
        }
    };
    /**
     * Created lazily on the first rebuild and then cleared and refilled in place, so the view
     * receives the same list instance every time.
     */
    private List<SearchResultItem> entries;
    private UserRelationInteractorImpl binderHelper;
    private ChatListView2 view;
    private PresenceManager presenceManager;
    private ItemInteractor subscription;
    private GroupStore relationManager;
    private ConversationManager userBinderManager;
    /**
     * Set through setLoading; when true, shouldShow keeps only archived binders instead of only
     * non-archived ones.
     */
    private boolean onlyOnline = false;

    /**
     * Group creations, updates and deletions rebuild the whole list; loaded events are ignored.
     */
    private final ObjectListener<BinderInfo> relationListener =
        new ObjectListener<BinderInfo>() {
            @Override
            public void onItemsCreated(Collection<BinderInfo> binderInfos) {
                refreshEntries();
            }

            @Override
            public void onItemsUpdated(Collection<BinderInfo> binderInfos) {
                refreshEntries();
            }

            @Override
            public void onItemsLoaded(Collection<BinderInfo> binderInfos) {

            }

            @Override
            public void onItemsDeleted(Collection<BinderInfo> binderInfos) {
                refreshEntries();
            }
        };

    /**
     * Shared-board changes also rebuild the whole list, while favorite-board changes arrive
     * through this class's own listener methods.
     */
    private final ObjectListener<UserBinder> userBinderListener =
        new ObjectListener<UserBinder>() {
            @Override
            public void onItemsCreated(Collection<UserBinder> chats) {
                refreshEntries();
            }

            @Override
            public void onItemsUpdated(Collection<UserBinder> chats) {
                refreshEntries();
            }

            @Override
            public void onItemsDeleted(Collection<UserBinder> userBinders) {
                refreshEntries();
            }

            @Override
            public void onItemsLoaded(Collection<UserBinder> chats) {
            }
        };

    /**
     * Appends one chat-only entry per shared board that passes shouldShow. It skips a board whose
     * host is a known user with no board under that user's id. These entries carry no status, so
     * presence updates and page ordering pass over them.
     */
    private void addOnlineUsers() {
        Collection<UserBinder> boards = userBinderManager.getSharedBoards();
        for (UserBinder board : boards) {
            User user = MepCoreManager.getInstance().getRelationManager().getUser(board.getHost().getId());
            if ((user != null && userBinderManager.findBoard(user.getId()) == null) || !shouldShow(board)) {
                continue;
            }

            SearchResultItem item = new SearchResultItem();
            item.setChat(board);
            entries.add(item);
        }
    }

    /**
     * Rebuilds from scratch in three passes (groups, then favorites, then shared boards), sorts
     * the result and pushes it to the view. It does nothing until initialize has set
     * relationManager.
     */
    private void refreshEntries() {
        Log.i(TAG, "handleRelationDataChange");
        if (relationManager == null) {
            return;
        }

        if (entries == null) {
            entries = new ArrayList<>();
        }
        entries.clear();

        List<BinderInfo> groups = relationManager.listGroups();
        List<UserBinder> favorites = new ArrayList<>(userBinderManager.getFavoriteBoards());
        if (groups != null) {
            addRelationEntries(groups, favorites);
        }

        addOnlineUsers();
        sortEntries(entries);

        if (view != null) {
            view.showSearchResults(entries);
        }
    }

    /**
     * The sort flag is set on each attached chat only while Collections.sort runs and is cleared
     * right after, so it is never left true once this returns.
     */
    public static void sortEntries(List<SearchResultItem> results) {
        for (SearchResultItem item : results) {
            BaseObject chat = item.getChat();
            if (chat != null) {
                chat.setSortFlag(true);
            }
        }
        Collections.sort(results, SORT_ORDER);
        for (SearchResultItem item : results) {
            BaseObject chat = item.getChat();
            if (chat != null) {
                chat.setSortFlag(false);
            }
        }
    }

    /**
     * With onlyOnline false, an item without a binder is shown, and a binder is shown only when it
     * is not archived. With onlyOnline true, only a non-null archived binder passes.
     */
    private boolean shouldShow(UserBinder binder) {
        if (onlyOnline) {
            return (binder != null) && binder.isArchive();
        }
        if (binder == null) {
            return true;
        }
        return !binder.isArchive();
    }

    /**
     * boardsIn makes each binder appear in at most one entry. If two groups map to the same
     * binder, the second still gets an entry, but with a status only.
     */
    private void addRelationEntries(List<BinderInfo> groups, List<UserBinder> favorites) {
        Set<UserBinder> boardsIn = new HashSet<>();

        for (BinderInfo group : groups) {
            UserBinder binder = findUserBinder(group);

            // Filter chat
            if ((binder == null) && group.isPendingInvite()) {
                continue;
            }

            // Pending invites are dropped only while they have no binder; once a binder exists
            // they are filtered like any other group.
            if (!shouldShow(binder)) {
                continue;
            }

            SearchResultItem item = new SearchResultItem();
            item.setStatus(group);

            if (binder != null
                && !boardsIn.contains(binder)) {
                item.setChat(binder);
                boardsIn.add(binder);
            }

            entries.add(item);
        }

        // Favorites come after groups, so a favorite already attached to a group entry is skipped.
        // Because && binds tighter than ||, the skip test reads: already present, or (feature
        // enabled and inactive).
        for (UserBinder binder : favorites) {
            // Avoid duplicate entries
            if (boardsIn.contains(binder)
                // Avoid showing inactive chats when the feature is enabled
                || FeatureConfig.isEnabled()
                && binder.isInactive()) {
                continue;
            }

            if (!shouldShow(binder)) {
                continue;
            }

            SearchResultItem item = new SearchResultItem();
            item.setChat(binder);
            entries.add(item);
            boardsIn.add(binder);
        }
    }

    /**
     * Looks the group's id up first among regular boards, then among relation boards, and returns
     * null when neither has it.
     */
    private UserBinder findUserBinder(BinderInfo group) {
        UserBinder binder = userBinderManager.findBoard(group.getId());
        if (binder == null) {
            binder = userBinderManager.findRelationBoard(group.getId());
        }
        return binder;
    }

    @Override
    public void onPresenceUpdated(Collection<PresenceInteractor.PresenceData> data) {
        Log.i(TAG, "PresenceData: " + data);
        if (data == null || data.isEmpty()) {
            Log.e(TAG, "onPresentitiesUpdated data is null or empty");
            return;
        }

        if (entries == null) {
            return;
        }

        List<User> needQueryPresenceList = new ArrayList<>();
        for (SearchResultItem item : entries) {
            User user = item.getStatus();
            if (user != null) {
                needQueryPresenceList.add(user);
            }
        }

        for (PresenceInteractor.PresenceData pd : data) {
            Iterator<User> iter = needQueryPresenceList.iterator();
            while (iter.hasNext()) {
                User user = iter.next();
                if (pd.userId.equals(user.getId())) {
                    user.setPresenceStatus(pd.status);
                    iter.remove();
                }
            }
        }

        if (view != null) {
            view.onDataChanged();
        }
    }

    @Override
    public void onItemsCreated(Collection<UserBinder> binders) {
        Log.i(TAG, "onUserBindersCreated: " + binders);
        refreshEntries();
    }

    /**
     * Sums feed unread counts over entries with an attached chat, and returns 0 before the first
     * rebuild or when the list is empty. For example, chats with 2 and 3 unread plus a status-only
     * entry yield 5.
     */
    public int countOnlineUsers() {
        int unread = 0;
        if ((entries == null) || entries.isEmpty()) {
            return unread;
        }

        for (SearchResultItem item : entries) {
            UserBinder chat = item.getChat();
            if (chat != null) {
                unread += chat.getFeedUnreadCount();
            }
        }

        return unread;
    }

    @Override
    public void onItemsUpdated(Collection<UserBinder> binders) {
        Log.i(TAG, "onUserBindersUpdated: " + binders);
        refreshEntries();
    }

    @Override
    public void onItemsLoaded(Collection<UserBinder> chats) {

    }

    @Override
    public void release() {
        if (relationManager != null) {
            relationManager.removeGroupListener(relationListener);
        }

        if (userBinderManager != null) {
            userBinderManager.removeFavoriteListener(this);
            userBinderManager.removeSharedListener(userBinderListener);
        }

        if (presenceManager != null) {
            presenceManager.removePresenceListener(this);
        }

        if (subscription != null) {
            subscription.reset();
            subscription = null;
        }

        if (binderHelper != null) {
            binderHelper.reset();
            binderHelper = null;
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void setLoading(boolean loading) {
        this.onlyOnline = loading;
    }

    @Override
    public void onChatEvent(UserBinder userBinder, BinderInfo groupInfo) {
        // Passes the current view, which is null after detachView, straight through as both view
        // arguments.
        MeetActionUtils.handleStartAudioCall(userBinder, groupInfo, view, view, binderHelper);
    }

    @Override
    public void showResults(List<SearchResultItem> searchResultItems) {
        if (searchResultItems == null || searchResultItems.isEmpty()) {
            return;
        }

        List<User> needQueryPresenceList = new ArrayList<>();
        for (SearchResultItem item : searchResultItems) {
            needQueryPresenceList.add(item.getStatus());
        }

        presenceManager.queryPresences(needQueryPresenceList, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.onDataChanged();
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errCode, errMsg);
            }
        });
    }

    @Override
    public void onItemsDeleted(Collection<UserBinder> userBinders) {
        Log.i(TAG, "onUserBindersDeleted: " + userBinders);
        refreshEntries();
    }

    public boolean hasEntries() {
        return entries != null && !entries.isEmpty();
    }

    @Override
    public void initialize(Void args) {
        this.presenceManager = MepCoreManager.getInstance().getPresenceManager();
        this.relationManager = MepCoreManager.getInstance().getGroupStore();
        this.relationManager.addGroupListener(this.relationListener);
        this.userBinderManager = MepCoreManager.getInstance().getConversationManager();
        this.userBinderManager.addFavoriteListener(this);
        this.userBinderManager.addSharedListener(this.userBinderListener);
        this.binderHelper = new UserRelationInteractorImpl();
        binderHelper.sendRequest(AppContext.getContext(), null);
    }

    @Override
    public void attachView(ChatListView2 view) {
        this.view = view;
        refreshEntries();
        if (this.presenceManager != null) {
            this.presenceManager.addPresenceListener(this);
        }
    }
}
