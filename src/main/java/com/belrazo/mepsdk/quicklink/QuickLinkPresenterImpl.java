/*
 * Backs the quick link screen. It toggles pin state through a lazily created PinManager and
 * deletes items. It also uploads a clip image, either straight to the configured binder id or,
 * when none is set, to a given binder once that binder's details have loaded. Uploads go through a
 * file import interactor whose pre-import check rejects content that fails the size or type rules.
 * Results go to the attached view, which is null after detachView, so every view call is
 * null-checked.
 */
package com.belrazo.mepsdk.quicklink;

import android.text.TextUtils;

import core.AppContext;
import app.chat.CheckCallback;
import app.content.FileContent;
import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderControllerImpl;
import app.interactor.FileImportInteractorImpl;
import app.interactor.FileInteractor;
import app.interactor.ResultCallback;
import app.interactor.Callback2;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Folder;
import app.model2.UserBinder;
import app.res.AppRegistry;
import app.workspace.PinManager;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.util.List;

/**
 *  The implementation of QuickLinkPresenter, used for uploading quick link images or updating PIN status.
 */
public class QuickLinkPresenterImpl implements QuickLinkPresenter {

    /**
     * Created on the first updatePinStatus call with that call's type and reused afterwards, so
     * later calls with a different type still use the first type.
     */
    private PinManager pinService;
    /**
     * When set, createQuickLink uploads to this id directly, and onImageUploaded receives null
     * instead of the board.
     */
    private String binderId;
    private QuickLinkView view;

