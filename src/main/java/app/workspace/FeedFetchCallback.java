package app.workspace;

import java.util.Collection;

import app.interactor.Callback;
import app.model2.Feed;

/**
 * Delivers a board's full feed query to the caller waiting in fetchFeeds2, keeping only quick-link
 * feeds. Errors pass through unchanged. Nothing is sent when no callback was given.
 */
class FeedFetchCallback implements Callback<Collection<Feed>> {
    final SubscribeCallback subscribeCallback;

    FeedFetchCallback(SubscribeCallback subscribeCallback2) {
        this.subscribeCallback = subscribeCallback2;
    }

    @Override // app.interactor.Callback
    public void onCompleted(Collection<Feed> collection) {
        SubscribeCallback subscribeCallback2 = this.subscribeCallback;
        Callback callback = subscribeCallback2.callback;
        if (callback != null) {
            callback.onCompleted(subscribeCallback2.manager.filterQuickLinks(collection));
        }
    }

    @Override // app.interactor.Callback
    public void onError(int i, String str) {
        Callback callback = this.subscribeCallback.callback;
        if (callback != null) {
            callback.onError(i, str);
        }
    }
}
