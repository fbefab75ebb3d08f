/*
 * Drives a flow-details page. It binds one binder by id and builds the comment, file-import,
 * attachment and pin services for it. It then turns binder, comment, flow and workflow-step events
 * into calls on the attached view, and each of those calls first checks that a view is attached.
 * initWithFlow must run first, since it registers on EventBus and creates flowService; bindView
 * then rebuilds the binder-scoped services, and each onUpToDateChanged makes a fresh draftFlow and
 * starts the flow interactor. File actions pick a unique name against the binder's files, upload,
 * and attach the result at once or when a deferred response or descriptor completion arrives.
 */
package app.actionobject;



import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import android.net.Uri;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import analytics.Analytics;
import app.mvp.BasePresenter;
import app.interactor.AppSession;
import app.callbacks.DeferredGeotagBlock;
import app.chat.ChatController;
import core.AppContext;
import app.core.ObjectCache;
import format.ReplacementMap;
import app.event.BusEvent;
import app.files.FileInfo;
import invite.InviteRequest;
import files.FileUtils;
import app.interactor.ActivityListener;
import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderFolderService;
import app.interactor.BinderRepository;
import app.interactor.CommentService;
import app.interactor.DesktopImportInteractor;
import app.interactor.DesktopImportInteractorImpl;
import app.interactor.FeedCallbackDefaults;
import app.interactor.FeedLoaderImpl;
import app.interactor.FileImportInteractorImpl;
import app.interactor.FileInteractor;
import app.interactor.FlowInteractor;
import app.interactor.FlowInteractorImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PendingCallback;
import app.interactor.ResultCallback;
import app.interactor.StepActivityInteractor;
import app.interactor.StepActivityInteractorImpl;
import app.interactor.StepCallback;
import app.interactor.WorkflowInteractor;
import app.interactor.WorkflowInteractorImpl;
import app.model2.MediaItem;
import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Bot;
import app.model2.Document2;
import app.model2.Feed;
import app.model2.BinderPage;
import app.model2.FlowItem;
import app.model2.Folder;
import app.model2.ImportEntry;
import app.model2.ImportTarget;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.WorkflowStep;
import app.protocol.Response;
import app.util2.BinderUtil;
import app.util2.DownloadTracker;
import app.util2.TransactionMessages;
import app.util2.FileCheckUtil;
import app.util2.FilePermissions;
import app.util2.UriHelper;
import app.util2.UserCapUtil;
import app.workspace.PinManager;
import livechat.MepClientDelegate;
import media.MediaFiles;

/**
 * T is the view type and K the type of baseObject. The presenter registers itself as flow,
 * binder-event, comment and flow-state listener, so the callbacks of all those interfaces arrive
 * on this one object.
 */
