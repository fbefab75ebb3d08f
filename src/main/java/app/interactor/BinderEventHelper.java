/*
 * Hooks for folder and file events that only write one debug line each under a fixed tag. The list
 * events log how many items there are, not the items themselves. onFolderChanged logs the folder
 * object as it is, and onRefresh logs no value. Nothing is stored or passed on, so calling these
 * has no effect beyond the log.
 */
package app.interactor;


import com.belrazo.util.Log;

import java.util.List;

/**
 * Static hooks for the folder and file events of a binder that a listener does not act on. They
 * only log, like BinderFileFolderCallbacks.
 */
public final class BinderEventHelper {
    private static final String TAG = "BinderEventHelper";

    /**
     * The private constructor keeps the class static-only: it is never instantiated.
     */
    private BinderEventHelper() {
    }

    public static void onFolderChanged(BinderFolderService.BinderFileFolderListener listener, Object folder) {
        Log.d(TAG, "onFolderChanged: {}", folder);
    }

    public static void onFoldersAdded(BinderFolderService.BinderFileFolderListener listener, List folders) {
        // A null list is logged as a count of 0 instead of throwing, here and in the other list
        // hooks.
        Log.d(TAG, "onFoldersAdded: {}", folders == null ? 0 : folders.size());
    }

    public static void onFoldersRemoved(BinderFolderService.BinderFileFolderListener listener, List folders) {
        Log.d(TAG, "onFoldersRemoved: {}", folders == null ? 0 : folders.size());
    }

    public static void onRefresh(BinderFolderService.BinderFileFolderListener listener) {
        Log.d(TAG, "onRefresh: ");
    }

    public static void onFilesAdded(BinderFolderService.BinderFileFolderListener listener, List files) {
        Log.d(TAG, "onFilesAdded: {}", files == null ? 0 : files.size());
    }

    public static void onFilesRemoved(BinderFolderService.BinderFileFolderListener listener, List files) {
        Log.d(TAG, "onFilesRemoved: {}", files == null ? 0 : files.size());
    }
}
