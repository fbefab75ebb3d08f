/*
 * Keeps the client user's subscription boards and, for a current group with channel subscription
 * enabled, collects the feeds whose comment carries a general card. fetchAllFeeds calls
 * fetchBoardFeeds for each board. A board with a feed loader stored in feedSubscriptions is
 * answered from it; otherwise loadBoardFeeds starts or joins a board load kept in loaders, and
 * BoardLoadCallback stores the feed loader once the board is up to date. Later feed changes reach
 * the registered GeneralFeedListeners through FeedUpdateListener, and reset releases every loader
 * and empties all three collections.
 */
package app.workspace;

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

import app.util3.BoardAccessChecker;
import app.client.SdkClient;
import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.CommentService;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.Feed;
import app.model2.Group2;
import app.model2.MediaItem;
import app.model2.UserBinder;
import app.protocol.ResponseData;
import app.util.array.ListenerSet;

public final class GeneralSubscriptionManager extends BaseManager<UserBinder> {

    private static final String TAG = "GeneralSubscriptionManager";

    /**
     * Board id to its board load; a present entry makes later requests join that load rather than
     * start another.
     */
    Map<String, BinderRepository> loaders = new HashMap<>();
    /**
     * Board id to the feed loader built once that board was up to date; a present entry lets
     * fetchBoardFeeds skip the board load entirely.
     */
    Map<String, CommentService> feedSubscriptions = new HashMap<>();
    /**
     * Read by FeedUpdateListener at every feed event and emptied by reset.
     */
    final Set<GeneralFeedListener> listeners = new ListenerSet<>();

    public interface GeneralFeedListener {
        void onFeedsLoaded(List<Feed> list);

        void onFeedsUpdated(List<Feed> list);

        void onFeedsRemoved(List<Feed> list);
    }

    public GeneralSubscriptionManager(SdkClient sdkClient) {
        super(sdkClient, sdkClient.getUserObjectId(), "subscription_boards");
    }

    /**
     * Keeps only the feeds that pass isGeneralFeed, in iteration order; a null collection gives an
     * empty list, and the capacity of 3 is only a size hint.
     */
    final List<Feed> filterGeneralFeeds(Collection<Feed> collection) {
        List<Feed> arrayList = new ArrayList<>(3);
        if (collection != null) {
            for (Feed next : collection) {
                if (isGeneralFeed(next)) {
                    arrayList.add(next);
                }
            }
        }
        return arrayList;
    }

    /**
     * Starts a board load only when no loader exists for that board; while one is under way, the
     * request joins it. The result reaches resultCallback through BoardLoadCallback once the board
     * is up to date. The loader stays in loaders after success and leaves only on update failure
     * or reset.
     */
    private void loadBoardFeeds(Board board, ResultCallback<List<Feed>> resultCallback) {
        String boardId = board.getObjectId(); // fetchBoardFeeds names the board by setBoardId
        // A second request for the same id while a load exists adds one more BoardLoadCallback, so
        // each request gets its own answer.
        if (((BinderRepository) loaders.get(boardId)) == null) {
            BinderRepository binderController = new BinderController();
            binderController.addBinderListener(new BoardLoadCallback(this, board, resultCallback, boardId));
            binderController.fetchBinderSummary(boardId, null);
            // Stored after the listener is attached and the fetch is issued; later requests for
            // this id take the else branch.
            loaders.put(boardId, binderController);
        } else {
            loaders.get(boardId).addBinderListener(new BoardLoadCallback(this, board, resultCallback, boardId));
        }
    }

    // A feed is general when the rich text of its comment holds a card of type "general".
    private boolean isGeneralFeed(Feed feed) {
        boolean isGeneral = false;
        if (feed != null && feed.getBoardComment() != null) {
            MediaItem boardComment = feed.getBoardComment();
            if (boardComment != null) {
                String richText = boardComment.getRichText();
                Log.d(TAG, "isGeneralFeed: richText={}", richText);
                if (!TextUtils.isEmpty(richText)) {
                    try {
                        JSONObject optJSONObject = new JSONObject(richText).optJSONObject("card");
                        Log.d(TAG, "parseGeneralFeed: card={}", optJSONObject);
                        // A card with no type, or any type other than general, gives false; for
                        // example, {"card":{"type":"general"}} gives true.
                        isGeneral = optJSONObject != null && "general".equals(optJSONObject.optString("type"));
                    } catch (JSONException e) {
                        Log.w(TAG, "", e);
                    }
                }
            }
        }
        return isGeneral;
    }

    /**
     * Answers callback with one board's general feeds. With no current group, or channel
     * subscription disabled, the answer is an empty list at once.
     */
    public void fetchBoardFeeds(UserBinder userBinder, final ResultCallback<List<Feed>> callback) {
        Group2 currentGroup = MepCoreManager.getInstance().getGroupManager().getCurrentGroup();
        if (currentGroup != null && currentGroup.isChannelSubscriptionEnabled()) {
            CommentService commentService = feedSubscriptions.get(userBinder.getBoardId());
            if (commentService != null) {
                // Cached path: the stored loader returns the feeds and filterGeneralFeeds trims
                // them before the caller sees them, while errors pass through unchanged.
                commentService.loadFeeds(0L, Integer.MAX_VALUE, null, new ResultCallback<Collection<Feed>>() {
                    @Override
                    public void onResult(Collection<Feed> c) {
                        if (callback != null) {
                            callback.onResult(filterGeneralFeeds(c));
                        }
                    }

                    @Override
                    public void onError(final int code, final String message) {
                        if (callback != null) {
                            callback.onError(code, message);
                        }
                    }
                });
            } else {
                Board board = new Board();
                board.setBoardId(userBinder.getBoardId());
                loadBoardFeeds(board, callback);
            }
        } else {
            if (callback != null) {
                callback.onResult(Collections.<Feed>emptyList());
            }
        }

    }

