/*
 * Loads a service request binder's files and passes them to a ServiceRequestView. init must run
 * before attachView: it builds a Board keyed by the binder's board id, a BinderController as the
 * event source and an AttachmentManagerImpl as the file loader. attachView registers for binder
 * events and requests details. onUpToDateChanged then lists the files into showLoaded,
 * onFilesLoaded feeds showRefreshed and onFilesChanged feeds showAppended. Most other events are
 * handed to logging or helper classes, and release shuts down both sources.
 */
package app.binder.feed;

import java.util.List;
import app.model2.UserBinder;

import app.model2.Binder2;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Folder;

import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderEventHelper;
import app.interactor.BinderFileFolderCallbacks;
import app.interactor.BinderFolderService;
import app.interactor.BinderRepository;
import app.interactor.ResultCallback;

public class ServiceRequestPresenterImpl implements ServiceRequestPresenter, BinderRepository.BinderEventListener, BinderFolderService.BinderFileFolderListener {

    private BinderRepository listSource;
    private Board session;
    /**
     * Null while detached; every callback that uses it checks for null first.
     */
    private ServiceRequestView view;
    private UserBinder binder;
    private BinderFolderService loader;

    @Override
    public void init(UserBinder arg) {
        binder = arg;
        session = new Board();
        session.setObjectId(binder.getBoardId());
        listSource = new BinderController();
        loader = new AttachmentManagerImpl();
        // The presenter registers itself as the loader's file and folder listener.
        loader.init(session, this, null);
    }

    @Override
    public void attachView(ServiceRequestView v) {
        view = v;
        listSource.addBinderListener(this);
        // Binder details are requested only after the listener is registered, so their events can
        // reach this presenter.
        listSource.loadBinderDetails(binder, null);
    }

    @Override
    public void detachView() {
        // The binder listener stays registered, and later results are dropped by the null-view
        // checks.
        view = null;
    }

    @Override
    public void onUpToDate() {
        BinderCallbackLogger.logThumbnailUpdated(this);
    }

    @Override
    public void onFilesLoaded(List<Document2> items) {
        if (view != null) {
            view.showRefreshed(items);
        }
    }

    @Override
    public void onUpToDateChanged(boolean ready) {
        // Any change in up-to-date state lists the files again.
        fetchServiceRequests();
    }

    private void fetchServiceRequests() {
        // After release the loader is null, and the view is still given a load result, which is
        // null.
        if (loader == null) {
            if (view != null) {
                view.showLoaded(null);
            }
            return;
        }
        loader.listFiles(null, new ResultCallback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> items) {
                if (view != null) {
                    view.showLoaded(items);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // On error the view gets the same null result as when there is no loader.
                if (view != null) {
                    view.showLoaded(null);
                }
            }
        });
    }

    @Override
    public void onDeleted() {
        BinderCallbackLogger.logBinderDeleted(this);
    }

    @Override
    public void onCleared() {
        BinderCallbackLogger.logUpdated(this);
    }

    @Override
    public void onMemberChanged(BinderRepository.BinderMember member) {
        BinderCallbackLogger.logUserEnterBinder(this, member);
    }

    @Override
    public void onStatusChanged(int status) {
        BinderCallbackLogger.logContentEdited(this, status);
    }

    @Override
    public void onRoutingUpdated() {
        BinderCallbackLogger.logUpToDate(this);
    }

    @Override
    public void onRsvpUpdated() {
        BinderCallbackLogger.logRoutingStatusUpdated(this);
    }

    @Override
    public void onErrorReceived(int errorCode, String errorMessage) {
        BinderCallbackLogger.logUpToDateFailed(this, errorCode, errorMessage);
    }

    @Override
    public void onTyping(BoardUser boardUser, long time) {
        BinderCallbackLogger.logMemberTyping(this, boardUser, time);
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogger.logSessionsUpdated(this);
    }

    @Override
    public void onMembersUpdated(List members) {
        BinderCallbackLogger.logMembersCreated(this, members);
    }

    @Override
    public void onMembersRemoved(List members) {
        BinderCallbackLogger.logMembersUpdated(this, members);
    }

    @Override
    public void onMembersAdded(List members) {
        BinderCallbackLogger.logMembersDeleted(this, members);
    }

    @Override
    public void onFailed(int code, String errorMessage) {
        BinderCallbackLogger.logLoadError(this, code, errorMessage);
    }

    @Override
    public void onUpdateFailed(int code, String errorMessage) {
        BinderCallbackLogger.logLoadFailed(this, code, errorMessage);
    }

    @Override
    public void onThumbnailUpdated() {
        BinderCallbackLogger.logRsvpUpdated(this);
    }

    @Override
    public void onFolderChanged(Folder folder) {
        BinderEventHelper.onFolderChanged(this, folder);
    }

    @Override
    public void onFoldersCreated(List folders) {
        BinderFileFolderCallbacks.onBinderFoldersUpdated(this, folders);
    }

    @Override
    public void onFoldersUpdated(List createdFolders) {
        BinderFileFolderCallbacks.onBinderFoldersDeleted(this, createdFolders);
    }

    @Override
    public void onFoldersDeleted(List updatedFolders) {
        BinderFileFolderCallbacks.onBinderFoldersCreated(this, updatedFolders);
    }

    @Override
    public void onFoldersAdded(List newFolders) {
        BinderEventHelper.onFoldersAdded(this, newFolders);
    }

    @Override
    public void onFoldersRemoved(List removedFolders) {
        BinderEventHelper.onFoldersRemoved(this, removedFolders);
    }

    @Override
    public void onRefresh() {
        BinderEventHelper.onRefresh(this);
    }

    /**
     * Changed files reach the view as an append, not a full refresh.
     */
    @Override
    public void onFilesChanged(List<Document2> files) {
        if (view != null) {
            view.showAppended(files);
        }
    }

    @Override
    public void onFilesRemoved(List files) {
        BinderEventHelper.onFilesRemoved(this, files);
    }

    @Override
    public void onFilesAdded(List files) {
        BinderEventHelper.onFilesAdded(this, files);
    }

    @Override
    public void release() {
        // Each source is released once and then set to null, so a second release does nothing, and
        // fetchServiceRequests then takes its no-loader path.
        if (listSource != null) {
            listSource.release();
            listSource = null;
        }
        if (loader != null) {
            loader.close();
            loader = null;
        }
    }
}
