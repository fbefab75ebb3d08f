package com.belrazo.binder.ui.common;

import java.util.List;

import app.model2.Folder;

/**
 * Hears the folders FolderManager shows: created, updated, deleted, the open folder changed, or
 * the open folder (or signature file or transaction shown as one) gone.
 */
public interface FolderListener {

    void onFoldersCreated(List<? extends Folder> folders);

    void onFoldersUpdated(List<? extends Folder> folders);

    void onFoldersDeleted(List<? extends Folder> folders);

    void onFolderChanged(Folder folder);

    void onCurrentItemDeleted(Folder folder);
}
