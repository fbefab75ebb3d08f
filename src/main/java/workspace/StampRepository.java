/*
 * Keeps one Stamp object per stamp id in a map shared by the list subscription, its update
 * callbacks and deleteStamps, so the listener gets the same instance for an id while that id stays
 * in the map. loadStamps drops any earlier subscription, registers a callback under a fresh id and
 * sends a subscribing list request carrying that same id. The first final reply goes to
 * onItemsLoaded, and later pushes are split into created, updated and deleted batches. upload and
 * deleteStamps send one-shot requests through send, which reports only the final, non-pending
 * reply. deleteStamps can resolve only sequences of stamps already in the map, so a load or an
 * update has to have run first.
 */
package workspace;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.model2.BaseObject;
import app.model2.Stamp;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.workspace.ObjectListener;

/**
 * The signed-in user's stamps (the user's "stamps" list): loads them and keeps the listener told
 * of changes, uploads a new stamp image, deletes stamps by their sequence.
 */
public class StampRepository {
    private static final String TAG = "StampRepository";
    private static final String STAMPS = "stamps";

    private final SdkClient sdk;
    private final String userObjectId;
    /**
     * Cache keyed by stamp id: stampOf adds entries, only a DELETE push removes them, and release
     * leaves them in place.
     */
    private final Map<String, Stamp> stamps = new HashMap<>();
    private ObjectListener<Stamp> listener;
    /**
     * Null while no subscription is active. It is also the request id of the list request, so
     * replies to that request reach the registered callback.
     */
    private String subscriptionId;

    public StampRepository(SdkClient sdk, BaseObject user) {
        this.sdk = sdk;
        // Falls back to the SDK's signed-in user id when the user is null or its object id is
        // empty.
        this.userObjectId = user != null && !TextUtils.isEmpty(user.getObjectId())
                ? user.getObjectId() : sdk.getUserObjectId();
    }

    /**
     * Each request gets a fresh random request id and is addressed to the user's object.
     * loadStamps later replaces that id with the subscription id.
     */
    private Request newRequest(String type) {
        Request req = new Request(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(userObjectId);
        return req;
    }

    /**
     * Returns the cached stamp for the id, or creates and caches one on first sight. A load list
     * that names the same id twice therefore yields one instance twice.
     */
    private Stamp stampOf(String id) {
        Stamp stamp = stamps.get(id);
        if (stamp == null) {
            stamp = new Stamp(userObjectId, id);
            stamps.put(id, stamp);
        }
        return stamp;
    }

    /** Loads the stamps (onItemsLoaded), then tells the listener of each change. */
    public void loadStamps(ObjectListener<Stamp> listener) {
        // Ends any previous subscription first, so at most one callback per repository keeps
        // receiving list pushes.
        release();
        this.listener = listener;
        subscriptionId = UUID.randomUUID().toString();
        sdk.registerSubscription(subscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onResponse(Response response, String requestId) {
                // Pending and failed replies are dropped without notice, so the listener hears
                // nothing when a load fails.
                if (response.getStatus() == Response.ResponseStatus.PENDING || !response.isSuccess()) {
                    return;
                }
                List<Stamp> loaded = new ArrayList<>();
                // A reply with no data, or with no stamps list, still reports an empty load to the
                // listener.
                List<ResponseData> items = response.getData() != null ? response.getData().getList(STAMPS) : null;
                if (items != null) {
                    for (ResponseData item : items) {
                        loaded.add(stampOf(item.getString("id")));
                    }
                }
                // The listener is read when the reply arrives, so a listener taken off with
                // removeListener in the meantime is not called.
                if (StampRepository.this.listener != null) {
                    StampRepository.this.listener.onItemsLoaded(loaded);
                }
            }

            @Override
            public void onUpdate(Response response, String requestId) {
                ObjectListener<Stamp> l = StampRepository.this.listener;
                // Pushes that arrive while no listener is set are dropped entirely, so they do not
                // change the cache either.
                if (l == null || !response.isSuccess() || response.getData() == null) {
                    return;
                }
                List<ResponseData> items = response.getData().getList(STAMPS);
                if (items == null) {
                    return;
                }
                List<Stamp> added = new ArrayList<>();
                List<Stamp> updated = new ArrayList<>();
                List<Stamp> deleted = new ArrayList<>();
                for (ResponseData item : items) {
                    String id = item.getString("id");
                    String op = item.getString("operation");
                    // The operation chooses the batch. DELETE drops the cached stamp and reports
                    // it only if it was cached, ADD caches a new stamp, and any other value, null
                    // included, counts as an update. Example: items [a ADD, b DELETE] with b not
                    // cached give one created batch and no deleted call.
                    if ("DELETE".equals(op)) {
                        Stamp s = stamps.remove(id);
                        if (s != null) deleted.add(s);
                    } else if ("ADD".equals(op)) {
                        added.add(stampOf(id));
                    } else {
                        updated.add(stampOf(id));
                    }
                }
                // Batches are reported in the order created, updated, deleted, and empty batches
                // are skipped.
                if (!added.isEmpty()) l.onItemsCreated(added);
                if (!updated.isEmpty()) l.onItemsUpdated(updated);
                if (!deleted.isEmpty()) l.onItemsDeleted(deleted);
            }
        });
        Request req = newRequest("RETRIEVE_LIST");
        req.addParam("property", STAMPS);
        // The subscription id doubles as the request id, which is the key registerSubscription was
        // given for this callback.
        req.setRequestId(subscriptionId);
        req.setSubscribe(true);
        sdk.subscribe(req);
    }

    /** Adds a stamp: the image at path, under the name. */
    public void upload(String path, String name, ResultCallback<Void> callback) {
        Request req = newRequest("CREATE_STAMP");
        req.addParam("name", name);
        req.addParam("resource_path", path);
        send(req, callback);
    }

    /** Deletes the stamps with these sequences. */
    public void deleteStamps(List<Long> sequences, ResultCallback<Void> callback) {
        // Sequences are matched only against cached stamps, and unmatched ones are dropped. An
        // empty match still sends the request with an empty id list.
        List<String> ids = new ArrayList<>();
        for (Stamp stamp : stamps.values()) {
            if (sequences.contains(stamp.getSequence())) {
                ids.add(stamp.getId());
            }
        }
        Request req = newRequest("DELETE_STAMP");
        req.addParam(STAMPS, ids);
        send(req, callback);
    }

    private void send(Request req, ResultCallback<Void> callback) {
        sdk.sendRequest(req, (response, requestId) -> {
            // The pending interim reply is skipped. When there is no callback, the final reply,
            // even a failure, is neither reported nor logged.
            if (response.getStatus() == Response.ResponseStatus.PENDING || callback == null) {
                return;
            }
            if (response.isSuccess()) {
                callback.onSuccess(null);
            } else {
                Log.w(TAG, "{}: {} {}", req.getType(), response.getErrorCode(), response.getErrorMessage());
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        });
    }

    public void removeListener(ObjectListener<Stamp> l) {
        // Clears the listener only when it is the same instance that was given; any other listener
        // stays.
        if (listener == l) {
            listener = null;
        }
    }

    public void release() {
        // Does nothing when there is no subscription. The listener and the cached stamps are left
        // as they are.
        if (subscriptionId != null) {
            sdk.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
    }
}
