/*
 * Copies files from another binder into the presenter's binder once attachFiles has resolved
 * unique names. It builds a Board for the source binder id, plus a BinderController and an
 * AttachmentManagerImpl for it. When a geotag listener exists, the copy waits for the source
 * binder's onUpToDateChanged through WorkflowListenerAdapter; otherwise it runs at once.
 * CopyFilesCallback then closes the services and attaches the copies.
 */
package app.actionobject;

import app.model2.Board;
import app.model2.Document2;
import app.model2.Folder;
import app.interactor.BinderFolderService;
import app.interactor.BinderRepository;
import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderController;
import app.interactor.ResultCallback;
import livechat.MepClientDelegate;
import app.res.FeatureFlags;
import feature.FeatureToggles;
import com.belrazo.util.Log;

import java.util.List;

class CopyBinderFilesCallback implements ResultCallback<List<String>> {

    final AbsFlowDetailsPresenter presenter;
    final List files;
    final String binderId;

    CopyBinderFilesCallback(AbsFlowDetailsPresenter flowDetailsPresenter, String binderId, List srcFiles) {
        presenter = flowDetailsPresenter;
        this.binderId = binderId;
        files = srcFiles;
    }

    @Override
    public void onSuccess(List<String> names) {
        BinderFolderService subFileInteractor = new AttachmentManagerImpl();
        Board srcBinder = new Board();

        srcBinder.setBinderId(binderId);

        BinderRepository outerInteractor = new BinderController(srcBinder);
        boolean hasListener = MepClientDelegate.getGeotagListener() != null;
        Log.d("AbsFlowDetailsPresenter", "copyBinderFiles: hasListener={}", hasListener);
        // The copy is packed as a Runnable so it can run now or later from the adapter.
        Runnable copyFilesToBinder = () -> copyFilesToBinder(subFileInteractor, srcBinder, files, hasListener, names, outerInteractor);

        if (hasListener) {
            outerInteractor.addBinderListener(new WorkflowListenerAdapter(this, copyFilesToBinder));
            outerInteractor.fetchBinderSummary(binderId, null);
        } else {
            copyFilesToBinder.run();
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e("AbsFlowDetailsPresenter", "copyFiles onError(), errorCode={}, message={}", errorCode, message);
    }

    /**
     * The folder comes from the first file, or is null for an empty list; the target binder id is
     * read from the presenter when the copy runs.
     */
    private void copyFilesToBinder(BinderFolderService subFileInteractor, Board binderObject, List files, boolean hasListener, List names, BinderRepository outerInteractor) {
        subFileInteractor.registerListeners(binderObject, null, null);
        Folder folder = !files.isEmpty() ? ((Document2) files.get(0)).getFolder() : null;
        if (hasListener) {
            subFileInteractor.listFiles(folder, null);
        }
        subFileInteractor.setListener(MepClientDelegate.getGeotagListener());
        subFileInteractor.searchFiles(files, presenter.binderObject.getBinderId(), null, names,
                FeatureToggles.getInstance().get(FeatureFlags.COPY_FILES), true, null,
                new CopyFilesCallback(this, subFileInteractor, hasListener, outerInteractor));
    }
}
