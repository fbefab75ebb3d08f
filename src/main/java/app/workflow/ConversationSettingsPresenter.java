/*
 * Drives a conversation's settings screen: it answers the view's capability questions, runs the
 * member, pin, archive, notification, invite and leave actions, and keeps the member list on
 * screen in step with repository data. The expected call order is constructor, init with the
 * UserBinder, attachView, and later detachView and destroy; attachView starts the load whose
 * results arrive in membersObserver. Until a load callback sets binderLoaded, the capability
 * checks read the UserBinder summary, and after that they read the Board that init created. Member
 * data flows from repository fetches through refreshMemberList into memberList and visibleMembers,
 * and rebuildChatRows merges these with teams, sorts them and hands them to the view. Callbacks
 * check view for null because the view can be detached while a request is still pending.
 */
package app.workflow;



import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import app.account.AccountProvider;
import api.ActionResult;
import core.AppContext;
import app.chat.ChatController;
import app.chat.ChatImpl;
import app.core.InteractorFactory;
import app.core.ObjectCache;
import app.event.BusEvent;
import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.BinderTransactionService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.interactor.UserRelationInteractorImpl;
import app.model2.Activity2;
import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.KeyValueItem;
import app.model2.User;
import app.model2.UserBinder;
import app.res.AppRegistry;
import app.res.FeatureConfig;
import app.res.MepClientInternal;
import app.util2.BinderActionUtil;
import app.util2.BinderUtil;
import app.util2.ParticipantInfo;
import app.util2.WorkflowUtil;
import app.util3.LocalBoardUtils;
import app.workspace.ChangeListener;
import app.workspace.GroupStore;
import app.workspace.MepCoreManager;
import app.workspace.ObjectListener;
import app.workspace.PinManager;
import app.workspace.PresenceManager;
import app.workspace.RelationManager;
import binder.members.MemberActionController;
import binder.members.UsersListener;
import com.belrazo.binder.ui.chat.ChatPresenterImpl;
import com.belrazo.mepsdk.timeline.ChatUtils;
import com.belrazo.util.Log;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import livechat.MepClientDelegate;

/**
 * Acts as the MemberListView contract for a DialogView, and also listens to repository tag and
 * member-data events and to presence updates; the constructor registers those repository
 * callbacks.
 */
public class ConversationSettingsPresenter implements MemberListView, BinderRepository.TagListener, BinderRepository.MembersDataListener, PresenceManager.PresenceListener {

    private static final String TAG = "ConversationSettings";

    /**
     * Handles the per-binder settings requests: hiding, notification level, favorite and archive
     * controls.
     */
    private final BinderTransactionService binderSettingsApi;
    /**
     * Created in init and reset and nulled in destroy, so the invite and connection methods return
     * early when it is null.
     */
    private UserRelationInteractorImpl messagingApi;
    /**
     * Only set for relation binders in init; destroy unsubscribes binderInfoListener from it when
     * it is non-null.
     */
    private BinderInfo currentBinderInfo;
    /**
     * Loader keyed by board id whose item count seeds memberCount; it is reset and nulled in
     * destroy.
     */
    private PinManager teamLoader;
    private ChatController chatController;
    private DialogView view;
    /**
     * The UserBinder passed to init; most methods dereference it, so init must run before them.
     */
    private UserBinder binder;
    /**
     * Created in init holding only the board id; capability checks read it once binderLoaded is
     * true.
     */
    private Board binderDetail;
    /**
     * Seeded from the teamLoader item count on load success and then moved by binderCountListener:
     * with 3 items, 2 created and 1 deleted, the view shows 4.
     */
    private int memberCount;
    /**
     * Cleared by attachView and set by onBinderUpToDate or onBinderLoadSuccess; it decides whether
     * checks read binderDetail or binder.
     */
    private boolean binderLoaded = false;
    /**
     * Non-bot users from the latest fetch; its size is the total passed to updateMemberView.
     */
    private final List<BoardUser> memberList = new ArrayList<>();
    /**
     * Deleted users that refreshMemberList keeps listing for the binder type, plus hidden deleted
     * users of channel-bound binders.
     */
    private final List<BoardUser> visibleMembers = new ArrayList<>();
    /**
     * Cleared and refilled only while a view is attached; getPresenceMap returns this same map, so
     * callers see later refills.
     */
    private final HashMap<String, ParticipantInfo> roleMap = new HashMap<>();
    /**
     * While true, team entries are listed as their own rows and members that come from a team are
     * left out of the user rows.
     */
    private boolean showTeams = true;
    /**
     * Replaced by subscribeTeams, appended to by onMembersLoaded and shrunk by
     * onMembersRemovedData.
     */
    private List<BoardUser> teams = new ArrayList<>();
    /**
     * Read once in the constructor from the signed-in profile's organization, so it does not
     * follow later profile changes.
     */
    private final boolean isClientUser;
    private final BinderRepository repository;
    private final MemberActionController memberController;
    private final PresenceManager presenceManager;
    private final RelationManager binderInfoManager;
    /**
     * Set in refreshMemberList from the signed-in member's isFromTeam flag; while true,
     * canLeaveConversation returns false.
     */
    private boolean selfRestricted = false;
    private GroupStore binderInfoSubscription;
    /**
     * The last list given to showMembers; onPresentitiesUpdated writes new statuses straight into
     * these objects.
     */
    List<BoardUser> presenceMembers;

