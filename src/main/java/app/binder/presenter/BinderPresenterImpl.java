/*
 * Presenter behind a binder (chat board) screen: it binds a UserBinder, creates a BinderRepository
 * that reports back through this class's listener methods, and turns those events into view
 * updates. bindBinder must run before attachView, because attachView reads mUserBinder and its
 * subscribeBinder needs the repository that bindBinder creates. Loading results arrive in
 * onUpToDateChanged, which finds the peer member, refreshes the view and then fetches the member
 * list. The cached member list, peer member and binder info are shared by the member callbacks,
 * updateCallButton and startAudioCall. Meets, calls and invites go through MeetManager, and
 * cleanup undoes what bindBinder and error handling registered.
 */
package app.binder.presenter;

import android.text.TextUtils;

import app.workspace.MepCoreManager;
import app.workspace.ObjectListener;

import ui.callback.BasePresenter;

import app.interactor.Callback2;

import app.call3.CallManager;

import app.chat.ChatController;
import app.chat.ChatMemberImpl;

import api.ChatItem;

import core.AppContext;

import app.core.InteractorFactory;
import app.core.UserModel;
import app.core.ObjectCache;

import app.res.FeatureFlags;

import invite.InviteRequest;

import app.meet.MeetInfo;

import app.meet.MeetRunner;

import app.util3.BoardAccessChecker;
import app.util3.ListFilter;

import meeting.MeetConfig;

import app.event.BusEvent;

import app.res.StringRes;

import app.util.StringUtils;

import audio.AudioCall;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.model2.BoardUser;
import app.model2.BaseObject;
import app.model2.BinderInfo;
import app.model2.Binder2;
import app.model2.UserBinder;
import app.model2.FlowItem;
import app.model2.TodoItem;
import app.model2.TaskEntity;
import app.model2.Feed;
import app.model2.BinderPage;
import app.model2.Document2;

import app.util2.BinderUtil;
import app.util2.ConnectionStatusManager;
import app.util2.UserCapUtil;

import app.interactor.AppSession;
import app.interactor.Callback;
import app.interactor.BinderCallbackLogger;
import app.interactor.BinderRepository;
import app.interactor.BinderController;

import livechat.MepClientDelegate;

/**
 * Implements the screen's presenter contract and the repository's event listener, so the same
 * object both drives the view and receives every BinderRepository callback registered in
 * bindBinder.
 */
public class BinderPresenterImpl extends BasePresenter<MemberListView, UserBinder> implements BinderPresenter, BinderRepository.BinderEventListener {
    private final static String TAG = "BinderPresenterImpl";
    /**
     * Created only in bindBinder and set to null in cleanup; every use checks for null, so
     * callbacks that arrive after cleanup do nothing with it.
     */
    private BinderRepository binderModel;
    /**
     * The other member of a one-to-one binder, set by onUpToDateChanged or startAudioCall and
     * cleared by onMembersAdded or cleanup; updateCallButton hides the call button when it is null
     * or has no email.
     */
    private BoardUser mPeerMember;
    /**
     * Null until the first member fetch or member event; onUpToDateChanged's fetch replaces it
     * wholesale, while the member callbacks edit it in place.
     */
    private List<BoardUser> members;
    /**
     * Read by isBinderOptionsShown and isMeetFromBinderEnabled, which both treat null as every
     * option enabled.
     */
    private Map<String, String> settings;
    /**
     * Exists only while waiting for a connection after error 3000 in onErrorReceived; it is
     * unregistered once resubscribed or in cleanup.
     */
    private ConnectionStatusManager connectionMonitor;

    @Override
    public void bindBinder(UserBinder object) {
        // Paired with DocOpenActions.release in cleanup, so each bind should be matched by one
        // cleanup.
        DocOpenActions.acquire();
        this.mUserBinder = object;
        mBinderInfo = new BinderInfo();
        // the info of the chat's board (its members give the title), not of the userboard's owner
        mBinderInfo.setBinderId(mUserBinder.getBoardId());
        // The listener is set before super.bindBinder and before any load, so no repository event
        // can arrive without a receiver.
        binderModel = createModel();
        binderModel.setEventListener(this);
        super.bindBinder(object);
        // Lets a deletion of this user binder elsewhere close the screen; cleanup removes the same
        // listener.
        MepCoreManager.getInstance().getConversationManager().addListener(binderListener);
    }

