/*
 * Presents a binder's feed and files to an SRFileView. It checks picked or attached files, uploads
 * each into a folder under a unique name, and reloads the feed and file lists when the repository
 * or comment service reports changes. initialize must run before attachView, because it creates
 * the comment service, repository, folder service and uploader that most methods use. destroy
 * releases those objects and sets them to null, after which the null-checked methods do nothing.
 * Each upload first goes through loadSubFiles to get a name, and the shared pendingUploads counter
 * decides when the view is told that a batch is done.
 */
package app.binder.feed;

import analytics.Analytics;

import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import vcard.MediaData;

import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderController;
import app.interactor.BinderFolderService;
import app.interactor.BinderRepository;
import app.interactor.CommentService;
import app.interactor.FeedLoaderImpl;
import app.interactor.FileImportInteractorImpl;
import app.interactor.FileInteractor;
import app.interactor.ResultCallback;

import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.Folder;
import app.model2.UserBinder;

import app.util2.BinderUtil;
import app.util2.FileCounts;
import app.util2.FilePermissions;
import app.util2.UriHelper;
import app.util2.UserCapUtil;

import app.chat.ChatInteractor;
import app.chat.CheckCallback;

import app.content.FileContent;

import core.AppContext;

import format.ReplacementMap;

import app.files.FileInfo;

import livechat.MepClientDelegate;

/**
 * Acts as the UI-facing presenter and also as the listener registered with the comment service,
 * the binder repository and the uploader, so events from all three come back through the callback
 * methods below.
 */
