/*
 * Keeps a filtered, sorted list of binders for a chooser and pushes it to a BinderListView. Owned
 * binders arrive through a ConversationManager listener, registered in attachView, while search
 * results come from an Attachable timeline through onBindersLoaded. Both paths filter with the
 * options from loadBinders, so those must be set before data arrives. When support is enabled,
 * initialize creates a channel service and binders matching its channels are appended. The chosen
 * binder is posted on the default EventBus, and detach unregisters the listener and releases the
 * service.
 */
package app.binder.select;

import app.chatsearch.BinderCallback;
import app.event.BusEvent;
import app.interactor.ACDChannelListInteractor;
import app.interactor.ChannelService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.TemplateEntity;
import app.model2.UserBinder;
import app.util2.BinderUtil;
import app.workspace.ConversationManager;
import app.workspace.MepCoreManager;
import app.workspace.ObjectListener;

import app.mvp.BasePresenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.mepsdk.timeline.Attachable;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class BinderListPresenter2 extends BasePresenter<BinderListView, Void> implements BinderListPresenter, BinderCallback {

    private static final String TAG = "g";
    private Attachable timeline;
    private ConversationManager binders;
    /**
     * Shared by listener callbacks and search results: onItemsLoaded and search clear it, other
     * paths append or remove, and sorting happens in place.
     */
    private List<UserBinder> items = new ArrayList<>();

    /**
     * With the defaults nothing is dropped as current, since removeCurrentBinder ignores an empty
     * id, and flow binders stay.
     */
    private boolean showCurrent = false;
    private String currentId = "";
    private boolean showFlow = true;
    private int actionId = 0;

    private ObjectListener<UserBinder> listener = new ObjectListener<UserBinder>() {

        @Override
        public void onItemsCreated(Collection<UserBinder> collection) {
            // Appends without clearing; refreshList then re-sorts the whole list.
            items.addAll(filterBinders(collection));
            refreshList();
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> collection) {

        }

        @Override
        public void onItemsLoaded(Collection<UserBinder> collection) {
            // A full load replaces the list. In the channel case the refresh waits for the
            // asynchronous result, so owned and channel binders appear together.
            items.clear();
            items.addAll(filterBinders(collection));
            if (isSupportEnabled()) {
                // channel binders are not merged for these actions
                if (actionId == 115
                        || actionId == 180) {
                    refreshList();
                } else {
                    if (fetcher != null) {
                        fetcher.retrieveChannels(new ResultCallback<List<TemplateEntity>>() {
                            @Override
                            public void onSuccess(List<TemplateEntity> channels) {
                                // Board-list binders are kept when their board id equals a
                                // channel's binder id and isAcdLeaveMessage is false; they then
                                // pass the same filters.
                                List<UserBinder> userList = MepCoreManager.getInstance().getAcdBoardList().getBinders();
                                List<UserBinder> concat = new ArrayList<>();
                                if (channels != null && userList != null) {
                                    for (TemplateEntity channel : channels) {
                                        for (UserBinder binder : userList) {
                                            if (Objects.equals(channel.getBinder(), binder.getBoardId())) {
                                                if (!binder.isAcdLeaveMessage()) {
                                                    concat.add(binder);
                                                }
                                            }
                                        }
                                    }
                                    items.addAll(filterBinders(concat));
                                }
                                refreshList();
                            }

                            @Override
                            public void onError(int code, String message) {
                                // On failure the owned binders are still shown.
                                refreshList();
                            }
                        });
                    }
                }
            } else {
                refreshList();
            }
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> collection) {
            if (view != null) {
                // Removal keeps the remaining order, so no re-sort is needed.
                items.removeAll(collection);
                view.setEmptyVisible(binders.isOwnedLoaded());
                view.setListItems(items);
            }
        }
    };

    /**
     * The current binder comes first, then the most recent activity, then the title ignoring case.
     * Activity is the last feed time, or the update time when that is 0 or less. Example: u1 with
     * feed 0 and update 500 against u2 with feed 300 gives 500 > 300, so u1 sorts first.
     */
    private Comparator<UserBinder> comparator = (u1, u2) -> {
        if (isCurrent(u1)) {
            return -1;
        } else if (isCurrent(u2)) {
            return 1;
        }
        long d1 = u1.getLastFeedTimestamp() > 0 ? u1.getLastFeedTimestamp() : u1.getUpdatedTime();
        long d2 = u2.getLastFeedTimestamp() > 0 ? u2.getLastFeedTimestamp() : u2.getUpdatedTime();
        if (d1 > d2) {
            return -1;
        } else if (d1 < d2) {
            return 1;
        }

        String s1 = BinderUtil.getMeetTitle(u1);
        String s2 = BinderUtil.getMeetTitle(u2);
        if (s1 != null && s2 != null) {
            return s1.compareToIgnoreCase(s2);
        }

        return 0;
    };

    public static boolean isSelectable(UserBinder binder) {
        return binder != null && BinderUtil.canWriteMeet(binder)
                && !binder.isSocialSuspended();
    }

    /**
     * Unlike onItemsLoaded, this merge applies no filters. On failure the callback still gets
     * onSuccess, with a copy of the owned list.
     */
    private void loadMergedItems(List<UserBinder> items, ResultCallback<List<UserBinder>> callback) {
        if (fetcher != null) {
            fetcher.retrieveChannels(new ResultCallback<List<TemplateEntity>>() {
                @Override
                public void onSuccess(List<TemplateEntity> channels) {
                    List<UserBinder> userList = MepCoreManager.getInstance().getAcdBoardList().getBinders();
                    List<UserBinder> concat = mergeItems(items, channels, userList);
                    if (callback != null) {
                        callback.onSuccess(concat);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (callback != null) {
                        callback.onSuccess(new ArrayList<>(items));
                    }
                }
            });
        }
    }

    /**
     * Set only by initialize when support is enabled; released and nulled in detach.
     */
    private ChannelService fetcher;

    private boolean isSupportEnabled() {
        return MepCoreManager.getInstance().getGroupManager().getCurrentBinder().isBoardType100()
                && MyProfileInteractorImpl.getInstance().getOrganization().isMeetEnabled();
    }

    private boolean isCurrent(UserBinder binder) {
        if (TextUtils.isEmpty(currentId)) {
            return false;
        }
        return TextUtils.equals(currentId, binder.getBoardId());
    }

    /**
     * Returns a new list: a copy of items, then each user binder whose board id equals a channel's
     * binder id, added once per matching channel.
     */
    private List<UserBinder> mergeItems(List<UserBinder> items, List<TemplateEntity> channels, List<UserBinder> userList) {
        List<UserBinder> concat = new ArrayList<>(items);
        if (channels != null && userList != null) {
            for (TemplateEntity channel : channels) {
                for (UserBinder binder : userList) {
                    if (Objects.equals(channel.getBinder(), binder.getBoardId())) {
                        concat.add(binder);
                    }
                }
            }
        }
        return concat;
    }

    /**
     * A null collection or an empty id leaves the collection unchanged and logs a warning.
     */
    public static void removeCurrentBinder(Collection<UserBinder> binders, String boardId) {
        if (binders == null || TextUtils.isEmpty(boardId)) {
            Log.w(TAG, "removeCurrentBinder: ignored!");
            return;
        }

        Iterator<UserBinder> iter = binders.iterator();
        while (iter.hasNext()) {
            UserBinder binder = iter.next();
            if (!TextUtils.isEmpty(boardId) && TextUtils.equals(binder.getBoardId(), boardId)) {
                iter.remove();
                break; // at most contain one binder!
            }
        }
    }

    public static void removeFlowBinders(Collection<UserBinder> binders) {
        if (binders == null) {
            Log.w(TAG, "removeFlowConversationBinders: ignored!");
            return;
        }

        Iterator<UserBinder> iter = binders.iterator();
        while (iter.hasNext()) {
            UserBinder binder = iter.next();
            if (binder.isBoardType100()) {
                iter.remove();
            }
        }
    }

    /**
     * Works on a copy, so the caller's collection is not changed, and null yields an empty list.
     * Read-only removal always runs; current and flow removal depend on the options.
     */
    private List<UserBinder> filterBinders(Collection<UserBinder> binders) {
        List<UserBinder> filtered = new ArrayList<>();
        if (binders != null) {
            filtered.addAll(binders);
            if (!showCurrent) {
                removeCurrentBinder(filtered, currentId);
            }
            removeReadOnlyBinders(filtered, actionId);
            if (!showFlow) {
                removeFlowBinders(filtered);
            }
        }
        return filtered;
    }

    public static void removeReadOnlyBinders(Collection<UserBinder> binders, int actionId) {
        if (binders == null) {
            Log.w(TAG, "removeReadOnlyBinders: ignored!");
            return;
        }

        Iterator<UserBinder> iter = binders.iterator();
        while (iter.hasNext()) {
            UserBinder binder = iter.next();
            if (!isSelectable(binder) || BinderUtil.hasSpecialMemberOfMeet(binder)) {
                iter.remove();
                continue;
            }
            // for these actions binders with a meet channel are dropped as well
            switch (actionId) {
                case 124:
                case 247:
                case 125:
                    if (BinderUtil.hasMeetChannel(binder)) {
                        iter.remove();
                        continue;
                    }
                    break;
            }
        }
    }

    /**
     * Clears the view, sorts items in place, and bases the empty state on whether the owned list
     * has loaded; does nothing without a view.
     */
    private void refreshList() {
        if (view != null) {
            view.clearItems();
            view.setEmptyVisible(binders.isOwnedLoaded());
            Collections.sort(items, comparator);
            view.setListItems(items);
        }
    }

    @Override
    public void forwardBinder(UserBinder binder, Bundle extras) {
        if (binder == null) {
            Log.w(TAG, "onBoardSelected: invalid binder!");
            return;
        }

        // extras must not be null; a missing "action_id" reads as 0.
        BusEvent event = new BusEvent(binder, extras.getInt("action_id"));
        event.setExtras(extras);
        EventBus.getDefault().post(event);
    }

    @Override
    public void fetchBinders(ResultCallback<List<UserBinder>> callback) {
        // The owned boards go out unfiltered, unlike the listener paths.
        List<UserBinder> list = binders.getOwnedBoards();
        if (isSupportEnabled()) {
            loadMergedItems(list, callback);
        } else {
            if (callback != null) {
                callback.onSuccess(list);
            }
        }
    }

    @Override
    public void initialize(Void context) {
        binders = MepCoreManager.getInstance().getConversationManager();
        timeline = new Attachable(this);
        if (MepCoreManager.getInstance().getGroupManager().getCurrentBinder().isBoardType100()
                && MyProfileInteractorImpl.getInstance().getOrganization().isMeetEnabled()) {
            fetcher = new ACDChannelListInteractor();
            fetcher.attach(MyProfileInteractorImpl.getInstance().getOrgId(), null);
        }
    }

    @Override
    public void onBindersLoaded(Collection<? extends UserBinder> collection) {
        // Results are appended, since search cleared the list first, and the empty state comes
        // from the timeline rather than the owned list.
        List<UserBinder> copyList = new ArrayList<>();
        copyList.addAll(collection);
        items.addAll(filterBinders(copyList));
        Collections.sort(items, comparator);
        if (view != null) {
            view.clearItems();
            view.setEmptyVisible(timeline.isEmpty());
            view.setListItems(items);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
    }

    @Override
    public void loadBinders(boolean showCurrent, String current, boolean showFlow, int actionId) {
        // Only stores the options, which take effect the next time data passes through
        // filterBinders.
        this.showCurrent = showCurrent;
        this.currentId = current;
        this.showFlow = showFlow;
        this.actionId = actionId;
    }

    @Override
    public void attachView(BinderListView who) {
        super.attachView(who);
        view.hideLoading();
        onSearchCollapsed();
    }

    @Override
    public void onComplete() {
        if (view != null) {
            view.hideLoading();
        }
    }

    @Override
    public void onSearchCollapsed() {
        // Removing first keeps the listener from being registered twice when this runs again.
        binders.removeOwnedListener(listener);
        binders.addOwnedListener(listener);
    }

    @Override
    public void loadMore() {
        binders.loadMore(null);
    }

    @Override
    public void search(String key, boolean cancel) {
        if (cancel) {
            timeline.cancel();
        } else {
            if (view != null) {
                // The screen is emptied before the new query; reset clears the timeline before the
                // search starts.
                items.clear();
                view.setListItems(items);
            }
            timeline.reset();
            timeline.search(key);
        }
    }

    @Override
    public void detach() {
        super.detach();
        // Removing the listener stops callbacks from reaching the list after detach.
        binders.removeOwnedListener(listener);
        if (fetcher != null) {
            fetcher.release();
            fetcher = null;
        }
    }

}
