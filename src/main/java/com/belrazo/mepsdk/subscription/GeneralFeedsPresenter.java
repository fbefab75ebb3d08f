/*
 * Relays the subscription manager's changes to an attached view. initialize must run before
 * attachView; otherwise the view is stored but no listener is registered. attachView registers the
 * channel and feed listeners, sends the current channel list, then reloads every feed item.
 * detachView removes both listeners. release detaches and drops the manager, after which a new
 * attach does nothing until initialize runs again.
 */
package com.belrazo.mepsdk.subscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.actionitems.ShortcutItem;
import app.call.util.GeneralFeedsUtil;
import app.interactor.ResultCallback;
import app.model2.Feed;
import app.model2.UserBinder;
import app.mvp.Presenter;
import app.workspace.ChangeListener;
import app.workspace.GeneralSubscriptionManager;
import app.workspace.MepCoreManager;
import com.belrazo.util.Log;

/**
 * Presenter of GeneralFeedsFragment. It holds the subscription manager from start to release and
 * listens to it while a view is attached: the subscribed channels give the tabs, their general
 * feeds give the items.
 */
public class GeneralFeedsPresenter implements Presenter<GeneralFeedsView, Void> {

    private static final String TAG = "GeneralFeedsPresenter";

    /**
     * Null before initialize and after release.
     */
    private GeneralSubscriptionManager manager;
    /**
     * Null whenever no view is attached, so every callback checks it first.
     */
    private GeneralFeedsView view;

    /**
     * New channels are sent to the view and then every feed item is reloaded. Updates are ignored,
     * and deletions are forwarded.
     */
    private final ChangeListener<UserBinder> binderListener = new ChangeListener<UserBinder>() {
        @Override
        public void onItemsCreated(Collection<UserBinder> binders) {
            if (view != null) {
                view.onBindersLoaded(binders);
            }
            // A full reload, because newly created channels can bring feeds the view has not got.
            loadFeeds();
        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> binders) {
        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> binders) {
            if (view != null) {
                view.onBindersRemoved(binders);
            }
        }
    };

    /**
     * Converts loaded and updated Feeds into items. Removals reach the view as Feeds.
     */
    private final GeneralSubscriptionManager.GeneralFeedListener feedListener = new GeneralSubscriptionManager.GeneralFeedListener() {
        @Override
        public void onFeedsLoaded(List<Feed> list) {
            if (view != null) {
                view.onFeedsLoaded(toItems(list));
            }
        }

        @Override
        public void onFeedsUpdated(List<Feed> list) {
            if (view != null) {
                view.onFeedsUpdated(toItems(list));
            }
        }

        @Override
        public void onFeedsRemoved(List<Feed> list) {
            if (view != null) {
                view.onFeedsRemoved(list);
            }
        }
    };

    @Override
    public void initialize(Void data) {
        manager = MepCoreManager.getInstance().getGeneralSubscriptionManager();
    }

    @Override
    public void attachView(GeneralFeedsView view) {
        this.view = view;
        if (manager == null) {
            return;
        }
        manager.addListener(binderListener);
        manager.addListener(feedListener);
        // The current channel list reaches the view before the asynchronous feed load starts.
        view.onBinderListLoaded(manager.getItems());
        loadFeeds();
    }

    @Override
    public void detachView() {
        if (manager != null) {
            manager.removeListener(feedListener);
            manager.removeListener(binderListener);
        }
        view = null;
    }

    @Override
    public void release() {
        // Detaching first unregisters the listeners while the manager is still known.
        detachView();
        manager = null;
    }

    /** All general feed items, newest first, replace what the view lists. */
    private void loadFeeds() {
        GeneralFeedsUtil.loadAllGeneralFeeds(new ResultCallback<List<ShortcutItem>>() {
            @Override
            public void onCompleted(List<ShortcutItem> items) {
                // The load can finish after detach; its result is then dropped.
                if (view == null) {
                    return;
                }
                // Sorted into a copy, so the callback's list is left as it is.
                List<ShortcutItem> sorted = new ArrayList<>(items);
                Collections.sort(sorted, GeneralFeedsUtil.getFeedComparator());
                view.onFeedsSet(sorted);
            }

            @Override
            public void onError(int errorCode, String message) {
                // Errors are only logged; the view keeps what it already lists.
                Log.w(TAG, "loadFeeds: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * One Feed can give several items, and a Feed with no data is skipped. A null list gives an
     * empty one.
     */
    private static List<ShortcutItem> toItems(List<Feed> feeds) {
        List<ShortcutItem> items = new ArrayList<>();
        if (feeds != null) {
            for (Feed feed : feeds) {
                List<ShortcutItem> data = GeneralFeedsUtil.toFeedData(feed);
                if (data != null) {
                    items.addAll(data);
                }
            }
        }
        return items;
    }
}