    /**
     * Must follow bindBinder, since it reads mUserBinder and its last step needs binderModel;
     * loading results come back later through onUpToDateChanged.
     */
    public void attachView(MemberListView memberListView) {
        // The view is stored first because every following step calls mView.
        super.setView(memberListView);
        // Refreshing is on only when the org feature is enabled and the binder is not read-only;
        // onUpToDateChanged and onRoutingUpdated repeat this check against the loaded board.
        mView.setRefreshing(MepCoreManager.getInstance().getOrgConfig().isFeatureEnabled() &&
                !BinderUtil.isReadOnlyBinder(mUserBinder));
        mView.showLoading();
        // The chat controller is looked up in the object cache by binder id; when absent, the
        // member callbacks emit no chat events.
        mChatController = (ChatController) ObjectCache.getInstance().get(mUserBinder.getBinderId(), "ChatController");
        if (mChatController != null) {
            super.setChatHandler(mChatController.getChatItems());
        }
        super.setGeotagListener(MepClientDelegate.getGeotagListener());
        BinderUtil.prepareBinder(mUserBinder);
        // Starts the detail load; subscribeBinder is also called again after a reconnect in
        // onErrorReceived.
        subscribeBinder();
    }

    /**
     * Tears down in a fixed order: base state, then repository, state flag, connection monitor,
     * document counter and conversation listener. The null checks let it run when the repository
     * or monitor is already gone.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        Log.d(TAG, "cleanup()");
        mPeerMember = null;
        if (binderModel != null) {
            binderModel.cleanup();
            binderModel = null;
        }
        mState = 0;
        if (connectionMonitor != null) {
            connectionMonitor.unregister();
            connectionMonitor = null;
        }
        DocOpenActions.release();
        MepCoreManager.getInstance().getConversationManager().removeListener(binderListener);
    }

    /**
     * Only deletions matter here: when the deleted collection contains the bound user binder,
     * going by UserBinder equality, the view is finished.
     */
    private final ObjectListener<UserBinder> binderListener = new ObjectListener<UserBinder>() {
        @Override
        public void onItemsLoaded(Collection<UserBinder> objects) {

        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> objects) {
        }

        @Override
        public void onItemsCreated(Collection<UserBinder> objects) {

        }

        @Override
        public void onItemsDeleted(Collection<UserBinder> objects) {
            if (objects == null)
                return;
            if (mUserBinder != null && objects.contains(mUserBinder)) {
                Log.d(TAG, "on user binder deleted");
                if (mView != null) {
                    mView.finishView();
                }
            }
        }
    };

    /**
     * Passes a null callback, so results reach this presenter only through the repository listener
     * methods.
     */
    private void subscribeBinder() {
        if (binderModel != null) {
            binderModel.loadBinderDetails(mUserBinder, null);
        }
    }

