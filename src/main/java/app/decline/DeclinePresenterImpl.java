/*
 * Backs the decline screen by watching the binder for deletion of the file being declined.
 * bindObject converts the value object, registers this presenter as a folder observer and binder
 * listener, and requests the binder summary. attachView then asks the controller to list folders,
 * so bindObject has to run first. When a deleted-files list contains the sign file, the view is
 * told to show its confirmation dialog. release closes the controller and the repository and
 * clears both fields.
 */
package app.decline;

import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderFolderService;
import app.interactor.BinderRepository;
import app.interactor.ListActions;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.BoardUser;
import app.mvp.BasePresenter;

import com.belrazo.binder.ui.vo.BinderObjectVO;

import java.util.List;

public class DeclinePresenterImpl extends BasePresenter<DeclineView, BinderObjectVO> implements DeclinePresenter, BinderFolderService.FileFolderObserver, BinderRepository.BinderEventListener {

    /**
     * Created in bindObject and closed in release.
     */
    private BinderFolderService controller;
    private BinderRepository model;
    private Board binderObject;
    /**
     * Compared against deleted files through List.contains, which uses Binder2.equals; if it is
     * null, only null entries match.
     */
    private Binder2 signFile;

    @Override
    public void bindObject(BinderObjectVO object) {
        binderObject = object.toBinderObject();

        controller = createController();
        // Registers this presenter as the folder observer for the board, with null as the middle
        // argument.
        controller.registerListeners(binderObject, null, this);

        model = createDataSource();
        model.addBinderListener(this);
        model.fetchBinderSummary(binderObject.getObjectId(), null);
    }

    /**
     * Package-private, so a subclass in the same package can return another BinderFolderService.
     */
    BinderFolderService createController() {
        return new AttachmentManagerImpl();
    }

    BinderRepository createDataSource() {
        return new BinderController();
    }

    @Override
    public void attachView(DeclineView view) {
        // The base class attaches the view first, so callbacks triggered by the folder listing can
        // reach it.
        super.attachView(view);
        controller.listFolders(null);
    }

    @Override
    public void setSignFile(Binder2 signFile) {
        this.signFile = signFile;
    }

    @Override
    public void onListLoaded(List folders) {
        // Folder list handling is delegated to ListActions together with this presenter.
        ListActions.onListLoaded(this, folders);
    }

    @Override
    public void onFilesDeleted(List<Binder2> types) {
        // The file being declined was removed
        if (types.contains(signFile)) {
            // The view then shows the dialog whose OK button finishes the screen.
            view.showDeclineConfirm();
        }
    }

    @Override
    public void onCommentsLoaded(List comments) {
        ListActions.onCommentsLoaded(this, comments);
    }

    @Override
    public void release() {
        super.release();
        // The null checks skip parts that bindObject never created, and clearing the fields makes
        // a second release skip them.
        if (controller != null) {
            controller.close();
            controller = null;
        }
        if (model != null) {
            model.release();
            model = null;
        }
    }

    @Override
    public void onTyping(BoardUser user, long lastTypingTime) {
        // This and the following BinderEventListener callbacks only forward to
        // BinderCallbackLogger and change neither the presenter state nor the view.
        BinderCallbackLogger.logMemberTyping(this, user, lastTypingTime);
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogger.logSessionsUpdated(this);
    }

    @Override
    public void onCleared() {
        BinderCallbackLogger.logUpdated(this);
    }

    @Override
    public void onDeleted() {
        BinderCallbackLogger.logBinderDeleted(this);
    }

    @Override
    public void onFailed(int status, String errorMsg) {
        BinderCallbackLogger.logLoadFailed(this, status, errorMsg);
    }

    @Override
    public void onMemberChanged(BinderRepository.BinderMember member) {
        BinderCallbackLogger.logUserEnterBinder(this, member);
    }

    @Override
    public void onMembersAdded(List addedMembers) {
        BinderCallbackLogger.logMembersCreated(this, addedMembers);
    }

    @Override
    public void onMembersRemoved(List removedMembers) {
        BinderCallbackLogger.logMembersDeleted(this, removedMembers);
    }

    @Override
    public void onMembersUpdated(List updatedMembers) {
        BinderCallbackLogger.logMembersUpdated(this, updatedMembers);
    }

    @Override
    public void onRoutingUpdated() {
        BinderCallbackLogger.logRoutingStatusUpdated(this);
    }

    @Override
    public void onRsvpUpdated() {
        BinderCallbackLogger.logRsvpUpdated(this);
    }

    @Override
    public void onStatusChanged(int status) {
        BinderCallbackLogger.logContentEdited(this, status);
    }

    @Override
    public void onUpToDate() {
        BinderCallbackLogger.logUpToDate(this);
    }

    @Override
    public void onUpToDateChanged(boolean upToDate) {
        BinderCallbackLogger.logLoadSuccess(this, upToDate);
    }

    @Override
    public void onUpdateFailed(int errorCode, String errorMsg) {
        BinderCallbackLogger.logUpToDateFailed(this, errorCode, errorMsg);
    }

    @Override
    public void onErrorReceived(int errorCode, String errorMsg) {
        BinderCallbackLogger.logLoadError(this, errorCode, errorMsg);
    }

    @Override
    public void onThumbnailUpdated() {
        BinderCallbackLogger.logThumbnailUpdated(this);
    }
}
