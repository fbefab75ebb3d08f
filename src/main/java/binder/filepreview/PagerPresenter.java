/*
 * Presenter for a binder's file and page viewer. It binds to the binder's repository, folder and
 * page services, turns view requests into service calls, and relays asynchronous results to the
 * attached BinderActionsView, usually after checking that a view is still attached. initBinder
 * must run before attachView, because it creates the services and registers the presenter on the
 * EventBus; destroy releases them and unregisters, while detachView only drops the view. A signing
 * flow keeps shared state across callbacks: the current sign file, the signer's own signature
 * elements with their pages, and the binderLoaded, pagesLoaded and signing flags that decide when
 * elements are collected and how file updates are read. Bus events, tag changes and member changes
 * feed the same view from outside.
 */
package binder.filepreview;



import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;

import app.actionobject.ActionObjectSubscriber;
import app.core.InteractorFactory;
import app.event.ActionItem;
import app.event.BusEvent;
import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderController;
import app.interactor.BinderFolderService;
import app.interactor.BinderInteractor2;
import app.interactor.BinderInteractorImpl;
import app.interactor.BinderTodoInteractor;
import app.interactor.BinderPageService;
import app.interactor.BinderPageServiceImpl;
import app.interactor.BinderRepository;
import app.interactor.CommentEvents;
import app.interactor.ElementSubscriber;
import app.interactor.ElementSubscriberImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PageViewInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.TeamApi;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.BinderElement;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Bot;
import app.model2.Document2;
import app.model2.Document3;
import app.model2.Feed;
import app.model2.FlowItem;
import app.model2.Folder;
import app.model2.KeyValueItem;
import app.model2.PositionComment;
import app.model2.SignatureElement;
import app.model2.Submission;
import app.model2.TodoItem;
import app.model2.UserBinder;
import app.res.FeatureFlags;
import app.util2.BinderActionUtil;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.util2.FilePermissions;
import app.util2.FileRules;
import app.workspace.PinManager;

import com.belrazo.binder.ui.chat.ChatActionCallback;
import com.belrazo.binder.ui.chat.ChatPresenterImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import core.AppContext;
import feature.FeatureToggles;
import file.browser.AttachmentCallbacks;
import file.browser.FileOperations;
import file.browser.SortItem;
import files.FileUtils;
import livechat.MepClientDelegate;
import app.util3.LocalBoardUtils;
import app.mvp.BaseView;
import app.client.SdkClient;
import files.FileUtil;
import analytics.Analytics;
import format.ReplacementMap;
import wrapper.ChatWrapper;

/**
 * Implements the repository, tag, folder-observer and attachment callback interfaces, so the
 * services created in initBinder call straight back into this object. Most callbacks test view for
 * null because a request can finish after detachView.
 */