public class BinderFeedPresenter
        implements
        SRFilePresenter,
        CommentService.CommentCallbacks,
        BinderRepository.BinderEventListener,
        ChatInteractor {
    public static final String TAG = "O";

    /**
     * Set by initialize. Its board id seeds binderInfo, and it is marked read on feed and routing
     * events.
     */
    private UserBinder binder;
    private BinderRepository binderManager;
    private BinderFolderService fileManager;
    private CommentService feedManager;
    private FileInteractor mediaUploader;
    /**
     * A Board that carries only the binder's board id. It is created in initialize and handed to
     * the comment service, the folder service and the uploader, so all three work on the same
     * board.
     */
    private Board binderInfo;
    /**
     * Set by attachView and cleared by detachView. Callbacks can still arrive after detach, so
     * every use of the view checks for null first.
     */
    private SRFileView view;
    // Uploads still running; the view is told once this drops to zero
    private int pendingUploads = 0;

    /**
     * Marks the binder read and records an analytics event. Before initialize, binder is null and
     * nothing happens. Runs on every onUpdated, onLoaded and onRoutingUpdated.
     */
    private void releaseBinder() {
        if (binder != null) {
            binder.markAsRead3(null);
        }
        if (binder != null) {
            Analytics.getInstance().track("binder_read", binder.getBoardId());
        }
    }

    /**
     * Uploads one file in two async steps. It lists the folder to get a unique name based on the
     * file's id, then uploads from the file's URI or, if there is none, from a file URI built from
     * its local path. The batch callers set pendingUploads to the batch size before calling this.
     */
    private void uploadResource(final Folder folder, final FileInfo fi, ResultCallback<Document2> callback) {
        loadSubFiles(folder, fi.getId(), new ResultCallback<String>() {
            @Override
            public void onSuccess(String paths) {
                // A separate callback is built for each file, so each upload reports its own
                // outcome. The outer callback may be null, and both batch callers pass null.
                final ResultCallback<Document2> resultCallback = new ResultCallback<Document2>() {
                    @Override
                    public void onSuccess(Document2 t) {
                        Log.d(TAG, "uploadResourceFile onCompleted");
                        // Example: a batch of three sets the counter to 3. Each finished upload
                        // lowers it by one, and the third brings it to 0, so showUploadDone fires
                        // at that point.
                        pendingUploads -= 1;
                        if (pendingUploads <= 0 && view != null) {
                            view.showUploadDone();
                        }
                        if (callback != null) {
                            callback.onSuccess(t);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "upload onError(), errorCode={}, message={}", errorCode, message);
                        // A failed upload still counts as finished. That way reportError can show
                        // done when this was the last upload still running.
                        pendingUploads -= 1;
                        reportError(errorCode, message);
                        if (callback != null) {
                            callback.onError(errorCode, message);
                        }
                    }
                };
                // The URI is preferred over the path. A file with neither starts no upload.
                if (fi.getUri() != null) {
                    mediaUploader.uploadUriFile(null, folder, fi.getUri(), paths, false, null, resultCallback);
                } else if (!TextUtils.isEmpty(fi.getPath())){
                    mediaUploader.uploadUriFile(null, folder, Uri.fromFile(new java.io.File(fi.getPath())), paths, false, null, resultCallback);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                pendingUploads -= 1;
                reportError(errorCode, message);
            }
        });
    }

    /**
     * Gets a unique name for path among the folder's documents through
     * FilePermissions.makeUniqueName. It never calls callback.onError: with no folder service, or
     * when listing fails, it reports success with null. selectFile and attachResource then skip
     * the upload, while uploadResource passes the null on to the uploader.
     */
    private void loadSubFiles(final Folder folder, final String path, final ResultCallback<String> callback) {
        if (fileManager == null) {
            callback.onSuccess(null);
            return;
        }
        fileManager.listFiles(folder, new ResultCallback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> files) {
                callback.onSuccess(FilePermissions.makeUniqueName(path, files));
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onSuccess(null);
            }
        });
    }

    // Keeps only the feed types this list shows
    private List<Feed> filterFeeds(List<Feed> feeds) {
        // Filters in place with Iterator.remove, so the caller's list is changed as well as
        // returned. An unmodifiable list would throw UnsupportedOperationException here.
        Iterator<Feed> iter = feeds.iterator();
        while (iter.hasNext()) {
            Feed feed = iter.next();
            int feedType = feed.getFeedType();
            // Any feed type other than these five codes is dropped.
            if (feedType != 200
                    && feedType != 102
                    && feedType != 250
                    && feedType != 104
                    && feedType != 1502) {
                iter.remove();
            }
        }

        return feeds;
    }

    /**
     * Prefers the given name, then the last segment of path after File.separator, then an empty
     * string. Example: path "/a/b/photo.jpg" with a null name gives "photo.jpg". A path with no
     * separator is returned whole.
     */
    private static String getFileName(String path, String name) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        } else if (!TextUtils.isEmpty(path)) {
            int index = path.lastIndexOf(File.separator);
            if (index >= 0) {
                path = path.substring(index + 1);
            }
            return path;
        } else {
            return "";
        }
    }

    /**
     * Requests one page starting at offset 0 with up to 1000 feeds. The result replaces the whole
     * list in the view. Nothing happens if the comment service is gone.
     */
    private void loadFeeds() {
        if (feedManager != null) {
            feedManager.loadFeedPage(0L, 1000, null, new ResultCallback<Collection<Feed>>() {
                @Override
                public void onSuccess(Collection<Feed> feeds) {
                    // A null result leaves the view's current list unchanged.
                    if (feeds == null) {
                        return;
                    }

                    // The cast requires the service to deliver a List. The filtering then changes
                    // that list in place.
                    List<Feed> filteredFeeds = filterFeeds((List<Feed>) feeds);
                    if (view != null) {
                        view.showFileList(filteredFeeds);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    // A load failure is only logged, and the view is not told.
                    Log.d(TAG, "loadFeedsBy, error={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Reports done before the error once no uploads remain, so the view's upload state ends before
     * the message is shown.
     */
    private void reportError(int errorCode, String message) {
        if (pendingUploads <= 0 && view != null) {
            view.showUploadDone();
        }
        if (view != null) {
            view.showError(errorCode, message);
        }
    }

    /**
     * Returns true when the image's MIME type is not allowed, so the caller returns early. An
     * attached view gets error code 2050.
     */
    private boolean rejectInvalidModel(MediaData.ImageData model) {
        if (!UserCapUtil.isFileTypeAllowed(model.mimeType)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Works the same way as rejectInvalidModel, but takes a bare MIME type string.
     */
    private boolean rejectInvalidString(String mimeType) {
        if (!UserCapUtil.isFileTypeAllowed(mimeType)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Lists the root (the null folder) and passes the documents to onUploaded. When the folder
     * service is missing or listing fails, the view gets null instead of a list.
     */
    private void refreshFiles() {
        if (fileManager == null) {
            if (view != null) {
                view.onUploaded(null);
            }
            return;
        }

        fileManager.listFiles(null, new ResultCallback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> localFileList) {
                if (view != null) {
                    view.onUploaded(localFileList);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onUploaded(null);
                }
            }
        });
    }

    /**
     * Unlike reportError, it ignores pendingUploads: the single-video path never touches the
     * counter, so done and the error are both shown at once.
     */
    private void reportVideoError(int errorCode, String message) {
        if (view != null) {
            view.showUploadDone();
            view.showError(errorCode, message);
        }
    }

    /**
     * Turns each non-null URI into a FileInfo and gives it a random UUID id when it has none. The
     * id is later used as the name to make unique. The list named mimeTypes collects each file's
     * name, and that list is what areFileTypesAllowed checks.
     */
    @Override
    public void addLocalFiles(Folder folder, List<Uri> fileList) {
        List<FileInfo> resources = new ArrayList(fileList.size());
        List<String> mimeTypes = new ArrayList<>();
        for (Uri data : fileList) {
            if (data != null) {
                FileInfo fi = UriHelper.fromUri(AppContext.getContext(), data);
                if (TextUtils.isEmpty(fi.getId())) {
                    fi.setId(UUID.randomUUID().toString());
                }
                resources.add(fi);
                mimeTypes.add(fi.getName());
            }
        }

        if (!UserCapUtil.areFileTypesAllowed(mimeTypes)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        // A true result from the total-limit check ends the call before any upload starts.
        if (UserCapUtil.checkFileObjectsTotalLimit(resources)) {
            return;
        }

        // An empty selection shows the no-files state, but the code goes on. With no resources,
        // the counter is set to 0 and the loop does nothing.
        if (FileCounts.isEmptySelection(resources) && view != null) {
            view.showNoFiles();
        }

        // The counter is set to the full batch size before the first upload starts, so early
        // completions count down from the right total.
        pendingUploads = resources.size();
        for (FileInfo fi : resources) {
            uploadResource(folder, fi, null);
        }
    }

    @Override
    public void attachFiles(Folder folder, List<String> fileList) {
        List<FileInfo> resources = new ArrayList(fileList.size());
        for (String data : fileList) {
            if (!TextUtils.isEmpty(data)) {
                FileInfo fi = FileInfo.parse(data);
                if (fi != null && TextUtils.isEmpty(fi.getId())) {
                    fi.setId(UUID.randomUUID().toString());
                }
                if (fi != null) {
                    resources.add(fi);
                }
            }
        }

        if (UserCapUtil.checkFileObjectsTotalLimit(resources)) {
            return;
        }

        if (FileCounts.isEmptySelection(resources) && view != null) {
            view.showNoFiles();
        }

        pendingUploads = resources.size();
        for (FileInfo fi : resources) {
            uploadResource(folder, fi, null);
        }
    }

    @Override
    public void attachResource(MediaData.VideoData data, Folder targetFolder) {
        if (data == null || data.uri == null) {
            return;
        }

        if (rejectInvalidString(data.getMimeType())) {
            return;
        }
        if (UserCapUtil.enforceUploadSizeLimit(data.getSize())) {
            return;
        }

        // The size is wrapped in a one-element array for FileCounts.isEmptySize. A zero-size
        // result only shows the no-files state and does not stop the upload.
        if (FileCounts.isEmptySize(new long[]{data.getSize()}) && view != null) {
            view.showNoFiles();
        }
        loadSubFiles(targetFolder, data.getFolderName(), new ResultCallback<String>() {
            @Override
            public void onSuccess(String subFolderId) {
                if (!TextUtils.isEmpty(subFolderId) && mediaUploader != null) {
                    final ResultCallback<Document2> resultCallback = new ResultCallback<Document2>() {
                        @Override
                        public void onSuccess(Document2 t) {
                            if (view != null) {
                                view.showUploadDone();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);
                            reportVideoError(errorCode, message);
                        }
                    };
                    if (data.uri != null) {
                        mediaUploader.uploadUriFile(null, targetFolder, data.uri, subFolderId, false, null, resultCallback);
                    } else if (!TextUtils.isEmpty(data.path)) {
                        mediaUploader.uploadUriFile(null, targetFolder, Uri.fromFile(new java.io.File(data.path)), subFolderId, false, null, resultCallback);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);
                reportVideoError(errorCode, message);
            }
        });
    }

    @Override
    public void attachView(SRFileView view) {
        this.view = view;
        binderManager.addBinderListener(this);
        binderManager.loadBinderDetails(binder, null);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void removeFile(final Feed feed) {
        if (feed == null) {
            return;
        }
        if (feedManager != null) {
            feedManager.deleteFeed(feed, false, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    Log.d(TAG, "deleteFeed onCompleted");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFeed errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onMembersUpdated(List<BoardUser> members) {
        Log.d(TAG, "onBinderMembersCreated");
    }

    @Override
    public void onUpdated(List<Feed> feeds) { // feeds changed: shown again as they are
        releaseBinder();
        if (view != null) {
            view.showFiles(feeds);
        }
    }

    @Override
    public void onRemoved(List<Feed> feeds) {
        if (view != null) {
            view.showRemovedFiles(feeds);
        }
        refreshFiles();
    }

    @Override
    public void onLoaded(List<Feed> feeds) { // new feeds (also the first load, after onStart)
        releaseBinder();
        List<Feed> filteredFeeds = filterFeeds(feeds);
        if (view != null) {
            view.showAddedFiles(filteredFeeds);
        }
        refreshFiles();
    }

    @Override
    public void onMembersAdded(List<BoardUser> members) {
        Log.d(TAG, "onBinderMembersDeleted");
    }

    @Override
    public void onMembersRemoved(List<BoardUser> members) {
        Log.d(TAG, "onBinderMembersUpdated");
    }

    @Override
    public void onRoutingUpdated() {
        releaseBinder();
    }

    @Override
    public void onRsvpUpdated() {
        if (view != null) {
            view.setProgress((int) binderInfo.getAcdSrStatus());
        }
    }

    @Override
    public void onUpToDate() {
        Log.d(TAG, "onBinderThumbnailUpdated");
    }

    @Override
    public void onSessionsUpdated() {
        Log.d(TAG, "onBinderSessionsUpdated");
    }

    @Override
    public void onDeleted() {
        if (view != null) {
            view.showEmpty();
        }
    }

    @Override
    public void onMemberChanged(BinderRepository.BinderMember member) {
        Log.d(TAG, "onUserEnterBinder");
    }

    @Override
    public void onTyping(BoardUser comember, long time) {
        Log.d(TAG, "onBinderMemberTyping");
    }

    @Override
    public void onCleared() {
        Log.d(TAG, "onBinderUpdated");
    }

    @Override
    public void onStatusChanged(int status) {
        Log.d(TAG, "onBaseObjectContentEdited");
    }

    @Override
    public void onThumbnailUpdated() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }

    @Override
    public void onFailed(int errorCode, String message) {
        Log.d(TAG, "onBinderLoadError");
    }

    @Override
    public void onErrorReceived(int errorCode, String message) {
        Log.d(TAG, "onBinderUpToDateFailed");
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onBinderTooManyFeeds");
    }

    @Override
    public void onUpToDateChanged(boolean completed) {
        if (feedManager != null) {
            feedManager.loadComments(null);
            loadFeeds();
            refreshFiles();
        }
    }

    @Override
    public void onUpdateFailed(int errorCode, String message) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    @Override
    public void initialize(UserBinder binder) {
        this.binder = binder;
        feedManager = new FeedLoaderImpl();
        binderInfo = new Board();
        binderInfo.setBoardId(binder.getBoardId());
        feedManager.attachBoard(binderInfo, this);
        feedManager.loadDetails(MepClientDelegate.getGeotagListener());
        MepClientDelegate.getCallListener();
        feedManager.subscribeFeeds(null);
        binderManager = new BinderController();
        fileManager = new AttachmentManagerImpl();
        fileManager.registerListeners(binderInfo, null, null);
        mediaUploader = new FileImportInteractorImpl();
        mediaUploader.addListener(this);
        mediaUploader.setBinder(binderInfo);
        mediaUploader.setDestinationBinder(null, MepClientDelegate.getGeotagListener());
    }

    @Override
    public void setProgress(final int progress) {
        if (binderManager != null) {
            binderManager.updateMeetStatus(progress, BinderUtil.getMeetTitle(binder), binderInfo.getDescription(), false, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (progress == 40 && view != null) {
                        view.showLoading();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onFileRenamed(Feed feed, String message) {
        if (feedManager != null) {
            String originMsg = message;
            // Apply every replacement pair; the original text is only sent when something changed
            Set entries = ReplacementMap.getReplacements().entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                message = message.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            if (message.equals(originMsg)) {
                originMsg = "";
            }

            feedManager.updateComment(feed, message, originMsg, null, false, null, null, null, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void showMessage(String message) {
        if (feedManager != null) {
            String originMsg = message;
            // Apply every replacement pair; the original text is only sent when something changed
            Set entries = ReplacementMap.getReplacements().entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                message = message.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            if (message.equals(originMsg)) {
                originMsg = null;
            }

            feedManager.createComment(message, originMsg, null, null, new ResultCallback<Feed>() {
                @Override
                public void onSuccess(Feed feed) {
                    Log.d(TAG, "sendTextMessage onCompleted");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void checkPermissions(FileContent resource, CheckCallback callback) {
        if (!AndroidUtils.isContentSizeAccepted(resource)) {
            if (callback != null) {
                callback.onChecked(false);
            }
            if (view != null) {
                view.showFileTooLarge();
            }
            return;
        }

        if (!AndroidUtils.isContentTypeAccepted(resource)) {
            if (callback != null) {
                callback.onChecked(false);
            }
            if (view != null) {
                view.showUnsupportedType();
            }
            return;
        }

        if (callback != null) {
            callback.onChecked(true);
        }
    }

    @Override
    public void addSuggestedFiles(List<MediaData.ImageData> allModels, Folder origDestFolder) {
        if (allModels == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }

        if (allModels.size() > 0) {
            for (MediaData.ImageData image : allModels ) {
                selectFile(image, origDestFolder);
            }
        }
    }

    @Override
    public void selectFile(final MediaData.ImageData model, final Folder folder) {
        if (rejectInvalidModel(model)) {
            return;
        }
        if (UserCapUtil.checkFileSizeLimitByPath(model.path)) {
            return;
        }

        final String fileName = getFileName(model.path, null);
        loadSubFiles(folder, fileName, new ResultCallback<String>() {
            @Override
            public void onSuccess(String path) {
                if (!TextUtils.isEmpty(path) && mediaUploader != null) {
                    // Changes the model itself: a GIF thumbnail path turns useThumb on, so the
                    // thumbnail path is sent with the upload. Otherwise the model's existing
                    // useThumb value decides.
                    if (!TextUtils.isEmpty(model.thumbPath) && AndroidUtils.isGifMime(model.thumbPath)) {
                        model.useThumb = true;
                    }
                    mediaUploader.createImageFile3(null, folder, model.path, path, model.width, model.height, model.name, (model.useThumb ? model.thumbPath : null), false, null, new ResultCallback<Document2>() {
                        @Override
                        public void onSuccess(Document2 t) {
                            Log.d(TAG, "createImageFile onCompleted");
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.showError(errorCode, message);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }
    @Override
    public void destroy() {
        if (binderManager != null) {
            binderManager.release();
            binderManager = null;
        }
        if (feedManager != null) {
            feedManager.clearCache();
            feedManager = null;
        }
        if (mediaUploader != null) {
            mediaUploader.release();
            mediaUploader = null;
        }
        if (fileManager != null) {
            fileManager.close();
            fileManager = null;
        }
    }
}