    /**
     * Does nothing if any meet is already running. For a scheduled binder it joins when the meet
     * is in progress and starts it otherwise; any other binder is only logged.
     */
    public void startScheduledMeet(UserBinder binder) {
        if (MeetManager.isMeetStarted()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        if (binder != null && binder.isScheduledMeet()) {
            if (binder.isMeetInProgress()) {
                joinScheduledMeet(binder);
            } else {
                startMeet(binder);
            }
        } else {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
        }
    }

    /**
     * If a meet is running, it returns to it when it is this binder's meet and otherwise only
     * logs. An empty meet id ends the call before any loading is shown. On success, media
     * auto-start is enabled with the second flag false.
     */
    public void joinScheduledMeet(final UserBinder binder) {
        if (MeetManager.isMeetStarted()) {
            if (MeetManager.isCurrentMeet(binder.getMeetId())) {
                MeetRunner.getInstance().returnToMeet();
            } else {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
            }
            return;
        }
        Log.d("CalendarPresenterImpl", "joinMeet meetId" + binder.getMeetId());
        if (TextUtils.isEmpty(binder.getMeetId())) {
            return;
        }
        if (mView != null) {
            mView.showLoading();
        }
        MeetManager.getInstance().joinMeet(binder.getMeetId(), new MeetManager.JoinMeetCallback() {
            @Override
            public void onEvent(MeetManager.MeetEvent event) {

            }

            @Override
            public void onFailed(int errCode, String errorMsg) {
                if (mView != null) {
                    mView.hideProgress();
                }
            }

            @Override
            public void onSuccess(String respMessage) {
                MeetManager.getInstance().setAutoStartMedia(true, false);
                if (mView != null) {
                    mView.showToast(respMessage);
                    mView.hideProgress();
                }
            }
        }, null);
    }

    /**
     * The meet is started with a null second argument; on success the second auto-start flag is
     * true only when the current user owns the meet and the binder has host video on, so a guest
     * always starts with that flag false.
     */
    private void startMeet(final UserBinder binder) {
        if (mView != null) {
            mView.hideKeyboard();
        }
        MeetManager.getInstance().startScheduledMeet(binder, null, new MeetManager.StartMeetCallback() {
            @Override
            public void onSuccess(String message) {
                MeetInfo meetInfo = new MeetInfo(binder);
                if (meetInfo.getOwner().isMyself() && binder.isHostVideoOn()) {
                    MeetManager.getInstance().setAutoStartMedia(true, true);
                } else {
                    MeetManager.getInstance().setAutoStartMedia(true, false);
                }
                if (mView != null) {
                    mView.showToast(message);
                    mView.hideProgress();
                }
            }

            @Override
            public void onFailed(int code, String message) {
                if (mView != null) {
                    mView.hideProgress();
                }
            }
        });
    }

    /**
     * Handles two exclusive cases: provider type 10 is accepted through the team interactor, with
     * the result only logged; otherwise a joined binder whose notification level is 0 and not yet
     * set gets the default settings applied. It runs on every onUpToDateChanged and on
     * onRoutingUpdated while a view is attached, so the check may repeat.
     */
    private void acceptBinder(UserBinder mBinder) {
        Log.d(TAG, "acceptBinder: ");
        if (mBinder.getProviderType() == 10) {
            Log.i(TAG, "initialize: auto join to the chat");
            InteractorFactory.getInstance().createTeamInteractor().acceptBinder(mBinder, new Callback<Void>() {
                @Override
                public void onCompleted(Void value) {
                    Log.i(TAG, "acceptBinder: success");
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, msg);
                }
            });
        } else if (mBinder.getPushNotificationLevel() == 0 && BoardAccessChecker.isJoined(mBinder) &&
                !mBinder.hasPushNotificationLevel()) {
            Log.i(TAG, "acceptBinder: already joined, but default notification settings not applied. Apply now.");
            InteractorFactory.getInstance().createTeamInteractor().applyDefaultNotificationSettings(mBinder, null);
        }
    }

    /**
     * The checks run in order and the first match decides: missing binder info, repository or view
     * means no change; a restricted binder, or exactly one non-deleted cached member, hides the
     * button. For example, cached members [me, a deleted user] filter to one, so the button is
     * hidden.
     */
    private void updateCallButton() {
        if (this.mBinderInfo == null || binderModel == null) {
            Log.w(TAG, "checkCallButton: no binder object!");
            return;
        }
        if (mView == null) {
            Log.w(TAG, "checkCallButton: mView is null!");
            return;
        }

        if (isBinderRestricted()) {
            mView.setVisibleState(false);
            return;
        }

        // Skipped while members is still null, so before the first fetch the later checks decide.
        if (members != null && ListFilter.excludeDeleted(members).size() == 1) {
            mView.setVisibleState(false);
            return;
        }

        // In a one-to-one binder only the peer matters: no peer or an empty peer email hides the
        // button, and otherwise the meet-from-binder setting decides.
        if (this.mBinderInfo.isIndividual()) {
            if (mPeerMember == null || StringUtils.isEmpty(mPeerMember.getEmail())) {
                mView.setVisibleState(false);
                return;
            } else {
                mView.setVisibleState(isMeetFromBinderEnabled());
                return;
            }
        }

        // Group binders need both BinderUtil.canStartCall and the setting.
        mView.setVisibleState(BinderUtil.canStartCall(this.mBinderInfo) && isMeetFromBinderEnabled());
    }

    /**
     * Always returns a new list, empty for null or empty input, with one chat item per member
     * wrapped in ChatMemberImpl.
     */
    private List<ChatItem> buildMemberEvents(List<BoardUser> items, ChatItem.ChangeType changeType) {
        List<ChatItem> chatItems = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            return chatItems;
        }