    /**
     * Receives the repository's load and member events. Most callbacks only forward to
     * BinderCallbackLogger; the load, board-update, delete and member callbacks refresh state and
     * the view.
     */
    private final BinderRepository.BinderEventListener membersObserver = new BinderRepository.BinderEventListener() {

        @Override
        public void onUpToDate() {
            BinderCallbackLogger.logThumbnailUpdated(this);
        }

        @Override
        public void onFailed(int code, String msg) {
            BinderCallbackLogger.logLoadError(this, code, msg);
        }

        @Override
        public void onMemberChanged(BinderRepository.BinderMember event) {
            BinderCallbackLogger.logUserEnterBinder(this, event);
        }

        @Override
        public void onTyping(BoardUser member, long timestamp) {
            BinderCallbackLogger.logMemberTyping(this, member, timestamp);
        }

        @Override
        public void onErrorReceived(int code, String msg) {
            BinderCallbackLogger.logUpToDateFailed(this, code, msg);
        }

        @Override
        public void onSessionsUpdated() {
            BinderCallbackLogger.logSessionsUpdated(this);
        }

        @Override
        public void onUpdateFailed(int code, String msg) {
            BinderCallbackLogger.logLoadFailed(this, code, msg);
        }

        @Override
        public void onBinderUpToDate() {
            Log.d(TAG, "onBinderUpToDate");
            // Marks the data as loaded before the member reload so that later capability checks
            // read binderDetail.
            binderLoaded = true;
            reloadRepositoryMembers(false);
            // Accepts a pending invitation for the binder as soon as the data is current.
            autoAcceptBinder(binder);
        }

        @Override
        public void onRsvpUpdated() {
            BinderCallbackLogger.logRoutingStatusUpdated(this);
        }

        @Override
        public void onBoardUpdated() {
            Log.d(TAG, "onBinderUpdated");
            // Each refresh below reads the current state, so the only guard needed is an attached
            // view.
            if (view != null) {
                view.updateAbstractView();
                view.updateSortMenu();
                view.updateFilterRow();
                updateSettingsVisibility();
                view.updateNoteButton(binderDetail);
                view.updateDeleteAndLeaveButtons();
            }
        }

        @Override
        public void onStatusChanged(int status) {
            BinderCallbackLogger.logContentEdited(this, status);
        }

        @Override
        public void onThumbnailUpdated() {
            BinderCallbackLogger.logRsvpUpdated(this);
        }

        @Override
        public void onBinderLoadSuccess(boolean upToDate) {
            Log.d(TAG, "onBinderLoadSuccess, upToDate={}", upToDate);
            binderLoaded = true;
            // The tag result arrives asynchronously and may set socialSuspended after the rest of
            // this method has already run; a tag error is ignored.
            repository.fetchTags(new ResultCallback<List<KeyValueItem>>() {
                @Override
                public void onSuccess(List<KeyValueItem> result) {
                    updateSuspendedStatus(result);
                }

                @Override
                public void onError(int code, String msg) {
                }
            });
            // After the count is seeded here, binderCountListener adds or subtracts the sizes of
            // later created and deleted batches.
            teamLoader.addListener(binderCountListener);
            memberCount = teamLoader.getItems().size();
            if (view != null) {
                view.setMemberCount(memberCount);
            }
            // Both load callbacks call this, so the accept request can be sent more than once
            // while the binder status stays 10.
            autoAcceptBinder(binder);
            // The member list and team fetches below are started only when a view is attached.
            if (view != null) {
                view.updateAbstractView();
                view.updateSortMenu();
                view.updateFilterRow();
                view.updateDeleteAndLeaveButtons();
                view.updateDuplicateButton();
                reloadMembers();
                if (showTeams) {
                    subscribeTeams();
                }
                updateSettingsVisibility();
                view.updateNoteButton(binderDetail);
            }
        }

        @Override
        public void onDeleted() {
            // The binder no longer exists, so the screen is closed instead of refreshed.
            Log.d(TAG, "onBinderDeleted");
            if (view != null) {
                view.closeView();
            }
        }

        @Override
        public void onMembersUpdated(List<BoardUser> members) {
            Log.d(TAG, "onBinderMembersUpdated()");
            if (view != null) {
                view.updateAbstractView();
            }
            reloadRepositoryMembers(false);
            updateSettingsVisibility();
        }

        @Override
        public void onMembersDeleted(List<BoardUser> members) {
            Log.d(TAG, "onBinderMembersDeleted()");
            // isLeft is true as soon as any deleted user is enabled. reloadRepositoryMembers uses
            // the same isSignedInUser test to decide whether the current list still holds that user.
            boolean isLeft = false;
            // Checks whether the signed-in user is among the deleted members; if so, the reload
            // closes the screen unless the fresh list still holds that user.
            for (BoardUser m : members) {
                if (m.isSignedInUser()) {
                    isLeft = true;
                    break;
                }
            }
            Log.d(TAG, "isLeft = {}", isLeft);
            reloadRepositoryMembers(isLeft);
        }

        @Override
        public void onMembersCreated(List<BoardUser> members) {
            Log.d(TAG, "onBinderMembersCreated()");
            reloadRepositoryMembers(false);
        }
    };

    /**
     * Follows the conversation list and, for the first item whose board id matches this
     * presenter's binder, updates the archive button and, on update, the flags.
     */
    private final ObjectListener<UserBinder> binderCollectionListener = new ObjectListener<UserBinder>() {
        public void onItemsCreated(Collection<UserBinder> items) {
            for (UserBinder binder : items) {
                // The loop variable shadows the field, so the presenter's binder is reached
                // through the qualified this.
                if (binder.getBoardId().equals(ConversationSettingsPresenter.this.binder.getBoardId())) {
                    if (view != null) {
                        view.showArchiveButton(binder.isArchive());
                    }
                    break;
                }
            }
        }

        public void onItemsUpdated(Collection<UserBinder> items) {
            for (UserBinder binder : items) {
                if (binder.getBoardId().equals(ConversationSettingsPresenter.this.binder.getBoardId())) {
                    if (view != null) {
                        view.showArchiveButton(binder.isArchive());
                        // The chat flag is read from the presenter's binder, while the favorite
                        // flag comes from the updated item.
                        view.setFlags(ChatUtils.isChatEnabled(ConversationSettingsPresenter.this.binder), binder.isFavorite());
                    }
                    break;
                }
            }

        }

        public void onItemsLoaded(Collection<UserBinder> items) {
        }

        // A deleted item runs the same path as a created one, so the archive button follows the
        // deleted item's isArchive value.
        public void onItemsDeleted(Collection<UserBinder> items) {
            // an archived chat leaves the chat list: the button turns to Unarchive
            onItemsCreated(items);
        }
    };

    /**
     * Subscribed in init to the relation's BinderInfo when one exists; an update redraws the
     * header and member rows, a removal only rechecks the pending-relation state.
     */
    private final RelationManager.RelationListener binderInfoListener = new RelationManager.RelationListener() {
        @Override
        public void onInfoUpdated(BinderInfo binderInfo) {
            if (view != null) {
                view.updateAbstractView();
                rebuildChatRows();
                updateSettingsVisibility();
            }
        }

        @Override
        public void onInfoRemoved(BinderInfo binderInfo) {
            updateSettingsVisibility();
        }
    };

    /**
     * Handed to MemberActionController; the users are copied into a new ArrayList so that the
     * wildcard list can be passed as a List of BoardUser.
     */
    private final UsersListener memberChangeListener = new UsersListener() {

        @Override
        public void onUsersChanged(List<? extends BoardUser> users) {
            if (view != null) {
                view.showList(new ArrayList<>(users));
            }
        }
    };
    /**
     * Keeps memberCount in step with the teamLoader items; updates do not change the count.
     */
    private ChangeListener<Activity2> binderCountListener = new ChangeListener<Activity2>() {
        public void onItemsCreated(Collection<Activity2> items) {
            memberCount += items.size();
            if (view != null) {
                view.setMemberCount(memberCount);
            }
        }

        public void onItemsUpdated(Collection<Activity2> items) {
        }

        public void onItemsDeleted(Collection<Activity2> items) {
            memberCount -= items.size();
            if (view != null) {
                view.setMemberCount(memberCount);
            }
        }
    };
    /**
     * Set from the suspended tag; it blocks invites in canInvite and can enable the
     * pending-relation state in updateSettingsVisibility.
     */
    private boolean socialSuspended;

