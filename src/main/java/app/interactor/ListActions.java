package app.interactor;

import com.belrazo.util.Log;

import java.util.List;

/**
 * Logs the list callbacks (folders loaded, comments loaded) that a listener passes on without
 * handling them, as BinderCallbackLogger does for the binder callbacks.
 */
public final class ListActions {

    private static final String TAG = "ListActions";

    private ListActions() {
    }

    public static void onListLoaded(Object listener, List<?> list) {
        Log.d(TAG, "onListLoaded: size={}", list == null ? 0 : list.size());
    }

    public static void onCommentsLoaded(Object listener, List<?> comments) {
        Log.d(TAG, "onCommentsLoaded: size={}", comments == null ? 0 : comments.size());
    }
}
