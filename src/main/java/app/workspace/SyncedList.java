/*
 * Keeps a list of items of one property (contentKey) for one owner in step with the SdkClient. It
 * does this through a subscription opened when the first listener is added and closed when the
 * last is removed. The subscription's initial response fills items, and each later pushed update
 * is split by the subclass into created, updated and deleted batches for the listeners. getItems
 * serves the cached items or, when none are held, sends a one-off retrieve request. Subclasses
 * supply parsing and splitting and may add request parameters through prepareRequest.
 */
package app.workspace;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.client.SdkClient;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.util.array.ListenerSet;

abstract class SyncedList<T> {
    private static final String TAG;
    /**
     * Filled by the subscription's initial response and cleared when a subscription starts, on
     * reset, and when the last listener is removed.
     */
    protected final List<T> items = new ArrayList();
    protected final String ownerId;
    private final String contentKey;
    private final Set<ChangeListener<T>> listeners = new ListenerSet();
    private final SdkClient client;
    /**
     * Request id of the open subscription, also the key its callback is registered under; null
     * when not subscribed.
     */
    private String subscriptionId;

    SyncedList(SdkClient client, String ownerId, String contentKey) {
        this.client = client;
        this.ownerId = ownerId;
        this.contentKey = contentKey;
    }

    /**
     * Returns null when the response has no data or no list under contentKey.
     */
    private Collection<ResponseData> extractData(Response response) {
        ResponseData data = response.getData();
        return data == null ? null : data.getList(this.contentKey);
    }

    /**
     * Appends parsed items to result on success; a failure or missing data only logs and leaves
     * result unchanged.
     */
    private void collectResponse(ArrayList result, Response response, String requestId) {
        if (response.isSuccess()) {
            Collection data = this.extractData(response);
            if (data == null) {
                Log.w(TAG, "retrieve, data is empty! resp={}", response);
            } else {
                result.addAll(this.parseItems(data));
                Log.d(TAG, "retrieve, objects={}", result.toArray());
            }

        } else {
            Log.w(TAG, "retrieve failed, code={}, msg={}", response.getCode(), response.getMessage());
        }
    }

