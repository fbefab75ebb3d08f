/*
 * Drives a service-request creation screen. On attach it loads the organization's request
 * templates, drops deleted ones and hides client-only ones when the user already has binders, then
 * shows them. On submit it validates the chosen files and, if the template has a board, reads that
 * board's latest workflow to build field values and automation roles before creating the request.
 * When files were chosen, it waits for the new binder to load, binds an uploader and attachment
 * lister to its board, and uploads each file, counting outstanding uploads so progress hides when
 * the count reaches zero. onInit must run before attachView.
 */
package app.binder.feed;

import app.chat.ChatInteractor;
import app.chat.CheckCallback;
import app.content.FileContent;
import app.core.InteractorFactory;
import app.files.FileInfo;
import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderFolderService;
import app.interactor.BinderRepository;
import app.interactor.FileInteractor;
import app.interactor.FlowField;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.SRChannelListInteractorImpl;
import app.interactor.ViewTokenInteractor;
import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Folder;
import app.model2.TemplateEntity;
import app.model2.UserBinder;
import app.model2.Workflow;
import app.util2.FilePermissions;
import app.util3.ListUtils;
import app.util2.UserCapUtil;
import app.res.AppRegistry;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import livechat.MepClientDelegate;

public class SRCreatePresenter implements SRCreateContract.CreatePresenter, BinderRepository.BinderEventListener, ChatInteractor {

    private static final String TAG = "SRCreatePresenter";

    private SRChannelListInteractorImpl channelRetriever;
    private SRCreateContract.SRCreateView view;
    private BinderRepository requestManager;
    private FileInteractor resourceUploader;
    private BinderFolderService fileSubscriber;
    /**
     * Request returned by createServiceRequest when files must follow; onUpToDateChanged reads its
     * board id to bind the uploader.
     */
    private UserBinder createdRequest;
    /**
     * Files kept from the last submit so they can be uploaded after the new binder has loaded.
     */
    private List<FileInfo> pendingFiles;
    /**
     * Outstanding uploads: set to the file count in uploadAll and decremented by every success,
     * skip or failure path in uploadFile; at zero or below, progress hides.
     */
    private int pendingUploads = 0;

    /**
     * Sets the counter to the full count before starting any upload, so early callbacks cannot
     * reach zero while files remain; with three files it starts at 3 and progress hides after the
     * third report.
     */
    private void uploadAll(Folder folder, List<FileInfo> files) {
        if (ListUtils.isEmpty(files)) {
            if (view != null) {
                view.showNoFiles();
            }
        }
        pendingUploads = files.size();
        for (FileInfo file : files) {
            uploadFile(folder, file, null);
        }
    }

    /**
     * Does nothing while uploads are outstanding; once the counter is zero or below, it shows
     * completion and hides progress.
     */
    private void finishIfIdle() {
        if (pendingUploads <= 0) {
            if (view != null) {
                view.showUploadDone();
                view.hideProgress();
            }
        }
    }

    /**
     * Applies the same idle check as finishIfIdle, so a failing last file still closes progress,
     * but the error is shown on every failure whatever the count.
     */
    private void reportError(int errorCode, String message) {
        if (pendingUploads <= 0) {
            if (view != null) {
                view.showUploadDone();
                view.hideProgress();
            }
        }
        if (view != null) {
            view.showError(errorCode, message);
        }
    }

