/*
 * Ends a cross-binder copy. Both outcomes close the folder service and, when the copy waited for
 * the source binder, release its controller. On success, a non-null list of copies reaches the
 * presenter's onFilesAttached.
 */
package app.actionobject;

import com.belrazo.util.Log;

import java.util.List;

import app.model2.Document2;

import app.interactor.BinderFolderService;
import app.interactor.BinderRepository;
import app.interactor.ResultCallback;

class CopyFilesCallback implements ResultCallback<List<Document2>> {

    final CopyBinderFilesCallback callback;
    final BinderFolderService folderService;
    final boolean hasListener;
    final BinderRepository repository;

    CopyFilesCallback(CopyBinderFilesCallback copyBinderFilesCallback, BinderFolderService subFileInteractor, boolean hasListener, BinderRepository binderRepository) {
        callback = copyBinderFilesCallback;
        folderService = subFileInteractor;
        this.hasListener = hasListener;
        repository = binderRepository;
    }

    @Override
    public void onSuccess(List<Document2> docs) {
        folderService.close();

        // The controller is released only when CopyBinderFilesCallback registered a listener on it
        // and fetched the summary.
        if (hasListener) {
            repository.release();
        }

        if (docs != null) {
            callback.presenter.onFilesAttached(docs, null);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e("AbsFlowDetailsPresenter", "copyFiles onError(), errorCode={}, message={}", errorCode, message);
        folderService.close();

        if (hasListener) {
            repository.release();
        }
    }
}