    @Override
    public void attachView(QuickLinkView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void release(){

    }

    @Override
    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    @Override
    public void updatePinStatus(String workspaceId, String itemId, boolean isPin, String type) {
        if (pinService == null) {
            pinService = new PinManager(AppContext.getSdkClient(), type);
        }

        // The view learns only success or failure; the error code and message are just logged.
        pinService.setPinned(workspaceId, itemId, isPin, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (view != null) {
                    view.onPinStatusUpdated(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("QuickLink", "updatePinStatus: errorCode=" + errorCode + " ,message=" + errorMsg);
                if (view != null) {
                    view.onPinStatusUpdated(false);
                }
            }
        });
    }

    @Override
    public void createQuickLink(UserBinder binder, final Folder folder, String name, String description, long size,
                                long timestamp, String localFilePath, String thumbnail) {
        if (view != null) {
            view.showLoading();
        }

        // A set binder id takes precedence over the passed binder. With neither, nothing is
        // uploaded and only a log line is written.
        if (!TextUtils.isEmpty(binderId)) {
            Board board = new Board();
            board.setBoardId(binderId);
            uploadImage(board, folder, name, description, size, timestamp, localFilePath, thumbnail);
        } else if (binder != null) {
            uploadFromBinder(binder, folder, name, description, size, timestamp, localFilePath, thumbnail);
        } else {
            Log.i("QuickLink", "createImageFile: no binder object!");
        }
    }

    @Override
    public void deleteQuickLink(String itemId) {
        if (!TextUtils.isEmpty(itemId)) {
            // An empty id is ignored, and both outcomes of the deletion are discarded.
            AppRegistry.deleteItem(itemId, 0L, new Callback2<Void>() {
                @Override
                public void onSuccess(Void data) {

                }

                @Override
                public void onError(int code, String errorMsg) {

                }
            });
        }
    }

    /**
     * Waits for the binder's details to load before uploading: loadBinderDetails drives the
     * listener, and the first onUpToDateChanged starts the upload. The three failure callbacks
     * only hide the loading indicator; the rest only log.
     */
    private void uploadFromBinder(final UserBinder binder, final Folder folder, final String name, final String description, final long size,
                                  final long timestamp, final String localFilePath, final String thumbnail) {
        Board dstBinder = new Board();
        dstBinder.setBoardId(binder.getBoardId());
        BinderController binderController = new BinderControllerImpl(dstBinder);
        binderController.addBinderListener(new BinderController.BinderEventListener() {
            @Override
            public void onThumbnailUpdated() {
                BinderCallbackLogger.logRsvpUpdated(this);
            }

            @Override
            public void onUpToDate() {
                BinderCallbackLogger.logThumbnailUpdated(this);
            }

            // Guards against repeated onUpToDateChanged events, so the image is uploaded only once
            // per call, whatever upToDate value arrives.
            private boolean uploaded;

            @Override
            public void onUpToDateChanged(boolean upToDate) {
                if (uploaded) {
                    return;
                }
                uploaded = true;
                uploadImage(dstBinder, folder, name, description, size, timestamp, localFilePath, thumbnail);

            }

            @Override
            public void onStatusChanged(int status) {
                BinderCallbackLogger.logContentEdited(this, status);
            }

            @Override
            public void onMembersAdded(List<BoardUser> members) {
                BinderCallbackLogger.logMembersDeleted(this, members);
            }

            @Override
            public void onMembersRemoved(List<BoardUser> members) {
                BinderCallbackLogger.logMembersUpdated(this, members);
            }

            @Override
            public void onUpdateFailed(int code, String error) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onMemberChanged(BinderController.BinderMember boardMember) {
                BinderCallbackLogger.logUserEnterBinder(this, boardMember);
            }

            @Override
            public void onErrorReceived(int code, String error) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onDeleted() {
                BinderCallbackLogger.logBinderDeleted(this);
            }

            @Override
            public void onSessionsUpdated() {
                BinderCallbackLogger.logSessionsUpdated(this);
            }

            @Override
            public void onRoutingUpdated() {
                BinderCallbackLogger.logUpToDate(this);
            }

            @Override
            public void onFailed(int code, String error) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onRsvpUpdated() {
                BinderCallbackLogger.logRoutingStatusUpdated(this);

            }

            @Override
            public void onTyping(BoardUser user, long timestamp) {
                BinderCallbackLogger.logMemberTyping(this, user, timestamp);
            }

            @Override
            public void onCleared() {
                BinderCallbackLogger.logUpdated(this);

            }

            @Override
            public void onMembersUpdated(List<BoardUser> members) {
                BinderCallbackLogger.logMembersCreated(this, members);

            }
        });
        binderController.loadBinderDetails(binder, null);
    }

    private void uploadImage(final Board board, Folder folder, String name, String description, long size,
                             long timestamp, String localFilePath, String thumbnail) {

        // A new interactor is made for each upload and released in both result branches.
        final FileInteractor fileInteractor = new FileImportInteractorImpl();
        Board target = new Board();
        target.setId(board.getObjectId()); // the importer sends to its binder's id (getId), as its other callers set it
        fileInteractor.setBinder(target);
        // Runs before each file is imported, so the file can be accepted or rejected through its
        // CheckCallback.
        fileInteractor.addListener(this::continueIfPermitted);
        // a clip has no name of its own: it is named by its file, as a server names an upload that has none
        String fileName = TextUtils.isEmpty(description) ? new java.io.File(name).getName() : description;
        fileInteractor.createImageFile3(null, folder, name, fileName, size, timestamp, localFilePath, thumbnail, false, null,
                new ResultCallback<Document2>() {
                    @Override
                    public void onSuccess(Document2 data) {
                        if (view != null) {
                            // The board is passed only on the binder path, where binderId is
                            // empty.
                            view.onImageUploaded(TextUtils.isEmpty(binderId) ? board : null);
                            view.hideLoading();
                        }

                        releaseSafely(fileInteractor);
                    }

                    @Override
                    public void onError(int code, String errorMsg) {
                        Log.e("QuickLink", "createImageFile errorCode = {}, message = {}", code, errorMsg);

                        if (view != null) {
                            view.hideLoading();
                        }

                        releaseSafely(fileInteractor);
                    }
                });
    }

    private static void releaseSafely(FileInteractor interactor) {
        if (interactor != null) {
            interactor.release();
        }
    }

    /**
     * Continues the import only when checkPermissions passes. On rejection, checkPermissions has
     * already sent false, so the callback receives a single result.
     */
    private void continueIfPermitted(FileContent file, CheckCallback callback) {
        if (!checkPermissions(file, callback)) {
            // Has notified request to be rejected
            return;
        }

        notifyResult(callback, true);
    }

    private static void notifyResult(CheckCallback callback, boolean proceed) {
        if (callback != null) {
            callback.onResult(proceed);
        }
    }

    /**
     * Size is checked before type, and each rejection reports false to the callback before
     * notifying the view.
     */
    private boolean checkPermissions(FileContent file, final CheckCallback callback) {
        if (!AndroidUtils.isContentSizeAccepted(file)) {
            notifyResult(callback, false);
            if (view != null) {
                view.showSignInRequired();
            }
            return false;
        }

        if (!AndroidUtils.isContentTypeAccepted(file)) {
            notifyResult(callback, false);
            if (view != null) {
                view.showPermissionDenied();
            }
            return false;
        }
        return true;
    }
}