    /**
     * Answers callback once with the general feeds of every board in getItems; no current group,
     * disabled subscription or no boards each give an empty list at once.
     */
    public void fetchAllFeeds(final ResultCallback<List<Feed>> callback) {
        Group2 currentGroup = MepCoreManager.getInstance().getGroupManager().getCurrentGroup();
        if (currentGroup != null && currentGroup.isChannelSubscriptionEnabled()) {
            List<UserBinder> items = getItems();
            if (items != null && !items.isEmpty()) {
                // The callback fires once every board has answered, with or without an error. Each
                // call counts and collects its own answers, so a repeated call mixes in none of them.
                final CountDownLatch fetchLatch = new CountDownLatch(items.size());
                // Shared by all per-board answers of this call, and it is the very list handed to
                // callback.
                final List<Feed> generalFeeds = new ArrayList<>(3);
                for (UserBinder userBinder : items) {
                    fetchBoardFeeds(userBinder, new ResultCallback<List<Feed>>() {
                        @Override
                        public void onResult(List<Feed> list) {
                            // Each board's list has already been filtered by fetchBoardFeeds.
                            generalFeeds.addAll(list);
                            fetchLatch.countDown();
                            // The latch is used only as a counter and is never awaited. With three
                            // boards the count goes 3, 2, 1, 0, and the callback fires on the
                            // third answer, in whatever order the answers arrive.
                            if (fetchLatch.getCount() == 0 && callback != null) {
                                callback.onResult(generalFeeds);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // A failed board adds no feeds but still counts down, so the callback
                            // still fires with the feeds of the boards that answered.
                            Log.e(TAG, "fetchFeeds: count={}, errorCode={}, message={}", Long.valueOf(fetchLatch.getCount()), Integer.valueOf(errorCode), message);
                            fetchLatch.countDown();
                            if (fetchLatch.getCount() == 0 && callback != null) {
                                callback.onResult(generalFeeds);
                            }
                        }
                    });
                }
            } else if (callback != null) {
                callback.onResult(Collections.<Feed>emptyList());
            }
        } else if (callback != null) {
            callback.onResult(Collections.<Feed>emptyList());
        }
    }

    public void addFeedListener(GeneralFeedListener generalFeedListener) {
        addListener(generalFeedListener);
    }

    public void removeFeedListener(GeneralFeedListener generalFeedListener) {
        removeListener(generalFeedListener);
    }

    public void removeListener(GeneralFeedListener generalFeedListener) {
        this.listeners.remove(generalFeedListener);
    }

    @Override
    protected void reset() {
        // Base state is reset first; then each loader gets release before the map that holds it is
        // cleared.
        super.reset();

        for (Map.Entry<String, BinderRepository> next : this.loaders.entrySet()) {
            ((BinderRepository) next.getValue()).release();
        }
        this.loaders.clear();

        for (Map.Entry<String, CommentService> entry : this.feedSubscriptions.entrySet()) {
            // Feed loaders get clearCache rather than release. With both maps empty, the next
            // fetch for any board starts a new board load.
            entry.getValue().clearCache();
        }

        this.feedSubscriptions.clear();
        // Registered GeneralFeedListeners are dropped too, so they must be added again after a
        // reset.
        this.listeners.clear();
    }

    /**
     * Builds one UserBinder per response entry from its id field, owned by ownerId, and leaves out
     * entries that fail BoardAccessChecker.canAccess.
     */
    @Override
    protected Collection<UserBinder> parseItems(Collection<ResponseData> collection) {
        ArrayList arrayList = new ArrayList();
        for (ResponseData next : collection) {
            String string = next.getString("id");
            UserBinder userBinder = new UserBinder(this.ownerId, string);
            if (BoardAccessChecker.canAccess(userBinder)) {
                arrayList.add(userBinder);
            }
        }
        return arrayList;
    }

    /**
     * Applies incremental changes to items and sorts them into the three output collections. ADD
     * and UPDATE are handled alike: a board already held, by UserBinder.equals, goes to updated,
     * and a new one is appended to items and goes to added. So a repeated ADD lands in updated,
     * not added. DELETE removes every equal entry and reports each one, while other operations and
     * boards failing canAccess are skipped.
     */
    @Override
    protected void splitChanges(Collection<ResponseData> changes, Collection<UserBinder> added, Collection<UserBinder> updated, Collection<UserBinder> removed) {
        for (ResponseData next : changes) {
            String string = next.getString("id");
            UserBinder userBinder = new UserBinder(this.ownerId, string);
            if (BoardAccessChecker.canAccess(userBinder)) {
                String operation = next.getString("operation");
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

    public void addListener(GeneralFeedListener generalFeedListener) {
        this.listeners.add(generalFeedListener);
    }

}
