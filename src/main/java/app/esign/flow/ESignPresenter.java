package app.esign.flow;

import app.util.StringUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.actionobject.AbsFlowDetailsPresenter;

import app.model2.Binder2;
import app.model2.BinderPage;
import app.model2.BinderReference;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.FlowItem;
import app.model2.Submission;

import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderFolderService;
import app.interactor.ResultCallback;
import app.interactor.SignatureInteractorImpl;
import app.interactor.ViewTokenInteractor;

/**
 * Presenter for one e-sign flow item; it also observes the folder service so it can react when its
 * own signature file is updated or deleted.
 */
public class ESignPresenter extends AbsFlowDetailsPresenter<ESignView, Binder2> implements BinderFolderService.FileFolderObserver {
    private static final String TAG = "q";
    private Binder2 signatureFile;
    private BinderFolderService helper;
    private Board esign;
    private SignatureInteractorImpl signService = new SignatureInteractorImpl();

    /**
     * Must not be called after onDestroy, because signService is used without a null check.
     */
    public void signDocument(String email, String content, Submission submission,
                             String selectedEndDate,
                             String selectedStartDate, String selectedReminders, String delegateEmail,
                             ResultCallback<Void> callback) {
        signService.setSigner2(email, content, submission, selectedEndDate,
                selectedStartDate, selectedReminders, delegateEmail, false, callback);
    }

    @Override
    protected void onFilesAttached(List<Document2> docList, List<BinderPage> pageList) {
        Log.d(TAG, "createAttachments()");
        if (signService != null) {
            List<Document2> refList = new ArrayList<>();
            if (docList != null && !docList.isEmpty()) {
                refList.addAll(docList);
            }

            if (pageList != null && !pageList.isEmpty()) {
                for (BinderPage page : pageList) {
                    Document2 file = page.getFile();
                    if (file != null) {
                        refList.add(file);
                    }
                }
            }

            // Documents and page files are merged into one list. Pages with no file are dropped,
            // and when nothing is left no request is made.
            if (refList.isEmpty()) {
                Log.e(TAG, "E-Sign createAttachments refs can not be null");
                return;
            }

            // Each document gets its own request. A failure is only logged, so the other documents
            // still go through and the view is not informed.
            for (Document2 doc : refList) {
                signService.createReplyReferences(baseObject, doc, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.i(TAG, "E-Sign createReplyReference onCompleted called with: response = {}", result);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createReplyReference onError errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
        }
    }

    void declineSign2(String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", baseObject, reason);
        // Progress is shown before the request and hidden on both outcomes.
        showProgress();
        if (flowService != null) {
            flowService.updateMemberInfo(baseObject, reason, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", result);
                    hideProgress();
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                    hideProgress();
                    if (view != null) {
                        // Only this exact pair maps to the not-found case. The message match is
                        // exact and case-sensitive; any other error shows the generic message.
                        if (errCode == 400 && "item object not found".equals(errMsg)) {
                            view.onSignatureItemNotFound();
                        } else {
                            view.showErrorMessage();
                        }
                    }
                }
            });
        }
    }

    public void deleteESignAttachment(BinderReference attachment) {
        Log.i(TAG, "deleteESignAttachment: attachment={}", attachment);

        if (view != null) {
            view.showProgress();
        }

        if (signService != null) {
            signService.deleteReferences(baseObject, Arrays.asList(attachment), createCallback(Void.class, TAG));
        }
    }

