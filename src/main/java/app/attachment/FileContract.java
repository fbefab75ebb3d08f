/*
 * Declares the presenter calls a FileView uses for one Binder2: legal-name selection, paths, board
 * sync, signature path, upload and delete.
 */
package app.attachment;

import app.mvp.Presenter;

import app.model2.Binder2;
import app.model2.Board;

public interface FileContract extends Presenter<FileView, Binder2> {
    void setSelected(String orgId);

    String getCurrentPath();

    String getDisplayPath();

    void startSync(Board board);

    void getSignaturePath();

    void uploadFromPath(String path, int optionAction, boolean isLocalFile);

    void delete();
}
