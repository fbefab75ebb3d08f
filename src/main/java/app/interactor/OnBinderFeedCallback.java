package app.interactor;

import com.belrazo.util.Log;

import java.util.List;

/**
 * Default implementations of the binder feed callbacks, which only log the event.
 * <p>
 */
public final class OnBinderFeedCallback {

    /**
     * Event callback when feeds have been created
     *
     * @param feeds  The created feeds
     */

    static public void onBinderFeedsCreated(CommentService.CommentCallbacks callbacks, List feeds) {
        // The callbacks and feeds arguments are ignored, and nothing is forwarded.
        Log.d("OnBinderFeedCallback", "onBinderFeedsCreated: ");
    }

    /**
     * Event callback when feeds have been updated
     *
     * @param feeds  The updated feeds
     */

    static public void onBinderFeedsUpdated(CommentService.CommentCallbacks callbacks, List feeds) {
        // The callbacks and feeds arguments are ignored, and nothing is forwarded.
        Log.d("OnBinderFeedCallback", "onBinderFeedsUpdated: ");
    }

    /**
     * Event callback when feeds have been deleted
     *
     * @param feeds  The deleted feeds
     */

    static public void onBinderFeedsDeleted(CommentService.CommentCallbacks callbacks, List feeds) {
        // The callbacks and feeds arguments are ignored, and nothing is forwarded.
        Log.d("OnBinderFeedCallback", "onBinderFeedsDeleted: ");
    }

    /**
     * Event callback when there are too many feeds
     *
     */

    static public void onBinderTooManyFeeds(CommentService.CommentCallbacks callbacks) {
        // The callbacks argument is ignored, and no limit is applied here.
        Log.d("OnBinderFeedCallback", "onBinderTooManyFeeds: ");
    }
}