public class PagerPresenter implements BinderRepository.BinderEventListener, BinderRepository.TagListener,
        BinderFolderService.FileFolderObserver, BinderActionsController, AttachmentCallbacks {
    /**
     * Page types accepted by isSelected; finishPage also sends them to the view as a list under
     * page_type_white_list. They are boxed Integers, so isSelected unboxes them to compare against
     * an int page type.
     */
    private static final Integer[] pageTypeWhiteList = {0, 10, 20, 50, 60};
    private String binderId;
    /**
     * Folder service bound to the current board in initBinder, with this presenter as observer. It
     * lists folders at attach for anonymous boards, on each onUpToDateChanged and in
     * resolveSubFileName, and destroy closes it and sets it to null.
     */
    private BinderFolderService subFileService;
    /**
     * Subscriber on the current sign file; reloadPages cleans up the old one before subscribing a
     * new one, so only one is live at a time.
     */
    private ActionObjectSubscriber signatureStore;
    /**
     * At most one element subscription exists: watchFile closes the previous one before creating
     * the next, and destroy closes the last.
     */
    private ElementSubscriber fileSubscription;
    BinderActionsView view;
    /**
     * File whose status change onFileStatusChanged reacts to; closeFile and onFileStatusChanged
     * clear it, and destroy drops it.
     */
    private Document2 pendingFile;
    /**
     * Created in initBinder and set to null by destroy, which is why several methods check it
     * before use.
     */
    BinderRepository fileService;
    /**
     * Page service for the page being annotated; startPageSubscription replaces it and detachView
     * closes it.
     */
    private BinderPageService pageSubscription;
    private TeamApi pageService;
    /**
     * Binder tags from the settings fetched in onRoutingUpdated. While this is null, isEditable
     * and isSaving both answer true.
     */
    private Map<String, String> tags;
    Board binder;
    private PinManager pinService;
    /**
     * Set by checkSocialSuspended from the suspension tag; when true, isUserBlocked answers true
     * before any other check.
     */
    private boolean socialSuspended;
    /**
     * Read from the settings in onRoutingUpdated and returned by isLoading; false until those
     * settings arrive.
     */
    private boolean hasOwnerDelegate;
    /**
     * Color strings stored by applyFilters and handed to updateSignFile in mode 3. They must be
     * set and non-empty before such an update arrives, since updateSignFile indexes them modulo
     * their length.
     */
    private String[] signColors;
    private String[] signTextColors;
    /**
     * Scratch flags for hasPermission in mode 4: reset at its start and written from the
     * listElements callbacks.
     */
    private boolean hasOwnSignature = false;
    private boolean allOwnSigned = false;
    /**
     * Privilege sets from fetchBinderPrivileges, one per access level; getMeetingController picks
     * one by the binder's access type. Each stays null until the fetch completes.
     */
    private ChatWrapper ownerPrivileges;
    private ChatWrapper editorPrivileges;
    private ChatWrapper viewerPrivileges;
    /**
     * Latest member list from subscribeSignees; it starts empty, so addAnnotation can pass it to
     * the view before the first fetch returns.
     */
    private List<BoardUser> signees = new ArrayList<>();
    /**
     * Sign file the flow works on; set by initSign, startSignFlow and reloadPages and cleared by
     * destroy. Most signing methods return early while it is null.
     */
    Binder2 signatureFile;
    /**
     * Sign file that deleteFile is currently deleting; onFilesDeleted ignores the deletion notice
     * for it, and both outcomes of the delete clear it.
     */
    private Binder2 pendingSignatureFile;
    /**
     * The current signee's signature elements, rebuilt by startMySign. Once created, the list
     * object is reused, cleared rather than replaced; getPageByUid, getMySignedCount and
     * onFilesUpdated read it.
     */
    private List<SignatureElement> signatureElements;
    /**
     * Maps each collected element to the page it was found on, for resolveItem; filled alongside
     * signatureElements.
     */
    private Map<SignatureElement, BinderPage> elementPages;
    /**
     * Chosen in startSignWithAnnotation and passed to createSignatureFile.
     */
    boolean withAnnotation;
    /**
     * True while this client's own submit is in flight, and also set by onFilesUpdated; the two
     * submit methods clear it on both outcomes.
     */
    private boolean signing = false;
    /**
     * Callback from initSign, called with null each time startMySign passes its gate; destroy
     * drops it.
     */
    private ResultCallback<Void> initCallback;
    /**
     * Gate for startMySign and for error reporting in reloadPages. Set by onUpToDateChanged(true)
     * or by the first onRoutingUpdated, and reset by destroy.
     */
    private boolean binderLoaded = false;
    /**
     * True once subscribePages has succeeded for the current sign file, so the load paths in
     * onUpToDateChanged and onRoutingUpdated do not subscribe again.
     */
    private boolean pagesLoaded;
    /**
     * Shared by renameItem and exportFile: a successful rename clears the view's selection, and a
     * failure is only logged.
     */
    private ResultCallback<Void> renameCallback = new ResultCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
            Log.i("PagerPresenter", "renameFile(), success!");
            if (view != null) {
                view.clearSelection();
            }
        }

        @Override
        public void onFailure(int errorCode, String message) {
            Log.e("PagerPresenter", "renameFile(), errorCode={}, message={}", errorCode, message);
        }
    };

    @Override
    public void attachView(BinderActionsView view) {
        this.view = view;
        // fileService and binder come from initBinder, so initBinder must run first. Registering
        // this presenter as both listeners lets the repository's event and tag callbacks reach it.
        fileService.registerCallbacks(this, this);
        fileService.fetchBinderSummary(binderId, null);
        // Anonymous boards list folders right away; other boards first list them when
        // onUpToDateChanged runs.
        if (binder.isAnonymousBoard() && subFileService != null) {
            subFileService.listFolders(null);
        }
    }

    @Override
    public void initBinder(Board data) {
        // Call this once per presenter until destroy: EventBus rejects registering the same
        // subscriber twice, and the services created here would replace ones still open.
        binder = data;
        pageService = new PageViewInteractorImpl();
        // all callbacks keep the listener's default behaviour
        pageService.setup(data, new BinderFolderService.FileFolderBaseListener() {
        });
        fileService = new BinderController();
        subFileService = new AttachmentManagerImpl();
        // This presenter is passed as the observer, and the same service later lists folders when
        // sign files are named.
        subFileService.registerListeners(binder, null, this);
        binderId = data.getBinderId();
        // Pin manager for toggleArchive; destroy resets it.
        pinService = new PinManager(SdkClient.getInstance(), binder.getBinderId());
        // From here on onSubscribeEvent receives posted BusEvents until destroy unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Lists the target folder through a short-lived service bound to the target binder id, then
     * asks FilePermissions for a name not taken there. The service is closed on both outcomes. A
     * failed listing is reported as success with null, so the caller falls back to the original
     * name instead of failing.
     */
    private void fetchUniqueFileName(String binderId, Folder folder, String fileName, ResultCallback<String> callback) {
        BinderFolderService interactor = new AttachmentManagerImpl();
        interactor.registerListeners(new Board(binderId), null, null);
        interactor.listFiles(folder, new ResultCallback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> result) {
                String newName = FilePermissions.makeUniqueFileName(fileName, result);
                callback.onSuccess(newName);
                interactor.close();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e("PagerPresenter", "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onSuccess(null);
                interactor.close();
            }
        });
    }

    private void watchFile(FlowItem file) {
        // Closing the previous subscription first keeps only one listener updating the comment
        // count.
        if (fileSubscription != null) {
            fileSubscription.close();
            fileSubscription = null;
        }
        fileSubscription = new ElementSubscriberImpl();
        // Added and changed elements refresh the count from the file; removals leave the count as
        // it is.
        fileSubscription.subscribe(file, null, new ElementSubscriber.ElementListener() {
            @Override
            public void onElementsAdded(List<Feed> elements) {
                if (view != null) {
                    view.setCommentsCount(file.getCommentOrPageCount());
                }
            }

            @Override
            public void onElementsRemoved(List<Feed> elements) {
            }

            @Override
            public void onElementsChanged(List<Feed> elements) {
                if (view != null) {
                    view.setCommentsCount(file.getCommentOrPageCount());
                }
            }
        });
        fileSubscription.refresh(null);
    }

    private void startPageSubscription(BinderPage page) {
        // Only one page subscription is kept; addAnnotation and placeAnnotation call this before
        // using pageSubscription, and detachView closes it.
        if (pageSubscription != null) {
            pageSubscription.close();
        }
        pageSubscription = new BinderPageServiceImpl();
        // all callbacks keep the listener's default behaviour
        pageSubscription.registerCallback(page, new BinderPageService.PageEventListener() {
        });
        pageSubscription.setEventHandler(MepClientDelegate.getGeotagListener());
        MepClientDelegate.getCallListener();
        pageSubscription.addListener(null);
    }

    /**
     * Static so it can run without a presenter; the view is passed in and may be null. A null page
     * or an empty path only logs a warning.
     */
    public static void updateVector(BinderPage page, String path, final BinderActionsView view) {
        if (page == null || TextUtils.isEmpty(path)) {
            Log.w("PagerPresenter", "updateWebNote(), <page> or <path> cannot be null!");
            return;
        }
        BinderPageService service = new BinderPageServiceImpl();
        service.registerCallback(page, null);
        // A fresh service bound to the page locks with the given path; success is only logged.
        service.lockBinder(path, true, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i("PagerPresenter", "updateVector(), completed!");
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e("PagerPresenter", "updateVector(), errorCode={}, message={}", errorCode, message);
                // A 403 failure scrolls the view to the top; every other failure is only logged.
                if (errorCode == 403 && view != null) {
                    view.scrollToTop();
                    return;
                }
            }
        });
    }

    /**
     * Reads the file as UTF-8 and joins its lines with no separators, because readLine drops line
     * endings: a file holding a, a newline, then b gives "ab". Only an empty path returns null. A
     * read error is logged and whatever was read so far is returned, so a missing file gives an
     * empty string.
     */
    private String readWebContent(String vectorPath) {
        if (TextUtils.isEmpty(vectorPath)) {
            Log.w("PagerPresenter", "readWebContent(), <vectorPath> is empty!");
            return null;
        }
        StringBuilder html = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(vectorPath), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                html.append(line);
            }
        } catch (IOException e) {
            Log.e("PagerPresenter", "readWebContent()", e);
        }
        return html.toString();
    }

    /**
     * Static helper also used by selectItem. A page that is the original file is sent as its file,
     * any other page as itself, so exactly one of the two lists is non-null. Progress is shown
     * first and hidden in both callbacks before the result or error goes to the callback.
     */
    public static void fetchPageShareUrls(BinderFolderService service, BinderPage page, BaseView progressView,
            ChatActionCallback callback) {
        progressView.showProgressDialog();
        List<Document2> files = null;
        List<BinderPage> pages;
        if (page.isOriginalFile()) {
            files = Collections.singletonList(page.getFile());
            pages = null;
        } else {
            pages = Collections.singletonList(page);
        }
        service.fetchShareUrls(files, pages, new CommentEvents() {
            @Override
            public void onCommentAdded(String viewUrl, String pictureUrl, String downloadUrl) {
                progressView.hideProgressDialog();
                callback.onShareUrlsReady(page, viewUrl, pictureUrl, downloadUrl);
            }

            @Override
            public void onCommentError(int errorCode, String message) {
                progressView.hideProgressDialog();
                callback.onShareUrlsError(errorCode, message);
            }
        });
    }

    @Override
    public void createFileTodo(String subject, List<String> emails, Document2 file) {
        // Nothing happens when pageService is null, as after destroy.
        if (pageService != null) {
            pageService.createTodo(subject, emails, new ResultCallback<TodoItem>() {
                @Override
                public void onSuccess(TodoItem result) {
                    if (result != null) {
                        BinderInteractor2 interactor = new BinderTodoInteractor();
                        interactor.addListener(result, null);
                        List<BaseObject> removeFiles = new ArrayList<>();
                        removeFiles.add(file);
                        interactor.createAttachments(removeFiles, new app.interactor.Callback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Log.i("PagerPresenter", "addTodoAttachments: success");
                                interactor.reset();
                            }

                            @Override
                            public void onFailure(int errorCode, String message) {
                                Log.e("PagerPresenter", "createReferences(), errorCode={}, message={}", errorCode, message);
                                interactor.reset();
                            }
                        });
                    }
                    if (view != null) {
                        view.showSignPrompt();
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.e("PagerPresenter", "createTodo(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showWarning(errorCode, message);
                    }
                }
            });
        }
    }

    @Override
    public void subscribeSignees() {
        // Called again on every member add, update or removal and from onUpToDateChanged, so
        // signees follows the membership.
        if (fileService != null) {
            fileService.getAllBinders(new app.interactor.ListCallback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> data) {
                    setSignees(data);
                }
            });
        }
    }

    private void setSignees(List<BoardUser> list) {
        // Replaces the list, then tells the view.
        signees = list;
        if (view != null) {
            view.onUsersUpdated(list);
        }
    }

    @Override
    public boolean isEditable() {
        // Channel-bound binders are never editable. Otherwise the Show_Share tag decides: missing
        // tags or a missing key allow editing, a value of "1" allows it, and any other value such
        // as "0" forbids it.
        if (BinderUtil.isChannelBound(binder)) {
            return false;
        }
        return tags == null || !tags.containsKey("Show_Share") || tags.get("Show_Share").equals("1");
    }

    @Override
    public boolean isSaving() {
        // Same rule as isEditable, applied to the Allow_CopyMove_AnotherBinder tag and without the
        // channel check.
        return tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder") || tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    @Override
    public boolean isPageLoaded(BaseObject page) {
        // True as soon as any page of the page's file has elements, not only the given page;
        // anything that is not a BinderPage gives false.
        if (page instanceof BinderPage) {
            Document2 file = ((BinderPage) page).getFile();
            for (BinderPage child : file.getPages()) {
                if (child.hasElements()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getSignaturePath() {
        // Anonymous boards keep their signature path in Analytics. Otherwise the loaded profile's
        // name is used, and a base64 value is swapped for the cache file that startMySign decodes
        // it into. The result is stored back in Analytics; null comes back while the profile is
        // not loaded.
        if (binder.isAnonymousBoard()) {
            return Analytics.getInstance().getSignaturePath();
        }
        if (MyProfileInteractorImpl.getInstance().isLoaded()) {
            String name = MyProfileInteractorImpl.getInstance().getName();
            if (name.contains("base64")) {
                name = AppContext.getCacheDirPath() + "/mysignature.png";
            }
            Analytics.getInstance().setSignaturePath(name);
            return name;
        }
        return null;
    }

    /**
     * Suspension wins. In a channel-bound binder owned by someone else, a current user in the
     * deleted list is blocked; otherwise the current member's restricted flag decides. All
     * other cases give false.
     */
    @Override
    public boolean isUserBlocked() {
        if (socialSuspended) {
            return true;
        }
        if (BinderUtil.isChannelBound(binder)) {
            if (!binder.getOwner().isMyself()) {
                List<BoardUser> users = binder.getDeletedUsers();
                for (BoardUser user : users) {
                    if (user.isCurrentUser()) {
                        return true;
                    }
                }
                // The deleted list is checked first, so a current user listed there is blocked
                // whatever the restricted flag says.
                users = binder.getUsers();
                for (BoardUser user : users) {
                    if (user.isCurrentUser()) {
                        return user.isRestricted();
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void setLocalMode(boolean localMode) {
        // The local-mode flag is forwarded as the notification setting; both outcomes are only
        // logged.
        pageService.setNotificationsEnabled(localMode, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i("PagerPresenter", "setLocalMode(), completed!");
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.i("PagerPresenter", "setLocalMode(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void refreshPages() {
        // Needs signatureFile set. A throwaway service bound to its first page calls deletePage
        // with the signee, and the outcome is only logged.
        BinderPageService subscribeService = new BinderPageServiceImpl();
        subscribeService.registerCallback(signatureFile.getFirstPage(), null);
        subscribeService.deletePage(signatureFile.getSignee(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i("PagerPresenter", "sumbitSigneeViewTime success");
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.i("PagerPresenter", "sumbitSigneeViewTime failed");
            }
        });
    }

    @Override
    public boolean isVisible() {
        // Read straight from the user board; binder must already be set by initBinder.
        return binder.getUserBoard().isOrgPublicBoard();
    }

    @Override
    public void setCurrentPage(BaseObject page) {
        Log.i("PagerPresenter", "checkBookmarkFlag: page={}", page);
        // A null page or a destroyed presenter does nothing. The bookmark flag shown is false when
        // no item comes back.
        if (fileService == null || page == null) {
            return;
        }
        fileService.fetchItem(page, new ResultCallback<FlowItem>() {
            @Override
            public void onSuccess(FlowItem result) {
                Log.i("PagerPresenter", "checkBookmarkFlag: completed");
                if (view != null) {
                    view.setBookmarked(result != null && result.isBookmarked());
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e("PagerPresenter", "checkBookmarkFlag: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void selectItem(BinderPage page) {
        // A fresh service is bound to the board, and view serves as both the progress view and the
        // share callback.
        BinderFolderService service = new AttachmentManagerImpl();
        service.registerListeners(binder, null, null);
        fetchPageShareUrls(service, page, view, view);
    }

    /**
     * Handles bus event 124. Events without args, with a nonzero action_module, or whose entity is
     * not a BinderFileVO are ignored.
     */
    private void handleAttachAction(BusEvent event) {
        Bundle bundle = event.getArgs();
        if (bundle == null) {
            return;
        }
        // Bundle.getInt gives 0 for a missing key, so events without action_module pass this
        // check.
        if (bundle.getInt("action_module") != 0) {
            return;
        }
        Object entity = Parcels.unwrap(bundle.getParcelable("entity"));
        if (!(entity instanceof BinderFileVO)) {
            return;
        }
        EntityVO item = (BinderFileVO) entity;
        // Only the ids are copied into a fresh Document2. The target board comes from the event
        // data, which must be a UserBinder, and the folder from the optional BinderFolderVO.
        Document2 file = new Document2();
        file.setItemId(item.getItemId());
        file.setObjectId(item.getObjectId());
        BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(event.getArgs().getParcelable("BinderFolderVO"));
        Folder folder = folderVO != null ? folderVO.toBinderFolder() : null;
        UserBinder selBoard = (UserBinder) event.getData();
        boolean isAddFile = FeatureToggles.getInstance().isEnabled(FeatureFlags.UPLOAD_OPTION);
        BinderFolderService interactor = new AttachmentManagerImpl();
        interactor.registerListeners(binder, null, null);
        interactor.setListener(MepClientDelegate.getGeotagListener());
        ArrayList<String> fileArray = bundle.getStringArrayList("arg_file_list");
        // The name is made unique against the names in arg_file_list before the single file and
        // name go to searchFiles.
        String name = FilePermissions.makeUniqueName(file.getName(), fileArray);
        List<Document2> files = Collections.singletonList(file);
        List<String> names = Collections.singletonList(name);
        // On success the view learns which board got the request; on failure it shows the error.
        interactor.searchFiles(files, selBoard.getBoardId(), folder, names, isAddFile, false, null, new ResultCallback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> result) {
                if (view != null) {
                    view.onRequestSent(selBoard);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (view != null) {
                    view.showMessage(errorCode, message);
                }
            }
        });
    }

    /**
     * Never reports failure. With no folder service, or when the listing fails, the callback gets
     * the name unchanged; otherwise it gets a name made unique against the names of the listed
     * entries.
     */
    private void resolveSubFileName(String name, ResultCallback<String> callback) {
        if (subFileService == null) {
            callback.onSuccess(name);
            return;
        }
        subFileService.listFolders(new ResultCallback<List<Binder2>>() {
            @Override
            public void onSuccess(List<Binder2> result) {
                List<String> nameList = new ArrayList<>(result.size());
                for(Binder2 file : result) {
                    nameList.add(file.getName());
                }
                String newName = FilePermissions.makeUniqueName(name, nameList);
                callback.onSuccess(newName);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                callback.onSuccess(name);
            }
        });
    }

    private void handleFileSelected(BusEvent event) {
        // Bus event 141: the event source is the selected object and must be a BaseObject.
        BaseObject page = (BaseObject) event.getSource();
        if (view != null) {
            view.onFileSelected(page);
        }
    }

    /**
     * Bumps the usage count of the source object, then opens the resulting file in the view on
     * both outcomes, so a failed count never blocks opening.
     */
    final void onFileProcessed(BaseObject selFile, Document2 file) {
        BinderUtil.increaseContentUsedCount(selFile, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.onFileOpened(file);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (view != null) {
                    view.onFileOpened(file);
                }
            }
        });
    }

    /**
     * Only a Document2 or a page, which stands for its file, starts the flow. The new sign file is
     * named after the file's base name, made unique. Self-sign continues with updateSignatureFile and
     * then loadSignatureFile, which hides the progress dialog; otherwise the view is told to
     * rename. Every failure hides progress and dismisses the dialog.
     */
    private void startSignFlow(BaseObject file, boolean isSelfSign) {
        Document2 recent;
        if (file instanceof Document2) {
            recent = (Document2) file;
        } else if (file instanceof BinderPage) {
            recent = ((BinderPage) file).getFile();
        } else {
            return;
        }
        // Without a view nothing starts, so the progress dialog is always shown before any
        // request.
        if (view == null) {
            return;
        }
        view.showProgressDialog();
        String name = FileUtils.getBaseName(recent.getName());
        resolveSubFileName(name, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                fileService.createSignatureFile(recent, withAnnotation, result, new ResultCallback<Binder2>() {
                    @Override
                    public void onSuccess(Binder2 created) {
                        Log.i("PagerPresenter", "createSignatureFile() - onCompleted() called with: response = {}", created);
                        // Stored before the self-sign update, so updates to the new file are
                        // already matched against signatureFile in onFilesUpdated and
                        // onFilesDeleted.
                        signatureFile = created;
                        if (isSelfSign) {
                            // Self-sign: the new file is updated with its own name and order
                            // number before its first page is loaded.
                            fileService.updateSignatureFile(created, created.getName(), created.getOrderNumber(), false, new ResultCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    loadSignatureFile(created);
                                }

                                @Override
                                public void onFailure(int errorCode, String message) {
                                    if (view != null) {
                                        view.hideProgressDialog();
                                        view.dismissDialog();
                                    }
                                }
                            });
                        } else {
                            if (view != null) {
                                view.hideProgressDialog();
                                // Signing by others: the view gets the new file and the original
                                // full name, so it can ask for a rename.
                                view.onSignFileRenamed(signatureFile, recent.getName());
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        Log.e("PagerPresenter", "createSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                        if (view != null) {
                            view.hideProgressDialog();
                            view.dismissDialog();
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e("PagerPresenter", "createSignatureFile() - find new name failed: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideProgressDialog();
                    view.dismissDialog();
                }
            }
        });
    }

    @Override
    public void onUpToDateChanged(boolean upToDate) {
        Log.i("PagerPresenter", "onBinderLoadSuccess: upToDate={}", upToDate);
        // Runs on every call, loaded or not: privileges, folders, signees, tags and bots are
        // fetched again.
        fetchBinderPrivileges();
        if (subFileService != null) {
            subFileService.listFolders(null);
        }
        if (fileService != null) {
            subscribeSignees();
            fileService.subscribeTags(new ResultCallback<List<KeyValueItem>>() {
                @Override
                public void onSuccess(List<KeyValueItem> result) {
                    // The tag list can turn socialSuspended on or off.
                    checkSocialSuspended(result);
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.e("PagerPresenter", "subscribeTags errorCode={},message={}", errorCode, message);
                }
            });
            fileService.fetchBots(new ResultCallback<List<Bot>>() {
                @Override
                public void onSuccess(List<Bot> result) {
                    if (view != null) {
                        view.onBotsLoaded(result);
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.e("PagerPresenter", "fetchBots errorCode={},message={}", errorCode, message);
                }
            });
        }
        // Only an up-to-date binder counts as loaded. If a sign file is waiting, its pages are
        // subscribed unless already loaded, the view is told, and startMySign collects this user's
        // elements. Unlike in onRoutingUpdated, this repeats on every up-to-date call.
        if (upToDate) {
            binderLoaded = true;
            if (signatureFile != null) {
                if (!pagesLoaded) {
                    reloadPages(signatureFile);
                }
                if (view != null) {
                    view.onSignFileClosed(signatureFile);
                }
                startMySign();
            }
        }
    }

    @Override
    public void onRoutingUpdated() {
        if (fileService != null) {
            // The settings supply the owner-delegate flag and the tag map; the casts assume a
            // Boolean and a Map of strings under those keys.
            fileService.fetchSettings(new ResultCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> data) {
                    if (data.containsKey("has_board_owner_delegate")) {
                        hasOwnerDelegate = (Boolean) data.get("has_board_owner_delegate");
                    }
                    if (data.containsKey("tags")) {
                        tags = (Map<String, String>) data.get("tags");
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.e("PagerPresenter", "fetchOwnerCap errorCode={},message={}", errorCode, message);
                }
            });
        }
        // The first routing update also marks the binder loaded and runs the same sign-file start
        // as onUpToDateChanged; later ones only refresh settings.
        if (!binderLoaded) {
            binderLoaded = true;
            if (signatureFile != null) {
                if (!pagesLoaded) {
                    reloadPages(signatureFile);
                }
                if (view != null) {
                    view.onSignFileClosed(signatureFile);
                }
                startMySign();
            }
        }
    }

    public void fetchBinderPrivileges() {
        if (fileService != null) {
            // Each privilege set present in the settings replaces the stored one, and absent keys
            // keep the old value. The saving indicator hides on both outcomes.
            fileService.fetchSettings(new ResultCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> data) {
                    if (data.containsKey("board_owner_privileges")) {
                        ownerPrivileges = (ChatWrapper) data.get("board_owner_privileges");
                    }
                    if (data.containsKey("board_editor_privileges")) {
                        editorPrivileges = (ChatWrapper) data.get("board_editor_privileges");
                    }
                    if (data.containsKey("board_viewer_privileges")) {
                        viewerPrivileges = (ChatWrapper) data.get("board_viewer_privileges");
                    }
                    if (view != null) {
                        view.hideSaving();
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    // A failed fetch falls back to fixed privilege values for all three levels, so
                    // getMeetingController has something to return.
                    Log.e("PagerPresenter", "fetchBinderMemberPrivileges errorCode = {}, message = {}", errorCode, message);
                    ownerPrivileges = new ChatWrapper(16380L);
                    editorPrivileges = new ChatWrapper(16364L);
                    viewerPrivileges = new ChatWrapper(12288L);
                    if (view != null) {
                        view.hideSaving();
                    }
                }
            });
        }
    }

    /**
     * Copies need no reaction here.
     */
    @Override
    public void onFilesCopied(List<Binder2> files) {
    }

    @Override
    public void onFilesUpdated(List<Binder2> files) {
        // Only modes 2 and 3 react, and only when the updated files include the current sign file
        // and a view is attached.
        if (Analytics.getInstance().getMode() == 2) {
            if (signatureFile != null && files.contains(signatureFile) && view != null) {
                // Checked first: a sign file whose signature is still in progress asks the view to
                // confirm exit before any other check.
                if (BinderActionUtil.isSignatureInProgress(signatureFile)) {
                    view.confirmExit();
                    return;
                }
                // signing is set so this branch fires once. onSelfSignSubmit and onSignConfirm set it
                // during their own submit, which keeps a local submit from being reported as
                // signed on another client. Statuses 20 and 40 do not trigger it.
                if (!signing && signatureFile.getStatus() != 20 && signatureFile.getStatus() != 40) {
                    Log.w("PagerPresenter", "onSignatureFilesUpdated: Signed on another client.");
                    signing = true;
                    view.setSignFileLocked(signatureFile, false);
                    return;
                }
                Submission mySignee = signatureFile.getMySignee();
                // Another actor holds the signee slot, so leave once my own submission no longer
                // has its turn, unless my own submit handed the slot on (setSignFileLocked follows it).
                if (signatureFile.getSignee() != null && !signatureFile.getSignee().getActor().isMyself()) {
                    if (!signing && signatureFile.getMySignee() != null && mySignee != null && !mySignee.hasTurn()) {
                        view.confirmExit();
                        return;
                    }
                } else if (mySignee != null && signatureElements != null && mySignee.getElementsCount() != signatureElements.size()
                        && !signatureElements.isEmpty()) {
                    BaseObject signer = signatureElements.get(0).getSigner();
                    if (signer != null && mySignee.getId().equals(signer.getId())) {
                        view.confirmExit();
                        return;
                    }
                }
                // Counts the elements of my submission that Analytics records as signed, and
                // reports completion once that count reaches the total: a total of 3 with 3 signed
                // gives true, with 2 signed gives false. A total of 0 gives true.
                if (mySignee != null) {
                    int total = mySignee.getElementsCount();
                    int signedCount = 0;
                    for (SignatureElement element : mySignee.getElements()) {
                        if (Analytics.getInstance().isElementSigned(element.getId())) {
                            signedCount++;
                        }
                    }
                    view.onSignProgressUpdated(total <= signedCount);
                }
            }
        } else if (Analytics.getInstance().getMode() == 3) {
            if (signatureFile != null && files.contains(signatureFile) && view != null) {
                // Mode 3 recolors the signees with the colors from applyFilters before the view
                // refreshes them.
                updateSignFile(signatureFile, signColors, signTextColors);
                view.onSignColorsUpdated();
            }
        }
    }

    /**
     * Tells the view the sign file changed, except while deleteFile is deleting that same file,
     * which pendingSignatureFile marks.
     */
    @Override
    public void onFilesDeleted(List<Binder2> files) {
        if (signatureFile == null) {
            return;
        }
        // Only modes 2 and 3 follow the sign file; a null list, or one without the sign file, is
        // ignored.
        if (Analytics.getInstance().getMode() != 2 && Analytics.getInstance().getMode() != 3) {
            return;
        }
        if (files == null || !files.contains(signatureFile)) {
            return;
        }
        if (signatureFile.equals(pendingSignatureFile)) {
            return;
        }
        if (view != null) {
            view.onSignFileChanged(signatureFile);
        }
    }

    @Override
    public void submitSignature(String boardId, Folder file, Document2 data) {
        // A local board is synced first. The id it returns is used to query the binder, announce
        // it with an ActionItem on the EventBus, and call this method again with that id; if the
        // new id is local too, the sync repeats.
        Board board = new Board(boardId);
        if (board.isLocal()) {
            LocalBoardUtils.syncLocalBoard(boardId, new ResultCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    InteractorFactory.getInstance().createTeamInteractor().queryBinder(
                            s,
                            new ResultCallback<UserBinder>() {
                                @Override
                                public void onSuccess(UserBinder userBinder) {
                                    Log.i("PagerPresenter", "queryBinder: success==" + userBinder);
                                    ActionItem actionItem = new ActionItem(null, boardId, userBinder);
                                    EventBus.getDefault().post(actionItem);
                                    submitSignature(s, file, data);
                                }

                                @Override
                                public void onFailure(int errorCode, String message) {
                                    Log.e("PagerPresenter", "queryBinder: errorCode={}, message={}", errorCode, message);
                                    if (view != null) {
                                        // Every failure path reports to the view with a flag that
                                        // is true only for error code 3000.
                                        view.onSignatureResult(boardId, file, data, errorCode == 3000);
                                    }
                                }
                            }
                    );
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.e("PagerPresenter", "errorCode=" + errorCode + ", message==" + message);
                    if (view != null) {
                        view.onSignatureResult(boardId, file, data, errorCode == 3000);
                    }
                }
            });
        } else {
            // The name is made unique inside the target folder. When that lookup fails,
            // fetchUniqueFileName hands back null and the original name is used.
            fetchUniqueFileName(boardId, file, data.getName(), new ResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // The fetched name is used, or data's own name when the lookup gave null or
                    // empty, for the single file sent to the target board and folder.
                    boolean isAddFile = FeatureToggles.getInstance().isEnabled(FeatureFlags.UPLOAD_OPTION);
                    BinderFolderService interactor = new AttachmentManagerImpl();
                    // The interactor is bound to the current binder, while the target board id
                    // goes to searchFiles.
                    interactor.registerListeners(binder, null, null);
                    interactor.setListener(MepClientDelegate.getGeotagListener());
                    String name = result;
                    if (TextUtils.isEmpty(name)) {
                        name = data.getName();
                    }
                    List<Document2> files = Collections.singletonList(data);
                    List<String> names = Collections.singletonList(name);
                    interactor.searchFiles(files, boardId, file, names, isAddFile, false, null, new ResultCallback<List<Document2>>() {
                        @Override
                        public void onSuccess(List<Document2> result) {
                            // The first returned file is opened through onFileProcessed, which
                            // also counts the source file's use.
                            onFileProcessed(data, result.get(0));
                        }

                        @Override
                        public void onFailure(int errorCode, String message) {
                            if (view != null) {
                                view.onSignatureResult(boardId, file, data, errorCode == 3000);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    if (view != null) {
                        view.onSignatureResult(boardId, file, data, errorCode == 3000);
                    }
                }
            });
        }
    }

    /** The file was deleted: it is no longer the file waiting for its conversion. */
    @Override
    public void closeFile(Document2 file) {
        if (file != null && file.equals(pendingFile)) {
            pendingFile = null;
        }
    }

    @Override
    public void removeFile(Document2 file) {
        // Delegates to FileOperations, with view as both the UI and the callback.
        FileOperations.showFileActions(fileService, file, false, view, view);
    }

    @Override
    public void onSelfSignSubmit(Document2 data, String fileId) {
        Log.i("PagerPresenter", "onSelfSignSubmit() called with: file = {}", data);
        signing = true;
        fileService.submitSignatureFileOrRename(data, fileId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.i("PagerPresenter", "submitSignatureFile - onCompleted() called with: response = {}", response);
                signing = false;
                if (view != null) {
                    view.onSyncDone();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                Log.i("PagerPresenter", "submitSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                signing = false;
                if (view == null) {
                    return;
                }
                // Failure codes map to view actions: 60100 hides loading, 409 asks to exit, 400
                // hides progress, and anything else dismisses the dialog.
                if (errorCode == 60100) {
                    view.hideLoading();
                } else if (errorCode == 409) {
                    view.confirmExit();
                } else if (errorCode == 400) {
                    view.hideProgress();
                } else {
                    view.dismissDialog();
                }
            }
        });
    }

    @Override
    public void onSignConfirm(Document2 data, String fileId) {
        Log.i("PagerPresenter", "onSignConfirm() called with: file = {}", data);
        // Submits only when hasPermission(null) says every required element is already done;
        // otherwise the dialog is dismissed without a request.
        if (!hasPermission(null)) {
            Log.e("PagerPresenter", "onSignConfirm: not all elements signed");
            if (view != null) {
                view.dismissDialog();
            }
            return;
        }
        signing = true;
        fileService.submitSignatureFileOrRename(data, fileId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i("PagerPresenter", "submitSignatureFile - onCompleted() called with: response = {}", result);
                signing = false;
                if (view != null) {
                    view.onSignSubmitted();
                    // Success both reports the submit and unlocks the sign file in the view.
                    view.setSignFileLocked(signatureFile, false);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.i("PagerPresenter", "submitSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                signing = false;
                if (view == null) {
                    return;
                }
                if (errorCode == 60100) {
                    view.hideLoading();
                } else if (errorCode == 409) {
                    view.confirmExit();
                } else if (errorCode == 400) {
                    view.hideProgress();
                } else if (((Binder2) data).isPendingSignature()) {
                    view.confirmExit();
                } else {
                    view.dismissDialog();
                }
            }
        });
    }

    @Override
    public void declineSign(Binder2 data, String comments) {
        Log.i("PagerPresenter", "declineSign() called with: signatureFile = {}, reason = {}", data, comments);
        if (view != null) {
            view.showProgressDialog();
        }
        fileService.updateMemberInfo(data, comments, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {
                Log.i("PagerPresenter", "declineSignatureFile - onCompleted() called with: response = {}", response);
                if (view != null) {
                    view.hideProgressDialog();
                    view.showSignatureHint();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                Log.e("PagerPresenter", "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgressDialog();
                }
                if (view == null) {
                    return;
                }
                if (errorCode == 60100) {
                    view.hideLoading();
                } else if (errorCode == 400 && "item object not found".equals(errorMsg)) {
                    view.onSignFileChanged(null);
                } else {
                    view.dismissDialog();
                }
            }
        });
    }

    @Override
    public void onDeleted() {
        if (view != null) {
            view.showEmptyState();
        }
    }

    @Override
    public void initSign(Binder2 signatureFile, ResultCallback<Void> callback) {
        Log.i("PagerPresenter", "initSign: signatureFile={}", signatureFile);
        // If the binder is not loaded yet and the board is not anonymous, startMySign only logs.
        // The callback then fires later, when onUpToDateChanged or onRoutingUpdated runs
        // startMySign again.
        this.signatureFile = signatureFile;
        this.initCallback = callback;
        startMySign();
    }

    /**
     * Starts a download of the user's signature; startMySign calls it when the loaded profile has
     * an empty name.
     */
    public void registerDownloadListener() {
        // all callbacks keep the listener's default behaviour
        MyProfileInteractorImpl.getInstance().downloadUserSignature(new BaseObject.Callback() {
        });
    }

    /**
     * Used after a self-signed file was updated. It loads through a service bound to the file's
     * first page, passing the profile's organization. Success opens the file in the view, failure
     * dismisses the dialog, and both hide progress.
     */
    final void loadSignatureFile(Binder2 signatureFile) {
        BinderPageService subscribeService = new BinderPageServiceImpl();
        subscribeService.registerCallback(signatureFile.getFirstPage(), null);
        subscribeService.loadItem(MyProfileInteractorImpl.getInstance().getOrganization(), new ResultCallback<Submission>() {
            @Override
            public void onSuccess(Submission result) {
                if (view != null) {
                    view.hideProgressDialog();
                    view.onSignFileOpened(signatureFile);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgressDialog();
                    view.dismissDialog();
                }
            }
        });
    }

    @Override
    public void reloadPages(Binder2 file) {
        Log.i("PagerPresenter", "reloadPages() called with: signatureFile = {}", file);
        // pagesLoaded is cleared first, so a failed load leaves it false and later load paths try
        // again.
        pagesLoaded = false;
        signatureFile = file;
        if (view != null) {
            view.showProgressDialog();
        }
        // The old subscriber is cleaned up before a new one watches the file.
        if (signatureStore != null) {
            signatureStore.cleanup();
        }
        signatureStore = new ActionObjectSubscriber();
        signatureStore.subscribe(signatureFile);
        pageService.subscribePages(file, new ResultCallback<List<BinderPage>>() {
            @Override
            public void onSuccess(List<BinderPage> result) {
                pagesLoaded = true;
                Log.i("PagerPresenter", "subscribePages - onCompleted() called with: response = {}", result);
                if (view != null) {
                    view.hideProgressDialog();
                    // A file removed in the meantime is reported as changed rather than shown;
                    // otherwise the view gets a copy of the page list.
                    if (signatureFile != null && signatureFile.isRemoved()) {
                        view.onSignFileChanged(signatureFile);
                    } else {
                        view.onPagesLoaded(new ArrayList<>(result));
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // Failures before the binder is loaded are dropped without touching the view.
                if (!binderLoaded) {
                    return;
                }
                Log.e("PagerPresenter", "subscribePages - onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideProgressDialog();
                    // Being offline takes priority and ends the handling; otherwise only a removed
                    // file is reported.
                    if (!AndroidUtils.isNetworkAvailable(AppContext.getContext())) {
                        view.showOfflineError(signatureFile);
                        return;
                    }
                    if (signatureFile != null && signatureFile.isRemoved()) {
                        view.onSignFileChanged(signatureFile);
                    }
                }
            }
        });
    }

    private void startMySign() {
        Log.i("PagerPresenter", "startMySign: mIsBinderLoaded={}", binderLoaded);
        // Runs only once the binder is loaded or when the board is anonymous, and needs
        // signatureFile set, since its pages are read below.
        if (binderLoaded || binder.isAnonymousBoard()) {
            if (MyProfileInteractorImpl.getInstance().isLoaded()) {
                // An empty profile name starts the signature download. A base64 name is decoded
                // and saved as mysignature.png in the cache, the path that getSignaturePath
                // reports.
                if (TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getName())) {
                    registerDownloadListener();
                } else if (MyProfileInteractorImpl.getInstance().getName().contains("base64")) {
                    Bitmap base64Icon = AndroidUtils.decodeBase64Bitmap(MyProfileInteractorImpl.getInstance().getName());
                    AndroidUtils.saveBitmap(base64Icon, AppContext.getCacheDirPath() + "/mysignature.png");
                }
            }
            createInitialsImage();
            // The collections are cleared in place rather than replaced, so they start empty for
            // this run.
            if (signatureElements == null) {
                signatureElements = new ArrayList<>();
            } else {
                signatureElements.clear();
            }
            if (elementPages == null) {
                elementPages = new HashMap<>();
            } else {
                elementPages.clear();
            }

            List<BinderPage> signaturePages = signatureFile.getPages();
            for(BinderPage page : signaturePages) {
                BinderPageService subscribeService = new BinderPageServiceImpl();
                subscribeService.registerCallback(page, null);
                // Elements arrive per page asynchronously, and each page's callback adds to the
                // shared list and map.
                subscribeService.listElements(new ResultCallback<List<BinderElement>>() {
                    @Override
                    public void onSuccess(List<BinderElement> result) {
                        BaseObject signee = signatureFile.getSignee();
                        for (int k = 0; k < result.size(); k++) {
                            BinderElement element = result.get(k);
                            // Only signature-tag elements are kept that convert to a link and have
                            // a signer whose id equals the current signee's; with no signee,
                            // nothing is kept.
                            if (FileUtil.isSignatureTag(element.getSvgTagType())) {
                                SignatureElement link = element.toLink();
                                if (link == null) {
                                    Log.w("PagerPresenter", "startMySign: cannot convert to signature element!");
                                    continue;
                                }
                                BaseObject signer = link.getSigner();
                                if (signer == null) {
                                    Log.w("PagerPresenter", "startMySign: cannot get signee from element!");
                                    continue;
                                }
                                if (signee == null || !Objects.equals(signer.getId(), signee.getId())) {
                                    continue;
                                }
                                signatureElements.add(link);
                                elementPages.put(link, page);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        Log.e("PagerPresenter",
                                "subscribeElements - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                    }
                });
            }
            // The init callback fires once the requests are started; it does not wait for the
            // element lists.
            if (initCallback != null) {
                initCallback.onSuccess(null);
            }
        } else {
            Log.w("PagerPresenter", "startMySign: the binder is not loaded!");
        }
    }

    public void createInitialsImage() {
        // Initials come from the session id, or from Analytics when that is empty or the board is
        // anonymous; with no initials, no image is made.
        String initials = MyProfileInteractorImpl.getInstance().getSessionId();
        if (TextUtils.isEmpty(initials) || binder.isAnonymousBoard()) {
            initials = Analytics.getInstance().getInitials();
        }
        if (TextUtils.isEmpty(initials)) {
            return;
        }
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(100);
        // The bitmap is the text width plus 20 pixels wide and 150 high. The baseline y = 75 -
        // (ascent + descent) / 2 centers the glyphs vertically, ascent being negative: with ascent
        // -90 and descent 20 it is 75 + 35 = 110.
        int width = (int) textPaint.measureText(initials) + 20;
        int height = 150;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(initials, 0, height / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        // Each call writes a new PNG in the cache directory, named by the current time.
        String path = AppContext.getCacheDirPath() + "/" + System.currentTimeMillis() + ".png";
        File tempFile = new File(path);
        if (!tempFile.exists()) {
            try {
                boolean result = tempFile.createNewFile();
                Log.d("PagerPresenter", "downloadMyInitials is success ={}", result);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try (FileOutputStream out = new FileOutputStream(tempFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The path is stored only when writing did not throw.
            Analytics.getInstance().setInitialsPath(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The bitmap is recycled once saved, since only the file is kept.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public int getPageCount() {
        int count = 0;
        if (signatureFile == null) {
            return count;
        }
        // With a sign file set, my submission is assumed to be present.
        Submission signature = signatureFile.getMySignee();
        for (SignatureElement element : signature.getElements()) {
            // Counts my elements that are signed on the server, not pending and not valid: with
            // three such elements it returns 3.
            if (element.isSignedFromServer() && !element.isPending() && !element.isSignatureValid()) {
                count++;
            }
        }
        return count;
    }

    /**
     * With elementId set, that element counts as signed, so a caller can ask whether signing it
     * completes the set. onSignConfirm passes null, so only elements already done count.
     */
    @Override
    public boolean hasPermission(String elementId) {
        if (signatureFile == null) {
            return false;
        }
        // Mode 1: true when any submission has at least one element.
        if (Analytics.getInstance().getMode() == 1) {
            for (Submission submission : signatureFile.getAllSubmissions()) {
                if (!submission.getElements().isEmpty()) {
                    return true;
                }
            }
            return false;
        }
        if (Analytics.getInstance().getMode() == 4) {
            // Mode 4: both flags are reset, then each page's elements are listed. Any
            // signature-tag element sets hasOwnSignature, and the first one that is neither the
            // given element nor signed on the server clears allOwnSigned. The answer is false
            // without an own signature, else allOwnSigned as it stands when the loop ends.
            hasOwnSignature = false;
            allOwnSigned = true;
            for (BinderPage page : signatureFile.getPages()) {
                BinderPageService service = new BinderPageServiceImpl();
                service.registerCallback(page, null);
                service.listElements(new ResultCallback<List<BinderElement>>() {
                    @Override
                    public void onSuccess(List<BinderElement> result) {
                        for (BinderElement element : result) {
                            if (!FileUtil.isSignatureTag(element.getSvgTagType())) {
                                continue;
                            }
                            hasOwnSignature = true;
                            SignatureElement link = element.toLink();
                            if (!link.getId().equals(elementId) && !link.isSignedFromServer()) {
                                allOwnSigned = false;
                                break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        Log.e("PagerPresenter", "onError() called with: errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
            if (!hasOwnSignature) {
                return false;
            }
            return allOwnSigned;
        }
        // Other modes: every element of my submission must be pending, the given element, signed
        // on the server or optional, and the first that is none of these gives false. Example: A
        // signed, B optional and C unsigned, with elementId C, gives true; without an elementId it
        // gives false. No submission gives true.
        Submission mySignee = signatureFile.getMySignee();
        if (mySignee != null) {
            for (SignatureElement element : mySignee.getElements()) {
                if (element.isPending() || element.getId().equals(elementId) || element.isSignedFromServer()
                        || element.isOptional()) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void updateSignFile(Binder2 signatureFile, String[] signColors, String[] textColors) {
        if (signatureFile == null) {
            return;
        }
        // No signees leaves everything unchanged.
        List<Submission> signees = signatureFile.getSignees();
        if (signees == null || signees.isEmpty()) {
            return;
        }
        for (int k = 0; k < signees.size(); k++) {
            // Colors cycle by index: five signees with three colors use indexes 0, 1, 2, 0, 1.
            // Empty arrays would make the modulo divide by zero, so both need at least one entry,
            // and Color.parseColor throws on a string it cannot parse.
            int colorIndex = k % signColors.length;
            int textIndex = k % textColors.length;
            Submission signee = signees.get(k);
            if (signee != null) {
                signee.setPosition(Color.parseColor(signColors[colorIndex]));
                signee.setCurrentIndex(Color.parseColor(textColors[textIndex]));
                // Each signee also gets its actor's initials as note and its anonymous flag as
                // dirty, and Analytics is updated with it.
                signee.setNote(DisplayNameUtils.getInitials(signee.getActor()));
                signee.setDirty(signees.get(k).isAnonymous());
                Analytics.getInstance().updateSignee(signee);
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(final BusEvent busEvent) {
        // Types not listed are ignored, and delivery stops once destroy unregisters.
        int eventId = busEvent.getType();
        switch (eventId) {
            case 124:
                handleAttachAction(busEvent);
                break;
            case 126: {
                int errorCode = ChatPresenterImpl.getErrorCode(busEvent);
                // A share result that carries an error code is dropped; otherwise it is handled
                // with the repository's current board.
                if (errorCode != 0) {
                    return;
                }
                UserBinder selBoard = (UserBinder) busEvent.getData();
                Board board = fileService.getProfile();
                ChatPresenterImpl.handleShareResult(busEvent, board, selBoard, view);
                break;
            }
            case 141:
                handleFileSelected(busEvent);
                break;
            case 168: {
                if (view != null) {
                    view.showSaving();
                }
                break;
            }
            case 227: {
                BaseObject item = (BaseObject) busEvent.getData();
                if (view != null) {
                    view.onPageAdded(item);
                }
                break;
            }
            case 169: {
                BinderPage page = (BinderPage) busEvent.getData();
                if (view != null) {
                    view.onPageRemoved(page);
                }
                break;
            }
            case 1100: {
                // The items must wrap Document2s; an empty selection is only logged.
                List<SortItem> selItems = (List<SortItem>) busEvent.getData();
                int selNum = selItems.size();
                if (selNum == 0) {
                    Log.w("PagerPresenter", "Unexpected file number({}) selected for clip!", selNum);
                } else if (view != null) {
                    List<Document2> files = new ArrayList<>();
                    for(SortItem item: selItems) {
                        files.add((Document2) item.getItem());
                    }
                    view.onFilesUpdated(files);
                } else {
                    Log.w("PagerPresenter", "file selected for clip, but no view exists!");
                }
                break;
            }
            case 221: {
                if (view != null) {
                    view.refreshUi();
                }
                break;
            }
        }
    }

    @Override
    public void onMembersRemoved(List<BoardUser> removedUsers) {
        if (view != null) {
            // A removal ends the view's session before signees are fetched again.
            view.onSessionEnded();
        }
        subscribeSignees();
    }

    @Override
    public void onMembersUpdated(List<BoardUser> removedUsers) {
        subscribeSignees();
    }

    @Override
    public void onMembersAdded(List<BoardUser> addedUsers) {
        subscribeSignees();
    }

    @Override
    public void onTagAdded(List<KeyValueItem> tags) {
        checkSocialSuspended(tags);
    }

    @Override
    public void onTagRemoved(List<KeyValueItem> tags) {
        checkSocialSuspended(tags);
    }

    private void checkSocialSuspended(List<KeyValueItem> tags) {
        if (tags == null) {
            return;
        }
        // The first tag with the suspension key decides: a value of "1" sets the flag and any
        // other value clears it. The view's session is ended in both cases and the scan stops.
        // Lists without the key leave the flag unchanged.
        for (KeyValueItem tag : tags) {
            if (tag.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                socialSuspended = "1".equals(tag.getValue());
                if (view != null) {
                    view.onSessionEnded();
                }
                return;
            }
        }
    }

    @Override
    public void removePage(BaseObject data) {
        // Channel-bound binders, null data and a destroyed presenter do nothing.
        if (BinderUtil.isChannelBound(binder)) {
            return;
        }
        if (data == null || fileService == null) {
            return;
        }
        fileService.fetchItem(data, new ResultCallback<FlowItem>() {
            @Override
            public void onSuccess(FlowItem file) {
                if (view != null && file != null) {
                    view.setCommentsCount(file.getCommentOrPageCount());
                }
                // The fetched item is then watched, so its comment count stays current.
                watchFile(file);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                Log.e("PagerPresenter", "errorCode={},message={}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public void moveItem(BinderPage page, String from) {
        // from is passed to updateVector as the vector path.
        updateVector(page, from, view);
    }

    @Override
    public void onPageDeleted(BinderPage data) {
        if (data == null) {
            return;
        }
        String name = data.getOriginalResourceName();
        // Pages with no original name, or named .eml or .html, are skipped.
        if (name == null || name.endsWith(".eml") || name.endsWith(".html")) {
            return;
        }
        if (view != null) {
            view.showProgressDialog();
        }
        // Once the vector path is available, its content is read and handed to the view together
        // with the path; on error only the progress dialog is hidden.
        data.ensureVectorPath(new BaseObject.Callback() {
            @Override
            public void onSuccess(String id, String result) {
                Log.i("OnDownloadListener", "downloadVectorPath(), result={}", result);
                if (view != null) {
                    view.hideProgressDialog();
                    String content = readWebContent(result);
                    view.onWebNoteLoaded(data, content, result);
                }
            }

            @Override
            public void onProgress(String id, long pos, long total) {

            }

            @Override
            public void onError(String id, int errorCode, String message) {
                Log.e("OnDownloadListener", "downloadVectorPath(), errorCode={}, errorMessage={}", errorCode, message);
                if (view != null) {
                    view.hideProgressDialog();
                }
            }
        });
    }

    @Override
    public void renameItem(BinderPage page, String name) {
        if (page == null) {
            Log.w("PagerPresenter", "<page> cannot be null!");
            return;
        }
        BinderPageService service = new BinderPageServiceImpl();
        service.registerCallback(page, null);
        // Uses renameCallback, which clears the selection on success.
        service.renamePage(name, renameCallback);
    }

    @Override
    public void fetchFlow(BaseObject data, Bundle args, boolean scrollPage) {
        if (BinderUtil.isChannelBound(binder)) {
            return;
        }
        if (fileService != null) {
            // A position comment without an id gets an empty FlowItem straight away, with no
            // request. Anything else is fetched, and a null result is not passed on.
            if (data instanceof PositionComment && TextUtils.isEmpty(data.getId())) {
                if (view != null) {
                    FlowItem mockItem = new FlowItem();
                    view.onMediaResult(mockItem, args, scrollPage);
                }
            } else {
                fileService.fetchItem(data, new ResultCallback<FlowItem>() {
                    @Override
                    public void onSuccess(FlowItem response) {
                        if (view != null && response != null) {
                            view.onMediaResult(response, args, scrollPage);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        Log.e("PagerPresenter", "fetchFlow errorCode={},message={}", errorCode, errorMsg);
                    }
                });
            }
        }
    }

    @Override
    public void validatePassword(Document2 file, String password) {
        Log.i("PagerPresenter", "validatePassword");
        if (file == null) {
            Log.w("PagerPresenter", "validatePassword: no file object!");
            return;
        }
        Document3 rsc = file.getOriginalResource();
        Log.i("PagerPresenter", "validatePassword: rsc={}", rsc);
        if (rsc == null) {
            return;
        }
        // The view is told through onFileDeleted before the download; hideProgressDialog follows
        // in both callbacks.
        if (view != null) {
            view.onFileDeleted(file);
        }
        rsc.ensureContentPath(new BaseObject.Callback() {
            @Override
            public void onSuccess(String id, String result) {
                Log.i("OnDownloadListener", "validatePassword: file path={}", result);
                if (view != null) {
                    view.hideProgressDialog();
                    // The downloaded local path goes to the view, which checks the PDF password.
                    view.validatePdfPassword(file, result, password);
                }
            }

            @Override
            public void onProgress(String id, long pos, long total) {

            }

            @Override
            public void onError(String id, int errorCode, String message) {
                Log.e("OnDownloadListener", "validatePassword: errorCode={}, errorMessage={}", errorCode, message);
                if (view != null) {
                    view.hideProgressDialog();
                }
            }
        });
    }

    @Override
    public boolean canPreview(BaseObject data) {
        // Needs write access, a binder that is not channel-bound, and a BinderPage that FileRules
        // can preview.
        if (!BinderUtil.canWrite(binder)) {
            return false;
        }
        if (BinderUtil.isChannelBound(binder)) {
            return false;
        }
        if (data instanceof BinderPage) {
            return FileRules.isPreviewable((BinderPage) data);
        }
        return false;
    }

    @Override
    public void exportFile(Document2 file, String name) {
        if (file == null) {
            Log.w("PagerPresenter", "< file> cannot be null!");
            return;
        }
        String fileName = name;
        // The thumbnail URL is appended as an extension unless it is empty or ends in digits: name
        // report with value pdf gives report.pdf, while value v2 leaves report.
        if (!TextUtils.isEmpty(file.getThumbnailUrl()) && !Pattern.compile("\\d+$").matcher(file.getThumbnailUrl()).find()) {
            fileName = name + "." + file.getThumbnailUrl();
        }
        BinderFolderService interactor = new AttachmentManagerImpl();
        interactor.registerListeners(binder, null, null);
        interactor.renameFile(file, fileName, renameCallback);
    }

    @Override
    public void resetSignedElements() {
        Log.i("PagerPresenter", "resetSignedElements() called");
        if (signatureFile == null) {
            return;
        }
        Submission signee = signatureFile.getSignee();
        // Only when the current user holds the signee slot: each of that signee's elements is
        // updated with null values through one service bound to the first page, and failures are
        // logged one by one.
        if (signee == null || !signee.getActor().isMyself()) {
            return;
        }
        BinderPageService subscribeService = new BinderPageServiceImpl();
        subscribeService.registerCallback(signatureFile.getFirstPage(), null);
        List<SignatureElement> elements = signee.getElements();
        for (SignatureElement element : elements) {
            subscribeService.updateBinderPage(element, null, null, null, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void response) {

                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    Log.e("PagerPresenter", "signElementOffline onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void deleteFile(Document2 item) {
        if (item == null) {
            Log.w("PagerPresenter", "< file> cannot be null!");
            return;
        }
        // Sign files are deleted through the repository and marked in pendingSignatureFile
        // meanwhile, so onFilesDeleted does not treat the deletion as an outside change; the
        // marker is cleared on both outcomes.
        if (item instanceof Binder2) {
            // sign file
            pendingSignatureFile = (Binder2) item;
            fileService.deleteSignatureFile(item, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    pendingSignatureFile = null;
                    if (view != null) {
                        view.showEmptyState();
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    Log.e("PagerPresenter", "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
                    pendingSignatureFile = null;
                }
            });
        } else {
            // Other files go as a one-item list to addFiles on a board-bound service, and the
            // outcome is only logged.
            BinderFolderService interactor = new AttachmentManagerImpl();
            interactor.registerListeners(binder, null, null);
            interactor.addFiles(Arrays.asList(item), new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.e("PagerPresenter", "deleteFile(), success!");
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.e("PagerPresenter", "deleteFile(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }


    @Override
    public SignatureElement getPageByUid(String sigUid) {
        // Requires signatureElements from startMySign. A null uid gives the first element.
        if (signatureFile == null || signatureElements.isEmpty()) {
            return null;
        }
        if (sigUid == null) {
            return signatureElements.get(0);
        }
        // Walking backwards to the element with sigUid leaves in last the first unsigned element
        // after it. Example: A, B, C and D all unsigned, with sigUid B, gives C. When the uid is
        // not found, last ends as the first unsigned element of the whole list.
        ListIterator<SignatureElement> iterator = signatureElements.listIterator(signatureElements.size());
        SignatureElement last = null;
        while (iterator.hasPrevious()) {
            SignatureElement element = iterator.previous();
            if (element.getId().equals(sigUid)) {
                break;
            }
            if (!element.isSignedFromServer()) {
                last = element;
            }
        }
        if (last != null) {
            return last;
        }
        // With nothing unsigned after it, the first unsigned element whose id does not end with
        // sigUid is taken: A unsigned, B, and C signed, with sigUid B, gives A. If there is none,
        // the first element is returned.
        for (SignatureElement element : signatureElements) {
            if (!element.isSignedFromServer() && !element.getId().endsWith(sigUid)) {
                return element;
            }
        }
        return signatureElements.get(0);
    }

    @Override
    public void startSignWithAnnotation(BaseObject file, boolean withAnnotation, boolean isSelfSign) {
        Log.i("PagerPresenter", "startSignWithAnnotation() called with: file = {}, withAnnotation = {}", file, withAnnotation);
        // Stored so that startSignFlow's createSignatureFile call uses it.
        this.withAnnotation = withAnnotation;
        startSignFlow(file, isSelfSign);
    }

    @Override
    public void addAnnotation(BinderPage page, int id, int dir, String name, String key, long dir2, List<String> files) {
        // Replaces pageSubscription, through which the comment is then added.
        startPageSubscription(page);
        String msg = name;
        String msgNlp = msg;
        // Each replacement key is applied as a regex with replaceAll. If nothing changed, msgNlp
        // is sent empty; otherwise msg carries the replaced text and msgNlp the original. A null
        // or empty name skips this step.
        if (!TextUtils.isEmpty(name)) {
            for(Map.Entry<String, String> entry : ReplacementMap.getReplacements().entrySet()) {
                msg = msg.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            if (msg.equals(name)) {
                msgNlp = "";
            }
        }
        pageSubscription.addComment(id, dir, msg, msgNlp, key, dir2, files, null, null, new ResultCallback<PositionComment>() {
            @Override
            public void onSuccess(PositionComment response) {
                Log.i("PagerPresenter", "onCompleted() called with: response = {}", response);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                Log.e("PagerPresenter", "onError() called with: errorCode = {}, message = {}", errorCode, errorMsg);
            }
        });
        // The view gets the files and the current signees right away, without waiting for the
        // comment request.
        if (view != null) {
            view.onMembersUpdated(files, signees);
        }
    }

    @Override
    public void finishPage() {
        if (view != null) {
            // Builds arguments holding action 1100, the board as a UserBinderVO, its board id,
            // uploading_select set to true and the allowed page types, and passes them to
            // restoreState.
            Bundle args = new Bundle();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder.getUserBoard());
            args.putInt("action_id", 1100);
            args.putParcelable("UserBinderVO", Parcels.wrap(vo));
            args.putString("binder_id", binder.getUserBoard().getBoardId());
            args.putBoolean("uploading_select", true);
            args.putIntegerArrayList("page_type_white_list", new ArrayList<>(Arrays.asList(pageTypeWhiteList)));
            view.restoreState(args);
        }
    }

    @Override
    public boolean isSelected(BinderPage page) {
        if (page == null) {
            return false;
        }
        int cpType = page.getPageType();
        // True only for page types listed in pageTypeWhiteList.
        for(Integer type : pageTypeWhiteList) {
            if (cpType == type) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isOffline() {
        if (signatureFile == null) {
            return false;
        }
        // True only when there is at least one signee and every signee has at least one element.
        List<Submission> signees = signatureFile.getSignees();
        if (signees == null || signees.isEmpty()) {
            return false;
        }
        for (Submission signee : signees) {
            if (signee.getElementsCount() <= 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isLoading() {
        return hasOwnerDelegate;
    }

    @Override
    public boolean canWrite() {
        return BinderUtil.canWrite(binder);
    }

    @Override
    public void destroy() {
        // Each service is released and set to null, so later calls see null and skip; pinService
        // is reset but kept. The view is not cleared here; detachView does that.
        if (pageService != null) {
            pageService.onDestroy();
            pageService = null;
        }
        if (fileService != null) {
            fileService.release();
            fileService = null;
        }
        if (subFileService != null) {
            subFileService.close();
            subFileService = null;
        }
        if (fileSubscription != null) {
            fileSubscription.close();
            fileSubscription = null;
        }
        if (pinService != null) {
            pinService.reset();
        }
        if (signatureStore != null) {
            signatureStore.cleanup();
            signatureStore = null;
        }
        pendingFile = null;
        signatureFile = null;
        initCallback = null;
        binderLoaded = false;
        // Unregistering ends onSubscribeEvent delivery.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void toggleArchive(final String objectType, String objectId, boolean pin) {
        if (pinService != null) {
            pinService.setPinned(objectType, objectId, pin, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    if (view != null) {
                        view.setLoadingVisible(pin);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    Log.e("PagerPresenter", "updatePinStatus: errorCode=" + errorCode + " ,message=" + errorMsg);
                }
            });
        }
    }

    @Override
    public void createPageTodo(String subject, List<String> emails, BinderPage data) {
        Log.i("PagerPresenter", "createTodo: title={}, page={}", subject, data);
        if (data == null) {
            return;
        }
        Document2 file = data.getFile();
        Log.i("PagerPresenter", "createTodo: file={}", file);
        if (file == null) {
            return;
        }
        createFileTodo(subject, emails, file);
    }

    @Override
    public void fetchPublicViewUrlForShare(String emailItem, Document3 rsc, BaseObject file) {
        if (rsc == null) {
            return;
        }
        // Needs both the resource and the repository. The shared file is the given Binder2, or
        // else the resource's own file.
        if (fileService == null) {
            return;
        }
        if (view != null) {
            view.showProgressDialog();
        }
        Document2 realFile;
        if (file != null && file instanceof Binder2) {
            realFile = (Binder2) file;
        } else {
            realFile = rsc.getResourceFile();
        }
        final Document2 finalFile = realFile;
        // Temporary binders get a URL built locally from the web URL, the board id and emailItem,
        // with no request.
        if (binder.isTemp()) {
            String viewUrl = AppContext.getEnvironment().getWebUrl() + "/board/" + binder.getBoardId() + emailItem;
            if (view != null) {
                String name = rsc.getFullName();
                if (finalFile instanceof Binder2) {
                    Binder2 signature = (Binder2) finalFile;
                    // A sign file pending signature whose detail status is not 50 is shared under
                    // its base name plus .pdf.
                    if (signature.isPendingSignature() && signature.getDetailStatus() != 50) {
                        name = FileUtils.getBaseName(signature.getFileName()) + ".pdf";
                    }
                }
                view.onShareUrlReady(viewUrl, name, realFile);
                view.hideProgressDialog();
            }
        } else {
            fileService.registerListener(rsc, new CommentEvents() {
                @Override
                public void onCommentAdded(String publicViewUrl, String pictureUrl, String downloadUrl) {
                    Log.d("PagerPresenter", "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", publicViewUrl, pictureUrl, downloadUrl);
                    if (view != null) {
                        String name = rsc.getFullName();
                        if (finalFile instanceof Binder2) {
                            Binder2 signature = (Binder2) finalFile;
                            if (signature.isPendingSignature() && signature.getDetailStatus() != 50) {
                                name = FileUtils.getBaseName(signature.getFileName()) + ".pdf";
                            }
                        }
                        // On success the download URL, not the view URL, is shared.
                        view.onShareUrlReady(downloadUrl, name, finalFile);
                        view.hideProgressDialog();
                    }
                }

                @Override
                public void onCommentError(int errorCode, String errorMsg) {
                    Log.e("PagerPresenter", "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, errorMsg);
                    if (view != null) {
                        // On error an existing resource URL is shared instead, and here a pending
                        // sign file gets the .pdf name without the status check. With no URL the
                        // view shows the error.
                        String existUrl = rsc.getUrl();
                        if (TextUtils.isEmpty(existUrl)) {
                            view.onShareError(errorCode, errorMsg);
                        } else {
                            String name = rsc.getFullName();
                            if (finalFile instanceof Binder2 && ((Binder2) finalFile).isPendingSignature()) {
                                name = FileUtils.getBaseName(((Binder2) finalFile).getFileName()) + ".pdf";
                            }
                            view.onShareUrlReady(existUrl, name, finalFile);
                        }
                        view.hideProgressDialog();
                    }
                }
            });
        }
    }

    @Override
    public void detachView() {
        // Closes only the page subscription and drops the view; the other services stay open until
        // destroy, so attachView can be called again.
        if (pageSubscription != null) {
            pageSubscription.close();
            pageSubscription = null;
        }
        view = null;
    }

    @Override
    public void onFileStatusChanged(Document2 file) {
        if (view != null) {
            // Only the pending file matters: status 80 reports it converted, and any status change
            // for it clears it.
            if (pendingFile != null && pendingFile.equals(file)) {
                if (file.getFileStatus() == 80) {
                    view.onFileConverted(file);
                }
                pendingFile = null;
            }
        }
    }

    @Override
    public String getBinderId() {
        // Returns the profile's legal name, not the binderId field.
        return MyProfileInteractorImpl.getInstance().getLegalName();
    }

    @Override
    public ChatWrapper getMeetingController() {
        if (binder != null) {
            // Access type 300 maps to owner privileges, 200 to editor privileges and anything else
            // to viewer privileges; a null binder gives null.
            if (binder.getAccessType() == 300) {
                return ownerPrivileges;
            } else if (binder.getAccessType() == 200) {
                return editorPrivileges;
            } else {
                return viewerPrivileges;
            }
        }

        return null;
    }

    @Override
    public Binder2 getSignFile() {
        return signatureFile;
    }

    @Override
    public void applyFilters(String[] signColors, String[] signTextColors) {
        // Kept for updateSignFile in mode 3.
        this.signColors = signColors;
        this.signTextColors = signTextColors;
    }

    @Override
    public void onTagsChanged(List<KeyValueItem> tags) {
        checkSocialSuspended(tags);
    }

    @Override
    public String getUserId() {
        return Analytics.getInstance().getSignerName();
    }

    @Override
    public void rotatePage(BinderPage page) {
        if (page == null) {
            Log.w("PagerPresenter", "<page> cannot be null!");
            return;
        }
        BinderPageService service = new BinderPageServiceImpl();
        service.registerCallback(page, null);
        // Each call rotates by 90, and the outcome is only logged.
        service.rotatePage(90L, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i("PagerPresenter", "rotate() success!");
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e("PagerPresenter", "rotate(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void placeAnnotation(BinderPage page, PositionComment comment, float x, float y) {
        startPageSubscription(page);
        // Coordinates are cast to int, which truncates toward zero: 12.9 becomes 12 and -0.5
        // becomes 0.
        int pageX = (int) x;
        int pageY = (int) y;
        pageSubscription.createPageElement(comment, pageX, pageY, null, null, null, null, null, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void response) {

            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                Log.e("PagerPresenter", "errorCode={},message={}", errCode, errMsg);
            }
        });
    }

    @Override
    public BinderPage resolveItem(SignatureElement element) {
        // Returns the page that startMySign recorded for the element, or null when the element was
        // not collected.
        if (elementPages.containsKey(element)) {
            return elementPages.get(element);
        }
        return null;
    }

    @Override
    public void lockWebEditor(BinderPage page, String url, boolean visible, String etag) {
        if (page == null) {
            Log.w("PagerPresenter", "lockWebEditor(), <page> cannot be null!");
            return;
        }
        BinderPageService service = new BinderPageServiceImpl();
        service.registerCallback(page, null);
        // Showing requests the editor and opens it on success, or shows the error otherwise;
        // hiding calls loadBinders and only logs.
        if (visible) {
            service.refreshBinders(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i("PagerPresenter", "requestPageEditor(), completed!");
                    if (view != null) {
                        view.showWebNoteEditor(page, url, etag);
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.e("PagerPresenter", "requestPageEditor(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showError(errorCode, message);
                    }
                }
            });
        } else {
            service.loadBinders(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i("PagerPresenter", "removePageEditor(), completed!");
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.e("PagerPresenter", "removePageEditor(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onItemsLoaded(String viewUrl, List<BinderPage> pages, boolean readOnly) {
        // Shows page actions using the repository's current board, so fileService must still be
        // set.
        Board user = fileService.getProfile();
        FileOperations.showPageActions(viewUrl, pages, readOnly, user, view, view);
    }

    @Override
    public void openItem(BinderPage page) {
        if (page == null) {
            Log.w("PagerPresenter", "<page> cannot be null!");
            return;
        }
        // Pages that cannot rotate are left alone. Pages with elements or position comments go to
        // the view instead, and only bare pages are rotated directly.
        if (!FileRules.canRotate(page)) {
            Log.w("PagerPresenter", "The page cannot be rotated!");
            return;
        }
        int elementCount = page.getElementsCount();
        int scCount = page.getPositionCommentsCount();
        if (elementCount > 0 || scCount > 0) {
            if (view != null) {
                view.onItemAdded(page);
            }
            return;
        }
        rotatePage(page);
    }

    @Override
    public void uploadWebNote(BinderPage page, String path) {
        // Same upload as moveItem, with view passed for the 403 case.
        updateVector(page, path, view);
    }

    @Override
    public int getMySignedCount() {
        int count = 0;
        // Counts the collected elements that are signed; the count is 0 before startMySign runs.
        if (signatureElements != null) {
            for (SignatureElement element : signatureElements) {
                if (element.isSigned()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The page's web note is opened for editing (onPageDeleted reads its content). */
    @Override
    public void onItemDeleted(BinderPage page) {
        onPageDeleted(page);
    }

    @Override
    public void showPageMenu(BinderPage page) {
        // The page is not passed on to the view.
        if (view != null) {
            view.showPageMenu();
        }
    }
}
