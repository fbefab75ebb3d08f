/*
 * Keeps the user's subscription boards through BaseManager under "subscription_boards" and fetches
 * their quick-link feeds. If the current group lacks channel subscription, fetchFeeds2 answers
 * with an empty list. Otherwise it queries the feed loader stored for the board, or opens a binder
 * session whose SubscribeCallback creates and stores that loader once the board is up to date.
 * fetchAllFeeds runs one fetchFeeds2 per item and answers once each has completed or failed.
 * Sessions, loaders and listeners are shared with the callback classes and are dropped together in
 * reset.
 */
package app.workspace;

import app.res.AppRegistry;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import app.client.SdkClient;
import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.Callback;
import app.interactor.CommentService;
import app.model2.Board;
import app.model2.Feed;
import app.model2.Group2;
import app.model2.MediaItem;
import app.model2.UserBinder;
import app.protocol.ResponseData;
import app.util.array.ListenerSet;
import app.util3.BoardAccessChecker;

public final class SubscriptionManager extends BaseManager<UserBinder> {
    private static final String TAG = SubscriptionManager.class.getSimpleName();
    /**
     * Holds one session per binder id. A newer session for the same id replaces the older one,
     * which is then released.
     */
    private Map<String, BinderRepository> boardSessions = new HashMap();
    /**
     * Package-private so SubscribeCallback can check for and store a loader. A loader present
     * under a board id makes fetchFeeds2 query it instead of opening a session.
     */
    Map<String, CommentService> feedLoaders = new HashMap();
    /**
     * These listeners are told of feed changes by SubscriptionListenerBridge and are emptied by
     * reset.
     */
    final Set<SubscriptionListener> listeners = new ListenerSet();

    public interface SubscriptionListener {
        void onFeedsAdded(List<Feed> list);

        void onFeedsRemoved(List<Feed> list);

        void onFeedsUpdated(List<Feed> list);
    }

    /**
     * Keeps only feeds accepted by isQuickLink, in input order. A null collection yields an empty
     * list rather than null.
     */
    final List<Feed> filterQuickLinks(Collection<Feed> collection) {
        ArrayList arrayList = new ArrayList(3);
        if (collection != null) {
            for (Feed feed : collection) {
                if (isQuickLink(feed)) {
                    arrayList.add(feed);
                }
            }
        }
        return arrayList;
    }

    public SubscriptionManager(SdkClient sdkClient) {
        super(sdkClient, sdkClient.getUserObjectId(), "subscription_boards");
    }

    @Override // app.workspace.BaseManager
    protected Collection<UserBinder> parseItems(Collection<ResponseData> collection) {
        ArrayList arrayList = new ArrayList();
        for (ResponseData responseData : collection) {
            // Hidden boards are dropped here, so they never enter items.
            UserBinder userBinder = new UserBinder(this.ownerId, responseData.getString("id"));
            if (!BoardAccessChecker.isHidden(userBinder)) {
                arrayList.add(userBinder);
            }
        }
        return arrayList;
    }