    /**
     * Sets up the repository and managers only; binder stays null until init is called.
     */
    public ConversationSettingsPresenter() {
        isClientUser = MyProfileInteractorImpl.getInstance().getOrganization().isVerified();
        binderSettingsApi = new UserBinderInteractorImpl();
        repository = new BinderController();
        // The membersObserver and this presenter receive the repository callbacks from the moment
        // of construction.
        repository.registerCallbacks(membersObserver, this);
        memberController = new MemberActionController(repository, memberChangeListener);
        presenceManager = MepCoreManager.getInstance().getPresenceManager();
        binderInfoManager = MepCoreManager.getInstance().getRelationManager();
    }

    /**
     * Client users never see the pending relation state. Before loading, the UserBinder answers
     * the type questions; afterwards the loaded Board answers them, using slightly different
     * predicates.
     */
    @Override
    public boolean canShowRelationPending() {
        if (binderLoaded) {
            return !isClientUser
                    && (binderDetail.isRelation()
                    || binderDetail.isInbox()
                    || BinderUtil.isVisibleToCurrentUser(binderDetail)
                    || binderDetail.isTypeOne());
        } else {
            return !isClientUser
                    && (binder.isRelation()
                    || binder.isInbox()
                    || BinderUtil.isVisibleMeet(binder)
                    || binder.isBoardType100());
        }
    }

    /**
     * Three gates in order: the feature switch, the group's client notification setting, then the
     * binder type; a null binder gives false.
     */
    @Override
    public boolean showClientNotificationSettings() {
        boolean isDisabled = FeatureConfig.isNotificationSettingsDisabled();
        if (isDisabled) {
            Log.d(TAG, "showClientNotificationSettings: disabled in feature config");
            return false;
        }
        boolean allowed = MepCoreManager.getInstance().getGroupManager().getSettings().isClientNotificationAllowed();
        if (!allowed) {
            Log.d(TAG, "showClientNotificationSettings: client notification settings is unchecked");
            return false;
        }

        return binder != null && (binder.isConversation()
                || binder.isInbox()
                || binder.isRelation()
                || binder.isRegularBoard()
                || binder.isBoardType100());
    }

    @Override
    public boolean isClientUser() {
        return isClientUser;
    }

    /**
     * Client users need the group setting plus a conversation, relation, regular or type-100
     * binder; for all other users the answer is only whether the account may use the cloud.
     */
    @Override
    public boolean showEmail() {
        if (isClientUser) {
            boolean allowed = MepCoreManager.getInstance().getGroupManager().getSettings().isConversationEmailForClientEnabled();
            if (!allowed) {
                Log.d(TAG, "showEmail: conversation email address for client users is unchecked");
                return false;
            }

            return binder != null
                    && (binder.isConversation()
                    || binder.isRelation()
                    || binder.isRegularBoard()
                    || binder.isBoardType100());
        }
        return MepCoreManager.getInstance().getAclManager().canUseCloud();
    }

    @Override
    public boolean isInviteAllowed() {
        return BinderUtil.isSpecialMeet(binder);
    }

    /**
     * All seven conditions must hold; binder must be non-null, while a null binderDetail only
     * makes the inbox test false.
     */
    @Override
    public boolean canShowBots() {
        boolean isMeetEnabled = MepClientInternal.isMeetFeatureEnabled();
        boolean isAllowed = MepCoreManager.getInstance().getAclManager().isCallAvailable();
        boolean isInbox = (binderDetail != null && binderDetail.isInbox());
        return !isClientUser
                && BinderUtil.isPlainConversation(binderDetail)
                && !binder.isInactive()
                && isMeetEnabled
                && isAllowed
                && !isInbox
                && !binder.isBoardType100();
    }

    /**
     * Returns false until loaded, then checks the meet setting, the board type and the feature ACL
     * in turn; the owner may extend it even as a client user.
     */
    @Override
    public boolean isAddMemberExtended() {
        if (!binderLoaded) {
            return false;
        }
        boolean isMeetAllowed = MepCoreManager.getInstance().getGroupManager().getSettings().isMeetAllowed();
        if (!isMeetAllowed) {
            return false;
        }
        if (!binderDetail.isTypeOne() && !BinderUtil.isPlainConversation(binderDetail)) {
            return false;
        }
        boolean isFeatureDisabled = !MepCoreManager.getInstance().getAclManager().isFeatureEnabled();
        if (isFeatureDisabled) {
            return false;
        }
        return binderDetail.getOwner().isSignedInUser()
                || !isClientUser;
    }

    @Override
    public boolean canDuplicate() {
        return !BinderUtil.hasMeetChannel(binder) && !binder.isBoardType100();
    }

    /**
     * An unavailable launcher hides media first; after that the loaded Board is used when present,
     * and with neither Board nor binder, media is shown.
     */
    @Override
    public boolean canShowMedia() {
        if (chatController != null && chatController.getLauncher() != null && !chatController.getLauncher().isAvailable()) {
            return false;
        }
        if (binderDetail != null) {
            return !BinderUtil.isHiddenConversation(binderDetail);
        }
        return binder == null || !BinderUtil.isHiddenMeet(binder);
    }

    @Override
    public boolean isChannelBound() {
        if (binderLoaded) {
            return BinderUtil.isChannelBound(binderDetail);
        } else {
            return BinderUtil.hasMeetChannel(binder);
        }
    }

    /**
     * Falls back to the UserBinder owner flag both before loading and when the loaded Board has no
     * owner.
     */
    @Override
    public boolean isOwnerOnly() {
        if (binderLoaded) {
            BoardUser owner = binderDetail.getOwner();
            if (owner != null) {
                return owner.isMyself();
            }
        }
        return binder.isOwner();
    }

    /**
     * True only when the signed-in user's status is 0; unlike isOwnerOnly, a loaded Board without
     * a self user gives false rather than falling back.
     */
    private boolean isCreatorOnly() {
        if (binderLoaded) {
            BoardUser self = binderDetail.getSelfBoardUser();
            return self != null && self.getStatus() == 0;
        }

        return binder.getStatus() == 0;
    }

    @Override
    public boolean canShowAdmin() {
        return chatController != null && chatController.canAccess(binder);
    }

