/*
 * Drives a file view for one Binder2. init caches the binder, its creator's display name, its
 * signee and the profile session, builds a BinderController and registers on the EventBus;
 * attachView then loads the binder. Uploads go from uploadFromPath to prepareUpload to upload,
 * which resolve a binder path from the session name, a downloaded user signature or the analytics
 * local path before a page service stores the file. Binder-change callbacks refresh the title,
 * path or list, and both delete and one bus event type show the deleted state. release cleans up
 * both loaders and unregisters from the bus, and each view call is guarded by a null check because
 * detachView can clear the view at any time.
 */
package app.attachment;

import analytics.Analytics;

import app.mvp.BasePresenter;

import app.event.BusEvent;

import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderFolderService;
import app.interactor.BinderPageService;
import app.interactor.BinderPageServiceImpl;
import app.interactor.BinderRepository;
import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.SignatureElement;
import app.model2.Submission;

import app.util2.DisplayNameUtils;
import app.util2.SignAction;
import app.util2.StringUtils;

import com.belrazo.util.Log;

import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FilePresenter extends BasePresenter<FileView, Binder2> implements FileContract, BinderFolderService.FileFolderObserver {

    /**
     * Log tag used when the upload file name cannot be derived from the binder path.
     */
    public static final String TAG = "c0";

    /**
     * Profile interactor, set in init from getSession, so the upload and signature methods need
     * init to have run first.
     */
    MyProfileInteractor session;
    private Binder2 item;
    /**
     * Signee cached from the binder; onFilesCopied compares its id with the binder's current
     * signee to decide whether to refresh.
     */
    private Submission folder;
    /**
     * Creator's display name, shown as the title by onFilesUpdated and recomputed only in init and
     * onUpToDateChanged.
     */
    private String displayName;
    /**
     * Loads and deletes the binder; it is null before init and after release, and then delete does
     * nothing.
     */
    private BinderController pageLoader;
    /**
     * Created by startSync and cleaned up by release.
     */
    private AttachmentManagerImpl uploader;

    /**
     * Chooses the binder path: a local file uses the analytics local path; a remote one uses the
     * session name or, when that is empty, the path returned by downloading the user signature. A
     * failed download hides the progress and shows an error, so the upload never starts.
     */
    private void prepareUpload(String companyPath, int optionAction, boolean isLocalFile) {
        Analytics.getInstance().track(companyPath);

        if (!isLocalFile) {
            String binderPath = this.session.getName();
            if (com.belrazo.util.StringUtils.isEmpty(binderPath)) {
                //load user binder path for remote path

                session.downloadUserSignature(new BaseObject.Callback() {
                    // The second argument is used as the binder path; the first is ignored.
                    @Override
                    public void onSuccess(String userId, String binderPath) {

                        upload(binderPath, companyPath, optionAction);
                    }

                    @Override
                    public void onProgress(String key, long progress, long total) {

                    }

                    @Override
                    public void onError(String key, int errorCode, String errorMessage) {

                        if (view != null) {
                            view.hideProgress();
                            view.showError();
                        }
                    }
                });
            } else {
                upload(binderPath, companyPath, optionAction);
            }
        } else {
            upload(Analytics.getInstance().getLocalPath(), companyPath, optionAction);
        }
    }

    /**
     * Stores the file through a new page service bound to the binder's first page. On success it
     * runs the sign-element text pass on the cached folder before finishing the view's upload.
     * Both outcomes hide the progress that uploadFromPath showed.
     */
    public void upload(String binderPath, String companyPath, int optionAction) {

        final BinderPageService s = new BinderPageServiceImpl();
        s.registerCallback(item.getFirstPage(), null);

        String name = binderPath + ".png";

        try {
            // The name is the last path segment plus .png, so a/b/sig gives sig.png. A path with
            // no slash gives lastIndexOf -1, and substring(0) keeps the whole path. If this
            // throws, the name stays as the full path plus .png.
            int atIdx = binderPath.lastIndexOf("/");
            name = binderPath.substring(atIdx + 1) + ".png";
        } catch (Exception e) {
            Log.e(TAG, "getName error");
        }

        s.updateItem(folder, binderPath, name, companyPath, optionAction, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

                // filterSignElements may return null, so the text pass runs only when a list comes
                // back.
                final List<SignatureElement> actions = SignAction.filterSignElements(folder);
                if (actions != null)
                    SignAction.processTextElements(actions);

                if (view != null) {
                    view.hideProgress();
                    view.finishUpload();
                }
            }

            @Override
            public void onError(int errorCode, String message) {

                if (view != null) {
                    view.hideProgress();
                    view.showError();
                }
            }
        });
    }

    /**
     * Source of the session field, read once in init; it returns the profile interactor singleton.
     */
    MyProfileInteractor getSession() {
        return MyProfileInteractorImpl.getInstance();
    }

    /**
     * Must run before attachView and the upload and signature methods, which use item, session and
     * pageLoader.
     */
    @Override
    public void init(Binder2 item) {
        this.item = item;
        this.displayName = DisplayNameUtils.getUserDisplayName(item.getCreator());
        this.folder = this.item.getSignee();
        this.session = getSession();

        this.pageLoader = new BinderController();
        // Inside these callbacks, this refers to the listener, not the presenter, so the logger
        // receives the listener; only onUpToDateChanged touches presenter state.
        this.pageLoader.setBinderEventListener(new BinderRepository.BinderEventListener() {

            @Override
            public void onStatusChanged(int status) {
                BinderCallbackLogger.logContentEdited(this, status);
            }

            @Override
            public void onDeleted() {
                BinderCallbackLogger.logBinderDeleted(this);
            }

            @Override
            public void onUpToDate() {
                BinderCallbackLogger.logThumbnailUpdated(this);
            }

            @Override
            public void onUpdateFailed(int errCode, String errMsg) {
                BinderCallbackLogger.logLoadFailed(this, errCode, errMsg);
            }

            @Override
            public void onThumbnailUpdated() {
                BinderCallbackLogger.logRsvpUpdated(this);
            }

            // Refreshes the cached display name and folder from the item. The shown path falls
            // back to the organization's full name when the legal name is empty.
            @Override
            public void onUpToDateChanged(boolean upToDate) {
                FilePresenter.this.displayName = DisplayNameUtils.getUserDisplayName(FilePresenter.this.item.getCreator());
                FilePresenter.this.folder = FilePresenter.this.item.getSignee();
                String path = MyProfileInteractorImpl.getInstance().getLegalName();
                if (view != null) {
                    view.showPath(com.belrazo.util.StringUtils.isEmpty(path) ? DisplayNameUtils.getFullName(MyProfileInteractorImpl.getInstance().getOrganization()) : path);
                }
            }

            @Override
            public void onErrorReceived(int errCode, String errMsg) {
                BinderCallbackLogger.logUpToDateFailed(this, errCode, errMsg);
            }

            @Override
            public void onTyping(BoardUser user, long timeStamp) {
                BinderCallbackLogger.logMemberTyping(this, user, timeStamp);
            }

            @Override
            public void onMembersUpdated(List<BoardUser> userIds) {
                BinderCallbackLogger.logMembersCreated(this, userIds);
            }

            @Override
            public void onMembersAdded(List<BoardUser> userIds) {
                BinderCallbackLogger.logMembersDeleted(this, userIds);
            }

            @Override
            public void onMembersRemoved(List<BoardUser> origIdList) {
                BinderCallbackLogger.logMembersUpdated(this, origIdList);
            }

            @Override
            public void onMemberChanged(BinderRepository.BinderMember changed) {
                BinderCallbackLogger.logUserEnterBinder(this, changed);
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                BinderCallbackLogger.logLoadError(this, errCode, errMsg);
            }

            @Override
            public void onRoutingUpdated() {
                BinderCallbackLogger.logUpToDate(this);
            }

            @Override
            public void onSessionsUpdated() {
                BinderCallbackLogger.logSessionsUpdated(this);
            }

            @Override
            public void onRsvpUpdated() {
                BinderCallbackLogger.logRoutingStatusUpdated(this);
            }

            @Override
            public void onCleared() {
                BinderCallbackLogger.logUpdated(this);
            }
        });

        // Pairs with the unregister call in release; onSubscribeEvent receives the bus events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void setSelected(String orgId) {
        // Objects.equals treats two nulls as equal, so a null id with no legal name also skips the
        // update.
        if (Objects.equals(orgId, MyProfileInteractorImpl.getInstance().getLegalName())) {
            if (view != null) {
                view.onSelectionChanged();
            }
            return;
        }
        // The view is told on success and on error alike, so each outcome ends in
        // onSelectionChanged.
        MyProfileInteractorImpl.getInstance().updateUserLegalName(orgId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.onSelectionChanged();
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (view != null) {
                    view.onSelectionChanged();
                }
            }
        });
    }

    @Override
    public void attachView(FileView view) {
        this.view = view;
        // Loading starts only once a view is attached, and pageLoader must already exist, so init
        // has to come first.
        this.pageLoader.load(this.item.getBinderId(), null);
    }

    @Override
    public String getCurrentPath() {
        // Returns the session's id, not a file path.
        return this.session.getSessionId();
    }

    @Override
    public String getDisplayPath() {
        // A blank legal name falls back to the organization's full name.
        String path = MyProfileInteractorImpl.getInstance().getLegalName();
        return StringUtils.isBlank(path) ? DisplayNameUtils.getFullName(MyProfileInteractorImpl.getInstance().getOrganization()) : path;
    }

    @Override
    public void onFilesCopied(List<Binder2> copied) {
        if (copied != null && view != null) {
            // Only the first copy equal to this binder is checked; the method returns after it
            // whether or not it refreshes.
            for (Binder2 item : copied) {
                if (item.equals(this.item)) {
                    // The signee is read fresh from the binder and compared by id with the cached
                    // folder: a null cached folder always refreshes, a null signee never does, and
                    // the cache itself is not updated here.
                    BaseObject updatedBinderPath = this.item.getSignee();
                    //refresh when the signee is no longer the current folder
                    if (updatedBinderPath != null && (this.folder == null || !updatedBinderPath.getId().equals(this.folder.getId()))) {
                        view.refreshList();
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void startSync(Board board) {
        // Each call builds and loads a new manager and hands it this presenter, which implements
        // the folder observer callbacks below.
        uploader = new AttachmentManagerImpl();
        uploader.init(board, null, this);
        uploader.load(null);
    }

    @Override
    public void release() {
        // Fields are nulled after cleanup, so a repeated release skips them and delete becomes a
        // no-op.
        if (uploader != null) {
            uploader.cleanup();
            uploader = null;
        }

        if (pageLoader != null) {
            pageLoader.cleanup();
            pageLoader = null;
        }

        // Pairs with the register call in init.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void detachView() {
        // Only the view is dropped; the loaders and the bus registration stay until release, and
        // pending callbacks skip the view through their null checks.
        this.view = null;
    }

    @Override
    public void getSignaturePath() {
        // A non-blank cached name is shown at once; otherwise the signature is downloaded and its
        // value shown. A failed download leaves the view unchanged.
        String binderPath = session.getName();
        if (!StringUtils.isBlank(binderPath)) {
            if (view != null) {
                view.showSignaturePath(binderPath);
            }
        } else {
            session.downloadUserSignature(new BaseObject.Callback() {
                @Override
                public void onSuccess(String path, String value) {
                    if (view != null) {
                        view.showSignaturePath(value);
                    }
                }

                @Override
                public void onProgress(String path, long offset, long expectedBytes) {

                }

                @Override
                public void onError(String path, int errCode, String errMsg) {
                }
            });
        }
    }

    /**
     * Progress shows first. A remote upload updates the user initials before preparing, and any failure
     * there hides the progress.
     */
    @Override
    public void uploadFromPath(String companyPath, int optionAction, boolean isLocalFile) {
        if (this.view != null) {
            this.view.showProgress();
        }

        // A local file skips the initials update and goes straight to preparing the upload.
        if (isLocalFile) {
            prepareUpload(companyPath, optionAction, isLocalFile);
        } else {
            this.session.updateUserInitials(companyPath, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void o) {
                    prepareUpload(companyPath, optionAction, isLocalFile);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError();
                    }
                }
            });
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int what = event.getType();
        // Only this one event type acts, showing the deleted state; every other event is ignored.
        if (what == 233) {
            if (this.view != null) {
                this.view.showDeleted();
            }
        }
    }

    @Override
    public void onFilesUpdated(List<Binder2> updated) {
        if (updated != null) {
            // The title uses the cached display name, so it reflects the creator as of init or the
            // last onUpToDateChanged.
            for (Binder2 binder : updated) {
                if (this.item.equals(binder)) {
                    if (this.view != null) {
                        this.view.showTitle(this.displayName);
                    }
                }
            }
        }
    }

    /**
     * Deletions reported by the folder service are ignored; deletion reaches the view through
     * delete and the bus event.
     */
    @Override
    public void onFilesDeleted(List<Binder2> binders) {
    }

    @Override
    public void delete() {
        // Without a page loader, that is before init or after release, the call does nothing and
        // shows no progress.
        if (this.pageLoader != null) {
            if (this.view != null) {
                this.view.showProgress();
            }
            this.pageLoader.delete(this.item, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                        view.showDeleted();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError();
                    }
                }
            });
        }
    }
}
