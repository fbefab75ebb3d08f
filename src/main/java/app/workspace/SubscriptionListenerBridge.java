/*
 * Relays a feed loader's comment callbacks to every listener registered on the
 * SubscriptionManager, which it reaches through the SubscribeCallback that created it. Loaded
 * lists go out as onFeedsUpdated, removed ones as onFeedsRemoved and updated ones as onFeedsAdded,
 * and each listener gets the same list. onStart only calls OnBinderFeedCallback with this bridge.
 */
package app.workspace;

import java.util.Iterator;
import java.util.List;

import app.interactor.CommentService;
import app.interactor.OnBinderFeedCallback;
import app.model2.Feed;

class SubscriptionListenerBridge implements CommentService.CommentCallbacks {
    final SubscribeCallback subscribeCallback;

    SubscriptionListenerBridge(SubscribeCallback subscribeCallback2) {
        this.subscribeCallback = subscribeCallback2;
    }

    @Override // app.interactor.CommentService.CommentCallbacks
    public void onLoaded(List<Feed> list) {
        // The manager's listener set is read at delivery time, so listeners added after the loader
        // was created are still told.
        Iterator<SubscriptionManager.SubscriptionListener> it = this.subscribeCallback.manager.listeners.iterator();
        while (it.hasNext()) {
            it.next().onFeedsUpdated(list);
        }
    }

    @Override // app.interactor.CommentService.CommentCallbacks
    public void onRemoved(List<Feed> list) {
        Iterator<SubscriptionManager.SubscriptionListener> it = this.subscribeCallback.manager.listeners.iterator();
        while (it.hasNext()) {
            it.next().onFeedsRemoved(list);
        }
    }

    @Override // app.interactor.CommentService.CommentCallbacks
    public void onStart() {
        OnBinderFeedCallback.onBinderTooManyFeeds(this);
    }

    @Override // app.interactor.CommentService.CommentCallbacks
    public void onUpdated(List<Feed> list) {
        Iterator<SubscriptionManager.SubscriptionListener> it = this.subscribeCallback.manager.listeners.iterator();
        while (it.hasNext()) {
            it.next().onFeedsAdded(list);
        }
    }
}
