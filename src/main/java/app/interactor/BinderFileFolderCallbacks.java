/*
 * Static debug hooks for folder create, update and delete events. Each hook writes one fixed
 * message under a shared tag. The LongLogTag lint check is suppressed because that tag is longer
 * than Android's usual tag limit.
 */
package app.interactor;

import android.annotation.SuppressLint;

import com.belrazo.util.Log;

import java.util.List;

import app.model2.Folder;

public final class BinderFileFolderCallbacks {

    @SuppressLint("LongLogTag")
    public static void onBinderFoldersCreated(BinderFolderService.BinderFileFolderListener listener, List<Folder> binderList) {

        Log.d("OnBinderFileFolderCallback", "onBinderFoldersCreated: ");
    }

    @SuppressLint("LongLogTag")
    public static void onBinderFoldersUpdated(BinderFolderService.BinderFileFolderListener listener, List<Folder> binderList) {

        Log.d("OnBinderFileFolderCallback", "onBinderFoldersUpdated: ");
    }

    @SuppressLint("LongLogTag")
    public static void onBinderFoldersDeleted(BinderFolderService.BinderFileFolderListener listener, List<Folder> binderList) {

        Log.d("OnBinderFileFolderCallback", "onBinderFoldersDeleted: ");
    }
}
