/*
 * Drives a chat screen's call and member features for one binder. bindBinder builds a Board from
 * the binder's id, creates the BinderRepository and registers on the default EventBus. Repository
 * callbacks then refresh the view, and onUpToDateChanged loads members, workflow data and presence
 * once the binder is current. Call actions first sync a local board when needed, handing off to
 * LocalBoardSyncCallback, then start a one-to-one call or meet, or load members for the view to
 * choose from. Each view call is null-checked because detachView can clear the view while
 * callbacks are pending; release undoes the subscriptions.
 */
package app.workflow;

import app.workspace.ConversationManager;
import app.workspace.MepCoreManager;
import app.workspace.ObjectListener;
import app.workspace.PresenceManager;
import app.workspace.RelationManager;

import app.interactor.Callback2;

import app.mvp.Presenter;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import app.res.FeatureFlags;

import app.res.FeatureConfig;

import app.core.UserModel;

import app.call3.CallManager;

import meeting.MeetConfig;

import audio.AudioCall;

import app.session.CallSession;
import app.event.ActionItem;
import app.event.BusEvent;

import app.model2.Board;
import app.model2.BaseObject;
import app.model2.BinderInfo;
import app.model2.BoardUser;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;

import app.util2.ActionCallback;
import app.util2.BinderListenerHolder;
import app.util2.BinderUtil;

import app.interactor.Binder2;
import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;
import app.interactor.WorkflowInteractor;

import app.util3.ListFilter;
import app.util3.LocalBoardUtils;

import invite.InviteRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to both binder events and binder state from the repository, but the state listener is
 * only added when the loaded profile passes isTypeOne.
 */
