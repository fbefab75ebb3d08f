package app.util2;

import analytics.Analytics;
import app.model2.BaseObject;
import app.model2.TodoItem;
import app.model2.UserBinder;

/**
 * Records what the user took out of or moved between binders (analytics events): a file
 * downloaded or opened, a to-do copied or moved to another binder.
 */
public final class DownloadTracker {
    private DownloadTracker() {
    }

    /** A file (or a signed document) was downloaded. */
    public static void track(BaseObject file) {
        Analytics.getInstance().trackEvent("download", file == null ? "" : String.valueOf(file.getId()));
    }

    /** A file of the binder objectId was downloaded. */
    public static void track(BaseObject file, String objectId) {
        Analytics.getInstance().trackEvent("download", objectId + "/" + (file == null ? "" : file.getId()));
    }

    /** A file was downloaded as the given type (PDF...). */
    public static void trackDownload(BaseObject file, String type) {
        Analytics.getInstance().trackEvent("download", type);
    }

    public static void onTodoCopied(UserBinder from, UserBinder to, TodoItem todo) {
        Analytics.getInstance().trackEvent("todo", "copy");
    }

    public static void onTodoMoved(UserBinder from, UserBinder to, TodoItem todo) {
        Analytics.getInstance().trackEvent("todo", "move");
    }
}