public abstract class AbsFlowDetailsPresenter<T extends FlowDetailsView, K extends BaseObject> extends BasePresenter<T, FlowItem>
        implements FlowInteractor.FlowListener, BinderRepository.BinderEventListener, CommentService.CommentCallbacks,
        FlowInteractor.FlowStateListener {
    private static final String TAG = "AbsFlowDetailsPresenter";

    /**
     * The flow handed to initWithFlow, or the one openFlow fetches when only baseObject is known;
     * initFlowInteractor does nothing while it is null.
     */
    protected FlowItem flow;
    /**
     * When non-empty it wins over the flow's and the to-do's board id in bindView, and over the
     * binder id as the screen name in refreshTitle.
     */
    private String binderIdOverride = null;
    /**
     * Replaced from the draft flow after each successful flow initialization and, for a mocked
     * object, from the current step on step updates; the casts to K are unchecked.
     */
    public K baseObject;
    /**
     * A Board holding only an id when created by initWithFlow or bindView; each bindView with an
     * id replaces it, after closing the services built for the old one.
     */
    public Board binderObject;
    protected FlowInteractor flowInteractor;
    /**
     * While true, refreshTitle leaves the unread marker alone even when autoRefresh is on.
     */
    protected boolean flowMode = false;
    /**
     * The comment updateComment2 edits; set by setSelectedActivity and cleared by every
     * updateComment2 call.
     */
    protected Feed selectedComment;
    /**
     * True only after the flow interactor initialized; an initialize error sets it back to false,
     * and onUpToDate retries initialization while it is false.
     */
    private boolean flowValid;
    private boolean hasBoardOwnerDelegate;
    /**
     * Capability tags from the binder settings; while null, before onUpToDate's settings fetch
     * answers, the three tag getters allow every action.
     */
    private Map<String, String> tags;
    /**
     * Built on the first updatePinStatus with the binder id of that moment, then reused; release
     * resets it but keeps the object.
     */
    private PinManager pinInteractor;
    protected CommentService commentInteractor;
    /**
     * Uploads and creates files in the bound binder; its responses drive the immediate, deferred
     * and pending attach paths below.
     */
    protected FileInteractor fileImportInteractor;
    /**
     * Lists the binder's files so that new names can be made unique; it is closed and rebuilt on
     * each bindView that finds a binder id.
     */
    private BinderFolderService fileInteractor;
    /**
     * Keyed by upload request id. handleCreateFileResponseForUriFile fills it for pending URI
     * uploads, and FileCreateCallback.onFileDescriptorCompleted drains it.
     */
    protected Map<String, Document2> pendingFiles = new HashMap();
    /**
     * Created once in initWithFlow, even without a flow, and used by bindView and by the member,
     * settings and label fetches; null after release.
     */
    protected BinderRepository flowService;
    /**
     * Replaced by the merged list from refreshMembers, and handed to the view with each sent
     * comment.
     */
    protected List<BoardUser> teamMembers = new ArrayList();
    /**
     * Recreated on every onUpToDateChanged before the flow starts; openFlow and initFlowInteractor
     * both write into it, so it must exist before either runs.
     */
    protected FlowItem draftFlow;
    /**
     * Set through setAutoRefresh or setActive; refreshTitle updates the unread marker only while
     * it is true.
     */
    protected boolean autoRefresh;
    /**
     * Taken from ObjectCache by binder id in bindView; when present, its interactor is added as a
     * listener of file imports.
     */
    private ChatController chatController;

    /**
     * Exists only for type-one binders; it is rebuilt in onUpToDateChanged, and removeFlowStep
     * needs it.
     */
    private WorkflowInteractor stepInteractor;
    /**
     * Follows the current step's activities when baseObject is mocked; released when the step
     * interactor is rebuilt and in release.
     */
    private StepActivityInteractor activityInteractor;
    /**
     * Filled by the first resolveCurrentStep call that finds a step and reused after that, even if
     * baseObject changes.
     */
    private WorkflowStep cachedFlowStep = null;

    /**
     * Two chained fetches. The users from fetchBindersByStatus(false) come first, then the binder
     * members are appended to that same list, which becomes teamMembers. Example: 2 users and 3
     * members give a 5-entry list, which is shown on the view. A failure at either step only logs,
     * and teamMembers keeps its old value.
     */
    private void refreshMembers() {
        if (flowService != null) {
            flowService.fetchBindersByStatus(false, new ResultCallback<List<BoardUser>>() {
                @Override
                public void onSuccess(List<BoardUser> boardUsers) {
                    flowService.fetchBinderMembers(new ResultCallback<List<BoardUser>>() {
                        @Override
                        public void onSuccess(List<BoardUser> members) {
                            boardUsers.addAll(members);
                            teamMembers = boardUsers;
                            if (view != null) {
                                view.showTeamMembers(teamMembers);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "subscribeTeams errorCode={},message={}", errorCode, message);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "retrieveMembers errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Always false here; the method is public and not final, so a subclass page can override it.
     */
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Posts on the default EventBus so that other subscribers learn the flow changed;
     * onActivitiesDeleted calls it.
     */
    private void postFlowUpdatedEvent() {
        BusEvent busEvent = new BusEvent(197);
        EventBus.getDefault().post(busEvent);
    }

    /**
     * The view receives the result of BinderUtil.canWrite unchanged, the same value
     * canWrite returns.
     */
    private void updateWritePermission() {
        boolean canWrite = BinderUtil.canWrite(binderObject);
        if (view != null) {
            view.setWritePermission(canWrite);
        }
    }

    /**
     * False when no baseObject is set. When it is true, step updates replace baseObject and the
     * step's activities are followed.
     */
    protected boolean isMockedBaseObject() {
        return baseObject != null && baseObject.isMockedBaseObject();
    }

    /**
     * Loads the full flow for an object that loadCurrentFlow found, stores it as flow, copies its
     * id and board id into draftFlow and restarts the flow interactor; an error only logs.
     */
    private void openFlow(BaseObject wbObject) {
        flowService.fetchItem(wbObject, new ResultCallback<FlowItem>() {
            @Override
            public void onSuccess(FlowItem flowEntryMessage) {
                flow = flowEntryMessage;
                draftFlow.setId(flowEntryMessage.getId());
                draftFlow.setBinderId(flowEntryMessage.getBoardId());

                initFlowInteractor();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchFlow errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Runs when no flow was given, and the source list depends on baseObject's type: a Transaction
     * is searched for among the templates and a Binder2 among the signature files. A match goes to
     * openFlow; no match, or any other type, ends in showEmptyState; a fetch error only logs.
     */
    private void loadCurrentFlow() {
        if (baseObject instanceof Transaction) {
            flowService.fetchTemplates(new ResultCallback<List<Transaction>>() {
                @Override
                public void onSuccess(List<Transaction> transactions) {
                    BaseObject wbObject = null;

                    for (Transaction obj : transactions) {
                        // The id match is null-safe and the first match wins; for example, a
                        // baseObject id "t2" against templates t1 and t2 opens t2 and stops the
                        // loop.
                        if (TextUtils.equals(obj.getId(), baseObject.getId())) {
                            wbObject = obj;
                            break;
                        }
                    }

                    if (wbObject != null) {
                        openFlow(wbObject);
                    } else {
                        showEmptyState();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeTransactions errorCode={},message={}", errorCode, message);
                }
            });
        } else if (baseObject instanceof Binder2) {
            fileInteractor.retrieveSignatureFiles(new ResultCallback<List<Binder2>>() {
                @Override
                public void onSuccess(List<Binder2> transactions) {
                    BaseObject wbObject = null;

                    for (Binder2 obj : transactions) {
                        if (TextUtils.equals(obj.getId(), baseObject.getId())) {
                            wbObject = obj;
                            break;
                        }
                    }

                    if (wbObject != null) {
                        openFlow(wbObject);
                    } else {
                        showEmptyState();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "retrieveSignatureFiles errorCode ={} message={}", errorCode, message);
                }
            });
        } else {
            showEmptyState();
        }
    }

    /**
     * Lists the folder's files (null in every caller here) and lets FilePermissions pick a free
     * name based on fileName. A listing error still calls onSuccess, with null, so callers go on
     * with a null name and their onError is not reached from a listing failure.
     */
    private void resolveFileName(Folder folder, String fileName, ResultCallback<String> callback) {
        fileInteractor.listFiles(folder, new ResultCallback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> docs) {
                String freeFileName = FilePermissions.findUniqueName(fileName, docs);
                callback.onSuccess(freeFileName);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onSuccess(null);
            }
        });
    }

    /**
     * The many-file form of resolveFileName. Names come back in the same order as files, one per
     * entry, each checked against the existing listing; a listing error hands null to the
     * callback.
     */
    private void resolveFileNames(Folder folder, List<Document2> files, ResultCallback<List<String>> callback) {
        fileInteractor.listFiles(folder, new ResultCallback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> docs) {
                List<String> filesNames = new ArrayList<>(files.size());
                for (Document2 doc : files) {
                    String uniqueName = FilePermissions.findUniqueName(doc.getName(), docs);
                    filesNames.add(uniqueName);
                }
                callback.onSuccess(filesNames);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                callback.onSuccess(null);
            }
        });
    }

    public void setBaseObject(K obj) {
        this.baseObject = obj;
    }

    public void setBinderIdOverride(String binderId) {
        this.binderIdOverride = binderId;
    }

    /**
     * Turning it on runs refreshTitle right away, so the unread marker and screen tracking follow
     * at once; turning it off changes only the flag.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
        if (autoRefresh) {
            refreshTitle();
        }
    }

    public Board getBinderObject() {
        return binderObject;
    }

    /**
     * Each tag getter allows the action when there are no tags, when the key is absent, or when
     * its value is exactly "1". Example: {"Show_Share":"0"} makes isShareEnabled false, while an
     * empty map makes it true.
     */
    public boolean allowsCopyMoveToAnotherBinder() {
        return tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder") || tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    public boolean isShareEnabled() {
        return tags == null || !tags.containsKey("Show_Share") || tags.get("Show_Share").equals("1");
    }

    public boolean canAddFile() {
        return tags == null || !tags.containsKey("Show_Add_File") || tags.get("Show_Add_File").equals("1");
    }

    /**
     * Does nothing before a comment service exists; otherwise selectedComment becomes whatever
     * findComment returns for the id.
     */
    public void setSelectedActivity(String activityId) {
        if (commentInteractor != null) {
            selectedComment = commentInteractor.findComment(activityId);
        }
    }

    public void clearSelectedActivity() {
        selectedComment = null;
    }

    /**
     * False until a binder is bound; after that it is the user board's isSr flag.
     */
    public boolean isFlowAccessible() {
        return binderObject != null && binderObject.getUserBoard().isSr();
    }

    /**
     * True when either the self board user or the self member is an owner delegate or has access
     * type three hundred; each source is checked only when it is non-null. False with no binder.
     */
    public boolean hasPendingSteps() {
        if (binderObject != null) {
            if (binderObject.getSelfBoardUser() != null &&
                    (binderObject.getSelfBoardUser().isOwnerDelegate() || binderObject.getSelfBoardUser().isAccessTypeThreeHundred())) {
                return true;
            }
            if (binderObject.getSelfMember() != null && (binderObject.getSelfMember().isOwnerDelegate() ||
                    binderObject.getSelfMember().isAccessTypeThreeHundred())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as updateWritePermission, but it returns the value and logs it; canSend delegates
     * here.
     */
    public boolean canWrite() {
        boolean canWrite = BinderUtil.canWrite(binderObject);
        Log.d(TAG, "canWrite() binderObject={}, return {}", binderObject, canWrite);
        return canWrite;
    }

    public boolean hasBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    /**
     * Runs once the binder is up to date: it refreshes the screen, fetches settings and retries
     * flow initialization if that has not yet succeeded. A key missing from the settings leaves
     * the old delegate flag or tags in place, and the view recomputes its capabilities once the
     * settings arrive.
     */
    @Override
    public void onUpToDate() {
        refreshTitle();
        flowService.fetchSettings(new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> props) {
                if (props.containsKey("has_board_owner_delegate")) {
                    hasBoardOwnerDelegate = (Boolean) props.get("has_board_owner_delegate");
                }
                if (props.containsKey("tags")) {
                    tags = (Map<String, String>) props.get("tags");
                }
                if (view != null) {
                    view.refreshCapabilities();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchOwnerCap errorCode={},message={}", errorCode, message);
            }
        });

        Log.i(TAG, "onBinderUpToDate: mIsFlowValid={}", flowValid);
        // flowValid is false before the first success and after an init error, so each up-to-date
        // notice is a new chance to start the flow interactor.
        if (!flowValid) {
            initFlowInteractor();
        }
    }

    /**
     * This callback and the similar ones below hand the event to BinderCallbackLogger with this
     * presenter and do no work of their own.
     */
    @Override
    public void onRoutingUpdated() {
        BinderCallbackLogger.onRoutingUpdated(this);
    }

    @Override
    public void onThumbnailUpdated() {
        if (view != null) {
            view.refreshThumbnail();
        }
    }

    @Override
    public void onUpdateFailed(int errorCode, String errorMessage) {
        BinderCallbackLogger.onUpdateFailed(this, errorCode, errorMessage);
    }

    @Override
    public void onErrorReceived(int errorCode, String errorMsg) {
        BinderCallbackLogger.onErrorReceived(this, errorCode, errorMsg);
    }

    @Override
    public void onFailed(int errorCode, String errorMessage) {
        BinderCallbackLogger.onFailed(this, errorCode, errorMessage);
    }

    @Override
    public void onMemberChanged(BinderRepository.BinderMember member) {
        BinderCallbackLogger.onMemberChanged(this, member);
    }

    @Override
    public void onRsvpUpdated() {
        BinderCallbackLogger.onRsvpUpdated(this);
    }

    @Override
    public void onCleared() {
        BinderCallbackLogger.onCleared(this);
    }

    @Override
    public void onStatusChanged(int status) {
        BinderCallbackLogger.onStatusChanged(this, status);
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogger.onSessionsUpdated(this);
    }

    @Override
    public void onTyping(BoardUser user, long ts) {
        BinderCallbackLogger.onTyping(this, user, ts);
    }

    @Override
    public void onDeleted() {
        BinderCallbackLogger.onDeleted(this);
    }

    /**
     * The four comment callbacks are passed to FeedCallbackDefaults; onStart, onLoaded, onUpdated
     * and onRemoved also end up here.
     */
    @Override
    public void onCommentsReloaded() {
        FeedCallbackDefaults.onCommentsReloaded(this);
    }

    @Override
    public void onCommentsCreated(List list) {
        FeedCallbackDefaults.onCommentsCreated(this, list);
    }

    @Override
    public void onCommentsUpdated(List list) {
        FeedCallbackDefaults.onCommentsUpdated(this, list);
    }

    @Override
    public void onCommentsDeleted(List list) {
        FeedCallbackDefaults.onCommentsDeleted(this, list);
    }

    /**
     * Members are refreshed on every call. The whole view reloads only when the signed-in user is
     * among those added, and the break stops the search at the first match.
     */
    @Override
    public void onMembersAdded(List<BoardUser> boardUsers) {
        refreshMembers();
        for (BoardUser member : boardUsers) {
            if (member.isSignedInUser()) {
                if (view != null) {
                    view.refresh();
                }
                break;
            }
        }
    }

    /**
     * Both the binder part and the flow part of the page are redrawn.
     */
    @Override
    public void onBinderFlowUpdated() {
        Log.i(TAG, "onBinderFlowUpdated");
        if (view != null) {
            view.refreshBinder();
            view.refreshFlow();
        }
    }

    @Override
    public void onFlowTodoUpdated() {
        Log.i(TAG, "onFlowTodoUpdated");
        if (view != null) {
            view.refreshFlow();
        }
    }

    /**
     * Also handles step activities forwarded by the step activity listener; refreshTitle runs only
     * when a view is attached.
     */
    @Override
    public void onActivitiesUpdated(List<Feed> feeds) {
        Log.i(TAG, "onActivitiesUpdated");
        if (view != null) {
            view.updateActivities(feeds);
            refreshTitle();
        }
    }

    @Override
    public void onFlowRefreshed() {
        if (view != null) {
            view.refreshFlowDetails();
        }
    }

    /**
     * Added activities go to the view, and the screen name and unread marker are refreshed, but
     * only when a view is attached.
     */
    @Override
    public void onActivitiesCreated(List<Feed> list) {
        Log.i(TAG, "onActivitiesCreated");
        if (view != null) {
            view.addActivities(list);
            refreshTitle();
        }
    }

    /**
     * Deleted items are removed from the view. If any of them has feed type 606, the flow-updated
     * bus event is posted once, even without a view, and the flow section is redrawn.
     */
    @Override
    public void onActivitiesDeleted(List<Feed> list) {
        Log.i(TAG, "onActivitiesDeleted");
        if (view != null) {
            view.removeActivities(list);
        }

        for (Feed activity : list) {
            if (activity.getFeedType() == 606) {
                postFlowUpdatedEvent();

                if (view != null) {
                    view.refreshFlow();
                }
                break;
            }
        }
    }

    /**
     * Hook reached through UploadResourceCallback when an upload asked to notify; here any
     * non-null document is tracked with the label "PDF", and the key is not used.
     */
    protected void onResourceUploaded(String key, Document2 doc) {
        if (doc != null)
            DownloadTracker.trackDownload(doc, "PDF");
    }

    /**
     * Empty hook in which the immediate, deferred, pending, web-note, whiteboard and cross-binder
     * copy paths end; subclasses add the files to their page here.
     */
    protected void onFilesAttached(List<Document2> files, List<BinderPage> tags) {

    }

    /**
     * binderObject must be set on the first call, since the pin manager is built from its id; the
     * view hears of the new state only on success.
     */
    public void updatePinStatus(final String objectId, final String from, final boolean isPinned) {
        if (pinInteractor == null) {
            pinInteractor = new PinManager(AppContext.getSdkClient(), binderObject.getBinderId());
        }

        pinInteractor.setPinned(objectId, from, isPinned, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.onPinStatusChanged(isPinned);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updatePinStatus: errorCode=" + errorCode + " ,message=" + message);
            }
        });
    }

    /**
     * Needs flow, and any earlier interactor is released before the new one attaches to draftFlow
     * with this presenter as both listeners. On success the flow counts as valid, baseObject comes
     * from the draft, progress ends, the view gets the draft and activities are subscribed. On
     * error progress ends and flowValid drops, so onUpToDate retries.
     */
    private void initFlowInteractor() {
        if (flow == null) {
            return;
        }

        if (flowInteractor != null) {
            flowInteractor.release();
            flowInteractor = null;
        }
        flowInteractor = createFlowInteractor();
        flowInteractor.attach(draftFlow, this, this);
        flowInteractor.initialize(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "initFlowInteractor: success");
                flowValid = true;

                baseObject = (K) draftFlow.getBaseObject();

                if (view != null) {
                    showEmptyState();

                    view.onFlowInitialized(draftFlow);
                }

                // Activities are subscribed only after a successful initialization, and the first
                // list replaces what the view shows.
                flowInteractor.subscribeActivities(new ResultCallback<List<Feed>>() {
                    @Override
                    public void onSuccess(List<Feed> feeds) {
                        if (view != null) {
                            view.setActivities(feeds);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "subscribeActivities errorCode={},message={}", errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "initFlowInteractor: errorCode={}, message={}", errorCode, message);
                showEmptyState();

                flowValid = false;
            }
        });
    }

    /**
     * Does two jobs: it marks the first unread item when autoRefresh is on and flowMode is off,
     * then tracks a screen. The screen name is the override, else the binder id, else a
     * UserBinder's user board id. Example: with no override and binder "b1" it tracks "b1"; with
     * none of the three it tracks nothing.
     */
    public void refreshTitle() {
        if (binderObject != null && autoRefresh && !flowMode) {
            // The flag passed is whether a first unread timestamp exists, that is, whether it is
            // above zero.
            binderObject.getUserBoard().setFirstUnread(binderObject.getUserBoard().getFirstUnreadFeedTimestamp() > 0, null);
        }

        String title = null;
        if (!TextUtils.isEmpty(binderIdOverride)) {
            title = binderIdOverride;
        } else if (binderObject != null) {
            title = binderObject.getBinderId();
        } else if (baseObject != null && baseObject instanceof UserBinder) {
            title = ((UserBinder) baseObject).getUserBoardId();
        }

        if (!TextUtils.isEmpty(title)) {
            Analytics.getInstance().trackScreen(title);
        }
    }

    public void bindView(T view) {
        super.attachView(view);

        this.view = view;

        String binderId = binderIdOverride;
        if (TextUtils.isEmpty(binderId)) {
            if (flow != null) {
                binderId = flow.getBoardId();
            }

            if (TextUtils.isEmpty(binderId) && baseObject != null && baseObject instanceof TodoItem) {
                binderId = ((TodoItem) baseObject).getBoardId();
            }
        }

        if (!TextUtils.isEmpty(binderId)) {
            // Clears the activities the page showed for any earlier binder before the new one
            // loads.
            resetView();

            binderObject = new Board();

            binderObject.setBoardId(binderId);

            // Without these calls, the previous binder's services would stay open after their
            // fields are overwritten below.
            if (fileInteractor != null) {
                fileInteractor.close();
            }
            if (fileImportInteractor != null) {
                fileImportInteractor.release();
            }
            if (commentInteractor != null) {
                commentInteractor.clearCache();
            }
            fileInteractor = new AttachmentManagerImpl();
            fileInteractor.registerListeners(binderObject, null, null);

            // The presenter starts listening to this binder's events before the summary fetch
            // starts; CopyBinderFilesCallback uses the same pair of calls to wait for
            // onUpToDateChanged.
            flowService.addBinderListener(this);
            flowService.fetchBinderSummary(binderId, null);

            fileImportInteractor = new FileImportInteractorImpl();
            fileImportInteractor.setBinder(binderObject);
            fileImportInteractor.setDestinationBinder(null, MepClientDelegate.getGeotagListener());

            chatController = (ChatController) ObjectCache.getInstance().get(binderId, "ChatController");
            if (chatController != null) {
                fileImportInteractor.addListener(chatController.getInteractor());
            }

            // The comment service reports to this presenter through CommentCallbacks, then loads
            // details and subscribes to feeds.
            commentInteractor = new FeedLoaderImpl();
            commentInteractor.initialize(binderObject, this);
            commentInteractor.loadDetails(MepClientDelegate.getGeotagListener());
            MepClientDelegate.getCallListener();
            commentInteractor.subscribeFeeds(null);
        }
    }

    /**
     * Edits selectedComment, so setSelectedActivity must come first. The view is told the comment
     * was sent without waiting for the result, and the selection is cleared right away whatever
     * the outcome.
     */
    public void updateComment2(String feed, long dueTime, String todoNotes) {
        if (commentInteractor != null) {
            commentInteractor.updateCommentContent(selectedComment, feed, dueTime, todoNotes, baseObject, null, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }

                @Override
                public void onError(int errorCode, String message) {
                    clearSelectedActivity();
                }
            });

            if (view != null) {
                view.onCommentSent(null, teamMembers);
            }
        }

        clearSelectedActivity();
    }

    /**
     * Only a feed of type 102 that is a flow reply is deleted, through its attached record; any
     * other feed is left alone, and results are only logged.
     */
    public void deleteComment2(Feed feed) {
        MediaItem record = TransactionMessages.getAttachedRecord(feed);
        if (feed.getFeedType() == 102 && feed.isFlowReply()) {
            if (commentInteractor != null) {
                commentInteractor.deleteAttachment(record, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i(TAG, "deleteComment: success");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteComment: errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
        }
    }

    /**
     * Each replacement key is used as a regular expression and its value as a replacement string,
     * applied in map order. displayMsg keeps the original text only when something changed: with
     * key "foo" mapped to "bar", "foo!" sends "bar!" with display "foo!", while "hi" sends "hi"
     * with display "". UpdateCommentCallback may then fetch a link preview from displayContent.
     */
    public void sendCommentReply(Feed parent, String comment, String displayContent, List<String> mentions) {
        if (commentInteractor != null) {
            String replaced = comment;
            for (Map.Entry<String, String> group : ReplacementMap.getReplacements().entrySet()) {
                String key = group.getKey().toString();
                String value = group.getValue().toString();
                replaced = replaced.replaceAll(key, value);
            }
            String displayMsg = replaced.equals(comment) ? "" : comment;
            commentInteractor.updateComment(parent, replaced, displayMsg,
                    mentions, true, displayContent, null, null, new UpdateCommentCallback(this, displayContent, parent));
        }
    }

    public void updateReactions(Feed feed, String reaction, boolean update) {
        Log.d(TAG, "updateReactions(), feed={} text ={}", feed, reaction);
        if (commentInteractor != null) {
            commentInteractor.updateReactions(feed, reaction, update, null);
        }
    }

    /**
     * Applies the same replacements as sendCommentReply, but an unchanged text sends a null
     * display content instead of an empty one. The view hears of the send at once, before the
     * server answers.
     */
    public void sendTextMessage(String content, List<String> mentions) {
        if (commentInteractor != null) {
            String displayContent = content;
            for (Map.Entry<String, String> group : ReplacementMap.getReplacements().entrySet()) {
                String key = group.getKey().toString();
                String value = group.getValue().toString();
                content = content.replaceAll(key, value);
            }
            if (content.equals(displayContent)) {
                displayContent = null;
            }
            commentInteractor.sendComment(content, displayContent, mentions, null, baseObject, null, null, new SendTextMessageCallback(this));
            if (view != null) {
                view.onCommentSent(mentions, teamMembers);
            }
        }
    }

    /**
     * The checks run in order, and the first one that fails ends the call: missing info or URI, a
     * blocked file type (error 2050 on the view), then the upload size rule. After that the name
     * is made unique and the URI is uploaded under a new request id, with results coming through
     * FileCreateCallback.
     */
    public void createVideoFile2(final MediaFiles.VideoInfo info) {
        if (info == null || info.getUri() == null) {
            Log.e(TAG, "createVideo(), info is null");
            return;
        }

        if (!UserCapUtil.checkFileTypeAllowed(info.getFileName())) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        if (UserCapUtil.enforceUploadSizeLimit(info.getFileSize())) {
            return;
        }

        if (FileCheckUtil.exceedsFileSize(new long[] { info.getFileSize() })) {
            if (view != null) {
                view.showFileLimitExceeded();
            }
        }

        resolveFileName(null, info.getName(), new ResultCallback<String>() {
            @Override
            public void onSuccess(String fileName) {
                if (fileImportInteractor == null) {
                    return;
                }

                // A fresh id per upload ties together the response, the deferred block and any
                // pendingFiles entry.
                String requestId = UUID.randomUUID().toString();
                Response resp = null;
                if (info.getUri() != null) {
                    resp = fileImportInteractor.uploadUriFile(requestId, null,
                            info.getUri(), fileName, true, null, new FileCreateCallback());
                    // A pending response is finished later by the deferred block stored under this
                    // id; a response that is not pending is handled at once.
                    if (resp.isPending()) {
                        fileImportInteractor.putDeferredRequest(requestId, new DeferredGeotagBlock(AbsFlowDetailsPresenter.this::handleUriFileResponse));
                    } else {
                        handleCreateFileResponseForUriFile(resp);
                    }
                } else if (!TextUtils.isEmpty(info.getPath())) {
                    resp = fileImportInteractor.uploadResourceFile(requestId, null,
                            info.getPath(), fileName, true, null, new FileCreateCallback());
                    handleAsyncFileResponse(resp, requestId);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "findNextFileName errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Checks the type (error 2050 on the view) and the size by path, then needs a file-import
     * service and a path; an image without a path does nothing. The name is the path's last
     * segment made unique, width and height are cast to int, and a failed creation shows its error
     * on the view.
     */
    public void createImageFile(final MediaFiles.ImageInfo item) {
        if (!UserCapUtil.checkFileTypeAllowed(item.getFileName())) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        if (UserCapUtil.checkFileSizeLimitByPath(item.getPath())) {
            return;
        }

        if (fileImportInteractor == null) {
            return;
        }

        // Forcing a thumbnail marks the image as having one, so its thumbnail path is sent below.
        if (item.isForceThumbnail()) {
            item.setHasThumbnail(true);
        }
        if (!TextUtils.isEmpty(item.getPath())) {
            String fileName = new File(item.getPath()).getName();
            resolveFileName(null, fileName, new ResultCallback<String>() {
                @Override
                public void onSuccess(String fileName) {
                    String requestId = UUID.randomUUID().toString();
                    Response resp = fileImportInteractor.createImageFile(requestId, null,
                            item.getPath(), fileName, (int) item.getWidth(), (int) item.getHeight(), item.getCaption(), item.hasThumbnail() ? item.getThumbnailPath() : null,
                            true, null,
                            new ResultCallback<Document2>() {
                                @Override
                                public void onSuccess(Document2 obj) {
                                    Log.i(TAG, "createImageFile onCompleted()");
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "createImageFile onError(), errorCode={}, message={}", errorCode, message);

                                    if (view != null) {
                                        view.showError(errorCode, message);
                                    }
                                }
                            });

                    handleAsyncFileResponse(resp, requestId);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createImageFile onError(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Each image goes through createImageFile on its own, so a failing check skips only that
     * image, and each image lists the binder files separately; a null list only logs.
     */
    public void createImagesWithGroup(List<MediaFiles.ImageInfo> model) {
        if (model == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }

        if (!model.isEmpty()) {
            for (MediaFiles.ImageInfo item : model) {
                createImageFile(item);
            }
        }
    }

    /**
     * Works like createImageFile without the type and size checks, but carries location data; the
     * unique name starts from name.
     */
    public void createLocationFile(final MediaFiles.ImageInfo item, String name) {
        resolveFileName(null, name, new ResultCallback<String>() {
            @Override
            public void onSuccess(String fileName) {
                if (fileImportInteractor == null) {
                    return;
                }

                String requestId = UUID.randomUUID().toString();
                Response resp = fileImportInteractor.createLocationFile(requestId, null,
                        item.getPath(), fileName, (int) item.getWidth(), (int) item.getHeight(), item.getCaption(), item.getLocationData(), true,
                        null,
                        new ResultCallback<Document2>() {
                            @Override
                            public void onSuccess(Document2 obj) {
                                Log.i(TAG, "createLocationFile onCompleted()");
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "createLocationFile onError(), errorCode={}, message={}", errorCode, message);
                            }
                        });

                handleAsyncFileResponse(resp, requestId);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "findNextFileName errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Creates a web note named by the uniquified title. There is no request id, so the document
     * arrives only through the callback and is attached there.
     */
    public void createWebFile(String url, String title, int width, int height, String image) {
        resolveFileName(null, title, new ResultCallback<String>() {
            @Override
            public void onSuccess(String fileName) {
                if (fileImportInteractor == null) {
                    return;
                }

                fileImportInteractor.createWebNote(
                        null, url, fileName, width, height, image, true, null, -1, new ResultCallback<Document2>() {

                            @Override
                            public void onSuccess(Document2 document) {
                                if (document != null) {
                                    onFilesAttached(Collections.singletonList(document), null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "createWebFile onError(), errorCode={}, message={}", errorCode, message);
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createWebFile onError(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * The title is used as given, not made unique. A pending response later goes through
     * handleUrlResponseWithPreview, which attaches as soon as the response has content; a direct
     * response attaches only once it is completed.
     */
    public void createUrlFile2(final String url, String title) {
        if (fileImportInteractor == null) {
            Log.e(TAG, "createUrlFile mFileImportInteractor is null");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
            return;
        }

        String requestId = UUID.randomUUID().toString();
        Response resp = fileImportInteractor.createUrlFile(requestId, null, url, title, true, null,
                true, new ResultCallback<Document2>() {
                    @Override
                    public void onSuccess(Document2 document) {
                        Log.i(TAG, "createUrlFile onCompleted()");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, message);
                    }
                });
        if (resp.isPending()) {
            fileImportInteractor.putDeferredRequest(requestId, new DeferredGeotagBlock(this::handleUrlResponseWithPreview));
        } else {
            handleFileResponse(resp, false);
        }
    }

    /**
     * Creates a whiteboard document with a unique name; the view is asked to show the result, and
     * a non-null file is also attached.
     */
    public void createWhiteboardFile(final int width, final int height, final String title) {
        resolveFileName(null, title, new ResultCallback<String>() {
            @Override
            public void onSuccess(String fileName) {
                if (fileImportInteractor == null) {
                    return;
                }

                fileImportInteractor.uploadFile(null, width, height, fileName, true, null, new ResultCallback<Document2>() {
                    @Override
                    public void onSuccess(Document2 file) {
                        if (view != null) {
                            view.showDocument(file);
                        }

                        if (file != null) {
                            onFilesAttached(Collections.singletonList(file), null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createWhiteboardFile onError(), errorCode={}, message={}", errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createWhiteboardFile errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Files already in this binder are attached without copying. Files from another binder get
     * names made unique against this binder's files, and CopyBinderFilesCallback then copies them.
     * binderObject must be set.
     */
    public void attachFiles(String boardId, List<Document2> srcFiles) {
        if (TextUtils.equals(boardId, binderObject.getBinderId())) {
            onFilesAttached(srcFiles, null);
            return;
        }

        resolveFileNames(null, srcFiles, new CopyBinderFilesCallback(this, boardId, srcFiles));
    }

    /**
     * Null URIs and URIs that give no FileInfo are skipped. Files without a key get a random UUID
     * key; the display name seeds the unique name. The type check uses the display file names.
     */
    public void uploadUriFiles(final Folder folder, final List<Uri> uris, final boolean silent) {
        final List<FileInfo> fileInfos = new ArrayList<>(uris.size());
        List<String> filenames = new ArrayList<>();
        for (Uri uri : uris) {
            if (uri != null) {
                FileInfo fileInfo = UriHelper.fromUri(AppContext.getContext(), uri);
                if (fileInfo != null && TextUtils.isEmpty(fileInfo.getKey())) {
                    fileInfo.setKey(UUID.randomUUID().toString());
                }
                if (fileInfo != null) {
                    fileInfos.add(fileInfo);
                    filenames.add(fileInfo.getFileName());
                }
            }
        }

        // The type check covers all collected names at once, so one blocked type stops the whole
        // batch.
        if (!UserCapUtil.areFileTypesAllowed(filenames)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        // When the total-limit check returns true, the batch stops with no message from this
        // method.
        if (UserCapUtil.checkFileObjectsTotalLimit(fileInfos)) {
            return;
        }

        if (FileCheckUtil.exceedsFileCount(fileInfos)) {
            if (view != null) {
                view.showFileLimitExceeded();
            }
        }

        // Every file is named against this one listing, taken before any upload starts, and then
        // uploaded on its own.
        fileInteractor.listFiles(null, new ResultCallback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> documents) {
                for (FileInfo fileInfo : fileInfos) {
                    String fileName = FilePermissions.findUniqueName(fileInfo.getFileName(), documents);
                    uploadResourceFile(folder, fileInfo, fileName, silent);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Follows the same steps as uploadUriFiles but for local paths. A null or empty list only
     * logs, and empty or unparsable paths are skipped.
     */
    public void uploadFiles(final Folder folder, final List<String> paths, final boolean silent) {
        if (paths == null || paths.isEmpty()) {
            Log.e(TAG, "uploadFile path is null");
            return;
        }

        final List<FileInfo> fileInfos = new ArrayList<>(paths.size());

        List<String> filenames = new ArrayList<>();
        for (String path : paths) {
            if (!TextUtils.isEmpty(path)) {
                FileInfo fileInfo = FileInfo.parse(path);
                if (fileInfo != null && TextUtils.isEmpty(fileInfo.getKey())) {
                    fileInfo.setKey(UUID.randomUUID().toString());
                }
                if (fileInfo != null) {
                    filenames.add(FileUtils.getExtension(fileInfo.getKey()));
                    fileInfos.add(fileInfo);
                }
            }
        }

        if (!UserCapUtil.areFileTypesAllowed(filenames)) {
            if (view != null) {
                view.showError(2050, null);
            }
            return;
        }

        if (UserCapUtil.checkFileObjectsTotalLimit(fileInfos)) {
            return;
        }

        if (FileCheckUtil.exceedsFileCount(fileInfos)) {
            if (view != null) {
                view.showFileLimitExceeded();
            }
        }

        fileInteractor.listFiles(null, new ResultCallback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> documents) {
                for (FileInfo fileInfo : fileInfos) {
                    String fileName = FilePermissions.findUniqueName(fileInfo.getFileName(), documents);
                    uploadResourceFile(folder, fileInfo, fileName, silent);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Uploads one file by URI if it has one, else by path; with neither, or without a file-import
     * service, nothing happens. fileName is used as given. notify reaches UploadResourceCallback,
     * which then calls onResourceUploaded on success.
     */
    public void uploadResourceFile(Folder folder, FileInfo fileInfo, String fileName, final boolean notify) {
        if (fileInfo == null) {
            Log.e(TAG, "uploadResourceFile fileInfo is null");
            return;
        }
        if (fileImportInteractor != null) {
            UploadResourceCallback fileCreateCallback = new UploadResourceCallback(this, notify, fileInfo);
            String requestId = UUID.randomUUID().toString();
            if (fileInfo.getUri() != null) {
                Response resp = fileImportInteractor.uploadUriFile(requestId, null,
                        fileInfo.getUri(), fileName, true, null, fileCreateCallback);
                if (resp.isPending()) {
                    fileImportInteractor.putDeferredRequest(requestId, new DeferredGeotagBlock(this::handleUriFileResponse));
                } else {
                    handleCreateFileResponseForUriFile(resp);
                }
            } else if (!TextUtils.isEmpty(fileInfo.getPath())) {
                Response response = fileImportInteractor.uploadResourceFile(requestId, null,
                        fileInfo.getPath(), fileName, true, null, fileCreateCallback);
                handleAsyncFileResponse(response, requestId);
            }
        }
    }

    /**
     * Attaches the imported file when the response is completed or, with addurl, as soon as it has
     * content. Example: a pending URL response that has content attaches when addurl is true but
     * not when it is false. A null response or a null import attaches nothing.
     */
    protected void handleFileResponse(Response response, boolean addurl) {
        if (response == null) {
            return;
        }

        if (response.isCompleted() || (addurl && response.hasContent())) {
            Document2 file = FileImportInteractorImpl.importFileFrom(response, binderObject);
            if (file != null) {
                onFilesAttached(Arrays.asList(file), null);
            }
        }
    }

    /**
     * These three methods return kotlin.Unit so they can be passed as method references to
     * DeferredGeotagBlock; each only forwards the response.
     */
    private kotlin.Unit handleUrlResponseWithPreview(Response resp) {
        handleFileResponse(resp, true);
        return null;
    }

    private kotlin.Unit handleFileResponseNoPreview(Response resp) {
        handleFileResponse(resp, false);
        return null;
    }

    private kotlin.Unit handleUriFileResponse(Response resp) {
        handleCreateFileResponseForUriFile(resp);
        return null;
    }

    /**
     * A pending response's file is parked under the request id until
     * FileCreateCallback.onFileDescriptorCompleted attaches it. Any other response goes to
     * handleFileResponse.
     */
    protected void handleCreateFileResponseForUriFile(Response resp) {
        Log.d(TAG, "handleCreateFileResponseForUriFile() response={}", resp);
        if (resp == null) {
            return;
        }
        if (resp.getStatus() == Response.ResponseStatus.PENDING) {
            Document2 file = FileImportInteractorImpl.importFileFrom(resp, binderObject);
            String requestId = resp.getRequestId();
            Log.d(TAG, "handleCreateFileResponseForUriFile(), requestId={}", requestId);
            // Without a file nothing is parked, so a later onFileDescriptorCompleted for this id
            // finds nothing to attach.
            if (file != null) {
                pendingFiles.put(requestId, file);
            }
        } else {
            handleFileResponse(resp, false);
        }
    }

    /**
     * Unlike handleFileResponse, this method reads the response directly, so the response must not
     * be null; a pending one is finished later with addurl false.
     */
    private void handleAsyncFileResponse(Response response, String requestId) {
        if (response.isPending()) {
            fileImportInteractor.putDeferredRequest(requestId, new DeferredGeotagBlock(this::handleFileResponseNoPreview));
        } else {
            handleFileResponse(response, false);
        }
    }

    /**
     * Nothing happens unless entry and target are both set. Progress shows while the import runs.
     * The import interactor is released after success, after failure, or at once when no binder is
     * bound, and a failure shows its error.
     */
    public void importDesktopFiles(ImportEntry entry, ImportTarget target) {
        if (entry != null && target != null) {
            if (view != null) {
                view.showProgress();
            }
            User user = MyProfileInteractorImpl.getInstance().getCurrentUser();
            DesktopImportInteractor importInteractor = new DesktopImportInteractorImpl();
            importInteractor.init(user, null);
            if (binderObject != null) {
                importInteractor.importFiles(entry, target, binderObject.getUserBoard().getUserBoardId(), new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i(TAG, "import desktop files - import files successfully!");
                        if (view != null) {
                            view.hideProgress();
                        }
                        if (importInteractor != null) {
                            importInteractor.release();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "import desktop files failed and error code is " + errorCode + ", error message is " + message);
                        if (view != null) {
                            view.hideProgress();
                        }
                        if (view != null) {
                            view.showError(errorCode, message);
                        }
                        if (importInteractor != null) {
                            importInteractor.release();
                        }
                    }
                });
            } else {
                importInteractor.release();
                if (view != null) {
                    view.hideProgress();
                }
            }
        }
    }

    /**
     * Invites one user to the binder; progress shows during the call, and a failure shows the
     * invite error.
     */
    public void inviteMember(String userId) {
        InviteRequest request = new InviteRequest();
        request.setUserIds(Collections.singletonList(userId));
        if (view != null) {
            view.showProgress();
        }
        flowService.inviteMembers(request, 200, null, false, false, true, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.showInviteError();
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Package-private factory, so only classes in this package can swap the flow interactor;
     * initFlowInteractor calls it on every restart.
     */
    FlowInteractor createFlowInteractor() {
        return new FlowInteractorImpl();
    }

    /**
     * Called once per initWithFlow; a subclass can return another repository.
     */
    protected BinderRepository createFlowService() {
        return new BinderController();
    }

    /**
     * Each service is released and set to null, so a second release skips them; the pin manager is
     * reset but kept. A failure to unregister from EventBus only logs. Parked pendingFiles are
     * dropped, so a descriptor completion after release attaches nothing.
     */
    @Override
    public void release() {
        super.release();

        if (flowInteractor != null) {
            flowInteractor.release();
            flowInteractor = null;
        }
        if (flowService != null) {
            flowService.release();
            flowService = null;
        }
        if (commentInteractor != null) {
            commentInteractor.clearCache();
            commentInteractor = null;
        }
        if (fileInteractor != null) {
            fileInteractor.close();
            fileInteractor = null;
        }
        selectedComment = null;
        if (fileImportInteractor != null) {
            fileImportInteractor.release();
            fileImportInteractor = null;
        }
        if (pinInteractor != null) {
            pinInteractor.reset();
        }
        if (stepInteractor != null) {
            stepInteractor.unsubscribeAll();
            stepInteractor = null;
        }
        if (activityInteractor != null) {
            activityInteractor.release();
            activityInteractor = null;
        }
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception err) {
            Log.e(TAG, "unregister error");
        }

        pendingFiles.clear();
    }

    /**
     * Entry point, reached through setFlow, and it must run before bindView. It registers on
     * EventBus and creates flowService even when the flow is null. Registering again without a
     * release makes EventBus throw. With a flow it builds a Board from the flow's board id, plus
     * the import, comment and attachment services for it.
     */
    public void initWithFlow(FlowItem flow) {
        EventBus.getDefault().register(this);

        flowService = createFlowService();

        if (flow == null) {
            return;
        }

        this.flow = flow;
        binderObject = new Board();
        binderObject.setBoardId(flow.getBoardId());

        fileImportInteractor = new FileImportInteractorImpl();
        fileImportInteractor.setBinder(binderObject);

        commentInteractor = new FeedLoaderImpl();
        commentInteractor.initialize(binderObject, this);

        fileInteractor = new AttachmentManagerImpl();
        fileInteractor.registerListeners(binderObject, null, null);
    }

    /**
     * Works only after a type-one binder built the step interactor; success posts a bus event for
     * other subscribers, and failure only logs.
     */
    public void removeFlowStep(WorkflowStep step) {
        if (stepInteractor != null) {
            stepInteractor.removeFlowStep(step, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "removeFlowStep onCompleted");
                    EventBus.getDefault().post(new BusEvent(231));
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "removeFlowStep onError message = " + message);
                }
            });
        }
    }

    /**
     * Runs on every up-to-date change whatever the flag says. It leaves offline mode, refreshes
     * members and bots, makes a fresh draftFlow and starts the flow, directly when flow is known
     * or through loadCurrentFlow. For a type-one binder it also rebuilds the workflow-step
     * interactor and, for a mocked baseObject with a current step, follows that step's activities.
     */
    @Override
    public void onUpToDateChanged(boolean upToDate) {
        if (view != null) {
            view.setNotifyState(binderObject);
        }

        if (flowService != null) {
            flowService.setOfflineMode(false);
            refreshMembers();
            flowService.fetchLabels(new ResultCallback<List<Bot>>() {
                @Override
                public void onSuccess(List<Bot> bots) {
                    if (view != null) {
                        view.setBots(bots);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchBots errorCode={},message={}", errorCode, message);
                }
            });
        }

        // A new draft on each call; it must exist before initFlowInteractor or openFlow runs,
        // since both write into it.
        draftFlow = new FlowItem();

        if (flow != null) {
            draftFlow.setId(flow.getId());
            draftFlow.setBinderId(flow.getBoardId());
            initFlowInteractor();
        } else {
            loadCurrentFlow();
        }

        if (binderObject != null && binderObject.isTypeOne()) {
            flowService.registerStateListener(new BinderRepository.BinderStateListener() {
                @Override
                public void onReady() {
                }

                @Override
                public void onClosed() {
                }

                @Override
                public void onWorkflowUpdated() {
                    Log.d(TAG, "onWorkflowUpdated mBaseObject = {}", baseObject);
                    if (view != null) {
                        view.onWorkflowUpdated();
                    }
                }
            });
            // The cache is cleared, and any old step and activity interactors are dropped, before
            // new ones attach to the binder's latest workflow.
            flowService.clearCache();
            if (stepInteractor != null) {
                stepInteractor.unsubscribeAll();
            }
            if (activityInteractor != null) {
                activityInteractor.release();
                activityInteractor = null;
            }
            stepInteractor = new WorkflowInteractorImpl();
            stepInteractor.attach(binderObject.getLatestWorkflow(), new StepCallback() {
                @Override
                public void onStepsAdded(List<WorkflowStep> list) {

                }

                // The view reloads only when the step this page shows is among those removed.
                @Override
                public void onStepsRemoved(List<WorkflowStep> list) {
                    WorkflowStep currentStep = resolveCurrentStep();
                    if (currentStep == null || !list.contains(currentStep)) {
                        return;
                    }
                    if (view != null) {
                        view.refresh();
                    }
                }

                // Updates to other steps are ignored. A cancelled current step reloads the view;
                // otherwise a mocked baseObject is replaced by the step's object, the view is
                // told, and write permission is sent to the view again.
                @Override
                public void onStepsUpdated(List<WorkflowStep> list) {
                    WorkflowStep currentStep = resolveCurrentStep();
                    if (currentStep == null || !list.contains(currentStep)) {
                        return;
                    }

                    if (currentStep.isCancelled()) {
                        if (view != null) {
                            view.refresh();
                        }
                        return;
                    }

                    if (isMockedBaseObject()) {
                        baseObject = (K) currentStep.getBaseObject();
                        Log.i("ActionDetail", "onWorkflowStepsUpdated mBaseObject = {}", baseObject);
                        if (view != null) {
                            view.onBaseObjectChanged(baseObject);

                            updateWritePermission();
                        }
                    }
                }
            }, null);
            stepInteractor.subscribeSteps(null);
            WorkflowStep currentStep = resolveCurrentStep();
            // Step-level activities are followed only for a mocked baseObject whose step resolves;
            // otherwise the flow interactor's activities are the only source.
            if (!isMockedBaseObject() || currentStep == null) {
                return;
            }
            Log.i(TAG, "isMockedBaseObject: subscribe step Activities");
            activityInteractor = new StepActivityInteractorImpl();
            // Step activity changes reuse the presenter's own handlers, so they update the view
            // the same way flow activities do.
            activityInteractor.attach(currentStep, new ActivityListener() {
                @Override
                public void onActivitiesUpdated(List<Feed> feeds) {
                    AbsFlowDetailsPresenter.this.onActivitiesUpdated(feeds);
                }

                @Override
                public void onActivitiesDeleted(List<Feed> list) {
                    AbsFlowDetailsPresenter.this.onActivitiesDeleted(list);
                }

                @Override
                public void onActivitiesCreated(List<Feed> list) {
                    AbsFlowDetailsPresenter.this.onActivitiesCreated(list);
                }
            });
            activityInteractor.loadActivities(new ResultCallback<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> list) {
                    if (view != null) {
                        view.setActivities(list);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeActivities errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    private WorkflowStep resolveCurrentStep() {
        if (cachedFlowStep == null) {
            if (baseObject instanceof Transaction) {
                Transaction workflow = (Transaction) baseObject;
                cachedFlowStep = workflow.getWorkflowStep();
            } else if (baseObject instanceof TodoItem) {
                TodoItem todoItem = (TodoItem) baseObject;
                cachedFlowStep = todoItem.getWorkflowStep();
            } else if (baseObject instanceof Binder2) {
                Binder2 binder = (Binder2) baseObject;
                cachedFlowStep = binder.getWorkflowStep();
            }
        }
        return cachedFlowStep;
    }

    /**
     * Losing members can change write access, so permission is recomputed before members are
     * refreshed.
     */
    @Override
    public void onMembersRemoved(List<BoardUser> list) {
        updateWritePermission();
        refreshMembers();
    }

    @Override
    public void onMembersUpdated(List<BoardUser> list) {
        if (view != null) {
            view.showMembersChanged(list);
        }
        refreshMembers();
    }

    /**
     * Empty hooks for subclasses; setReminder and updateReminder both reach onTimeUpdated.
     */
    public void onTimeUpdated(long value) {

    }

    public void onDueTimeChanged(long value) {

    }

    /**
     * Only logs here; completeTodo routes to it, so a subclass must override it to change the
     * to-do.
     */
    public void setTodoCompletion(boolean completed) {
        Log.i(TAG, "completeTodo: isCompleted={}", completed);
    }

    /**
     * EventBus calls this for each posted BusEvent once initWithFlow has registered the presenter;
     * only type 222 reloads the view.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        if (event.getEventType() == 222) {
            if (view != null) {
                view.refresh();
            }
        }
    }

    public void setFlowMode(boolean flowMode) {
        this.flowMode = flowMode;
    }

    /** Loading of the flow ended (found, failed or not there): the page stops showing progress. */
    protected void showEmptyState() {
        if (view != null) {
            view.hideProgress();
        }
    }

    /** Before another binder is bound, the page drops the activities it shows. */
    protected void resetView() {
        if (view != null) {
            view.setActivities(new ArrayList<>());
        }
    }

    // CommentService.CommentCallbacks: the binder's comments reach the FlowStateListener names.

    @Override
    public void onStart() {
        // The start of comment loading is handled as a reload.
        onCommentsReloaded();
    }

    @Override
    public void onLoaded(List<Feed> feeds) {
        onFeedsLoaded(feeds);
    }

    @Override
    public void onUpdated(List<Feed> feeds) {
        onFeedsChanged(feeds);
    }

    @Override
    public void onRemoved(List<Feed> feeds) {
        onFeedItemRemoved(feeds);
    }

    // The pages' names for the binder's comment events.

    public void onFeedsLoaded(List<Feed> feeds) {
        // Loaded, changed and removed comments become created, updated and deleted comment events,
        // which go on to FeedCallbackDefaults.
        onCommentsCreated(feeds);
    }

    public void onFeedsChanged(List<Feed> feeds) {
        onCommentsUpdated(feeds);
    }

    public void onFeedItemRemoved(List<Feed> feeds) {
        onCommentsDeleted(feeds);
    }

    /** The binder has more feeds than are loaded at once. */
    public void onBinderTooManyFeeds() {
        Log.d(TAG, "onBinderTooManyFeeds()");
    }

    /** The page is going away: the presenter lets go of it. */
    public void onDetach() {
        // Only the view is let go; the services stay until release.
        detachView();
    }

    protected void showLoading() {
        if (view != null) {
            view.showProgress();
        }
    }

    protected void hideLoading() {
        if (view != null) {
            view.hideProgress();
        }
    }

    // The names the flow-details page (AbsFlowDetailsFragment) calls.

    public void setFlow(FlowItem flow) {
        // setFlow is how the page reaches initWithFlow, so it must come before bindView.
        initWithFlow(flow);
    }

    /** Without a flow, the page's own binder: the id bindView loads the binder by. */
    public void setBinderId(String binderId) {
        setBinderIdOverride(binderId);
    }

    /** A workflow step shown as a preview (the page was opened with "workflow_preview_type"). */
    public void setPreview(boolean preview) {
        // The value is only stored; isPreview reads it back.
        this.preview = preview;
    }

    public boolean isPreview() {
        return preview;
    }

    private boolean preview;

    /** The page in front marks what it shows as read; behind, it does not. */
    public void setActive(boolean active) {
        // Active means autoRefresh, so becoming active marks unread items and tracks the screen at
        // once.
        setAutoRefresh(active);
    }

    public void unbindView() {
        onDetach();
    }

    /**
     * cleanup and onClose both end in release.
     */
    public void cleanup() {
        release();
    }

    /** Reached from release() through the base presenter: only the view goes (cleanup is release). */
    @Override
    public void destroy() {
        view = null;
    }

    public void onClose() {
        release();
    }

    /**
     * Sending is allowed exactly when canWrite allows it.
     */
    public boolean canSend() {
        return canWrite();
    }

    /** A file is still being added to the flow. */
    public boolean isBusy() {
        // Counts only URI uploads parked in pendingFiles; other uploads are not tracked here.
        return !pendingFiles.isEmpty();
    }

    /** The flow's object is a to-do of the current user. */
    public boolean isAssignee() {
        if (baseObject instanceof TodoItem) {
            BoardUser assignee = ((TodoItem) baseObject).getAssignee();
            return assignee != null && assignee.isMyself();
        }
        return false;
    }

    /** The flow's actions depend on its state: the page shows them again. */
    public void refreshActions() {
        if (view != null) {
            view.refreshFlowDetails();
        }
    }

    /** Mentions pick from the members of the flow's binder. */
    public Object getMentionScope() {
        return binderObject;
    }

    public boolean isMentionDisabled() {
        // Mentions are disabled when no binder is bound or when the binder reports isAcd.
        return binderObject == null || binderObject.isAcd();
    }

    /**
     * sendText and createComment both end in sendTextMessage.
     */
    public void sendText(String content, List<String> mentions) {
        createComment(content, mentions);
    }

    /** A new message of the page (a position comment's page sends replies its own way). */
    public void createComment(String text, List<String> mentions) {
        sendTextMessage(text, mentions);
    }

    /** The page shown in a paged flow changed. */
    public void onPageChanged(int position) {
    }

    /** The page asked for its content again. */
    public void onRefresh() {
        if (view != null) {
            view.refresh();
        }
    }

    /**
     * Edits go through sendCommentReply, with the feed as the parent.
     */
    public void updateMessage(Feed feed, String comment, String displayContent, List<String> mentions) {
        sendCommentReply(feed, comment, displayContent, mentions);
    }

    public void deleteFeed(Feed feed) {
        deleteComment2(feed);
    }

    public void completeTodo(boolean completed) {
        setTodoCompletion(completed);
    }

    public void addMember(String userId) {
        inviteMember(userId);
    }

    public void copyFiles(String boardId, List<Document2> files) {
        attachFiles(boardId, files);
    }

    public void uploadUris(Folder folder, List<Uri> uris, boolean silent) {
        uploadUriFiles(folder, uris, silent);
    }

    public void createWhiteboard(int width, int height, String title) {
        createWhiteboardFile(width, height, title);
    }

    public void createUrlFile(String url, String title) {
        createUrlFile2(url, title);
    }

    /** A link file to the session of a remote desktop, named after the desktop. */
    public void createRemoteDesktopFile(model.RemoteDesktop desktop, model.RemoteSession session) {
        if (desktop != null && session != null) {
            createUrlFile2(session.getUrl(), desktop.getName());
        }
    }

    public void createWebNote(String title, String url, int width, int height, String image) {
        createWebFile(url, title, width, height, image);
    }

    /** A voice message recorded on the page: its file goes up to the flow's binder and posts there. */
    public void saveVoiceRecord(String path, long duration, String name) {
        // A given path wins; otherwise the path saved by createAudioFeed is used. The saved path
        // is cleared on every call, even when a path was given, and the name is not made unique.
        // notify is true, so onResourceUploaded runs on success, and a null FileInfo only logs.
        if (TextUtils.isEmpty(path)) {
            path = recordPath;
        }
        recordPath = null;
        if (TextUtils.isEmpty(path)) {
            return;
        }
        uploadResourceFile(null, FileInfo.fromPath(path), name, true);
    }

    /** The file a recording is being written to (its voice message is saved when it ends). */
    public void createAudioFeed(String path) {
        recordPath = path;
    }

    /**
     * Set by createAudioFeed and used up by the next saveVoiceRecord.
     */
    private String recordPath;

    public void createImageFiles(List<MediaFiles.ImageInfo> files) {
        createImagesWithGroup(files);
    }

    public void createVideoFile(MediaFiles.VideoInfo file) {
        createVideoFile2(file);
    }

    public void createGeoLocation(MediaFiles.ImageInfo info, String name) {
        createLocationFile(info, name);
    }

    /** The reminder of the flow's to-do (0: none). */
    public void setReminder(long time) {
        onTimeUpdated(time);
    }

    public void updateReminder(long time) {
        onTimeUpdated(time);
    }

    /**
     * Posts on the default EventBus for other subscribers; onSubscribeEvent reacts only to type
     * 222, so this presenter does not react to it.
     */
    public void postFlowViewChangedEvent() {
        BusEvent busEvent = new BusEvent(194);
        EventBus.getDefault().post(busEvent);
    }

    /**
     * Inner class, so it reads the enclosing presenter's pendingFiles and view;
     * UploadResourceCallback extends it. Both success and error call onVideoCreated on the view,
     * for every upload that uses this callback.
     */
    class FileCreateCallback implements PendingCallback<Document2> {

        FileCreateCallback() {

        }

        @Override
        public void onFileDescriptorCompleted(String id) {
            Log.d(TAG, "uploadResourceFile onFileDescriptorCompleted(), requestId={}", id);
            Document2 file = pendingFiles.get(id);
            // Ids that were never parked are ignored, and the entry is removed after attaching, so
            // a repeated completion attaches only once.
            if (file != null) {
                onFilesAttached(Arrays.asList(file), null);
                pendingFiles.remove(id);
            }
        }

        @Override
        public void onSuccess(Document2 obj) {
            Log.i(TAG, "createVideoFile() onCompleted");
            if (view != null) {
                view.onVideoCreated();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, message);

            if (view != null) {
                view.onVideoCreated();
                view.showError(errorCode, message);
            }
        }
    }

    /** Progress and errors of the screen, shown through the attached view (nothing once detached). */
    public void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    public void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }

    public void showError(String message) {
        if (view != null) {
            view.showError(message);
        }
    }

    /** A callback that ends the progress when the call is done and shows its error when it fails. */
    public <R> app.interactor.Callback<R> createCallback(Class<R> type, final String tag) {
        // type only fixes R, and tag is the log tag. Success ends progress; failure ends progress
        // and shows the error.
        return new app.interactor.Callback<R>() {
            @Override
            public void onSuccess(R result) {
                Log.i(tag, "completed");
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(tag, "errorCode={}, message={}", errorCode, message);
                hideProgress();
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        };
    }
}
