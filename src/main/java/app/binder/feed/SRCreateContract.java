package app.binder.feed;

import java.util.List;

import app.chat.CheckCallback;
import app.content.FileContent;
import app.files.FileInfo;
import app.model2.TemplateEntity;
import app.mvp.BaseView;
import app.mvp.Presenter;

/**
 * The new service request screen (NewRequestFragment) and its presenter (SRCreatePresenter).
 */
public interface SRCreateContract {

    interface SRCreateView extends BaseView {

        /** The channels a request can be made in, as the presenter has filtered them. */
        void showChannels(List<TemplateEntity> templates);

        /** The request was created with no files to upload. */
        void showNoFiles();

        /** Every upload of the new request has reported back. */
        void showUploadDone();

        void showFileTooLarge();

        void showUnsupportedType();
    }

    interface CreatePresenter extends Presenter<SRCreateView, Void> {

        void submitRequest(TemplateEntity entity, String title, String description, List<FileInfo> files);

        void checkPermissions(FileContent content, CheckCallback callback);
    }
}
