/*
 * Forwards feed changes from one board's feed loader to every GeneralFeedListener registered with
 * the owning manager, passing each list on unfiltered. onLoaded reaches listeners as
 * onFeedsUpdated, onUpdated as onFeedsLoaded and onRemoved as onFeedsRemoved, while onStart goes
 * only to OnBinderFeedCallback.
 */
package app.workspace;

import java.util.Iterator;
import java.util.List;

import app.interactor.CommentService;
import app.interactor.OnBinderFeedCallback;
import app.model2.Feed;

class FeedUpdateListener implements CommentService.CommentCallbacks {
    final BoardLoadCallback owner;

    FeedUpdateListener(BoardLoadCallback boardLoadCallback) {
        this.owner = boardLoadCallback;
    }

    @Override
    public void onStart() {
        OnBinderFeedCallback.onBinderTooManyFeeds(this);
    }

    @Override
    public void onLoaded(List<Feed> list) {
        // The manager's listener set is read at each event, so listeners added or removed after
        // the load started are taken into account.
        Iterator it = this.owner.manager.listeners.iterator();
        while (it.hasNext()) {
            ((GeneralSubscriptionManager.GeneralFeedListener) it.next()).onFeedsUpdated(list);
        }
    }

    @Override
    public void onUpdated(List<Feed> list) {
        Iterator it = this.owner.manager.listeners.iterator();
        while (it.hasNext()) {
            ((GeneralSubscriptionManager.GeneralFeedListener) it.next()).onFeedsLoaded(list);
        }
    }

    @Override
    public void onRemoved(List<Feed> list) {
        Iterator it = this.owner.manager.listeners.iterator();
        while (it.hasNext()) {
            ((GeneralSubscriptionManager.GeneralFeedListener) it.next()).onFeedsRemoved(list);
        }
    }

}
