package com.belrazo.binder.ui.common;

import java.util.List;

import app.model2.Document2;

/**
 * Hears the files of the folder FolderManager has open: added, removed and updated.
 */
public interface FileListener {

    void onFilesAdded(List<? extends Document2> files);

    void onFilesRemoved(List<? extends Document2> files);

    void onFilesUpdated(List<? extends Document2> files);
}
