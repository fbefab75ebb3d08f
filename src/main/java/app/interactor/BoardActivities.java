/*
 * Keeps one subscription to a board's comment list and turns it into the subset an Owner claims:
 * the first answer becomes the loaded list, and later pushes become created, updated and deleted
 * batches. byId caches the claimed feeds by id and decides whether a non-delete push counts as a
 * creation or an update. subscribe cancels any earlier subscription and clears the cache first;
 * cancel does the same without starting a new one.
 */
package app.interactor;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.client.SdkClient;
import app.model2.Feed;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;

/**
 * The activities of one object (a flow, a to-do) are the feeds of its board ("comments") that
 * the object owns. The board's feed list is subscribed: the first answer gives the activities,
 * later pushes the created, changed and deleted ones.
 */
final class BoardActivities {
    private static final String TAG = "BoardActivities";

    /**
     * Decides per feed whether it belongs to the subscribing object; it is asked about every
     * non-delete item.
     */
    interface Owner {
        boolean owns(Feed feed);
    }

    /**
     * Each method is called at most once per push, and only with a non-empty list.
     */
    interface Changes {
        void created(List<Feed> feeds);

        void updated(List<Feed> feeds);

        void deleted(List<Feed> feeds);
    }

    private final SdkClient sdk;
    /**
     * Only claimed feeds are stored, so a DELETE of an unclaimed id finds nothing and is not
     * reported.
     */
    private final Map<String, Feed> byId = new LinkedHashMap<>();
    private String subscriptionId;

    BoardActivities(SdkClient sdk) {
        this.sdk = sdk;
    }

    /** Subscribes anew (a former subscription is cancelled); loaded gets the first list. */
    void subscribe(final String boardId, final Owner owner, final Changes changes, final ResultCallback<List<Feed>> loaded) {
        cancel();
        subscriptionId = UUID.randomUUID().toString();
        sdk.registerSubscription(subscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                if (!response.isSuccess() || response.getData() == null) {
                    return;
                }
                List<ResponseData> items = response.getData().getList("comments");
                if (items == null) {
                    return;
                }
                List<Feed> created = new ArrayList<>();
                List<Feed> updated = new ArrayList<>();
                List<Feed> deleted = new ArrayList<>();
                for (ResponseData item : items) {
                    String id = item.getString("id");
                    if (TextUtils.isEmpty(id)) {
                        continue;
                    }
                    if ("DELETE".equals(item.getString("operation"))) {
                        Feed feed = byId.remove(id);
                        if (feed != null) {
                            deleted.add(feed);
                        }
                        continue;
                    }
                    // Feeds are built from board and id alone, so owner.owns sees only those two
                    // fields.
                    Feed feed = feedOf(boardId, id);
                    if (!owner.owns(feed)) {
                        continue;
                    }
                    // A null from put means the id was new: a first push for c1 reports it
                    // created, and a second push for c1 reports it updated with the newer object.
                    if (byId.put(id, feed) == null) {
                        created.add(feed);
                    } else {
                        updated.add(feed);
                    }
                }
                if (!created.isEmpty()) changes.created(created);
                if (!updated.isEmpty()) changes.updated(updated);
                if (!deleted.isEmpty()) changes.deleted(deleted);
            }

            @Override
            public void onResponse(Response response, String requestId) {
                // A PENDING answer is skipped so that loaded waits for a final status.
                if (response.getStatus() == Response.ResponseStatus.PENDING) {
                    return;
                }
                if (!response.isSuccess()) {
                    loaded.onError(response.getErrorCode(), response.getErrorMessage());
                    return;
                }
                // The cache is rebuilt from this list so later pushes compare against it; empty
                // ids are skipped as in pushes.
                byId.clear();
                List<ResponseData> items = response.getData() == null ? null : response.getData().getList("comments");
                if (items != null) {
                    for (ResponseData item : items) {
                        String id = item.getString("id");
                        if (TextUtils.isEmpty(id)) {
                            continue;
                        }
                        Feed feed = feedOf(boardId, id);
                        if (owner.owns(feed)) {
                            byId.put(id, feed);
                        }
                    }
                }
                // A copy is handed out so the caller cannot change byId.
                loaded.onSuccess(new ArrayList<>(byId.values()));
            }
        });
        Request req = new Request("RETRIEVE_LIST");
        req.setRequestId(subscriptionId);
        req.setObjectId(boardId);
        req.addParam("property", "comments");
        req.setSubscribe(true);
        req.setRetrieveAll(true);
        Log.d(TAG, "subscribe: req={}", req);
        sdk.subscribe(req);
    }

    /**
     * A second call sends no unsubscribe because the id is nulled; the cache is cleared either
     * way.
     */
    void cancel() {
        if (subscriptionId != null) {
            sdk.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
        byId.clear();
    }

    /**
     * Returns a new Feed on each call, so byId.put on an update replaces the stored object and the
     * deleted lists carry the last one stored.
     */
    private static Feed feedOf(String boardId, String feedId) {
        Feed feed = new Feed();
        feed.setObjectId(boardId);
        feed.setItemId(feedId);
        return feed;
    }
}
