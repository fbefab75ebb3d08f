/*
 * Callbacks a presenter uses to drive a file screen: loading and empty states, file lists with
 * additions and removals, upload progress and completion, and error or rejection messages.
 */
package app.binder.feed;

import java.util.List;
import app.model2.Document2;
import app.model2.Feed;
import app.mvp.BaseView;

public interface SRFileView extends BaseView {

    void showError(int errorCode, String errorMessage);

    void onUploaded(List<Document2> files);

    void showEmpty();

    void showLoading();

    void showFiles(List<Feed> data);

    void showAddedFiles(List<Feed> fileId);

    void showRemovedFiles(List<Feed> fileId);

    void showUploadDone();

    void setProgress(int progress);

    void showNoFiles();

    void showUnsupportedType();

    void showFileTooLarge();

    void showFileList(List<Feed> feeds);

}