    private void subscribe() {
        // Starting a subscription discards any previous items, so the list is rebuilt from this
        // subscription's initial response alone.
        this.items.clear();
        Request request = new Request("RETRIEVE_LIST");
        // The callback is registered under a fresh id before the request carrying that same id is
        // sent, so the client can route responses for this subscription to it.
        this.subscriptionId = UUID.randomUUID().toString();
        this.client.registerSubscription(this.subscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String requestId) {
                if (!response.isSuccess()) {
                    Log.w(SyncedList.TAG, "subscribe update failed, code={}, msg={}", response.getCode(), response.getMessage());
                    return;
                }
                ResponseData data = response.getData();
                if (data == null) {
                    Log.w(SyncedList.TAG, "subscribe update, no data content!");
                    return;
                }
                List changes = data.getList(SyncedList.this.contentKey);
                if (changes == null) {
                    Log.w(SyncedList.TAG, "subscribe update, no {} content!", SyncedList.this.contentKey);
                    return;
                }
                List created = new ArrayList();
                List updated = new ArrayList();
                List deleted = new ArrayList();
                SyncedList.this.splitChanges(changes, created, updated, deleted);
                // Listeners are copied so changes to the listener set during a callback do not
                // affect this delivery; every listener receives the same batch list objects.
                ListenerSet snapshot = new ListenerSet<>(listeners);
                if (!deleted.isEmpty()) {
                    ChangeListener listener;
                    // The call sits in the loop's update clause and runs after each listener is
                    // taken from the iterator. Batches go out as deleted, then updated, then
                    // created.
                    for (Iterator iterator = snapshot.iterator(); iterator.hasNext(); listener.onItemsDeleted(deleted)) {
                        listener = (ChangeListener) iterator.next();
                    }

                    Log.d(SyncedList.TAG, "subscribe update, deleted={}", deleted.toArray());
                }

                if (!updated.isEmpty()) {
                    Iterator iterator = snapshot.iterator();

                    while(iterator.hasNext()) {
                        ChangeListener listener = (ChangeListener) iterator.next();
                        listener.onItemsUpdated(updated);
                    }

                    Log.d(SyncedList.TAG, "subscribe update, updated={}", updated.toArray());
                }

                if (!created.isEmpty()) {
                    Iterator iterator = snapshot.iterator();

                    while(iterator.hasNext()) {
                        ChangeListener listener = (ChangeListener)iterator.next();
                        listener.onItemsCreated(created);
                    }

                    Log.d(SyncedList.TAG, "subscribe update, created={}", created.toArray());
                }

            }

            @Override
            public void onResponse(Response response, String requestId) {
                Log.d(SyncedList.TAG, "subscribe execute, resp={}", response.getBody());
                if (response.isSuccess()) {
                    Collection collection = extractData(response);
                    if (collection == null) {
                        Log.w(SyncedList.TAG, "subscribe, data is empty! resp={}", response);
                    } else {
                        // The initial response adds the parsed list to items, which subscribe
                        // cleared beforehand.
                        items.addAll(SyncedList.this.parseItems(collection));
                        Log.d(SyncedList.TAG, "subscribe execute, objects={}", items.toArray());
                    }
                } else {
                    Log.w(SyncedList.TAG, "subscribe execute failed, code={}, msg={}", response.getCode(), response.getMessage());
                }
            }

        });
        request.setRequestId(this.subscriptionId);
        request.setOwnerId(this.ownerId);
        request.addParam("property", this.contentKey);
        request.setSubscribe(true);
        this.prepareRequest(request);
        Log.d(TAG, "subscribe, req={}", request);
        this.client.subscribe(request);
    }

    private void unsubscribe() {
        // Clearing the id afterwards makes a repeated call a no-op.
        if (!TextUtils.isEmpty(this.subscriptionId)) {
            this.client.unsubscribe(this.subscriptionId);
            this.subscriptionId = null;
        }

    }

    /**
     * Drops all listeners and items and closes any open subscription.
     */
    protected void reset() {
        this.listeners.clear();
        this.items.clear();
        this.unsubscribe();
    }

    /**
     * Hook applied to both subscription and one-off retrieve requests just before they are sent;
     * the default adds nothing.
     */
    protected void prepareRequest(Request request) {
    }

    /**
     * With cached items this returns a copy of them. Otherwise it sends a retrieve request whose
     * callback appends into the same list that is returned. What the caller sees therefore depends
     * on when the client runs that callback.
     */
    public List<T> getItems() {
        ArrayList result = new ArrayList();
        if (!this.items.isEmpty()) {
            result.addAll(this.items);
        } else {
            Request request = new Request("RETRIEVE_LIST");
            request.setRequestId(UUID.randomUUID().toString());
            request.setOwnerId(this.ownerId);
            request.addParam("property", this.contentKey);
            this.prepareRequest(request);
            Log.d(TAG, "retrieve, req={}", request);
            this.client.sendRequest(request, (response, requestId) -> collectResponse(result, response, requestId));
        }

        return result;
    }

    public void addListener(ChangeListener<T> listener) {
        // Captured before the add, so a subscription starts only when the set was empty and the
        // listener was actually added. For example, adding A to an empty set subscribes, adding B
        // then only logs count=2, and adding A again fails and logs.
        boolean subscribed = !this.listeners.isEmpty();
        if (!this.listeners.add(listener)) {
            Log.i(TAG, "subscribe failed, add listener error!");
        } else {
            if (subscribed) {
                Log.d(TAG, "subscribe successfully, count={}", this.listeners.size());
            } else {
                this.subscribe();
            }

        }
    }

    public List<T> getBinders() {
        return getItems();
    }

    public void addChangeListener(ChangeListener<T> listener) {
        addListener(listener);
    }

    public void removeChangeListener(ChangeListener<T> listener) {
        removeListener(listener);
    }

    public void removeListener(ChangeListener<T> listener) {
        this.listeners.remove(listener);
        // When the last listener leaves, the cached items are dropped and the subscription closed;
        // unsubscribe does nothing if none is open.
        if (this.listeners.isEmpty()) {
            this.items.clear();
            this.unsubscribe();
        }

    }

    /**
     * Used for both the subscription's initial response and one-off retrieves.
     */
    protected abstract Collection<T> parseItems(Collection<ResponseData> data);

    /**
     * Sorts one pushed change list into the three output collections, which the caller passes in
     * empty.
     */
    protected abstract void splitChanges(Collection<ResponseData> data, Collection<T> created, Collection<T> updated, Collection<T> removed);

    static {
        TAG = "b";
    }
}