public class ChatPresenter
        implements Presenter<ChatView, UserBinder>, BinderRepository.BinderEventListener, BinderRepository.BinderStateListener {

    /**
     * Package-private so LocalBoardSyncCallback and BinderQueryCallback log under the same tag.
     */
    static final String TAG = "ChatContract.Presenter";

    /**
     * Created in bindBinder only for a non-null binder and set to null in release, so most callers
     * check it before use.
     */
    private BinderRepository memberModel;

    /**
     * Holds only the board id copied from the bound binder; BinderQueryCallback reads its id when
     * posting the resumed action.
     */
    Board binderObject;

    /**
     * The bound binder as passed in; used for the meet options, the meet owner lookup and matching
     * deleted-binder events.
     */
    private UserBinder binderInfo;
    /**
     * Created in onUpToDateChanged for type-one profiles, replaced there after the old one is
     * unsubscribed, and unsubscribed in release.
     */
    private BinderListenerHolder memberWatcher;
    /**
     * The single user whose presence is shown; presenceListener drops updates for any other user
     * id.
     */
    private User presenceUser;
    /**
     * The other party for a direct call. Only release sets it back to null, so a value chosen by
     * an earlier call can carry over.
     */
    private BoardUser peerMember;
    /**
     * Set by startCallForLocalBoard and cleared by deleteLocalBoard as soon as deletion is
     * requested.
     */
    private String localBoardId;
    private boolean localBoardPending; // set once a local board sync has been started

    /**
     * Package-private so both sync callbacks can show errors; null from detachView until the next
     * attachView.
     */
    ChatView view;
    private PresenceManager presenceManager;
    private Binder2 infoLoader;

    /**
     * Read from the group config on every call, so a change applies at the next member load; when
     * true, deactivated users are removed from member lists.
     */
    public boolean isMeetEnabled() {
        return MepCoreManager.getInstance()
                .getGroupManager()
                .getConfig()
                .isMeetEnabled();
    }

    /**
     * When a binder is already bound, attaching a view reloads its details with no callback of its
     * own.
     */
    public void attachView(ChatView view) {
        this.view = view;
        if (memberModel != null && binderInfo != null) {
            memberModel.loadBinderDetails(binderInfo, null);
        }
    }

    /**
     * Returns false whenever presence is off. For a Board, the board must not be local, must have
     * another member or a resolvable relation that is not channel bound, and must have no other
     * member online; the same test runs on the UserBinder when there is no Board. Example: a
     * remote conversation whose one other member is offline passes, and the same member coming
     * online makes it fail.
     */
    public boolean canStartCall() {
        if (!FeatureConfig.isPresenceEnabled()) {
            return false;
        }
        if (binderObject != null) {
            return (!binderObject.isLocal())
                    && (ConversationManager.hasOtherMember(binderObject)
                    || (RelationManager.canResolveRelation(binderObject)
                    && !BinderUtil.isChannelBound(binderObject)))
                    && !hasOtherOnlineMember();
        } else if (binderInfo != null) {
            return (!binderInfo.isLocalBinder())
                    && (ConversationManager.isRelationBoard(binderInfo)
                    || (ConversationManager.isFavoriteEligible(binderInfo)
                    && !BinderUtil.hasMeetChannel(binderInfo)))
                    && !hasOtherOnlineMember();
        } else {
            // With nothing bound the answer is true, as long as presence is enabled.
            return true;
        }
    }

    /**
     * A null binder leaves the repository unset, but this still registers on the EventBus and
     * fetches the presence manager that release relies on.
     */
    public void bindBinder(UserBinder binder) {
        if (binder != null) {
            this.binderInfo = binder;
            this.binderObject = new Board();
            this.binderObject.setBoardId(binder.getBoardId());
            memberModel = createMemberModel();
            memberModel.addBinderListener(this);
        }
        presenceManager = MepCoreManager.getInstance().getPresenceManager();
        // Paired with EventBus.getDefault().unregister(this) in release(), which stops delivery to onSubscribeEvent.
        EventBus.getDefault().register(this);
    }

    /**
     * Package-private and not final, so a subclass in the same package can return a different
     * BinderRepository.
     */
    BinderRepository createMemberModel() {
        return new BinderController();
    }

    /**
     * Clears the peer and the pending-sync flag, cancels the member watcher, then cleans up and
     * drops both interactors before removing the presence listener and leaving the EventBus.
     * presenceManager is only set in bindBinder, so bindBinder must have run first.
     */
    @Override
    public void release() {
        peerMember = null;
        localBoardPending = false;
        if (memberWatcher != null) {
            memberWatcher.unsubscribe();
        }
        if (memberModel != null) {
            memberModel.cleanup();
            memberModel = null;
        }
        if (infoLoader != null) {
            infoLoader.cleanup();
            infoLoader = null;
        }
        presenceManager.removeListener(presenceListener);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Fetches member data, drops deleted entries, removes deactivated users when meet is enabled,
     * then appends the teams list through loadTeamsAndShow so the view can pick whom to call. Used
     * when a call cannot start straight away.
     */
    private void loadMembers() {
        if (memberModel != null) {
            memberModel.fetchUnreadBinders(
                    new ResultCallback<List<BoardUser>>() {
                        @Override
                        public void onCompleted(List<BoardUser> data) {
                            final List<BoardUser> members = ListFilter.excludeDeleted(data);
                            // filterOutInvisibleUsers only ever reports through onCompleted, so
                            // the empty onError here is not reached from it.
                            if (isMeetEnabled()) {
                                filterOutInvisibleUsers(members, new ResultCallback<List<BoardUser>>() {
                                    @Override
                                    public void onError(int i, String s) {

                                    }

                                    @Override
                                    public void onCompleted(List<BoardUser> data) {
                                        loadTeamsAndShow(data);
                                    }
                                });
                            } else {
                                loadTeamsAndShow(members);
                            }

                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "retrieveMembers errorCode={}, message={}",
                                    errorCode, message);
                        }
                    });
        }
    }

    /**
     * Same merge as loadTeamsAndShow, but the result goes to showMembers; reached from
     * loadTeamMembers.
     */
    private void loadTeams(List<BoardUser> members) {
        memberModel.fetchBindersList(
                new ResultCallback<List<BoardUser>>() {
                    @Override
                    public void onCompleted(List<BoardUser> data) {
                        // Members come first and teams after: members [m1, m2] and teams [t1] give
                        // the view [m1, m2, t1].
                        List<BoardUser> list = new ArrayList<>();
                        list.addAll(members);
                        list.addAll(data);
                        if (view != null) {
                            view.showMembers(list);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "retrieveTeams errorCode={}, message={}",
                                errorCode, message);
                    }
                });
    }

    /**
     * Reached only from loadMembers; the merged list goes to showCallMembers together with the
     * board.
     */
    private void loadTeamsAndShow(List<BoardUser> members) {
        memberModel.fetchBindersList(
                new ResultCallback<List<BoardUser>>() {
                    @Override
                    public void onCompleted(List<BoardUser> data) {
                        List<BoardUser> list = new ArrayList<>();
                        list.addAll(members);
                        list.addAll(data);
                        if (view != null) {
                            view.showCallMembers(list, binderObject);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "retrieveTeams errorCode={}, message={}",
                                errorCode, message);
                    }
                });
    }

    /**
     * Does nothing without a recorded local board id. The id is cleared right after the request
     * rather than in the callback, so a second call is a no-op even while deletion is running or
     * if it fails.
     */
    private void deleteLocalBoard() {
        if (!TextUtils.isEmpty(localBoardId)) {
            LocalBoardUtils.deleteLocalBoard(localBoardId, new ResultCallback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.w(TAG, "deleteLocalBoard: errorCode={}, message={}",
                            errorCode, message);
                }

                @Override
                public void onCompleted(Void data) {
                    Log.i(TAG, "deleteLocalBoard: ");
                }
            });
            localBoardId = null;
        }
    }

    /**
     * Starts syncing the local board at most once while localBoardPending stays true, and returns
     * true when it did, telling the caller to stop. The action travels through
     * LocalBoardSyncCallback into the posted ActionItem. Needs binderObject to be non-null.
     */
    private boolean syncLocalBoardIfNeeded(final ActionItem.ActionType action) {
        if (!localBoardPending && binderObject.isLocal()) {
            LocalBoardUtils.syncLocalBoard(binderObject.getId(), new LocalBoardSyncCallback(this, action));
            localBoardPending = true;
            return true;
        }
        return false;
    }

    /**
     * Keys members by user id, dropping those with a null or empty id and keeping the last of any
     * duplicates. It then queries the group store for those ids and removes each member reported
     * deactivated. Example: members a, b and c with b deactivated yield a and c, in HashMap order
     * rather than input order.
     */
    private void filterOutInvisibleUsers(final List<BoardUser> members,
                                         final ResultCallback<List<BoardUser>> callback) {
        final Map<String, BoardUser> membersByName = new HashMap<>();
        for (BoardUser boardUser : members) {
            String userName = boardUser.getUserId();
            if (!TextUtils.isEmpty(userName)) {
                membersByName.put(userName, boardUser);
            }
        }

        List<String> userIds = new ArrayList<>(membersByName.keySet());
        MepCoreManager.getInstance().getGroupStore().queryMembers(userIds, new ResultCallback<List<GroupMember>>() {
            @Override
            public void onError(int errorCode, String message) {
                // On failure the original list is passed on unfiltered, including members without
                // ids, so loading still completes.
                if (callback != null) {
                    callback.onCompleted(members);
                }
            }

            @Override
            public void onCompleted(List<GroupMember> data) {
                for (GroupMember member : data) {
                    if (member.isDeactivated()) {
                        membersByName.remove(member.getUserId());
                    }
                }
                if (callback != null) {
                    callback.onCompleted(new ArrayList<>(membersByName.values()));
                }
            }
        });
    }

    /**
     * Set on the repository only when the profile owner is online; each change just refreshes the
     * member view.
     */
    private BinderRepository.MembersDataListener membersListener =
            new BinderRepository.MembersDataListener() {
                @Override
                public void onAdded(List<BoardUser> members) {
                    if (view != null) {
                        view.refreshMembers();
                    }
                }

                @Override
                public void onUpdated(List<BoardUser> members) {
                    if (view != null) {
                        view.refreshMembers();
                    }
                }

                @Override
                public void onRemoved(List<BoardUser> members) {
                    if (view != null) {
                        view.refreshMembers();
                    }
                }
            };

    /**
     * Given to the BinderListenerHolder that onUpToDateChanged creates for type-one profiles.
     */
    private final ActionCallback dataListener = new ActionCallback() {
        @Override
        public void onItemsChanged(List<? extends BaseObject> objects) {
            if (view != null) {
                view.refreshMembers();
            }
        }
    };

    @Override
    public void onClosed() {
        if (view != null) {
            view.onBinderClosed();
        }
    }

    @Override
    public void onThumbnailUpdated() {
    }

    @Override
    public void onUpToDate() {
        if (view != null) {
            view.refreshMembers();
        }
    }

    @Override
    public void onOwnerChanged() {
    }

    /**
     * When the member change means a call can no longer start, the presenter stops following
     * presence and hides the indicator; the opposite case is handled in onMembersAdded.
     */
    @Override
    public void onMembersUpdated(List<BoardUser> members) {
        if (view != null) {
            view.refreshMembers();
        }
        if (!canStartCall()) {
            presenceManager.removeListener(presenceListener);
            if (view != null) {
                view.setPresenceEnabled(false);
            }
        }
    }

    /**
     * Mirrors the presence setup at the end of onUpToDateChanged. The listener is added only when
     * a presence user is found, while the indicator is enabled either way.
     */
    @Override
    public void onMembersAdded(List<BoardUser> members) {
        if (view != null) {
            view.refreshMembers();
        }
        if (canStartCall()) {
            presenceUser = findPresenceUser(binderObject);
            if (presenceUser != null) {
                presenceManager.addListener(presenceListener);
                queryPresence();
            }
            if (view != null) {
                view.setPresenceEnabled(true);
            }
        }
    }

    @Override
    public void onMembersRemoved(List<BoardUser> members) {
        if (view != null) {
            view.refreshMembers();
        }
    }

    @Override
    public void onMemberChanged(BinderRepository.BinderMember member) {
    }

    @Override
    public void onCleared() {
        if (view != null) {
            view.refreshMembers();
        }
    }

    /**
     * Runs the main load once the repository reports its state. For a type-one profile it replaces
     * the workflow loader and the member watcher, cleaning up the old ones first, and subscribes
     * to state updates. It then deletes any recorded local board, fetches and subscribes to
     * members, loads teams when the owner is online, tells the view the binder has loaded and sets
     * up presence. A null profile skips only the profile-dependent steps.
     */
    @Override
    public void onUpToDateChanged(boolean upToDate) {
        Log.d(TAG, "onBinderLoadSuccess(), upToDate={}", upToDate);
        Board binder = memberModel.getProfile();
        if (binder != null && binder.isTypeOne()) {
            if (infoLoader != null) {
                infoLoader.cleanup();
            }
            // The previous loader was cleaned up above, so only one WorkflowInteractor stays live.
            infoLoader = new WorkflowInteractor();
            infoLoader.load(binder.getLatestWorkflow(), null, null);
            memberModel.addStateListener(this);
            memberModel.subscribeUpdates();
            if (memberWatcher != null) {
                memberWatcher.unsubscribe();
            }
            memberWatcher = new BinderListenerHolder(binder, dataListener);
            memberWatcher.subscribe();
        }
        // A local board recorded by startCallForLocalBoard is deleted here, once the binder has
        // loaded.
        deleteLocalBoard();
        memberModel.fetchMembers(null);
        memberModel.subscribeMembers(new ObjectListener<BoardUser>() {
            @Override
            public void onItemsCreated(Collection<BoardUser> objects) {
                if (view != null) {
                    view.refreshMembers();
                }
            }

            @Override
            public void onItemsLoaded(Collection<BoardUser> objects) {

            }

            @Override
            public void onItemsUpdated(Collection<BoardUser> objects) {
                if (view != null) {
                    view.refreshMembers();
                }

            }

            @Override
            public void onItemsDeleted(Collection<BoardUser> objects) {
                if (view != null) {
                    view.refreshMembers();
                }
            }
        });
        if (binder != null && binder.getOwner() != null && binder.getOwner().isOnline()) {
            memberModel.setMembersDataListener(this.membersListener);
            memberModel.fetchTeams(null);
        }
        if (view != null) {
            view.onBinderLoaded();
            view.refreshMembers();
        }
        // Presence is set up last, after the view has been told the binder loaded.
        if (canStartCall()) {
            presenceUser = findPresenceUser(binderObject);
            if (presenceUser != null) {
                presenceManager.addListener(presenceListener);
                queryPresence();
            }
            if (view != null) {
                view.setPresenceEnabled(true);
            }
        }
    }

    @Override
    public void onRsvpUpdated() {
    }

    @Override
    public void onReady() {
        if (view != null) {
            view.refreshRsvp();
        }
    }

    @Override
    public void onSessionsUpdated() {
    }

    @Override
    public void onTagsUpdated() {
    }

    /**
     * Looks for a member who is online, not disabled and not the meet owner found from binderInfo.
     * Members come from the Board when present, otherwise from the binder's inner board, else an
     * empty list that yields false. Example: owner u1 and member u2 both online gives true; only
     * u1 online gives false.
     */
    private boolean hasOtherOnlineMember() {
        List<BoardUser> members;
        BoardUser ownUser;
        if (binderObject != null) {
            members = binderObject.getUsers();
            ownUser = BinderUtil.findOwnerOfMeet(binderInfo);
        } else if (binderInfo != null) {
            members = binderInfo.getInnerBoard().getUsers();
            ownUser = BinderUtil.findOwnerOfMeet(binderInfo);
        } else {
            members = Collections.emptyList();
            ownUser = null;
        }

        // Without an owner, a new BoardUser supplies the id to compare, so the loop below needs no
        // null check.
        if (ownUser == null)
            ownUser = new BoardUser();

        boolean hasOneUserOnline = false;
        for (BoardUser user : members) {
            if (user.isOnline() && !user.isDisabled()
                    && !(user.getUserId().equals(ownUser.getUserId()))) {
                hasOneUserOnline = true;
                break;
            }
        }
        return hasOneUserOnline;
    }

    /**
     * A failed load deletes the recorded local board, as onUpdateFailed does.
     */
    @Override
    public void onFailed(int errorCode, String message) {
        deleteLocalBoard();
    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onTyping(BoardUser member, long expiresIn) {

    }

    @Override
    public void onErrorReceived(int code, String errMsg) {

    }

    @Override
    public void onUpdateFailed(int errorCode, String message) {
        deleteLocalBoard();
    }

    @Override
    public void onRoutingUpdated() {

    }

    /**
     * Receives presence batches for any users and forwards only the entries whose id matches
     * presenceUser.
     */
    private PresenceManager.PresenceListener presenceListener =
            new PresenceManager.PresenceListener() {
                @Override
                public void onPresenceChanged(Collection<PresenceInteractor.PresenceData> presenceDataList) {
                    for (PresenceInteractor.PresenceData data : presenceDataList) {
                        if (presenceUser != null && data.userId.equals(presenceUser.getUserId())) {
                            Log.d(TAG, "Presence changed, user={}, data={}", presenceUser, data);
                            if (view != null) {
                                view.updatePresence(data);
                            }
                        }
                    }
                }
            };

    /**
     * Picks the conversation's primary member or, for a relation board that is not channel bound,
     * the relation peer. Otherwise it logs a warning and returns null, and callers then add no
     * presence listener.
     */
    private User findPresenceUser(Board binderObject) {
        Log.d(TAG, "findPresenceUser(), binderObject={}", binderObject);
        if (binderObject != null) {
            if (binderObject.isConversation()) {
                return BinderUtil.getPrimaryMember(binderObject);
            }
            if (binderObject.isRelation() && !BinderUtil.isChannelBound(binderObject)) {
                return BinderUtil.getRelationPeer(binderObject);
            }
        }
        Log.w(TAG, "findPresenceUser(), presence user is null");
        return null;
    }


    /**
     * A one-off query for the current presence user; later changes arrive through
     * presenceListener. Does nothing when no presence user is set.
     */
    public void queryPresence() {
        if (presenceUser != null) {
            Log.d(TAG, "queryPresence(), user={}", presenceUser);
            presenceManager.queryPresence(presenceUser, new ResultCallback<PresenceInteractor.PresenceData>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "queryPresence() onError, errorCode={}, msg={}",
                            errorCode, message);
                }

                @Override
                public void onCompleted(PresenceInteractor.PresenceData data) {
                    Log.d(TAG, "queryPresence() onCompleted, presence={}", data);
                    if (view != null) {
                        view.updatePresence(data);
                    }
                }
            });
        }
    }

    /**
     * The given user is adopted only when a call can start; otherwise the previous presence user
     * stays. A null user clears it without adding the listener.
     */
    public void updatePresenceUser(BinderInfo user) {
        if (canStartCall()) {
            presenceUser = user;
            if (presenceUser != null) {
                presenceManager.addListener(presenceListener);
                queryPresence();
            }
        }
    }

    /**
     * Falls back to an empty list after release or when nothing was bound.
     */
    public List<BoardUser> getMembers() {
        return memberModel == null ? Collections.emptyList() : memberModel.getLocalBinders();
    }

    /**
     * Like loadMembers, but fetches through fetchMembers and ends in showMembers instead of the
     * call chooser.
     */
    public void loadTeamMembers() {
        if (memberModel != null) {
            memberModel.fetchMembers(new ResultCallback<List<BoardUser>>() {
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "filterOutPendingUser errorCode={}, message={}", errorCode, message);
                }

                @Override
                public void onCompleted(List<BoardUser> data) {
                    final List<BoardUser> members = ListFilter.excludeDeleted(data);
                    if (isMeetEnabled()) {
                        filterOutInvisibleUsers(members, new ResultCallback<List<BoardUser>>() {
                            @Override
                            public void onError(int i, String s) {

                            }

                            @Override
                            public void onCompleted(List<BoardUser> data) {
                                loadTeams(data);
                            }
                        });
                    } else {
                        loadTeams(members);
                    }
                }
            });
        }
    }

    /**
     * Steps run in order: a local board is synced first and the action posted later; a board that
     * is neither conversation nor relation shows the member chooser; only a chat with exactly two
     * filtered members goes straight to the peer.
     */
    public void navigateToCall() {
        if (syncLocalBoardIfNeeded(ActionItem.ActionType.NAVIGATE_TO_CALL_NOW)) {
            return;
        }
        if (!binderObject.isConversation() && !binderObject.isRelation()) {
            loadMembers();
            return;
        }
        // With exactly two filtered members, the one that is not the current user becomes the
        // peer; any other count loads the member list instead.
        List<BoardUser> members = binderObject.getUsersFiltered(true);
        if (members.size() == 2) {
            for (BoardUser user : members) {
                if (!user.isMyself()) {
                    peerMember = user;
                    break;
                }
            }
            if (view != null) {
                List<BoardUser> userList = new ArrayList<>();
                userList.add(peerMember);
                view.showCallMembers(userList, binderObject);
            }
        } else {
            loadMembers();
        }
    }

    /**
     * Needs a bound Board. After any local sync, a two-member chat with a single non-team peer and
     * the default meet service starts directly: a VoIP call when that is enabled, otherwise a meet
     * with the peer invited. Any other case, such as a team among the members or three members,
     * falls back to loadMembers.
     */
    public void startCall(final boolean isVideo) {
        if (binderObject == null) {
            Log.w(TAG, "startAudioCall: no binder object!");
            return;
        }

        ActionItem.ActionType actionType = isVideo
                ? ActionItem.ActionType.VIDEO_MEET_NOW
                : ActionItem.ActionType.VOICE_MEET_NOW;
        // This video or voice action is what the posted ActionItem carries if a sync starts.
        if (syncLocalBoardIfNeeded(actionType)) {
            return;
        }

        // In a conversation, the peer is the first user who is not the current one, taken from the
        // unfiltered user list.
        if (binderObject.isConversation()) {
            for (BoardUser user : binderObject.getUsers()) {
                if (!user.isMyself()) {
                    peerMember = user;
                    break;
                }
            }
        }
        Log.d(TAG, "startAudioCall: begin");
        if (binderObject != null) {
            //direct start call when only chat with one person
            if (binderObject.getUsersFiltered(true).size() == 2) {
                // Speaker state comes from the ACL manager and goes into the VoIP start options.
                final boolean useSpeaker = MepCoreManager.getInstance()
                        .getAclManager()
                        .isSpeakerOn();
                List<BoardUser> list = binderObject.getUsersFiltered(true);
                // Any team member blocks a direct call; a non-team peer is picked here only when
                // none was set before.
                boolean hasOtherGroup = false;
                if (list != null) {
                    for (BoardUser u : list) {
                        if (u.isTeam()) {
                            hasOtherGroup = true;
                        } else if (!u.isMyself() && peerMember == null) {
                            peerMember = u;
                        }
                    }
                }

                List<String> meetServiceType = FeatureFlags.getMeetServiceTypes();
                Log.d(TAG, "startAudioCall: mPeerMember={}, meetServiceType={}", peerMember,
                        meetServiceType);
                // Only the first configured meet service type is checked, so the list must have at
                // least one entry.
                if (peerMember != null && !hasOtherGroup
                        && "SERVICE_DEFAULT".equals(meetServiceType.get(0))) {
                    // use default meet service
                    if (FeatureFlags.isVoipCallEnabled()) {
                        if (view != null) {
                            view.showLoading();
                        }
                        // The bound UserBinder travels with the options, and the meet starts
                        // automatically with video following isVideo.
                        MeetConfig.MeetStartOptions meetOptions = new MeetConfig.MeetStartOptions();

                        meetOptions.autoStart = true;
                        meetOptions.video = isVideo;
                        meetOptions.speakerOn = useSpeaker;
                        meetOptions.binder = binderInfo;
                        meetOptions.bindAudio = false;

                        MeetManager.getInstance().startCall(BinderUtil.getMeetTopic(binderObject),
                                new UserModel(peerMember),
                                meetOptions,
                                new Callback2<AudioCall>() {
                                    @Override
                                    public void onCompleted(AudioCall call) {
                                        // The started call is stored in CallManager before the
                                        // view is told.
                                        CallManager.getInstance().setCall(call);
                                        if (view != null) {
                                            view.onCallStarted(peerMember);
                                            view.hideProgress();
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMsg) {
                                        if (view != null) {
                                            view.showError();
                                            view.hideProgress();
                                        }
                                    }
                                });
                    } else {
                        // Without VoIP a meet is started instead, and the peer is invited once the
                        // meet has a session.
                        if (view != null) {
                            view.showProgress();
                        }

                        MeetManager.getInstance().startMeet(
                                BinderUtil.getMeetTopic(binderObject),
                                (app.lifecycle.StartMeetConfig.Options) null,
                                new MeetManager.StartMeetCallback() {
                                    @Override
                                    public void onStarted(final String meetSession) {
                                        InviteRequest request = new InviteRequest();
                                        List<String> participants = new ArrayList<>();
                                        // The peer is invited by user id when it has one,
                                        // otherwise by phone number; the phone list is set only
                                        // when no id was added.
                                        if (!TextUtils.isEmpty(peerMember.getUserId())) {
                                            participants.add(peerMember.getUserId());
                                        }
                                        request.setUserIds(participants);

                                        if (participants.isEmpty()) {
                                            List<String> phones = new ArrayList<>();
                                            phones.add(peerMember.getPhoneNumber());
                                            request.setPhoneNumbers(phones);
                                        }
                                        MeetManager.getInstance().inviteParticipants(request, null, null);
                                        if (view != null) {
                                            view.onMeetStarted(meetSession);
                                            view.hideProgress();
                                        }
                                    }

                                    @Override
                                    public void onFailed(int erroCode, String errorMsg) {
                                        if (view != null) {
                                            view.hideProgress();
                                        }
                                    }
                                });
                    }
                } else {
                    // A team among the two members, no peer, or a non-default meet service falls
                    // back to the member chooser.
                    loadMembers();
                }
            } else {
                // More or fewer than two filtered members also fall back to the member chooser.
                loadMembers();
            }
        }

        Log.d(TAG, "startAudioCall: end");
    }

    /**
     * Replays a call action on this presenter after a local board sync. Setting localBoardPending
     * first makes syncLocalBoardIfNeeded return false, so the replay does not sync again, and
     * localBoardId lets deleteLocalBoard remove the board after the binder loads or a load fails.
     * Any other action type only records the id.
     */
    public void startCallForLocalBoard(String boardId, ActionItem.ActionType action) {
        localBoardId = boardId;
        localBoardPending = true;
        if (action == ActionItem.ActionType.VIDEO_MEET_NOW) {
            startCall(true);
        } else if (action == ActionItem.ActionType.VOICE_MEET_NOW) {
            startCall(false);
        } else if (action == ActionItem.ActionType.NAVIGATE_TO_CALL_NOW) {
            navigateToCall();
        }
    }

    /**
     * For 214 and 237, the event is passed to EventBus.getDefault().q after the view is notified.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Each known event type maps to one view call, and unknown types are ignored. With no
        // threadMode set, EventBus delivers on the posting thread.
        switch (event.getType()) {
            case 231:
                if (view != null) {
                    view.onSelectFileUpdated();
                }
                break;
            case 230:
                if (view != null) {
                    view.onSelectDirUpdated();
                }
                break;
            case 229:
                if (view != null) {
                    view.onUploadDirUpdated();
                }
                break;
            case 233:
                if (view != null) {
                    view.onBoardOpened();
                }
                break;
            case 228:
                if (view != null) {
                    view.onBinderUpdated();
                }
                break;
            case 214:
                if (view != null) {
                    view.onMeetEnded();
                }
                // After the view is notified, the event is removed from EventBus's sticky store,
                // so later registrations do not receive it again.
                EventBus.getDefault().removeStickyEvent(event);
                break;
            case 237:
                if (view != null) {
                    view.onMeetJoined();
                }
                EventBus.getDefault().removeStickyEvent(event);
                break;
            case 220:
                @SuppressWarnings("unchecked")
                Collection<UserBinder> deletedBinders = (Collection<UserBinder>) event.getData();
                // The event data is cast to a collection of binders; the view hears of a deletion
                // only when that collection holds the bound binder and the binder is archived.
                if (deletedBinders.contains(binderInfo) && binderInfo.isArchived()) {
                    if (view != null) {
                        view.onBinderDeleted();
                    }
                }
                break;
            case 217:
                if (view != null) {
                    view.onMeetRescheduled();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends a new status for the board's ACD request: 10 when the binder's current status is 30,
     * otherwise 40. On success the view is told only if the binder itself then reports 40; the
     * status just sent is not checked. Does nothing after release.
     */
    public void updateAcdRequest(final UserBinder binder) {
        if (memberModel != null) {
            int status = (binder.getAcdSrStatus() == 30)
                    ? 10
                    : 40;
            memberModel.updateAcdRequest(status, BinderUtil.getMeetTitle(binderInfo),
                    binderObject.getAcdRequestId(),
                    false,
                    new ResultCallback<Void>() {
                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "updateACDRequest errorCode={}, message={}",
                                    errorCode, message);
                        }

                        @Override
                        public void onCompleted(Void data) {
                            if (binder.getAcdSrStatus() == 40 && view != null) {
                                view.onAcdRequestClosed();
                            }
                        }
                    });
        }
    }
}
