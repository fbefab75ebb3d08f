/*
 * Declares the screen callbacks FilePresenter drives: deleted state, list refresh, title, upload
 * finish, path, selection change, signature path and errors.
 */
package app.attachment;

import app.mvp.BaseView;

public interface FileView extends BaseView {

    void showDeleted();

    void refreshList();

    void showTitle(String title);

    void finishUpload();

    void showPath(String path);

    void onSelectionChanged();

    void showSignaturePath(String initialPath);

    void showError();

}