    /**
     * Applies incremental changes to items and sorts them into added, updated
     * and removed. ADD and UPDATE are handled alike: a known binder
     * counts as updated, and an unknown one is appended and counted as added, so a repeated ADD
     * adds no duplicate. Hidden boards are skipped even for DELETE. Other operations are ignored.
     */
    @Override // app.workspace.BaseManager
    protected void splitChanges(Collection<ResponseData> changes, Collection<UserBinder> added, Collection<UserBinder> updated, Collection<UserBinder> removed) {
        for (ResponseData responseData : changes) {
            UserBinder userBinder = new UserBinder(this.ownerId, responseData.getString("id"));
            if (!BoardAccessChecker.isHidden(userBinder)) {
                String operation = responseData.getString("operation");
                if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                    if (this.items.contains(userBinder)) {
                        updated.add(userBinder);
                    } else {
                        this.items.add(userBinder);
                        added.add(userBinder);
                    }
                } else if ("DELETE".equals(operation)) {
                    Iterator it = this.items.iterator();
                    while (it.hasNext()) {
                        UserBinder userBinder2 = (UserBinder) it.next();
                        if (userBinder.equals(userBinder2)) {
                            it.remove();
                            removed.add(userBinder2);
                        }
                    }
                }
            }
        }
    }

    @Override // app.workspace.BaseManager
    protected void reset() {
        // Each session is released before the map is cleared and each loader's cache is cleared,
        // so nothing stays open after a reset. Listeners are removed too and must register again.
        super.reset();
        Iterator<Map.Entry<String, BinderRepository>> it = this.boardSessions.entrySet().iterator();
        while (it.hasNext()) {
            it.next().getValue().release();
        }
        this.boardSessions.clear();
        Iterator<Map.Entry<String, CommentService>> it2 = this.feedLoaders.entrySet().iterator();
        while (it2.hasNext()) {
            it2.next().getValue().clearCache();
        }
        this.feedLoaders.clear();
        this.listeners.clear();
    }

    public void addListener(SubscriptionListener subscriptionListener) {
        this.listeners.add(subscriptionListener);
    }

    public void addFeedSubscriptionListener(SubscriptionListener subscriptionListener) {
        addListener(subscriptionListener);
    }

    public void removeFeedSubscriptionListener(SubscriptionListener subscriptionListener) {
        removeListener(subscriptionListener);
    }

    public void removeListener(SubscriptionListener subscriptionListener) {
        this.listeners.remove(subscriptionListener);
    }

    private void openBoardSession(Board board, Callback<List<Feed>> callback) {
        BinderController binderController = new BinderController();
        binderController.addBinderListener(new SubscribeCallback(this, board, callback));
        // Events from this load go to the SubscribeCallback added just above, which sets up the
        // feed loader when the board becomes up to date.
        binderController.fetchBinderSummary(board.getBinderId(), null);
        BinderRepository previous = this.boardSessions.put(board.getBinderId(), binderController);
        if (previous != null) {
            previous.release();
        }
    }

    /**
     * Returns true only when the comment's rich text parses as JSON holding an object "card" whose
     * "type" is "quicklink". For example, {"card":{"type":"quicklink"}} gives true,
     * {"card":{"type":"note"}} gives false, and text that is not JSON is logged and gives false.
     */
    private boolean isQuickLink(Feed feed) {
        if (feed == null || feed.getBoardComment() == null) {
            return false;
        }
        MediaItem boardComment = feed.getBoardComment();
        if (boardComment == null) {
            return false;
        }
        String richText = boardComment.getRichText();
        Log.d(TAG, "isQuickLink: richText={}", richText);
        if (TextUtils.isEmpty(richText)) {
            return false;
        }
        try {
            JSONObject optJSONObject = new JSONObject(richText).optJSONObject("card");
            Log.d(TAG, "parseQuickLink: card={}", optJSONObject);
            // optString gives an empty string for a missing "type", so a card without a type is
            // not a quick link.
            return (optJSONObject == null || !"quicklink".equals(optJSONObject.optString("type"))) ? false : true;
        } catch (JSONException e) {
            Log.w(TAG, "", e);
            return false;
        }
    }

    /**
     * Answers through callback, which may be null, with quick-link feeds for one board. With a
     * stored loader the query is sent at once. Otherwise the answer waits until the new session
     * reports up to date and its query finishes. A second call before the loader is stored opens
     * another session, which replaces and releases the first.
     */
    public void fetchFeeds2(UserBinder userBinder, Callback<List<Feed>> callback) {
        Log.d(TAG, "fetchFeeds(), userBinder={}", userBinder);
        // With no current group, or subscription disabled, the answer is an empty list, sent
        // synchronously.
        Group2 group = AppRegistry.getInstance().getGroupManager().getCurrentGroup();
        if (group == null || !group.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
        } else if (this.feedLoaders.get(userBinder.getBoardId()) != null) {
            // The whole range is queried and filtered to quick links, and errors pass through
            // unchanged.
            this.feedLoaders.get(userBinder.getBoardId()).queryFeeds(0, Integer.MAX_VALUE, null, new Callback<Collection<Feed>>() {
                @Override // app.interactor.Callback
                public void onCompleted(Collection<Feed> collection) {
                    if (callback != null) {
                        callback.onCompleted(SubscriptionManager.this.filterQuickLinks(collection));
                    }
                }

                @Override // app.interactor.Callback
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        } else {
            // Only the binder id is set, taken from the board id, which matches the key
            // fetchFeeds2 looks up in feedLoaders.
            Board board = new Board();
            board.setBinderId(userBinder.getBoardId());
            openBoardSession(board, callback);
        }
    }

    /**
     * Collects quick-link feeds from every subscribed board and answers once, with onCompleted
     * only. A failed board counts as done and adds nothing. For example, with three boards
     * returning 2 feeds, an error and 1 feed, the count drops 3, 2, 1, 0, and the callback gets 3
     * feeds. A board that never answers keeps the count above zero, so the callback is not called.
     */
    public void fetchAllFeeds(Callback<List<Feed>> callback) {
        Group2 group = AppRegistry.getInstance().getGroupManager().getCurrentGroup();
        if (group == null || !group.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
            return;
        }
        List<UserBinder> items = getItems();
        if (items == null || items.isEmpty()) {
            if (callback != null) {
                callback.onCompleted(Collections.emptyList());
            }
        } else {
            final CountDownLatch countDownLatch = new CountDownLatch(items.size());
            // This one list is shared by all per-board callbacks and is passed as is to the
            // caller.
            final List<Feed> allFeeds = new ArrayList<>(3);
            Log.d(TAG, "fetchFeeds(), subscriptions size={}", Integer.valueOf(items.size()));
            for (UserBinder userBinder : items) {
                fetchFeeds2(userBinder, new Callback<List<Feed>>() {
                    @Override // app.interactor.Callback
                    public void onCompleted(List<Feed> list) {
                        Log.d(SubscriptionManager.TAG, "fetchFeeds() onCompleted, feed size={}", Integer.valueOf(list.size()));
                        allFeeds.addAll(list);
                        countDownLatch.countDown();
                        if (countDownLatch.getCount() == 0) {
                            if (callback != null) {
                                callback.onCompleted(allFeeds);
                            }
                        }
                    }

                    @Override // app.interactor.Callback
                    public void onError(int errorCode, String message) {
                        Log.e(SubscriptionManager.TAG, "fetchFeeds: count={}, errorCode={}, message={}", Long.valueOf(countDownLatch.getCount()), Integer.valueOf(errorCode), message);
                        countDownLatch.countDown();
                        if (countDownLatch.getCount() == 0) {
                            if (callback != null) {
                                callback.onCompleted(allFeeds);
                            }
                        }
                    }
                });
            }
        }
    }
}
