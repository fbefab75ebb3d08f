/*
 * Base presenter for chat and flow-detail screens that adds file sharing and attachment handling
 * to `AbsFlowDetailsPresenter`, using its `flowService`, `view` and `binderObject`.
 * `fetchPublicViewUrl` turns the fetched public view URLs into a share link for the view. A
 * `BinderFolderService` is rebuilt each time the up-to-date state changes and closed on `release`.
 * Page sharing and page details are handed to `ShareHelper` and `PagerPresenter`, and subclasses
 * supply `onItemReady`.
 */
package app.actionobject;

import core.AppContext;

import binder.filepreview.PagerPresenter;

import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.List;

import file.browser.AttachmentCallbacks;
import file.browser.ShareHelper;

import flowdetails.SelectionListener;

import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.Document2;
import app.model2.Document3;

import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderFolderService;
import app.interactor.CommentEvents;
import app.interactor.ResultCallback;

import livechat.MepClientDelegate;

import meetconfig.MeetAnalytics;

import app.event.BusEvent;

import org.greenrobot.eventbus.Subscribe;

public abstract class BaseChatPresenter<T extends BaseObject>
        extends AbsFlowDetailsPresenter<SelectionListener, T>
        implements
        BinderFolderService.BinderFileFolderListener,
        AttachmentCallbacks {
    private static final String TAG = "a";
    /**
     * Null until `initFileManager` runs and again after `release`; `deleteFile3` and
     * `showFileDetails` use it unchecked, so it must exist before they are called.
     */
    protected BinderFolderService fileManager;

    /**
     * A null file returns at once; without `flowService` nothing happens. Otherwise progress is
     * shown and then hidden on both success and error.
     */
    public void fetchPublicViewUrl(final String path, final Document3 file) {
        if (file == null) {
            return;
        }
        final String title = file.getFullName();
        if (flowService != null) {
            if (view != null) {
                view.showProgress();
            }
            flowService.fetchPublicViewUrls(file, new CommentEvents() {
                @Override
                public void onCommentAdded(String viewUrl, String thumbnailUrl, String fileUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}",
                            viewUrl, thumbnailUrl, fileUrl);
                    // The link is the server URL, "/board/", the binder's object id, then `path`.
                    // For example, binder id "B1" with path "/file/7" gives
                    // "<server>/board/B1/file/7".
                    String url = AppContext.getInstance().getServerUrl() + "/" + "board"
                            + "/" + binderObject.getObjectId() + path;
                    // The file URL's tail from its last "&t=" onward is appended, e.g.
                    // "...?x=1&t=abc" adds "&t=abc". The URL must contain "&t=", or `lastIndexOf`
                    // returns -1 and `substring` throws.
                    String shareUrl = url + fileUrl.substring(fileUrl.lastIndexOf("&t="), fileUrl.length());
                    if (view != null) {
                        view.showShareUrl(shareUrl, title, file.getResourceFile());
                        view.hideProgress();
                    }
                }

                @Override
                public void onCommentError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.showShareUrlError(errorCode, message);
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Reports the error to analytics and returns false, leaving handling to the caller.
     */
    public boolean onFetchError(int errorCode, String errorMessage) {
        MeetAnalytics.reportError();
        return false;
    }

    @Override
    public void onUpToDateChanged(boolean isUpToDate) {
        super.onUpToDateChanged(isUpToDate);
        initFileManager();
    }

    public void initFileManager() {
        // Closes any previous manager first, so only one stays open; this presenter is passed to
        // `init` as its listener.
        if (fileManager != null) {
            fileManager.close();
        }
        fileManager = new AttachmentManagerImpl();
        fileManager.init(binderObject, this, null);
        fileManager.setListener(MepClientDelegate.getGeotagListener());
    }

    public void deleteFile3(Document2 file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        // Passes the single file to the manager's `addFiles` and only logs the result; a null file
        // logs a warning and returns.
        fileManager.addFiles(Arrays.asList(file), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void item) {
                Log.e(TAG, "deleteFile(), success!");
            }

            @Override
            public void onError(int errCode, String message) {
                Log.e(TAG, "deleteFile(), errorCode={}, message={}", errCode, message);
            }
        });
    }

    @Override
    public void release() {
        // The superclass releases first; then the file manager is closed and dropped.
        super.release();
        if (fileManager != null) {
            fileManager.close();
            fileManager = null;
        }
    }

    public void openShareDialog(String title, List<BinderPage> pageList, boolean feedChecked) {
        // `view` is passed for both of the last two arguments.
        ShareHelper.uploadAndShare(title, pageList, feedChecked, binderObject, view, view);
    }

    protected void showFileDetails(BinderPage page) {
        PagerPresenter.fetchPageShareUrls(fileManager, page, view, view);
    }

    /**
     * Takes no action and returns false.
     */
    public boolean onShareResult(String chatMessage, String fileId, String emails) {
        return false;
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        super.onSubscribeEvent(event);
    }

    /**
     * Subclasses decide what to do once the object this screen shows is ready.
     */
    public abstract void onItemReady(T object);
}
