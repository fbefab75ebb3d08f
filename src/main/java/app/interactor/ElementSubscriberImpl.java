/*
 * Keeps a live view of one file's comment feeds. subscribe records the file, board and listener.
 * refresh registers a callback under a new subscription id and sends a subscribing RETRIEVE_LIST
 * for the file's comments with that same id. The first full answer reports every feed as added and
 * goes to the refresh callback; later pushes are sorted by operation into added, changed and
 * removed lists for the listener.
 */
package app.interactor;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.client.SdkClient;
import app.model2.Board;
import app.model2.Feed;
import app.model2.FlowItem;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import com.belrazo.util.Log;
import core.AppContext;

/**
 * ElementSubscriber over the client: RETRIEVE_LIST "comments" of the file, subscribed; pushes
 * carry each feed's id and operation (ADD, UPDATE, DELETE).
 */
public class ElementSubscriberImpl implements ElementSubscriber {
    private static final String TAG = "ElementSubscriberImpl";

    private final SdkClient sdk = AppContext.getSdkClient();
    /**
     * Feed cache keyed by feed id and shared by both callbacks, so repeated ids yield the same
     * Feed; close empties it.
     */
    private final Map<String, Feed> feeds = new HashMap<>();
    private FlowItem file;
    private String boardId;
    private ElementListener listener;
    private String subscriptionId;

    @Override
    public void subscribe(FlowItem file, Board binder, ElementListener listener) {
        // Closing first drops any earlier subscription and cached feeds, so the previous file's
        // feeds are not reused.
        close();
        this.file = file;
        // The board id is the binder's when one is given, else the file's own object id, and null
        // when both are null; it scopes every Feed and the request.
        this.boardId = binder != null ? binder.getObjectId() : file == null ? null : file.getObjectId();
        this.listener = listener;
    }

    /**
     * Returns the cached Feed for an id, or creates one tied to the current board and caches it.
     */
    private Feed feedOf(String feedId) {
        Feed feed = feeds.get(feedId);
        if (feed == null) {
            feed = new Feed();
            feed.setObjectId(boardId);
            feed.setItemId(feedId);
            feeds.put(feedId, feed);
        }
        return feed;
    }

    @Override
    public void refresh(ResultCallback<List<Feed>> callback) {
        // Until subscribe has set a file, refresh does nothing and never calls the callback.
        if (file == null) {
            return;
        }
        if (subscriptionId != null) {
            sdk.unsubscribe(subscriptionId);
        }
        subscriptionId = UUID.randomUUID().toString();
        sdk.registerSubscription(subscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                if (response.getStatus() == Response.ResponseStatus.PENDING) {
                    return;
                }
                if (!response.isSuccess()) {
                    Log.w(TAG, "refresh: errorCode={}, message={}", response.getErrorCode(), response.getErrorMessage());
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                    return;
                }
                List<Feed> loaded = new ArrayList<>();
                List<ResponseData> items = response.getData() == null ? null : response.getData().getList("comments");
                if (items != null) {
                    for (ResponseData item : items) {
                        String id = item.getString("id");
                        // Entries without an id are skipped rather than cached under an empty key.
                        if (!TextUtils.isEmpty(id)) {
                            loaded.add(feedOf(id));
                        }
                    }
                }
                // The listener hears nothing for an empty list, but the callback still receives
                // it.
                if (listener != null && !loaded.isEmpty()) {
                    listener.onElementsAdded(loaded);
                }
                if (callback != null) {
                    callback.onSuccess(loaded);
                }
            }

            @Override
            public void onUpdate(Response response, String requestId) {
                // Pushes that failed, carry no data, or arrive with no listener are ignored, and
                // the cache is left unchanged.
                if (!response.isSuccess() || response.getData() == null || listener == null) {
                    return;
                }
                List<ResponseData> items = response.getData().getList("comments");
                if (items == null) {
                    return;
                }
                List<Feed> added = new ArrayList<>();
                List<Feed> changed = new ArrayList<>();
                List<Feed> removed = new ArrayList<>();
                for (ResponseData item : items) {
                    String id = item.getString("id");
                    String operation = item.getString("operation");
                    // A DELETE for an id that is not cached adds nothing to removed; any operation
                    // other than DELETE or UPDATE, null included, counts as an add.
                    if ("DELETE".equals(operation)) {
                        Feed feed = feeds.remove(id);
                        if (feed != null) removed.add(feed);
                    } else if ("UPDATE".equals(operation)) {
                        changed.add(feedOf(id));
                    } else {
                        added.add(feedOf(id));
                    }
                }
                if (!added.isEmpty()) listener.onElementsAdded(added);
                if (!changed.isEmpty()) listener.onElementsChanged(changed);
                if (!removed.isEmpty()) listener.onElementsRemoved(removed);
            }
        });
        Request req = new Request("RETRIEVE_LIST");
        // The request reuses the subscription id, so its answer and pushes reach the callback
        // registered above.
        req.setRequestId(subscriptionId);
        req.setObjectId(boardId);
        req.setItemId(file.getId());
        req.addParam("property", "comments");
        req.setSubscribe(true);
        req.setRetrieveAll(true);
        Log.d(TAG, "refresh: req={}", req);
        sdk.subscribe(req);
    }

    @Override
    public void close() {
        if (subscriptionId != null) {
            sdk.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
        feeds.clear();
    }
}
