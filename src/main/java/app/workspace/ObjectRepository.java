/*
 * Base for repositories that mirror a server-side collection through one SDK subscription shared
 * by all listeners. The first addListener() starts the subscription. Its initial response is
 * converted and delivered as onItemsLoaded; later pushes are split by the subclass and go out in
 * the order deleted, updated, created. Listeners that join an active subscription get the
 * subclass's cached items at once. release() drops listeners, unsubscribes and clears the cache.
 */
package app.workspace;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import app.client.SdkClient;
import app.protocol.Request;
import app.protocol.Response;
import app.protocol.ResponseData;
import app.util.array.ListenerSet;

/**
 * Subclasses supply the request, the cache and the conversion; one of parseItems or extractItems
 * must be overridden, since the default yields no items.
 */
public abstract class ObjectRepository<T> {

    protected String TAG = "MXObjectRepository2";

    protected final SdkClient client;

    protected final Collection<ObjectListener<T>> listeners = new ListenerSet<>();

    /**
     * Non-empty while a subscription exists or is pending; set before the request is sent and
     * cleared on a failed initial response or in stopSubscription().
     */
    private String subscriptionId;

    ObjectRepository(SdkClient client) {
        this.client = client;
    }

    private boolean isSubscribed() {
        return !TextUtils.isEmpty(subscriptionId);
    }

    private void startSubscription() {
        final Request req = createRequest();
        // The request id doubles as the subscription key, so it is set before the callback is
        // registered and the request is sent.
        subscriptionId = UUID.randomUUID().toString();
        req.setRequestId(subscriptionId);
        req.setSubscribe(true);
        client.registerSubscription(subscriptionId, new SdkClient.ExtendedErrorCallback() {
            @Override
            public void onUpdate(Response response, String s) {
                // A failed update is dropped, but the id stays, so the subscription is still
                // treated as active.
                if (!response.isSuccess()) {
                    Log.w(TAG, "subscribe update failed, code={}, msg={}", response.getCode(), response.getMessage());
                    return;
                }

                final Collection<ResponseData> collection = parseItems(response.getData());

                final int size = collection.size();
                final Collection<T> created = new ArrayList<>(size);
                final Collection<T> updated = new ArrayList<>(size);
                final Collection<T> deleted = new ArrayList<>(size);
                categorizeChanges(collection, created, updated, deleted);

                Log.d(TAG, "subscribe update, created={}, updated={}, deleted={}", created.size(), updated.size(), deleted.size());

                // Each listener gets its own copy of the batch, so one listener changing its list
                // cannot affect the next.
                if (!deleted.isEmpty()) {
                    final ArrayList<ObjectListener<T>> listeners = new ArrayList<>(ObjectRepository.this.listeners);
                    for (final ObjectListener<T> l : listeners) {
                        l.onItemsDeleted(new ArrayList<>(deleted));
                    }
                }
                if (!updated.isEmpty()) {
                    final ArrayList<ObjectListener<T>> listeners = new ArrayList<>(ObjectRepository.this.listeners);
                    for (final ObjectListener<T> l : listeners) {
                        l.onItemsUpdated(new ArrayList<>(updated));
                    }
                }
                if (!created.isEmpty()) {
                    final ArrayList<ObjectListener<T>> listeners = new ArrayList<>(ObjectRepository.this.listeners);
                    for (final ObjectListener<T> l : listeners) {
                        l.onItemsCreated(new ArrayList<>(created));
                    }
                }
            }

            @Override
            public void onResponse(Response response, String s) {
                if (!response.isSuccess()) {
                    // Clearing the id lets the next addListener() start a new subscription.
                    subscriptionId = null;
                    Log.w(TAG, "subscribe execute failed, code={}, msg={}", response.getCode(), response.getMessage());
                    return;
                }

                final Collection<T> items = convertItems(parseItems(response.getData()));
                Log.d(TAG, "subscribe execute, size={}", items.size());

                final ArrayList<ObjectListener<T>> listeners = new ArrayList<>(ObjectRepository.this.listeners);
                for (final ObjectListener<T> l : listeners) {
                    l.onItemsLoaded(new ArrayList<>(items));
                }
            }
        });

        Log.d(TAG, "subscribe, req={}", req);
        client.subscribe(req);
    }

    private void stopSubscription() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            client.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
        resetCache();
    }

    /**
     * Because the id is cleared, a later addListener() starts a fresh subscription.
     */
    final void release() {
        listeners.clear();
        stopSubscription();
    }

    public final Collection<T> getItems() {
        return getCachedItems();
    }

    public final void addListener(ObjectListener<T> l) {
        final boolean added;
        if (l != null) {
            added = listeners.add(l);
            if (!added) {
                Log.i(TAG, "subscribe failed, add listener error!");
            }
        } else {
            added = false;
        }

        Log.d(TAG, "subscribe successfully, count={}", listeners.size());
        // Example: a listener added while the first subscribe is still pending finds the id
        // already set. It receives getCachedItems() now and onItemsLoaded again when the response
        // arrives.
        if (isSubscribed()) {
            if (added) {
                l.onItemsLoaded(getCachedItems());
            }
        } else {
            // Started even when the listener was null or not added, so a null argument can still
            // open the subscription.
            startSubscription();
        }
    }

    public final void removeListener(ObjectListener<T> l) {
        if (l == null) {
            return;
        }
        // Removing the last listener keeps the subscription open; only release() stops it.
        listeners.remove(l);
    }

    protected abstract Request createRequest();

    protected abstract Collection<T> getCachedItems();

    protected abstract void resetCache();

    /** The list entries of a response (Kotlin repositories override this name). */
    protected Collection<ResponseData> parseItems(ResponseData data) {
        return extractItems(data);
    }

    /** The name the Java repositories override for {@link #parseItems(ResponseData)}. */
    protected Collection<ResponseData> extractItems(ResponseData data) {
        return java.util.Collections.emptyList();
    }

    /**
     * Used only for the initial response; pushed changes go through categorizeChanges instead.
     */
    protected abstract Collection<T> convertItems(Collection<ResponseData> datas);

    protected abstract void categorizeChanges(Collection<ResponseData> datas, Collection<T> created, Collection<T> updated, Collection<T> deleted);
}
