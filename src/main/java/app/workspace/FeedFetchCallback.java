package app.workspace;

import java.util.Collection;

import app.interactor.Callback;
import app.model2.Feed;

/**
 * Delivers a board's full feed query to the caller waiting in fetchFeeds2, keeping only quick-link
 * feeds. Errors pass through unchanged. Nothing is sent when no callback was given.
 * Built from a BoardLoadCallback instead, it answers the request that started the board load:
 * results are filtered to general feeds, and errors are passed through unchanged.
 */
class FeedFetchCallback implements Callback<Collection<Feed>> {
    final SubscribeCallback subscribeCallback;
    final BoardLoadCallback owner;

    FeedFetchCallback(SubscribeCallback subscribeCallback2) {
        this.subscribeCallback = subscribeCallback2;
        this.owner = null;
    }

    FeedFetchCallback(BoardLoadCallback boardLoadCallback) {
        this.subscribeCallback = null;
        this.owner = boardLoadCallback;
    }

    @Override // app.interactor.Callback
    public void onCompleted(Collection<Feed> feeds) {
        if (this.owner != null) {
            if (this.owner.callback != null) {
                this.owner.callback.onResult(this.owner.manager.filterGeneralFeeds(feeds));
            }
            return;
        }
        SubscribeCallback subscribeCallback = this.subscribeCallback;
        Callback callback = subscribeCallback.callback;
        if (callback != null) {
            callback.onCompleted(subscribeCallback.manager.filterQuickLinks(feeds));
        }
    }

    @Override // app.interactor.Callback
    public void onError(int errorCode, String message) {
        if (this.owner != null) {
            if (this.owner.callback != null) {
                this.owner.callback.onError(errorCode, message);
            }
            return;
        }
        Callback callback = this.subscribeCallback.callback;
        if (callback != null) {
            callback.onError(errorCode, message);
        }
    }
}