    /**
     * A null file is ignored. Success has no handler here; failure is only logged.
     */
    public void deleteSignatureFile(Binder2 signatureFile) {
        if (signatureFile != null && flowService != null) {
            flowService.deleteSignatureFile(signatureFile, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errCode, errMsg);
                }
            });
        }
    }

    @Override
    public void release() {
        // The superclass is torn down first. Once signService is cleared, the guarded methods
        // below do nothing.
        super.release();

        if (helper != null) {
            helper.close();
            helper = null;
        }

        if (signService != null) {
            signService.release();
            signService = null;
        }

    }

    @Override
    public void onUpToDateChanged(boolean isUpToDate) {
        super.onUpToDateChanged(isUpToDate);

        // Creates the helper here when initWithFlow did not, because binderObject was null then.
        if (helper == null) {
            helper = createHelper();
            helper.registerListeners(binderObject, null, this);
        }

        if (helper != null) {
            // Reloads the folder list on every up-to-date change, not only the first.
            helper.listFolders(null);
        }

        if (view != null) {
            view.showSignatureObject(baseObject);
        }
    }

    @Override
    public void onSessionsUpdated() {

    }

    @Override
    public void onTimeUpdated(long timeLeft) {
        if (signService != null) {
            signService.updateSignatureDueDate(baseObject, timeLeft, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    Log.e(TAG, "setDueDate errorCode = {}, message = {}", errCode, errMsg);
                }
            });
        }
    }

    @Override
    public void onStatusChanged(int status) {
    }

    @Override
    public void onFilesCopied(List<Binder2> signatureFiles) {
        // Do nothing now.
    }

    @Override
    public void onFilesUpdated(List<Binder2> signatureFiles) {
        if (signatureFiles != null && !signatureFiles.isEmpty()) {
            Binder2 signObject = signatureFiles.get(0);
            // Only the first entry of the list is compared with baseObject; any other entries are
            // ignored.
            if (baseObject != null && baseObject.equals(signObject)) {
                Log.i(TAG, "onSignatureFilesUpdated: the signature file is updated. {}", this);

                if (view != null) {
                    view.refreshSignatureFile();
                }
            }
        }
    }

    @Override
    public void onFilesDeleted(List<Binder2> signatureFiles) {
        if (signatureFiles != null && !signatureFiles.isEmpty()) {
            Binder2 signObject = signatureFiles.get(0);
            // The view closes only when the deleted file is the one this presenter shows.
            if (view != null && baseObject != null && baseObject.equals(signObject)) {
                Log.w(TAG, "onSignatureFilesDeleted: the signature file is deleted!");
                view.close();
            }
        }
    }

    /**
     * A null or empty id is ignored.
     */
    public void loadESign(String id) {
        if (StringUtils.isEmpty(id)) {
            return;
        }

        final ViewTokenInteractor eSignService = new ViewTokenInteractor();
        eSignService.setViewToken(id);
        eSignService.readBinder(null, new ResultCallback<Board>() {
            @Override
            public void onCompleted(Board response) {
                esign = response;
                // This reads baseObject when the first read completes, so baseObject must be set
                // by then. The second lookup runs only after the board read succeeds.
                eSignService.findESignObject(baseObject.getSequence(), new ResultCallback<Binder2>() {
                    @Override
                    public void onCompleted(Binder2 response) {
                        // signatureFile and esign are set only when both reads succeed. Failures
                        // are logged and the view is not told.
                        signatureFile = response;

                        if (view != null) {
                            view.onSignatureFileChanged(response);
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        Log.e(TAG, "findESignObject errorCode={}, message={}", errCode, errMsg);
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "findESignObject errorCode={}, message={}", errCode, errMsg);
            }
        });
    }

    /**
     * Null until loadESign has read the board.
     */
    public Board getESign() {
        return esign;
    }

    /**
     * Null until loadESign has found the signature object.
     */
    public Binder2 getSignatureFile() {
        return signatureFile;
    }

    /**
     * Returns a new instance on each call; the caller keeps it in helper.
     */
    BinderFolderService createHelper() {
        return new AttachmentManagerImpl();
    }

    @Override
    public void initWithFlow(FlowItem flow) {
        super.initWithFlow(flow);
        // Registers only when the superclass has set binderObject. Otherwise onUpToDateChanged
        // registers later.
        if (binderObject != null) {
            helper = createHelper();
            helper.registerListeners(binderObject, null, this);
        }
    }

    /**
     * signatureFile must be non-null because it is dereferenced at once. This uses its own
     * interactor, not signService.
     */
    public void reviewSignatureFile(Binder2 signatureFile) {
        if (signatureFile.isPendingSignature()) {
            if (view != null) {
                view.showAlreadySigned();
            }

            return;
        }

        SignatureInteractorImpl interactor = new SignatureInteractorImpl();
        interactor.makeAsCompleted2(signatureFile, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (view != null) {
                    view.showSignError(errCode, signatureFile);
                }
            }
        });
    }

    @Override
    public void bindView(ESignView v) {
        super.bindView(v);
    }

    /**
     * Same precondition as signDocument: signService must not have been released.
     */
    public void signDocumentWithOptions(String email, String content, BoardUser recipient,
                             String selectedEndDate,
                             String selectedStartDate, Boolean isSequential,
                             ResultCallback<Void> callback) {
        signService.setEditor2(email, content, recipient, selectedEndDate,
                selectedStartDate, isSequential, callback);
    }
}
