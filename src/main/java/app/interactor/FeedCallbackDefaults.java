/*
 * Static fallbacks for FlowStateListener comment events that only write a debug log line. The
 * listener argument is not used, and a null list logs a count of 0.
 */
package app.interactor;

import com.belrazo.util.Log;

import java.util.List;

/**
 * What a FlowStateListener does with comment events it has no use for: it logs them.
 */
public final class FeedCallbackDefaults {
    private static final String TAG = "OnFeedCallback";

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private FeedCallbackDefaults() {
    }

    /**
     * This event carries no list, so only its name is logged.
     */
    public static void onCommentsReloaded(FlowInteractor.FlowStateListener listener) {
        Log.d(TAG, "onCommentsReloaded: ");
    }

    public static void onCommentsCreated(FlowInteractor.FlowStateListener listener, List list) {
        Log.d(TAG, "onCommentsCreated: count={}", list == null ? 0 : list.size());
    }

    public static void onCommentsUpdated(FlowInteractor.FlowStateListener listener, List list) {
        Log.d(TAG, "onCommentsUpdated: count={}", list == null ? 0 : list.size());
    }

    public static void onCommentsDeleted(FlowInteractor.FlowStateListener listener, List list) {
        Log.d(TAG, "onCommentsDeleted: count={}", list == null ? 0 : list.size());
    }
}
