/*
 * Presents a signature screen for one file of a board. setBinder supplies the board, initialize
 * turns the file into the object to watch and creates the loader, and attachView loads the board
 * by ID. When the board reports an up-to-date change or an update failure, a folder service starts
 * with this presenter as its observer and the view shows the signature. Later folder events that
 * include the watched file update the view. Signing goes straight to SignatureInteractorImpl, and
 * destroy closes the folder service and the loader.
 */
package app.decline;

import app.util.StringUtils;

import app.mvp.BasePresenter;

import com.belrazo.binder.ui.vo.BinderFileVO;

import java.util.List;

import app.model2.Binder2;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Submission;

import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderFolderService;
import app.interactor.BinderRepository;
import app.interactor.ResultCallback;
import app.interactor.SignatureInteractorImpl;

public class SignaturePresenter extends BasePresenter<SignatureView, BinderFileVO> implements SignStatusPresenter, BinderFolderService.FileFolderObserver {

    /**
     * Board supplied by setBinder; without one, or with an empty ID, attachView loads nothing.
     */
    private Board request;
    /**
     * Compared by equality against the file lists in folder events.
     */
    private Binder2 signatureFile;
    private SignatureInteractorImpl sender = new SignatureInteractorImpl();
    /**
     * Created inside the loader listener, and replaced, after the old one is closed, on each
     * up-to-date change or update failure.
     */
    private BinderFolderService signer;
    private BinderController uploader;

    @Override
    public void sendSignature(String signature, String timestamp, Submission file,
                              String folderId, String lastName, String firstName, String legalTitle,
                              ResultCallback<Void> callback) {
        // Passes every field through with a fixed false flag; the result arrives on callback.
        this.sender.setSigner2(signature, timestamp, file, folderId, lastName, firstName, legalTitle, false, callback);
    }

    @Override
    public void initialize(BinderFileVO file) {
        this.signatureFile = file.toSignatureFile();
        // Must run before attachView with a board set, since attachView registers its listener on
        // this loader and loads through it.
        this.uploader = new BinderController();
    }

    @Override
    public void attachView(SignatureView view) {
        super.attachView(view);
        // Without a usable board ID the view is shown at once and no loader listener is
        // registered.
        if (request == null || StringUtils.isEmpty(request.getId())) {
            if (view != null) {
                ((SignatureView) view).showSignature();
            }
            return;
        }
        // Most events are only logged; the two that end loading start the folder service. The view
        // used inside is the one passed to this attachView call.
        uploader.setEventListener(new BinderRepository.BinderEventListener() {
            @Override
            public void onRsvpUpdated() {
                BinderCallbackLogger.logRsvpUpdated(this);
            }

            @Override
            public void onRoutingUpdated() {
                BinderCallbackLogger.logRoutingStatusUpdated(this);
            }

            @Override
            public void onUpToDate() {
                BinderCallbackLogger.logUpToDate(this);
            }

            @Override
            public void onUpToDateChanged(boolean value) {
                // Closes any earlier service first, so at most one stays open.
                if (signer != null) {
                    signer.close();
                }
                signer = new AttachmentManagerImpl();
                // This presenter receives the folder's file events.
                signer.init(request, null, SignaturePresenter.this);
                signer.listFolders(null);
                if (view != null) {
                    ((SignatureView) view).showSignature();
                }
            }

            @Override
            public void onUpdateFailed(int code, String reason) {
                // A failed update takes the same path as an up-to-date change, so the signature is
                // shown either way.
                if (signer != null) {
                    signer.close();
                }
                signer = new AttachmentManagerImpl();
                signer.init(request, null, SignaturePresenter.this);
                signer.listFolders(null);
                if (view != null) {
                    ((SignatureView) view).showSignature();
                }
            }

            @Override
            public void onMembersRemoved(List members) {
                BinderCallbackLogger.logMembersDeleted(this, members);
            }

            @Override
            public void onMembersUpdated(List members) {
                BinderCallbackLogger.logMembersUpdated(this, members);
            }

            @Override
            public void onMemberChanged(BinderRepository.BinderMember member) {
                BinderCallbackLogger.logUserEnterBinder(this, member);
            }

            @Override
            public void onMembersAdded(List members) {
                BinderCallbackLogger.logMembersCreated(this, members);
            }

            @Override
            public void onTyping(BoardUser user, long typingTime) {
                BinderCallbackLogger.logMemberTyping(this, user, typingTime);
            }

            @Override
            public void onThumbnailUpdated() {
                BinderCallbackLogger.logThumbnailUpdated(this);
            }

            @Override
            public void onSessionsUpdated() {
                BinderCallbackLogger.logSessionsUpdated(this);
            }

            @Override
            public void onStatusChanged(int status) {
                BinderCallbackLogger.logContentEdited(this, status);
            }

            @Override
            public void onCleared() {
                BinderCallbackLogger.logUpdated(this);
            }

            @Override
            public void onFailed(int code, String reason) {
                BinderCallbackLogger.logLoadError(this, code, reason);
            }

            @Override
            public void onErrorReceived(int code, String reason) {
                BinderCallbackLogger.logUpToDateFailed(this, code, reason);
            }

            @Override
            public void onDeleted() {
                BinderCallbackLogger.logBinderDeleted(this);
            }
        });
        // Starts loading; results arrive through the listener set above.
        uploader.load(request.getId(), null);
    }

    @Override
    public void onFilesUpdated(List<Binder2> files) {
        // Only changes to the watched file matter, matched by Binder2 equality.
        if (files.contains(signatureFile)) {
            if (view != null) {
                ((SignatureView) view).showFileChanged();
            }
        }
    }

    @Override
    public void onFilesCopied(List<Binder2> files) {
        // A copy that includes the watched file shows the signature again.
        if (files.contains(signatureFile)) {
            if (view != null) {
                ((SignatureView) view).showSignature();
            }
        }
    }

    @Override
    public void onFilesDeleted(List<Binder2> files) {
    }

    @Override
    public void destroy() {
        // Either may be null when attachView returned early or initialize never ran.
        if (signer != null) {
            signer.close();
        }
        if (uploader != null) {
            uploader.cleanup();
        }
        super.destroy();
    }


    @Override
    public void setBinder(Board request) {
        this.request = request;
    }

    @Override
    public Board getBinder() {
        return request;
    }

}
