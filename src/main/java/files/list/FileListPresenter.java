package files.list;

import app.mvp.Presenter;

/**
 * Presenter for the file list that reports counts through CountCallback.
 */
public interface FileListPresenter extends Presenter<FileListView, CountCallback> {

    void onItemSelected(ListItem item);

    boolean canSelect(ListItem item);

    /** Gives the presenter where to report the count; it then starts loading. */
    void setCallback(CountCallback callback);
}