    /**
     * First lists the folder to derive a sub-file name from the file id, then uploads from the
     * file's URI or local path. An empty sub-file or a missing uploader counts the file as done
     * without uploading, and a listing failure counts it as failed. The optional callback receives
     * the upload result; uploadAll passes null.
     */
    private void uploadFile(Folder folder, FileInfo file, ResultCallback<Document2> callback) {
        subscribeSubFiles(folder, file.getFileId(), new ResultCallback<String>() {
            @Override
            public void onCompleted(String subFile) {
                if (TextUtils.isEmpty(subFile) || resourceUploader == null) {
                    pendingUploads--;
                    finishIfIdle();
                    return;
                }

                ResultCallback<Document2> uploadCallback = new ResultCallback<Document2>() {
                    @Override
                    public void onCompleted(Document2 document) {
                        Log.d(TAG, "uploadResourceFile onCompleted");
                        pendingUploads--;
                        finishIfIdle();
                        if (callback != null)
                            callback.onCompleted(document);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                        pendingUploads--;
                        reportError(errorCode, message);
                        if (callback != null)
                            callback.onError(errorCode, message);
                    }
                };

                // A URI takes precedence when both a URI and a local path are set.
                if (file.getUri() != null) {
                    FileContent destName = null;

                    resourceUploader.uploadFromUri(null, folder, file.getUri(), subFile, false, destName, uploadCallback);
                } else if (!TextUtils.isEmpty(file.getLocalPath())) {
                    FileContent destName = null;
                    resourceUploader.uploadFromPath(null, folder, file.getLocalPath(), subFile, false, destName, uploadCallback);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                pendingUploads--;
                reportError(errorCode, message);
            }
        });
    }

    /**
     * A null or empty list counts as valid. The type check runs first and shows its own error; a
     * true result from the total-limit check also rejects the list, which is logged as a large
     * file.
     */
    private boolean hasInvalidFiles(List<FileInfo> files) {
        if (files != null && files.size() > 0) {
            if (hasUnsupportedType(files)) {
                Log.i(TAG, "has unSupport file type");
                return true;
            }

            if (UserCapUtil.checkFileObjectsTotalLimit(files)) {
                Log.i(TAG, "has large file");
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the value of the field named by templateVariableName to the organization id, unless
     * that id is empty, and returns the fields of type AutomationRoleEmail. Example: fields org
     * (Text) and approver (AutomationRoleEmail) with name "org" give org the id and return
     * [approver].
     */
    private List<FlowField> collectAutomationRoles(Workflow workflow, String templateVariableName) {
        List<FlowField> variables = workflow.getVariables();
        List<FlowField> roles = new ArrayList<>();
        if (variables.isEmpty()) {
            return roles;
        }
        Iterator<FlowField> iterator = variables.iterator();
        // Read once before the loop; every matching field gets the same value.
        String value = MyProfileInteractorImpl.getInstance().getOrganization().getOrgId();
        while (iterator.hasNext()) {
            FlowField flowField = iterator.next();
            if (flowField.getName().equals(templateVariableName) && !TextUtils.isEmpty(value)) {
                flowField.setValue(value);
            }
            if (flowField.getType().equals("AutomationRoleEmail")) {
                roles.add(flowField);
            }
        }
        return roles;
    }

    /**
     * A missing subscriber completes with null, which the caller treats as "no sub-file". A failed
     * listing reports the error to the callback.
     */
    private void subscribeSubFiles(Folder folder, String path, ResultCallback<String> callback) {
        if (fileSubscriber == null) {
            callback.onCompleted(null);
            return;
        }
        fileSubscriber.listFiles(folder, new ResultCallback<List<Document2>>() {
            @Override
            public void onCompleted(List<Document2> elements) {
                // Hands the requested path and the folder's current documents to
                // FilePermissions.toSubFiles and passes its result on unchanged; uploadFile skips
                // the upload when that result is empty.
                callback.onCompleted(FilePermissions.toSubFiles(path, elements));
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Input values are ignored; only the keys are kept. Example: keys {org, client} with name
     * "org" give {org: current organization id, client: "${client}"}.
     */
    private Map<String, String> replaceFieldValues(Map<String, String> values, String templateVariableName) {
        Set<String> keys = values.keySet();
        Map<String, String> valueStrings = new HashMap<>();
        for (String key : keys) {
            if (TextUtils.equals(key, templateVariableName)) {
                valueStrings.put(key, MyProfileInteractorImpl.getInstance().getOrganization().getOrgId());
            } else {
                valueStrings.put(key, String.format("${%s}", key));
            }
        }

        return valueStrings;
    }

    /**
     * Checks all file names in one call; when they are not allowed, it shows error 2050 on the
     * attached view before returning true.
     */
    private boolean hasUnsupportedType(List<FileInfo> files) {
        List<String> list = new ArrayList<>();
        for (FileInfo fileInfo : files) {
            list.add(fileInfo.getName());
        }

        if (!UserCapUtil.areFileTypesAllowed(list)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return true;
        } else {
            return false;
        }
    }

    private void createServiceRequest(TemplateEntity entity, String title, String description, List<FileInfo> files, String subTemplateId, String boardId, Map<String, String> fieldValues, List<FlowField> automationList) {
        Log.d(TAG, "createServiceRequest: ");
        // Stored before the call so the completion callback and later uploads see this
        // submission's files.
        pendingFiles = files;
        InteractorFactory.getInstance().createTeamInteractor().createRequest(title, description, entity.getSequence(), false, true, subTemplateId, boardId, fieldValues, automationList, new ResultCallback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binderInfo) {
                // With no request or no files, progress ends here; otherwise it stays visible
                // through binder loading and all uploads.
                if (binderInfo == null || pendingFiles == null || pendingFiles.size() <= 0) {
                    if (view != null)
                        view.hideProgress();
                    return;
                }
                // Load the binder
                createdRequest = binderInfo;
                // The listener is added before loading so that onUpToDateChanged fires for this
                // binder and starts the uploads.
                requestManager.addBinderListener(SRCreatePresenter.this);
                requestManager.loadBinderDetails(binderInfo, null);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null)
                    view.hideProgress();
            }
        });
    }

    /**
     * This and the other binder event callbacks here, except onUpToDateChanged, only pass the
     * event to BinderCallbackLogger.
     */
    @Override
    public void onMembersAdded(List<BoardUser> binderMembers) {
        BinderCallbackLogger.logMembersAdded(this, binderMembers);
    }

    // BinderRepository.BinderEventListener
    @Override
    public void onCleared() {
        BinderCallbackLogger.logCleared(this);
    }

    @Override
    public void onMembersRemoved(List<BoardUser> binderMembers) {
        BinderCallbackLogger.logMembersRemoved(this, binderMembers);
    }

    @Override
    public void onErrorReceived(int errorCode, String message) {
        BinderCallbackLogger.logErrorReceived(this, errorCode, message);
    }

    @Override
    public void attachView(SRCreateContract.SRCreateView client) {
        // The view is stored before the fetch so the callbacks can reach it; detachView clears it,
        // and every callback checks for null.
        this.view = client;
        channelRetriever.retrieveChannels3(MyProfileInteractorImpl.getInstance().getOrgId(), new ResultCallback<List<TemplateEntity>>() {
            @Override
            public void onCompleted(List<TemplateEntity> templates) {
                Log.d(TAG, "retrieveSRChannels: ");
                List<BinderInfo> binders = AppRegistry.getInstance().getGroupStore().getBinderInfos();
                Iterator<BinderInfo> itor = binders.iterator();
                while (itor.hasNext()) {
                    // Anonymous boards are removed first so they do not count toward
                    // binders.size() in the template filter below.
                    if (itor.next().isAnonymousBoard()) {
                        itor.remove();
                    }
                }
                Iterator<TemplateEntity> templateItor = templates.iterator();
                while (templateItor.hasNext()) {
                    TemplateEntity next = templateItor.next();
                    if (next.isDeleted()) {
                        templateItor.remove();
                    } else if (next.isUnassignedClientOnly() && binders.size() > 0) {
                        templateItor.remove();
                    }
                }
                if (view != null) {
                    view.showChannels(templates);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "retrieveSRChannels: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onInit(Void aVoid) {
        // Both objects are used without null checks by attachView and createServiceRequest, so
        // this must run first.
        channelRetriever = new SRChannelListInteractorImpl();
        requestManager = new BinderController();
    }

    // SRCreateContract.CreatePresenter
    @Override
    public void submitRequest(TemplateEntity entity, String title, String description, List<FileInfo> files) {
        // Invalid files stop the submission before progress is shown.
        if (hasInvalidFiles(files)) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }

        // A template board supplies the workflow; if the board or workflow is missing, or the read
        // fails, progress hides and no request is created.
        if (!TextUtils.isEmpty(entity.getTemplateBoardId())) {
            ViewTokenInteractor viewTokenInteractor = new ViewTokenInteractor();
            viewTokenInteractor.setViewToken(entity.getTemplateBoardViewToken());
            viewTokenInteractor.readBinder(null, new ResultCallback<Board>() {
                @Override
                public void onCompleted(Board board) {
                    Log.d(TAG, "readBinder: success");
                    if (board != null) {
                        Workflow workflow = board.getLatestWorkflow();
                        if (workflow != null) {
                            String templateVariableName = entity.getTemplateVariableName();
                            Map<String, String> valueStrings = replaceFieldValues(workflow.getRoleStringValuesByName(), templateVariableName);
                            List<FlowField> automationList = collectAutomationRoles(workflow, templateVariableName);
                            // Passes a null sub-template id and the template board id along with
                            // the built values and roles.
                            createServiceRequest(entity, title, description, files, null, entity.getTemplateBoardId(), valueStrings, automationList);
                        } else {
                            if (view != null)
                                view.hideProgress();
                        }
                    } else {
                        if (view != null)
                            view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "readBinder: errorCode={}, message={}", errorCode, message);
                    if (view != null)
                        view.hideProgress();
                }
            });
        } else {
            // Without a template board, the request is created with no board id, field values or
            // automation roles.
            createServiceRequest(entity, title, description, files, null, null, null, null);
        }
    }

    @Override
    public void onFailed(int errorCode, String message) {
        BinderCallbackLogger.logLoadFailed(this, errorCode, message);
    }

    @Override
    public void onUpToDateChanged(boolean status) {
        // Any earlier uploader is released before it is replaced, so a repeated up-to-date event
        // leaves only one uploader registered.
        if (resourceUploader != null) {
            resourceUploader.release();
        }
        resourceUploader = InteractorFactory.getInstance().createVoiceInteractor();
        Board board = new Board();
        // Depends on createdRequest, which createServiceRequest sets before loading the binder;
        // the status argument is not consulted.
        board.setId(createdRequest.getBoardId());
        resourceUploader.setBoard(board);
        resourceUploader.addListener(this);
        resourceUploader.registerStatus(null, MepClientDelegate.getGeotagListener());

        // subscribe to sub files
        fileSubscriber = new AttachmentManagerImpl();
        fileSubscriber.open(board, null, null);

        // pendingFiles is non-empty here because createServiceRequest loads the binder only when
        // files exist; uploads target a null folder.
        uploadAll(null, pendingFiles);
    }

    @Override
    public void onDeleted() {
        BinderCallbackLogger.logBinderDeleted(this);
    }

    @Override
    public void release() {
        // Cancels the template fetch, then releases and clears the binder controller and uploader
        // so later calls find them null.
        if (channelRetriever != null) {
            channelRetriever.cancelPendingRequest();
        }

        if (requestManager != null) {
            requestManager.release();
            requestManager = null;
        }

        if (resourceUploader != null) {
            resourceUploader.release();
            resourceUploader = null;
        }
    }

    @Override
    public void onMemberChanged(BinderRepository.BinderMember binderMember) {
        BinderCallbackLogger.logMemberChanged(this, binderMember);
    }

    @Override
    public void onUpdateFailed(int errorCode, String message) {
        BinderCallbackLogger.logUpToDateFailed(this, errorCode, message);
    }

    @Override
    public void checkPermissions(final FileContent content, final CheckCallback callback) {
        // Size is checked before type, so an oversized file of an unsupported type reports only
        // too-large. The callback gets false on either rejection and true otherwise; messages
        // appear only when a view is attached.
        if (!AndroidUtils.isContentSizeAccepted(content)) {
            if (callback != null) {
                callback.onResult(false);
            }
            if (null != view) {
                view.showFileTooLarge();
            }
        } else if (!AndroidUtils.isContentTypeAccepted(content)) {
            if (callback != null) {
                callback.onResult(false);
            }
            if (null != view) {
                view.showUnsupportedType();
            }
        } else {
            if (callback != null) {
                callback.onResult(true);
            }
        }
    }

    @Override
    public void onRsvpUpdated() {
        BinderCallbackLogger.logRsvpUpdated(this);
    }

    @Override
    public void onMembersUpdated(List<BoardUser> binderMembers) {
        BinderCallbackLogger.logMembersUpdated(this, binderMembers);
    }

    @Override
    public void onThumbnailUpdated() {
        BinderCallbackLogger.logThumbnailUpdated(this);
    }

    @Override
    public void onStatusChanged(int status) {
        BinderCallbackLogger.logStatusChanged(this, status);
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogger.logSessionsUpdated(this);
    }

    @Override
    public void onTyping(BoardUser boardUser, long time) {
        BinderCallbackLogger.logTyping(this, boardUser, time);
    }

    @Override
    public void onRoutingUpdated() {
        BinderCallbackLogger.logRoutingUpdated(this);
    }

    @Override
    public void onUpToDate() {
        BinderCallbackLogger.logUpToDate(this);
    }
}