    /**
     * The feature switch, client role, restricted-by-team flag and owner role each block leaving
     * before the conversation type is checked; the system-conversation test is skipped when
     * binderDetail is null.
     */
    @Override
    public boolean canLeaveConversation() {
        final boolean featureEnabled = FeatureConfig.isLiveChatEnabled();
        if (!featureEnabled
                || isClientUser
                || selfRestricted
                || isOwnerOnly()) {
            return false;
        }
        return !BinderUtil.isHiddenConversation(binderDetail) && (binderDetail == null || !BinderUtil.isSystemConversation(binderDetail));
    }

    @Override
    public boolean isLoaded() {
        return binderLoaded;
    }

    /**
     * Only the owner may delete, and never for conversation or relation binders.
     */
    @Override
    public boolean canDeleteConversation() {
        return isOwnerOnly()
                && !binder.isConversation()
                && !binder.isRelation();
    }

    @Override
    public boolean isConversation() {
        if (binderLoaded) {
            return binderDetail.isConversation();
        }
        return binder.isConversation();
    }

    @Override
    public void onTagsChanged(List<KeyValueItem> tags) {
        updateSuspendedStatus(tags);
    }

    /**
     * Must run once before attachView: EventBus rejects a second registration of the same
     * subscriber, and binder, binderDetail, chatController and teamLoader are all set here. For
     * relation binders it also subscribes to the binder info and the group store.
     */
    @Override
    public void init(UserBinder userBinder) {
        binder = userBinder;
        showTeams = true;
        if (userBinder.isRelation()) {
            BinderInfo binderInfo = binderInfoManager.findRelationOf(binder);
            currentBinderInfo = binderInfo;
            if (binderInfo != null) {
                binderInfoManager.subscribe(binderInfo, binderInfoListener);
            }
            binderInfoSubscription = MepCoreManager.getInstance().getGroupStore();
            // Only creation events act here. A current info with status 0 is looked up again; when
            // no info was found in init, none is looked up later.
            binderInfoSubscription.addGroupListener(new ObjectListener<BinderInfo>() {
                @Override
                public void onItemsCreated(Collection<BinderInfo> items) {
                    if (currentBinderInfo != null && currentBinderInfo.getStatus() == 0) {
                        currentBinderInfo = binderInfoManager.findRelationOf(binder);
                    }
                    if (view != null) {
                        view.updateAbstractView();
                    }
                }

                @Override
                public void onItemsUpdated(Collection<BinderInfo> items) {
                }

                @Override
                public void onItemsLoaded(Collection<BinderInfo> items) {
                }

                @Override
                public void onItemsDeleted(Collection<BinderInfo> items) {
                }
            });
        }
        binderDetail = new Board();
        binderDetail.setBoardId(binder.getBoardId());
        messagingApi = new UserRelationInteractorImpl();
        messagingApi.init(AppContext.get(), null);
        // Reuse a cached chat controller for this binder if one exists
        chatController = (ChatController) ObjectCache.getInstance().get(binder.getBoardId(), "ChatController");
        if (chatController == null) {
            chatController = new ChatController(new ChatImpl(binder), false);
            // A cached controller is used as found; these handlers are set only on a new one. The
            // error handler notifies the delegate only when a current user is given, and both
            // handlers return fixed values.
            chatController.setConnectionErrorHandler((action, current) -> handleConnectionError(action, current));
            chatController.setEnabledChecker(() -> alwaysTrue());
        }
        teamLoader = new PinManager(AppContext.get(), binder.getBoardId());
        // Registers onSubscribeEvent for bus events; destroy unregisters it.
        EventBus.getDefault().register(this);
        MepCoreManager.getInstance().getConversationManager().addListener(binderCollectionListener);
    }

    /**
     * Each attach starts a fresh load: binderLoaded is cleared and the progress shown until
     * rebuildChatRows or an action hides it.
     */
    @Override
    public void attachView(DialogView view) {
        this.view = view;
        view.showProgress();
        binderLoaded = false;
        BinderUtil.openMeetIfRequired(binder);
        // The load result arrives through membersObserver, which fills in the loaded state and the
        // member list.
        repository.loadBinderDetails(binder, null);
        if (showTeams) {
            repository.registerDataListener(this);
        }
        if (presenceManager != null) {
            presenceManager.addListener(this);
        }
    }

    /**
     * Copies each presence status onto the matching user in presenceMembers. For example, an entry
     * for user u1 with status 2 sets status 2 on the first member with id u1; entries with no
     * match are skipped. The view is notified with null even when there are no members.
     */
    @Override
    public void onPresentitiesUpdated(Collection<PresenceInteractor.PresenceData> status) {
        if (presenceMembers != null && presenceMembers.size() > 0) {
            for (PresenceInteractor.PresenceData presenceData : status) {
                for (User member : presenceMembers) {
                    // Presence user ids are matched against member user ids. Only the first
                    // matching member of each entry is updated.
                    if (presenceData.userId.equals(member.getUserId())) {
                        member.setStatus(presenceData.status);
                        break;
                    }
                }
            }
        }
        if (view != null) {
            view.notifyMembersChanged(null);
        }
    }