        for (BoardUser member : items) {
            chatItems.add(new ChatItem(changeType, new ChatMemberImpl(member)));
        }
        return chatItems;
    }

    @Override
    public void onBinderInfoChanged(BusEvent event) {
        TodoItem todo = (TodoItem) event.getObject();
        if (todo != null) {
            if (mView != null) {
                mView.showDetail(todo);
            }
        }
    }

    /**
     * Removes from the cache every member whose id matches an incoming item and emits LEFT chat
     * events for the items. For example, cached [a, b, c] with items [b] leaves [a, c] and a title
     * count of 2. The items list must be non-null, since it is iterated.
     */
    @Override
    public void onMembersAdded(List<BoardUser> items) {
        Log.d(TAG, "onBinderMembersDeleted");
        if (members == null) {
            members = new ArrayList<>();
        }
        Iterator<BoardUser> iterator = members.iterator();
        while (iterator.hasNext()) {
            BoardUser user = iterator.next();
            for (BoardUser member : items) {
                if (user.getId().equals(member.getId())) {
                    iterator.remove();
                }
            }
        }
        if (mChatController != null && mChatController.getChatItems() != null) {
            mChatController.getChatItems().emit(buildMemberEvents(items, ChatItem.ChangeType.LEFT));
        }
        // Only a conversation drops its peer once fewer than two members remain cached.
        if (mUserBinder != null && mUserBinder.isConversation() && members.size() < 2) {
            mPeerMember = null;
        }
        if (mView != null) {
            updateCallButton();
            mView.setTitleRes(members.size());
        }
    }

    /**
     * Leaves the cache unchanged. The call button is re-evaluated only when the current user is
     * among the items, and UPDATED chat events are emitted for all items, as an empty list when
     * items is null.
     */
    @Override
    public void onMembersRemoved(List<BoardUser> items) {
        Log.d(TAG, "onBinderMembersUpdated");
        if (items != null) {

            boolean shouldRefresh = false;
            for (BoardUser member : items) {
                if (member.isMyself()) {
                    shouldRefresh = true;
                    break;
                }
            }
            if (shouldRefresh) {
                updateCallButton();
            }
        }
        if (mChatController != null && mChatController.getChatItems() != null) {
            mChatController.getChatItems().emit(buildMemberEvents(items, ChatItem.ChangeType.UPDATED));
        }
    }

    /**
     * Forwarded to the logger with no presenter state change, as are the sessions, RSVP, typing,
     * status and member-changed callbacks below.
     */
    @Override
    public void onThumbnailUpdated() {
        BinderCallbackLogger.onThumbnailUpdated(this);
    }

    @Override
    public void onDeleted() {
        Log.d(TAG, "onBinderDeleted");
        if (mView != null) {
            mView.finishView();
        }
    }

    /**
     * The flag argument is not read. mUserBinder must be set here, since its id is read before any
     * null check.
     */
    @Override
    public void onUpToDateChanged(boolean upToDate) {
        String binderId = mUserBinder.getBinderId();
        Log.d(TAG, "The binder was loaded: {}", binderId);
        // In a one-to-one binder the peer is the first member that is not the current user
        if (mBinderInfo.isIndividual()) {
            for (BoardUser member : mBinderInfo.getMembers()) {
                if (!member.isMyself()) {
                    mPeerMember = member;
                    break;
                }
            }
        }
        // updateCallButton runs here with whatever members are cached from before; the fetch below
        // re-runs it with the fresh list.
        if (mView != null) {
            mView.showTitle(BinderUtil.getBinderTitle(mBinderInfo.getUserBoard()));
            mView.showEmptyState();
            mView.showRetry();
            mView.resetState();
            // The loading flag follows the Show_Binder_Options setting, true unless it is set to
            // something other than "1".
            mView.setLoading(isBinderOptionsShown());
            mView.hideProgress();
            updateCallButton();
            mView.setRefreshing(MepCoreManager.getInstance().getOrgConfig().isFeatureEnabled() &&
                    !BinderUtil.isReadOnly(mBinderInfo.getBoard()));
        }

        // Runs whether or not a view is attached.
        acceptBinder(mUserBinder);

        if (binderModel == null) {
            return;
        }
        binderModel.fetchBinderMembers(new Callback<List<BoardUser>>() {
            @Override
            public void onCompleted(List<BoardUser> value) {
                // The fetched list replaces the cache, dropping edits made by earlier member
                // callbacks.
                members = value;
                updateCallButton();
            }

            @Override
            public void onError(int errorCode, String msg) {
                Log.e(TAG, "subscribeMembers errorCode={},message={}", errorCode, msg);
            }
        });
    }

    /**
     * Only asks an attached view to show its retry state.
     */
    @Override
    public void onUpToDate() {
        Log.d(TAG, "onBinderThumbnailUpdated");
        if (mView != null) {
            mView.showRetry();
        }
    }

    @Override
    public void onMemberChanged(BinderRepository.BinderMember member) {
        BinderCallbackLogger.onMemberChanged(this, member);
    }

    /**
     * Appends the items as given, with no check against ids already cached, and emits JOINED chat
     * events. For example, two cached members plus one item gives a title count of 3. Items must
     * be non-null.
     */
    @Override
    public void onMembersUpdated(List<BoardUser> items) {
        Log.d(TAG, "onBinderMembersCreated");
        if (members == null) {
            members = new ArrayList<>();
        }
        members.addAll(items);
        if (mChatController != null && mChatController.getChatItems() != null) {
            mChatController.getChatItems().emit(buildMemberEvents(items, ChatItem.ChangeType.JOINED));
        }
        if (mView != null) {
            updateCallButton();
            mView.setTitleRes(members.size());
        }
    }

    /**
     * The event object must be a Boolean; the view's enabled state is set to its opposite.
     */
    @Override
    public void onEditableChanged(BusEvent event) {
        boolean editable = (Boolean) event.getObject();
        if (mView != null) {
            mView.setEnabledState(!editable);
        }
    }

    @Override
    public void onUpdateFailed(int errorCode, String msg) {
        Log.d(TAG, "onBinderLoadFailed, code={}, msg={}", errorCode, msg);
    }

    /**
     * Only error code 3000 is acted on; other codes are only logged.
     */
    @Override
    public void onErrorReceived(int errorCode, String msg) {
        Log.d(TAG, "onBinderUpToDateFailed, code={}, msg={}", errorCode, msg);
        if (errorCode == 3000) {
            // Any earlier monitor is unregistered first so only one connection callback stays
            // live.
            if (connectionMonitor != null) {
                connectionMonitor.unregister();
            }
            connectionMonitor = new ConnectionStatusManager();
            connectionMonitor.registerConnectionStatusCallback(new Callback<Integer>() {
                @Override
                public void onCompleted(Integer value) {
                    // Only status 1 resubscribes and drops the monitor; any other status keeps it
                    // waiting.
                    if (value == 1) {
                        subscribeBinder();
                        if (connectionMonitor != null) {
                            connectionMonitor.unregister();
                            connectionMonitor = null;
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.e(TAG, "registerConnectionStatusCallback errorCode={},message={}", errorCode, msg);
                }
            });
        }
    }

    /**
     * acceptBinder runs only when a view is attached, unlike in onUpToDateChanged.
     */
    @Override
    public void onRoutingUpdated() {
        Log.d(TAG, "onBinderUpToDate");
        if (mView != null) {
            mView.showSuccess();
            mView.showTimedMessage(null, -1L);
            mView.setRefreshing(MepCoreManager.getInstance().getOrgConfig().isFeatureEnabled() &&
                    !BinderUtil.isReadOnly(mBinderInfo.getBoard()));
            acceptBinder(mUserBinder);
        }
    }

    @Override
    public void onSessionsUpdated() {
        BinderCallbackLogger.onSessionsUpdated(this);
    }

    @Override
    public void onRsvpUpdated() {
        BinderCallbackLogger.onRsvpUpdated(this);
    }

    @Override
    public void onTyping(BoardUser user, long date) {
        BinderCallbackLogger.onTyping(this, user, date);
    }

    @Override
    public void onStatusChanged(int status) {
        BinderCallbackLogger.onStatusChanged(this, status);
    }

    @Override
    public void onNotice(BusEvent event) {
    }

    /**
     * Only asks an attached view to show its retry state.
     */
    @Override
    public void onCleared() {
        Log.d(TAG, "onBinderUpdated");
        if (mView != null) {
            mView.showRetry();
        }
    }

    /**
     * The event carries a UserBinder as object and the new title as extra; it applies only when
     * BinderUtil says it is the bound binder.
     */
    @Override
    public void onTitleChanged(BusEvent event) {
        UserBinder binder = (UserBinder) event.getObject();
        if (binder != null) {
            if (mUserBinder != null && BinderUtil.isSameBinder(binder, mUserBinder)) {
                String title = (String) event.getExtra();
                if (mView != null) {
                    mView.showTitle(title);
                }
            }
        }
    }

    /**
     * Error code 406 closes the screen; other codes are only logged.
     */
    @Override
    public void onFailed(int errorCode, String msg) {
        Log.d(TAG, "onBinderLoadError, code={}, msg={}", errorCode, msg);
        if (errorCode == 406) {
            if (mView != null) {
                mView.finishView();
            }
        }
    }

    /**
     * Same matching as onTitleChanged, but the extra string is shown as an error message.
     */
    @Override
    public void onBinderNameChanged(BusEvent event) {
        UserBinder binder = (UserBinder) event.getObject();
        if (binder != null) {
            if (mUserBinder != null && BinderUtil.isSameBinder(binder, mUserBinder)) {
                String msg = (String) event.getExtra();
                if (mView != null) {
                    mView.showError(msg);
                }
            }
        }
    }

    /**
     * Works only with binder info loaded and needs an attached view, since several branches call
     * mView without a check. A two-member binder with a peer and no cloud meeting user gets a
     * direct call; everything else shows the member list. For example, a three-member binder skips
     * the scan and shows three entities.
     */
    public void startAudioCall() {
        Log.d(TAG, "startAudioCall: begin");
        if (this.mBinderInfo != null) {
            if (this.mBinderInfo.getMembersCount() == 2) {
                boolean isCloudMeeting = false;
                // A local list of filtered users, separate from the cached members field.
                List<BoardUser> members = this.mBinderInfo.getUsersFiltered(true);
                if (members != null) {
                    for (BoardUser member : members) {
                        if (member.isCloudMeetingUser()) {
                            isCloudMeeting = true;
                        } else if (!member.isMyself()) {
                            if (mPeerMember == null) {
                                // Only the first non-self, non-cloud member becomes the peer, and
                                // an existing peer is kept.
                                mPeerMember = member;
                            }
                        }
                    }
                }

                Log.d(TAG, "startAudioCall: mPeerMember={}", mPeerMember);
                if (mPeerMember != null && !isCloudMeeting) {
                    // With VoIP enabled the peer is called directly; otherwise a meet is started
                    // and the peer invited into it.
                    if (FeatureFlags.isVoipCallEnabled()) {
                        mView.showLoading();
                        MeetConfig.MeetStartOptions options = new MeetConfig.MeetStartOptions();
                        options.binder = mUserBinder;
                        MeetManager.getInstance().startCall(null, new UserModel(mPeerMember), options, new Callback2<AudioCall>() {
                            @Override
                            public void onCompleted(AudioCall call) {
                                CallManager.getInstance().setCall(call);
                                if (mView != null) {
                                    mView.showMembers(mPeerMember);
                                    mView.hideProgress();
                                }
                            }

                            @Override
                            public void onError(int errCode, String errorMsg) {
                                if (mView != null) {
                                    mView.refresh();
                                    mView.hideProgress();
                                }
                            }
                        });
                    } else {
                        if (mView != null) {
                            mView.hideKeyboard();
                        }
                        // The meet subject is the call topic string filled with the current user's
                        // display name.
                        String subject = AppContext.getString(
                                StringRes.call_topic,
                                AppSession.getInstance().getCurrentUser().getDisplayName());
                        MeetManager.getInstance().startMeet(subject, null, new MeetManager.StartMeetCallback() {
                            @Override
                            public void onSuccess(String message) {
                                InviteRequest inviteRequest = new InviteRequest();
                                List<String> idList = new ArrayList<String>();
                                // The peer is invited by user id when it has one.
                                if (!TextUtils.isEmpty(mPeerMember.getUserId())) {
                                    idList.add(mPeerMember.getUserId());
                                }
                                // The user id list is always set, possibly empty; emails are used
                                // only when it is empty, so a peer with no user id is invited by
                                // email alone.
                                inviteRequest.setUserIds(idList);
                                if (idList.isEmpty()) {
                                    List<String> emails = new ArrayList<>();
                                    emails.add(mPeerMember.getEmail());
                                    inviteRequest.setEmails(emails);
                                }
                                MeetManager.getInstance().inviteMembers(inviteRequest, null,
                                        null);
                                if (mView != null) {
                                    mView.showToast(message);
                                    mView.hideProgress();
                                }
                            }

                            @Override
                            public void onFailed(int code, String message) {
                                if (mView != null) {
                                    mView.hideProgress();
                                }
                            }
                        });
                    }
                } else {
                    mView.showEntities(buildEntityList());
                }
            } else {
                mView.showEntities(buildEntityList());
            }
        }
        Log.d(TAG, "startAudioCall: end");
    }

    /**
     * Starts a direct call to the given member, as in startAudioCall's VoIP branch: on success the
     * call is stored in CallManager and the member shown, and on error the view is refreshed.
     */
    private void openChatWithMember(final BoardUser member) {
        if (mView != null) {
            mView.showLoading();
        }
        MeetConfig.MeetStartOptions options = new MeetConfig.MeetStartOptions();
        options.binder = mUserBinder;
        MeetManager.getInstance().startCall(null, new UserModel(member), options, new Callback2<AudioCall>() {
            @Override
            public void onCompleted(AudioCall call) {
                CallManager.getInstance().setCall(call);
                if (mView != null) {
                    mView.showMembers(member);
                    mView.hideProgress();
                }
            }

            @Override
            public void onError(int errCode, String errorMsg) {
                if (mView != null) {
                    mView.refresh();
                    mView.hideProgress();
                }
            }
        });
    }

    /**
     * Prefers the given name; otherwise returns the part of the id after its last separator, or
     * the whole id when it has none, or "" when both are empty. For example, a null name with
     * "docs/a.pdf" gives "a.pdf" where the separator is "/".
     */
    public static String fileNameOf(String attachmentID, String name) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (!TextUtils.isEmpty(attachmentID)) {
            int pos = attachmentID.lastIndexOf(File.separator);
            if (pos >= 0) {
                attachmentID = attachmentID.substring(pos + 1);
            }
            return attachmentID;
        } else {
            return "";
        }
    }

    /** A new whiteboard (a blank page of the given size) in a folder of this binder (null: its root). */
    public void createWhiteboard(app.model2.Folder folder, int width, int height, String title) {
        if (mUserBinder == null) {
            return;
        }
        // The importer is bound to a Board built from the binder id; only errors are handled here,
        // and they are only logged.
        app.interactor.FileImportInteractorImpl importer = new app.interactor.FileImportInteractorImpl();
        importer.setBinder(new app.model2.Board(mUserBinder.getBinderId()));
        importer.uploadFile(folder, width, height, title, true, null, new app.interactor.ResultCallback<Document2>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createWhiteboard errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Package-private factory, so a class in this package can supply another repository;
     * bindBinder calls it once per bind.
     */
    BinderRepository createModel() {
        return new BinderController();
    }

    /**
     * A null member starts the binder's audio call, which for a binder that is not one-to-one
     * shows the member list; choosing from that list comes back here with a member and calls that
     * member directly.
     */
    @Override
    public void onMemberSelected(BusEvent event) {
        BoardUser member = (BoardUser) event.getObject();
        if (member == null) {
            startAudioCall();
        } else {
            openChatWithMember(member);
        }
    }

    /**
     * Only clears the view's selection.
     */
    @Override
    public void onCallEvent(BusEvent event) {
        if (mView != null) {
            mView.clearSelection();
        }
    }

    /**
     * Passes call end to an attached view.
     */
    @Override
    public void onCallEnded(BusEvent event) {
        if (mView != null) {
            mView.handleCallEnded();
        }
    }

    /**
     * True when settings are null, lack the key, or hold "1". For example, a value of "0" gives
     * false.
     */
    private boolean isBinderOptionsShown() {
        return settings == null
                || !settings.containsKey("Show_Binder_Options")
                || settings.get("Show_Binder_Options").equals("1");
    }

    /**
     * Same rule for Start_Meet_From_Binder, which gates the call button in updateCallButton.
     */
    private boolean isMeetFromBinderEnabled() {
        return settings == null
                || !settings.containsKey("Start_Meet_From_Binder")
                || settings.get("Start_Meet_From_Binder").equals("1");
    }

    /**
     * Resets the view's error code to 0.
     */
    @Override
    public void onBadgeReset(BusEvent event) {
        if (mView != null) {
            mView.setErrorCode(0);
        }
    }

    /**
     * Looks an object up by id and time stamp and hands it to the view by runtime type; the first
     * matching instanceof branch wins, and unmatched types are ignored.
     */
    public void fetchEntity(final String objectId, final long timeStamp) {
        Log.d(TAG, "fetchEntityBySequence()");
        if (binderModel != null) {
            binderModel.fetchEntityBySequence(objectId, timeStamp, new Callback<BaseObject>() {
                @Override
                public void onCompleted(BaseObject object) {
                    Log.d(TAG, "fetchEntityBySequence() onCompleted");
                    if (mView != null && object != null) {
                        if (object instanceof Feed) {
                            Feed feed = (Feed) object;
                            mView.showAction(feed);
                        } else if (object instanceof FlowItem) {
                            FlowItem flowItem = (FlowItem) object;
                            mView.showBinder(flowItem);
                        } else if (object instanceof TaskEntity) {
                            TaskEntity taskSheet = (TaskEntity) object;
                            mView.showSheet(taskSheet);
                        } else if (object instanceof BinderPage) {
                            BinderPage summary = (BinderPage) object;
                            mView.showSummary(summary);
                        } else if (object instanceof Binder2) {
                            Binder2 binderItem = (Binder2) object;
                            mView.showItem(binderItem);
                        } else if (object instanceof Document2) {
                            Document2 contact = (Document2) object;
                            mView.showContact(contact);
                        }
                    } else if (mView != null && object == null && (objectId.equals("feed") || objectId.equals("file")
                            || objectId.equals("todo"))) {
                        mView.setTimestamp(timeStamp);
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    Log.e(TAG, "fetchEntityBySequence onError(), errorCode={}, message={}", errorCode, msg);
                }
            });
        }
    }

    /**
     * Returns null when no binder info is loaded; otherwise one member entity per filtered user,
     * carrying its object id and id, in the filtered list's order.
     */
    public ArrayList<EntityVO> buildEntityList() {
        if (this.mBinderInfo != null) {
            List<BoardUser> last = this.mBinderInfo.getUsersFiltered(true);
            ArrayList<EntityVO> entities = new ArrayList<>();
            Iterator<BoardUser> iterator = last.iterator();

            while (iterator.hasNext()) {
                BoardUser member = iterator.next();
                BinderMemberVO item = new BinderMemberVO();
                item.setObjectId(member.getObjectId());
                item.setItemId(member.getId());
                entities.add(item);
            }
            return entities;
        } else {
            return null;
        }
    }

    /**
     * True only for an organisation public board; updateCallButton then hides the call button.
     */
    public boolean isBinderRestricted() {
        return mUserBinder != null && mUserBinder.isOrgPublicBoard();
    }

    /**
     * Does nothing without a repository. On success, if the owner role can be delegated, settings
     * are fetched: has_board_owner_delegate set true shows the empty state, while false, a missing
     * key or a fetch error dismisses the dialog.
     */
    public void inviteMembers(final InviteRequest inviteRequest) {
        if (binderModel != null) {
            binderModel.updateMemberRole(inviteRequest, 200, null, true, new Callback<Void>() {
                @Override
                public void onCompleted(Void value) {
                    Log.d(TAG, "inviteMembers onCompleted");
                    if (binderModel != null && BinderUtil.canDelegateOwner(mBinderInfo)) {
                        binderModel.fetchSettings(new Callback<Map<String, Object>>() {
                            @Override
                            public void onCompleted(Map<String, Object> value) {
                                if (value.containsKey("has_board_owner_delegate")) {
                                    Boolean exist = (Boolean) value.get("has_board_owner_delegate");
                                    boolean hasDelegate = exist;
                                    Log.d(TAG, "fetchOwnerCap: value={}", exist);
                                    if (mView != null) {
                                        if (hasDelegate) {
                                            mView.showEmpty();
                                        } else {
                                            mView.dismissDialog();
                                        }
                                    }
                                } else {
                                    if (mView != null) {
                                        mView.dismissDialog();
                                    }
                                }
                            }

                            @Override
                            public void onError(int errorCode, String msg) {
                                if (mView != null) {
                                    mView.dismissDialog();
                                }
                            }
                        });
                    } else {
                        if (mView != null) {
                            mView.dismissDialog();
                        }
                    }
                }

                // Errors go through UserCapUtil first, then the code and message are shown on an
                // attached view.
                @Override
                public void onError(int errorCode, String msg) {
                    Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, msg);
                    UserCapUtil.handleError(errorCode);
                    if (mView != null) {
                        mView.showCodeMessage(errorCode, msg);
                    }
                }
            });
        }
    }
}
