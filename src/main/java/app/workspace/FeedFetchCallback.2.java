package app.workspace;

import java.util.Collection;

import app.interactor.ResultCallback;
import app.model2.Feed;

/**
 * Answers the request that started the board load. Results are filtered to general feeds, and
 * errors are passed through unchanged.
 */
class FeedFetchCallback implements ResultCallback<Collection<Feed>> {
    final BoardLoadCallback owner;

    FeedFetchCallback(BoardLoadCallback boardLoadCallback) {
        this.owner = boardLoadCallback;
    }

    @Override
    public void onResult(Collection<Feed> collection) {
        if (this.owner.callback != null) {
            this.owner.callback.onResult(this.owner.manager.filterGeneralFeeds(collection));
        }
    }

    @Override
    public void onError(int i, String str) {
        if (this.owner.callback != null) {
            this.owner.callback.onError(i, str);
        }
    }

}