    /**
     * Only binders with a meet channel can be reconnected. Failure shows a dialog whose confirm
     * button runs this method again with the same anchor and email.
     */
    @Override
    public void sendConnectionRequest(View anchor, String email) {
        if (messagingApi == null || !BinderUtil.hasMeetChannel(binder)) {
            return;
        }
        messagingApi.reactivateSocialConnection(binder.getBoardId(), binder.getSocialType(), email, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.showUserBinder(binder, true);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (view != null) {
                    view.showUserBinder(binder, false);
                    view.showConfirmDialog(code, (dialog, which) -> sendConnectionRequest(anchor, email));
                }
            }
        });
    }

    @Override
    public int getMemberListSize() {
        return memberList.size();
    }

    /**
     * Keeps the list so that later presence pushes can update it, then asks for the current
     * presence; a failed query is only logged.
     */
    @Override
    public void showMembers(List<BoardUser> members) {
        presenceMembers = members;
        presenceManager.queryPresence(members, new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.notifyMembersChanged(members);
                }
            }

            @Override
            public void onError(int code, String msg) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", code, msg);
            }
        });
    }

    /**
     * Progress is hidden on both outcomes, and the view is closed only on success.
     */
    @Override
    public void leaveConversation() {
        if (view != null) {
            view.showProgress();
        }
        repository.leaveBinder(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "leave conversation[binder={}] successfully.", binder.getBoardId());
                if (view != null) {
                    view.hideProgress();
                    view.closeView();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Log.d(TAG, "leave conversation[binder={}] failed, error={}, msg={}.", binder.getBoardId(), code, msg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * The confirm dialog shown on failure retries the same removal.
     */
    @Override
    public void deleteMember(BoardUser member) {
        if (view != null) {
            view.showProgress();
        }
        repository.removeBinder(member, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showConfirmDialog(code, (dialog, which) -> deleteMember(member));
                }
            }
        });
    }

    /**
     * Removes every listener and subscription made by the constructor, init and attachView, then
     * releases the repository and member controller; the view reference is cleared separately by
     * detachView.
     */
    @Override
    public void destroy() {
        MepCoreManager.getInstance().getConversationManager().removeListener(binderCollectionListener);
        EventBus.getDefault().unregister(this);
        memberController.release();
        repository.release();
        if (currentBinderInfo != null) {
            binderInfoManager.unsubscribe(currentBinderInfo, binderInfoListener);
        }

        if (messagingApi != null) {
            messagingApi.reset();
            messagingApi = null;
        }
        if (teamLoader != null) {
            teamLoader.reset();
            teamLoader = null;
        }
        if (presenceManager != null) {
            presenceManager.removeListener(this);
        }
        chatController = null;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public String getEmailAddress() {
        return binderDetail.getEmailAddress();
    }

    /**
     * Success sets the view count to 100; error code 2407241 sets 110, and any other error only
     * hides progress.
     */
    @Override
    public void selectMember(BoardUser member) {
        if (view != null) {
            view.showProgress();
        }
        memberController.setMemberSelected(member, true, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (view != null) {
                    view.hideProgress();
                    view.setCount(100);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (view != null) {
                    view.hideProgress();
                    if (code == 2407241) {
                        view.setCount(110);
                    }
                }
            }
        });
    }

    /**
     * Social type 0 confirms the relation through the relation manager's current lookup, unless
     * the feature is on or the binder info lacks a display name, in which case the view handles
     * the anchor itself. Other social types invite the binder's default relation by name, email
     * and phone, and a missing relation reports failure without a retry dialog.
     */
    @Override
    public void sendInvitation(View anchor) {
        if (messagingApi == null || binder == null) {
            return;
        }
        if (binder.getSocialType() == 0) {
            if (ChatPresenterImpl.isFeatureEnabled() || currentBinderInfo == null || TextUtils.isEmpty(currentBinderInfo.getDisplayName())) {
                if (view != null) {
                    view.attachView(anchor);
                }
            } else {
                messagingApi.confirmRelation(
                        MepCoreManager.getInstance().getRelationManager().findRelationOf(binder),
                        true, new ResultCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                if (view != null) {
                                    view.showUserBinder(binder, true);
                                }
                            }

                            @Override
                            public void onError(int code, String msg) {
                                if (view != null) {
                                    view.showUserBinder(binder, false);
                                    view.showConfirmDialog(code, (dialog, which) -> sendInvitation(anchor));
                                }
                            }
                        });
            }
        } else {
            BoardUser relation = RelationManager.findDefaultRelationOf(binder);
            if (relation == null) {
                if (view != null) {
                    view.showUserBinder(binder, false);
                }
                return;
            }

            messagingApi.inviteSocialUser(
                    relation.getDisplayName(),
                    relation.getEmail(),
                    relation.getPhone(),
                    binder.getSocialType(), new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            if (view != null) {
                                view.showUserBinder(binder, true);
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                            if (view != null) {
                                view.showUserBinder(binder, false);
                                view.showConfirmDialog(code, (dialog, which) -> sendInvitation(anchor));
                            }
                        }
                    });
        }
    }

    @Override
    public void setArchived(boolean archived) {
        // Success leaves the view unchanged; only an error is reported.
        binderSettingsApi.setHidden(binder, archived, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {

            }

            @Override
            public void onError(int code, String msg) {
                if (view != null) {
                    view.showPhoneError(code, msg);
                }
            }
        });
    }

    @Override
    public int getNotificationLevel() {
        return binder.getPushNotificationLevel();
    }

    @Override
    public void setNotificationLevel(int level) {
        // A request for the level the binder already has does nothing, so no progress is shown for
        // it.
        if (getNotificationLevel() == level) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        binderSettingsApi.updateNotificationLevel(binder, level, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "update notification level[binder={}, level={}] successfully.", binder.getBoardId(), level);
                if (view != null) {
                    view.updateSortMenu();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Log.d(TAG, "update notification level[binder={}, level={}] failed, error={}, msg={}", binder.getBoardId(), level, code, msg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void setPinned(boolean pinned) {
        if (view != null) {
            view.showProgress();
        }
        // Success and error both redraw the flags from binder, so after an error the view shows
        // whatever binder still reports. Retry resends the same value.
        binderSettingsApi.setFavorite(binder, pinned, new ResultCallback<Void>() {

            // The dialog and button arguments are ignored; the retry resends the same pinned
            // value.
            private void retry(boolean pinned, DialogInterface dialog, int which) {
                setPinned(pinned);
            }

            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.setFlags(ChatUtils.isChatEnabled(binder), binder.isFavorite());
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (view != null) {
                    view.hideProgress();
                    view.setFlags(ChatUtils.isChatEnabled(binder), binder.isFavorite());
                    view.showConfirmDialog(code, (dialog, which) -> retry(pinned, dialog, which));
                }
            }
        });
    }

    /**
     * The ACL feature check comes first. The remaining checks run in the same order on either the
     * loaded Board or the UserBinder, so an unloaded binder may give a different answer from a
     * loaded one.
     */
    @Override
    public boolean canInvite() {
        boolean featureEnabled = MepCoreManager.getInstance().getAclManager().isFeatureEnabled();
        if (!featureEnabled) {
            return false;
        }
        if (binderLoaded) {
            if (BinderUtil.isHiddenConversation(binderDetail)) {
                return false;
            }
            if (BinderUtil.isOnlineChannel(binderDetail) || socialSuspended) {
                return false;
            }
            // isConversation follows binderLoaded too, so both checks in this branch read the
            // loaded Board.
            if (isConversation() && !BinderUtil.isVisibleToCurrentUser(binderDetail)) {
                return false;
            }
            if (!isCreatorOnly()) {
                return false;
            }
            if (isClientUser && !binderDetail.getOwner().isSignedInUser()) {
                return false;
            }
            return !binderDetail.isRelation() || !isClientUser;
        }

        if (BinderUtil.isHiddenMeet(binder)) {
            return false;
        }
        if (BinderUtil.isOnlineMeet(binder) || socialSuspended) {
            return false;
        }
        if (isConversation() && !BinderUtil.isVisibleMeet(binder)) {
            return false;
        }
        if (!isCreatorOnly()) {
            return false;
        }
        if (isClientUser && !binder.isOwner()) {
            return false;
        }
        return !binder.isRelation() || !isClientUser;
    }

    /**
     * Hiding the screen does nothing; showing it rebuilds the rows and refreshes the header, menu
     * and buttons.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            rebuildChatRows();
            if (view != null) {
                view.updateAbstractView();
                view.updateSortMenu();
                view.updateDeleteAndLeaveButtons();
                view.updateDuplicateButton();
            }
        }
    }

    @Override
    public Board getBinderData() {
        // Returns the repository's Board profile rather than binderDetail.
        return repository == null ? null : repository.getProfile();
    }

    @Override
    public String getTitle() {
        if (binderLoaded) {
            return BinderUtil.getBoardTitle(binderDetail);
        }
        return BinderUtil.getBinderTitle(binder);
    }

    /**
     * A local board is deleted locally with no progress shown; any other board is left through the
     * repository, the same request leaveConversation makes.
     */
    @Override
    public void deleteBinder() {
        if (binderDetail != null && binderDetail.isLocal()) {
            LocalBoardUtils.deleteLocalBoard(binderDetail.getId(), new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "deleteLocalBoard: ");
                    if (view != null) {
                        view.closeView();
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    Log.e(TAG, "deleteLocalBoard: errorCode={}, message={}", code, msg);
                }
            });
        } else {
            if (view != null) {
                view.showProgress();
            }
            repository.leaveBinder(new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "deleteBinder: ");
                    if (view != null) {
                        view.hideProgress();
                        view.closeView();
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    Log.e(TAG, "deleteBinder: errorCode={}, message={}", code, msg);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Success sets the view count to 200; an error only hides progress.
     */
    @Override
    public void removeMemberFromChat(BoardUser user) {
        if (view != null) {
            view.showProgress();
        }
        memberController.removeMember(user, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.setCount(200);
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * A null user is ignored. After removal, a plain visible binder asks for the settings map, and
     * a true owner-delegate flag makes the view show the not-found state.
     */
    @Override
    public void removeMember(BoardUser user) {
        if (user == null) {
            return;
        }
        repository.leaveBinder(user, new ResultCallback<Void>() {

            private void retry(BoardUser user, DialogInterface dialog, int which) {
                removeMember(user);
            }

            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "removeMember: completed");

                if (BinderUtil.isPlainVisible(binderDetail)) {
                    repository.fetchSettings(new ResultCallback<Map<String, Object>>() {
                        @Override
                        public void onSuccess(Map<String, Object> data) {
                            if (data.containsKey("has_board_owner_delegate")) {
                                // The map must hold a Boolean under this key, because the value is
                                // unboxed directly.
                                boolean value = (boolean) data.get("has_board_owner_delegate");
                                Log.i(TAG, "fetchOwnerCap: value={}", value);
                                if (view != null && value) {
                                    view.showNotFound();
                                }
                            }
                        }

                        @Override
                        public void onError(int code, String msg) {
                        }
                    });
                }
            }

            @Override
            public void onError(int code, String msg) {
                Log.e(TAG, "removeMember: errorCode={}, message={}", code, msg);
                if (view != null) {
                    view.showConfirmDialog(code, (dialog, which) -> retry(user, dialog, which));
                }
            }
        });
    }

    /**
     * With both the workspace id and invite code present the link is copied at once; otherwise
     * each missing value is fetched and the shared callback copies only when both read as
     * non-empty. Fetch errors are ignored.
     */
    @Override
    public void fetchWebSocketUrl() {
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (view == null) {
                    return;
                }
                if (!TextUtils.isEmpty(binderDetail.getWorkspaceId()) && !TextUtils.isEmpty(binderDetail.getInviteCode())) {
                    view.copyLink(buildWebSocketUrl(binderDetail));
                }
            }

            @Override
            public void onError(int code, String msg) {
            }
        };
        boolean hasWorkspaceId = !TextUtils.isEmpty(binderDetail.getWorkspaceId());
        boolean hasInviteCode = !TextUtils.isEmpty(binderDetail.getInviteCode());
        if (hasWorkspaceId && hasInviteCode) {
            if (view != null) {
                view.copyLink(buildWebSocketUrl(binderDetail));
            }
        } else {
            if (!hasWorkspaceId) {
                repository.fetchWorkspaceId(null, callback);
            }
            if (!hasInviteCode) {
                repository.fetchInviteCode(callback);
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Only events of type 221 reload the member list, and they never close the screen.
        if (event.getType() == 221) {
            reloadRepositoryMembers(false);
        }
    }

    /**
     * Sends the three flags for this binder id alone; the showTeams argument goes only into the
     * request and leaves the field unchanged. A failure offers a retry with the same flags.
     */
    @Override
    public void setControls(boolean showEmail, boolean showPath, boolean showTeams) {
        List<String> ids = new ArrayList<>();
        ids.add(binder.getId());
        if (binderSettingsApi != null) {
            binderSettingsApi.archiveBinders(ids, showEmail, showPath, showTeams, new ResultCallback<List<String>>() {

                private void retry(boolean showEmail, boolean showPath, boolean showTeams, DialogInterface dialog, int which) {
                    setControls(showEmail, showPath, showTeams);
                }

                @Override
                public void onSuccess(List<String> result) {
                    if (view != null) {
                        view.showArchiveToggled();
                    }
                }

                @Override
                public void onError(int code, String msg) {
                    if (view != null) {
                        view.showConfirmDialog(code, (dialog, which) -> retry(showEmail, showPath, showTeams, dialog, which));
                    }
                }
            });
        }
    }

    @Override
    public void onTagRemoved(List<KeyValueItem> tags) {
        updateSuspendedStatus(tags);
    }

    @Override
    public void onTagAdded(List<KeyValueItem> tags) {
        updateSuspendedStatus(tags);
    }

    /**
     * Appended without a duplicate check, so a member loaded twice appears twice.
     */
    @Override
    public void onMembersLoaded(List<BoardUser> members) {
        teams.addAll(members);
        rebuildChatRows();
    }

    @Override
    public void onMembersRemovedData(List<BoardUser> members) {
        // Removal relies on BoardUser equality.
        teams.removeAll(members);
        rebuildChatRows();
    }

    @Override
    public void onMembersChanged(List<BoardUser> members) {
        rebuildChatRows();
    }

    @Override
    public Map<String, ParticipantInfo> getPresenceMap() {
        return roleMap;
    }

    /**
     * Returns a new list of the members followed by the teams when shown; visibleMembers are not
     * included.
     */
    @Override
    public List<BoardUser> getMembers() {
        List<BoardUser> items = new ArrayList<>();
        items.addAll(memberList);
        if (showTeams) {
            items.addAll(teams);
        }
        return items;
    }

    /**
     * Returning false reports the error as not handled by this class.
     */
    private static boolean handleConnectionError(ActionResult action, User current) {
        if (current != null) {
            MepClientDelegate mepDelegate = (MepClientDelegate) AppRegistry.getDelegate();
            mepDelegate.notifyConnectionError();
        }
        return false;
    }

    private static boolean alwaysTrue() {
        return true;
    }

    /**
     * Success refreshes the header and hides progress; failure only hides progress.
     */
    @Override
    public void renameConversation(String name) {
        if (view != null) {
            view.showProgress();
        }
        Log.d(TAG, "renameConversation(), name: {}", name);
        repository.renameBinder(name, new ResultCallback<Void>() {
            public void onSuccess(Void result) {
                Log.d(TAG, "rename conversation[binder={}, name={}] successfully.", binder.getBoardId(), name);
                if (view != null) {
                    view.updateAbstractView();
                    view.hideProgress();
                }
            }

            public void onError(int code, String msg) {
                Log.d(TAG, "rename conversation[binder={}, name={}] failed, error={}, msg={}.", binder.getBoardId(), name, code, msg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Splits the sorted items into left members (access type 300 or hidden) and the rest, and
     * removes the left ones from the list it is given. A left member is counted when it is not
     * deleted, or when it is hidden on a binder with a meet channel. An empty or null list returns
     * before the view is updated.
     */
    private void separateLeftMembers(List<BoardUser> members, int total) {
        if (members == null || members.isEmpty()) {
            return;
        }

        List<BoardUser> leftMembers = new ArrayList<>();
        int count = 0;

        for (BoardUser member : members) {
            if (member.isAccessTypeThreeHundred() || member.isHidden()) {
                leftMembers.add(member);
                boolean memberVisible = !member.isBoardUserDeleted() || (member.isHidden() && BinderUtil.hasMeetChannel(binder));
                if (memberVisible) {
                    count++;
                }
            }
        }

        members.removeAll(leftMembers);
        if (view != null) {
            // The second count is total minus the left count. With total 5 and one counted left
            // member, this gives updateMemberView(left, 1, rest, 4).
            view.updateMemberView(leftMembers, count, members, total - count);
        }
    }

    /**
     * Fetches recent members and runs them through refreshMemberList; an error leaves the list as
     * it was.
     */
    private void reloadMembers() {
        repository.fetchRecentBinders(new ResultCallback<List<BoardUser>>() {
            public void onSuccess(List<BoardUser> members) {
                refreshMemberList(members);
            }

            public void onError(int code, String msg) {
            }
        });
    }

    /**
     * Orders left rows first, then online rows before offline ones. Between two online rows, an
     * owner or admin sorts after a plain member, and names break the remaining ties
     * case-insensitively. For example, online admin Amy comes after online plain Zoe, while two
     * offline plain rows Bob and amy sort as amy, Bob.
     */
    private static int compareChatRows(ChatRow r1, ChatRow r2) {
        if (r1.isLeft() && !r2.isLeft()) {
            return -1;
        } else if (!r1.isLeft() && r2.isLeft()) {
            return 1;
        }

        if (r1.isOnline() && !r2.isOnline()) {
            return -1;
        } else if (!r1.isOnline() && r2.isOnline()) {
            return 1;
        }

        if (r1.isOnline() && r2.isOnline()) {
            boolean owner1 = r1.isOwner() || r1.isAdmin();
            boolean owner2 = r2.isOwner() || r2.isAdmin();
            if (owner1 && !owner2) {
                return 1;
            } else if (!owner1 && owner2) {
                return -1;
            }
        }

        return r1.getName().compareToIgnoreCase(r2.getName());
    }

    static final Comparator<ChatRow> memberComparator = (r1, r2) -> compareChatRows(r1, r2);

    /**
     * Moves members whose display name appears in the latest workflow's member names into their
     * own group and counts the ones not deleted. The scan stops once as many members as names were
     * found: names {A, B} over members A, C, B, D gives A and B, and stops at D. With no names it
     * stops at once and passes an empty group.
     */
    private void filterTeamMembers(List<BoardUser> members, int total) {
        if (members == null || members.isEmpty()) {
            return;
        }

        Set<String> memberList = WorkflowUtil.getMemberNames(binderDetail.getLatestWorkflow());
        List<BoardUser> teamMembers = new ArrayList<>();
        int count = 0;
        for (BoardUser member : members) {
            if (teamMembers.size() == memberList.size()) {
                break;
            }
            for (String name : memberList) {
                if (name.equals(member.getDisplayName())) {
                    teamMembers.add(member);
                    if (!member.isBoardUserDeleted()) {
                        count++;
                    }
                }
            }
        }
        members.removeAll(teamMembers);
        if (view != null) {
            view.updateMemberView(teamMembers, count, members, total - count);
        }
    }

    /**
     * Only the first tag with the suspended key is used: value 1 sets the flag, any other value
     * clears it. When no tag has the key, the flag keeps its old value and nothing is redrawn.
     */
    private void updateSuspendedStatus(List<KeyValueItem> tags) {
        if (tags == null) {
            return;
        }
        for (KeyValueItem item : tags) {
            if (item.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                socialSuspended = "1".equals(item.getValue());
                if (view != null) {
                    view.setCheckable(socialSuspended);
                }
                rebuildChatRows();
                updateSettingsVisibility();
                return;
            }
        }
    }

    /**
     * Clears teams at once, so the list shows no teams until the fetch returns; on success only
     * group-type members are kept, and an error leaves teams empty.
     */
    private void subscribeTeams() {
        teams.clear();
        repository.fetchBinderMembers(new ResultCallback<List<BoardUser>>() {
            public void onSuccess(List<BoardUser> members) {
                Log.d(TAG, "subscribeTeams teams = {}", members);
                // the team rows: the board's team entries among its members
                teams = new ArrayList<>();
                for (BoardUser member : members) {
                    if (member.isGroupType()) {
                        teams.add(member);
                    }
                }
                rebuildChatRows();
            }

            public void onError(int code, String msg) {
            }
        });
    }

    /**
     * Splits fetched users into bots and members, records whether the signed-in user came from a
     * team, and rebuilds the list of deleted users still to show. A null list clears memberList
     * and shows an empty bots view.
     */
    private void refreshMemberList(List<BoardUser> users) {
        List<BoardUser> danglingList = new ArrayList<>();
        List<BoardUser> onlineMembers = new ArrayList<>();
        if (users != null) {
            for (BoardUser boardUser : users) {
                // A bot goes to showPage (the bots view), except on an inbox, where access type three
                // hundred also sends the user to memberList.
                boolean binderOmit = boardUser.isBot() && (!binderDetail.isInbox() || !boardUser.isAccessTypeThreeHundred());
                if (binderOmit) {
                    onlineMembers.add(boardUser);
                } else {
                    danglingList.add(boardUser);
                }
                // The last signed-in user in the list decides the flag; when none is present, the
                // old value stays.
                if (boardUser.isSignedInUser()) {
                    selfRestricted = boardUser.isFromTeam();
                }
            }
        }
        if (view != null) {
            view.updateBotsView(onlineMembers, onlineMembers.size());
        }

        // memberList is replaced rather than merged, so removed users drop out on every refresh.
        memberList.clear();
        memberList.addAll(danglingList);
        visibleMembers.clear();
        List<BoardUser> deletedList = binderDetail.getDeletedUsersWithCover();
        Iterator<BoardUser> iterator = deletedList.iterator();
        // Keep only the deleted users that should still be listed for this binder type
        while (iterator.hasNext()) {
            BoardUser m = iterator.next();
            // The branches are tested in order and the first type that applies decides, so a
            // relation binder never reaches the owner or inbox tests.
            if (binderDetail.isRelation()) {
                if (m.isHidden()) {
                    continue;
                }
            } else if (m.isAccessTypeThreeHundred()) {
                continue;
            } else if (isConversation()) {
                BoardUser owner = BinderUtil.findOwner(binderDetail);
                // A deleted user is kept only when its display name matches the owner's, so the
                // comparison is by name, not by identity.
                if (m.getDisplayName().equals(owner.getDisplayName())) {
                    continue;
                }
            } else if (binderDetail.isInbox()) {
                if (!isClientUser && m.isHidden()) {
                    continue;
                }
            } else if (binderDetail.isTypeOne() && isTeamMember(m)) {
                continue;
            }
            iterator.remove();
        }
        visibleMembers.addAll(deletedList);

        // Channel-bound binders also list hidden deleted users that the filter above did not keep,
        // without adding one twice.
        if (BinderUtil.isChannelBound(binderDetail)) {
            for (BoardUser deleteUser : binderDetail.getDeletedUsers()) {
                if (!visibleMembers.contains(deleteUser) && deleteUser.isHidden()) {
                    visibleMembers.add(deleteUser);
                }
            }
        }
        rebuildChatRows();

        if (view != null) {
            view.updateAbstractView();
            view.updateDeleteAndLeaveButtons();
            view.updateDuplicateButton();
        }
    }

    /**
     * Builds rows from members, kept deleted users and teams, sorts them with memberComparator and
     * hands the result to the view. The total given to the view is memberList.size() only, so
     * deleted users and teams are not counted in it.
     */
    private void rebuildChatRows() {
        List<ChatRow> rows = new ArrayList<>();
        List<User> memberUsers = new ArrayList<>();

        for (BoardUser user : memberList) {
            if (!showTeams || !user.isFromTeam()) {
                memberUsers.add(user);
                ChatRow row = ChatRow.of(user);
                row.setHighlighted(true);
                rows.add(row);
            }
        }
        for (BoardUser user : visibleMembers) {
            if (!showTeams || !user.isFromTeam()) {
                ChatRow row = ChatRow.of(user);
                row.setHighlighted(true);
                rows.add(row);
            }
        }
        if (showTeams) {
            for (BoardUser user : teams) {
                ChatRow row = ChatRow.of(user);
                row.setHighlighted(true);
                rows.add(row);
            }
        }

        // Rows are built even without a view, but sorting, the presence map and the view update
        // happen only when one is attached.
        if (view != null) {
            Collections.sort(rows, memberComparator);
            List<BoardUser> items = new ArrayList<>();
            for (ChatRow row : rows) {
                row.setHighlighted(false);
                items.add(row.build());
            }
            roleMap.clear();
            Map<String, ParticipantInfo> presenceMap = BinderActionUtil.getAssigneeStatusMap(binderDetail);
            roleMap.putAll(presenceMap);
            // These binder types split out left members and type-100 binders split out workflow
            // team members; any other type shows one list with no second group.
            if (binder.isRelation() || binder.isInbox() || BinderUtil.isVisibleMeet(binder)) {
                separateLeftMembers(items, memberList.size());
            } else if (binder.isBoardType100()) {
                filterTeamMembers(items, memberList.size());
            } else {
                view.updateMemberView(items, memberList.size(), null, 0);
            }
            // Progress is hidden here even when the split methods return early on an empty list
            // without updating the view.
            view.hideProgress();
        }
    }

    /**
     * Applies only to a loaded relation with a view attached. The pending state is on when the
     * board is not local and its channel status is 10 or 20, or when the binder is suspended and
     * still active: status 30 with suspension on an active board gives true, and any local board
     * gives false.
     */
    private void updateSettingsVisibility() {
        if (view == null || binderDetail == null || !binderDetail.isRelation()) {
            return;
        }
        int status = BinderUtil.getChannelStatus(binderDetail);
        boolean enabled = !binderDetail.isLocal()
                && (status == 10
                || status == 20
                || (socialSuspended && !binderDetail.isInactive()));
        view.onUserRelationPending(enabled);
    }

    /**
     * Only a binder with status 10 is accepted; the outcome is only logged, and the view is not
     * refreshed here.
     */
    private void autoAcceptBinder(UserBinder binder) {
        if (binder.getStatus() == 10) {
            Log.d(TAG, "acceptBinder(): auto join to the binder");
            InteractorFactory.getInstance().createTeamInteractor().acceptBinder2(binder, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "acceptBinder: success");
                }

                @Override
                public void onError(int code, String msg) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", code, msg);
                }
            });
        }
    }

    /**
     * False for any board that is not type one, even when the name appears in the workflow.
     */
    private boolean isTeamMember(BoardUser user) {
        if (binderDetail.isTypeOne()) {
            Set<String> members = WorkflowUtil.getMemberNames(binderDetail.getLatestWorkflow());
            for (String name : members) {
                if (user.getDisplayName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetches the current members; with isLeft set, a list that no longer holds the signed-in user
     * closes the screen instead of refreshing it. Fetch errors are ignored.
     */
    private void reloadRepositoryMembers(boolean isLeft) {
        if (repository != null) {
            repository.fetchBindersByStatus(false, new ResultCallback<List<BoardUser>>() {
                @Override
                public void onSuccess(List<BoardUser> users) {
                    // After a removal that may include the current user, close unless still a member
                    if (isLeft) {
                        for (BoardUser boardUser : users) {
                            if (boardUser.isSignedInUser()) {
                                refreshMemberList(users);
                                return;
                            }
                        }
                        Log.i(TAG, "I was deleted or leave from this binder");
                        if (view != null) {
                            view.closeView();
                        }
                    } else {
                        refreshMemberList(users);
                    }
                }

                @Override
                public void onError(int code, String msg) {
                }
            });
        }
    }

    /**
     * Encodes the invite code's UTF-8 bytes as single-line Base64 and then URL-encodes it, so
     * padding characters survive in the query: the code ab becomes YWI= and then YWI%3D. The host
     * and workspace id are inserted as they are.
     */
    private static String buildWebSocketUrl(Board binder) {
        String host = AccountProvider.getInstance().getHost();
        String token = Uri.encode(Base64.encodeToString(binder.getInviteCode().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return String.format("https://%s/ws?id=%s&pwd=%s", host, binder.getWorkspaceId(), token);
    }
}
