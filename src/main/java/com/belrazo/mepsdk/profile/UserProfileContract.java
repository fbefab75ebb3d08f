/*
 * Defines the contract for a user profile screen: an abstract presenter that holds the shown User,
 * the signed-in user's config, any shared conversation and any cross-kind relation, plus the view
 * interface it drives. initWithUser() or initialize() must run before bindView() and the chat and
 * meet methods, since they use userObject and the interactors it creates; detach() releases those
 * again. bindView() loads team visibility, internal teams, the shared chat and roles, and draws
 * the user. Transaction callbacks reload the shared-chat list for users other than oneself.
 */
package com.belrazo.mepsdk.profile;

import app.actionitems.WebAppLink;
import app.interactor.Callback2;
import core.AppContext;
import app.chat3.PrivateChatAction;
import app.clientgroup.BinderComparators;
import app.core.UserModel;
import app.res.FeatureFlags;
import app.interactor.BinderTransactionService;
import app.interactor.BizGroupInteractorImpl;
import app.interactor.MemberProfileInteractor;
import app.interactor.MemberProfileInteractorImpl;
import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.interactor.UserTeamsInteractor;
import app.lifecycle.StartMeetConfig;
import app.model2.BinderInfo;
import app.model2.BoardUser;
import app.model2.ChatConfig;
import app.model2.GroupMember;
import app.model2.GroupRole;
import app.model2.Board;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserTeam;
import app.mvp.BaseView;
import app.mvp.Presenter;
import app.res.AppRegistry;
import app.res.MepClientInternal;
import app.workspace.AclManager;
import app.workspace.ConversationManager;
import app.workspace.MepCoreManager;
import app.workspace.RelationManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepsdk.quicklink.QuickLinkProviderFactory;
import com.belrazo.util.Log;
import livechat.MepClientDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public interface UserProfileContract {

    /**
     * Shared chats are sorted by BinderComparators.byName before they reach showUserChats.
     */
    Comparator<UserBinder> userOrder = BinderComparators::byName;

    /**
     * view and userObject are package-visible so that StartMeetCallback can reach them directly.
     */
    abstract class UserProfilePresenter
            implements Presenter<UserProfileView, User>, BinderTransactionService.TransactionListener {

        private static final String TAG = "UserProfile";

        private final UserRelationListener relationListener = new UserRelationListener();
        UserProfileView view;
        User userObject;
        /**
         * Shared conversation found by loadUserObject(); it stays null until a lookup succeeds. It
         * decides canCreateChat() and is passed to the meet start and the call-service choice.
         */
        private UserBinder existingChat;
        private MyProfileInteractor chatService;
        private MemberProfileInteractor interactor;
        private RelationManager relationService;
        private UserRefreshListener refreshListener;
        /**
         * Added only when the shown profile is one's own. The three user-change events redraw from
         * currentUser, and the other events are ignored.
         */
        private final MyProfileInteractor.MyProfileListener mChatListener =
                new MyProfileInteractor.MyProfileListener() {
                    @Override
                    public void onUserLoading() {

                    }

                    @Override
                    public void onUserLoadCompleted() {

                        if (view != null) {
                            view.updateUserView(currentUser);
                        }
                    }

                    @Override
                    public void onUserUpgrading() {

                    }

                    @Override
                    public void onUserUpgradeCompleted() {

                    }

                    @Override
                    public void onMeetRoomUpdated(Board meetRoom) {

                    }

                    @Override
                    public void onEmailVerified() {

                    }

                    @Override
                    public void onUserOrgUpdated() {

                        if (view != null) {
                            view.updateUserView(currentUser);
                        }
                    }

                    @Override
                    public void onOrgUpToDate() {

                    }

                    @Override
                    public void onUserUpdated() {

                        if (view != null) {
                            view.updateUserView(currentUser);
                        }
                    }
                };
        /**
         * The signed-in user's config, read once at the end of initWithUser() and drawn by
         * refreshView().
         */
        private ChatConfig currentUser;
        /**
         * Relation to the shown user, set only when the two users differ in internal status.
         * startChat() uses it in place of the user.
         */
        private BinderInfo userRelation;

        /**
         * Binder subscription created in initWithUser(). Its transaction events reach this
         * presenter's TransactionListener methods.
         */
        private UserBinderInteractorImpl presenceHandler;

        /**
         * Needs both ACL permission and an unblocked user; userObject must already be set.
         */
        public boolean isChatEnabled() {
            return MepCoreManager.getInstance().getAclManager().isChatEnabled()
                    && !userObject.isBlocked();
        }

        public boolean prepareFeatures() {
            ((MepClientDelegate) AppRegistry.getDelegate()).getMeetingListener();
            ((MepClientDelegate) AppRegistry.getDelegate()).getUserListener();
            return false;
        }

        /**
         * Releases what initWithUser() set up: the member interactor, the own-profile listener,
         * the relation subscription, the binder subscription and the ACL listener. Because
         * interactor is nulled here, a later loadChatList() throws.
         */
        @Override
        public void detach() {
            Log.d(TAG, "cleanup: ");

            if (interactor != null) {
                interactor.release();
                interactor = null;
            }

            if (userObject.isMyself()) {
                chatService.removeProfileListener(mChatListener);
            }

            if (userRelation != null) {
                this.relationService.unsubscribe(userRelation, relationListener);
            }

            if (presenceHandler != null) {
                presenceHandler.release();
                presenceHandler = null;
            }

            MepCoreManager.getInstance().getAclManager().removeRefreshListener(refreshListener);
        }

        @Override
        public void onTransactionsLoaded(List<UserBinder> list) {

        }

        /**
         * On one's own profile the shared-chat list is not used, so changes are ignored there.
         */
        @Override
        public void onTransactionsChanged(List<UserBinder> list) {
            if (!userObject.isMyself()) {
                loadChatList();
            }
        }

        /**
         * Loads the chats shared with the shown user, sorts them in place by name and shows them;
         * on error the view receives null. Throws if initWithUser() has not run or detach() has
         * already released the interactor.
         */
        public void loadChatList() {
            if (interactor == null) {
                throw new IllegalStateException("mInteractor must not be null");
            }

            interactor.fetchSharedBinders3(
                    new ResultCallback<List<UserBinder>>() {
                        @Override
                        public void onSuccess(List<UserBinder> meetList) {
                            Log.i(TAG, "onCompleted()");
                            Collections.sort(meetList, userOrder);
                            if (view != null) {
                                view.showUserChats(meetList);
                            }
                        }

                        @Override
                        public void onError(int errCode, String errMessage) {
                            Log.w(TAG, "onError(), errorCode={}, message={}", errCode, errMessage);
                            if (view != null) {
                                view.showUserChats(null);
                            }
                        }
                    });
        }

        /**
         * Looks up the shared conversation first so the meeting can be tied to it. The call starts
         * whether or not the lookup succeeds, and a failed lookup keeps the previous existingChat.
         */
        public void startMeet(String title) {
            if (userObject == null) {
                Log.w(TAG, "startMeet: mUserObject is null!");
                return;
            }

            Runnable action = () -> startAudioCall(title);

            loadUserObject(new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder conversation) {
                    existingChat = conversation;
                    action.run();
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    action.run();
                }
            });
        }

        /**
         * Clears the view but keeps the interactors and subscriptions until detach().
         */
        @Override
        public void onViewDestroy() {
            Log.d(TAG, "onViewDestroy: ");
            if (userObject.isMyself()) {
                chatService.removeProfileListener(mChatListener);
            }
            view = null;
        }

        private boolean isMeetOptionEnabled() {
            return false;
        }

        /**
         * An existing shared chat always allows chatting. Otherwise live chat must be available
         * and the user must not be blocked.
         */
        public boolean canCreateChat() {
            if (existingChat != null) {
                return true;
            } else {
                return MepClientInternal.isLiveChatAvailable() && !userObject.isBlocked();
            }
        }

        /**
         * Reloads only when one of the removed chats included the shown user.
         */
        @Override
        public void onTransactionsRemoved(List<UserBinder> list) {
            if (!userObject.isMyself()) {
                handleUserRemoved(list);
            }
        }

        // The names the profile and invitation screens call (initialize, attachView and cleanup),
        // each reaching the method here that does the job.
        @Override
        public void initialize(User user) {
            initWithUser(user);
        }

        @Override
        public void attachView(UserProfileView view) {
            bindView(view);
        }

        @Override
        public void cleanup() {
            detach();
        }

        /** Drops the view, so no later result reaches it. */
        public void unbindView() {
            this.view = null;
        }

        /**
         * Order: team visibility, internal teams when isMeetAllowed(), an immediate redraw, the
         * shared-chat lookup that redraws again on success, then roles when the group has meetings
         * enabled. Requires initWithUser() first.
         */
        public void bindView(UserProfileView view) {
            this.view = view;
            loadCallAvailability();

            if (isMeetAllowed()) {
                new BizGroupInteractorImpl().queryBizGroupMemberByUserId2(userObject.getUserId(), new ResultCallback<GroupMember>() {
                    @Override
                    public void onSuccess(GroupMember groupUserStatus) {
                        Log.d(TAG, "fetchInternalTeams: success");
                        // A null member result still shows an empty team list, so the section is
                        // cleared and not left stale; errors are only logged.
                        if (groupUserStatus != null) {
                            if (UserProfilePresenter.this.view != null) {
                                UserProfilePresenter.this.view.showInternalTeams(groupUserStatus.getUserTeams());
                            }
                        } else if (UserProfilePresenter.this.view != null) {
                            UserProfilePresenter.this.view.showInternalTeams(Collections.<UserTeam>emptyList());
                        }
                    }

                    @Override
                    public void onError(int errCode, String errMessage) {
                        Log.e(TAG, "fetchInternalTeams: errorCode={}, message={}", errCode, errMessage);
                    }
                });
            }

            // Draws once from the current state and again after the shared chat is found. A failed
            // lookup leaves only the first draw.
            Runnable action = () -> refreshView();
            action.run();

            loadUserObject(new ResultCallback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder conversation) {
                    existingChat = conversation;
                    action.run();
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    Log.e(TAG, "checkExistingChat: errorCode={}, message={}", errCode, errMessage);
                }
            });

            if (MepCoreManager.getInstance().getGroupManager().getGroup().isMeetEnabled()) {
                loadCdlRoles();
            }

        }

        /**
         * Shows progress and opens a private chat, using the relation when one exists and the user
         * otherwise. The result either opens the chat by id or shows the error code and message.
         */
        public void startChat() {
            Log.d(TAG, "startChat: ");
            if (view != null) {
                view.showProgress();
            }

            PrivateChatAction chatAction = new PrivateChatAction(new Callback2<String>() {
                @Override
                public void onSuccess(String chatId) {
                    if (view != null) {
                        view.hideLoading();
                        view.openChat(chatId);
                    }
                }

                @Override
                public void onError(int errCode, String msg) {
                    if (view != null) {
                        view.hideLoading();
                        view.showChatError(errCode, msg);
                    }
                }
            });

            if (userRelation != null) {
                chatAction.execute(userRelation);
            } else {
                chatAction.execute(userObject);
            }
        }

        /**
         * The provider is chosen from the link itself, and the callback is passed through
         * unchanged.
         */
        public void createQuickLink(WebAppLink link, Callback2<String> callback) {
            QuickLinkProviderFactory.createServiceProvider(link).generateLink(link, callback);
        }

        /**
         * Replaces the shown user and builds fresh helpers for it. chatService and relationService
         * are assigned before fetchUserRelation(), which uses both, and currentUser is read
         * afterwards.
         */
        public void initWithUser(User userObject) {
            this.userObject = userObject;

            interactor = new MemberProfileInteractorImpl();
            interactor.init(AppContext.getSdkClient(), this.userObject);
            chatService = MyProfileInteractorImpl.getInstance();
            relationService = MepCoreManager.getInstance().getRelationManager();
            presenceHandler = new UserBinderInteractorImpl();
            presenceHandler.setListener(this);
            presenceHandler.subscribeBinders(true, null);
            if (userObject.isMyself()) {
                chatService.addProfileListener(mChatListener);
            }
            fetchUserRelation();
            currentUser = chatService.getOrganization();
            refreshListener = new UserRefreshListener();
            MepCoreManager.getInstance().getAclManager().addRefreshListener(refreshListener);
        }

        /**
         * Shows the shown user's group roles, or an empty list when no membership is found or the
         * query fails.
         */
        public void loadCdlRoles() {
            new BizGroupInteractorImpl().queryBizGroupMemberByUserId2(userObject.getUserId(), new ResultCallback<GroupMember>() {
                @Override
                public void onSuccess(GroupMember userGroupStatus) {
                    if (view != null) {
                        view.showCdlRoles(userGroupStatus != null
                                ? userGroupStatus.getGroupRoles() : new ArrayList<GroupRole>());
                    }
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    if (view != null) {
                        view.showCdlRoles(new ArrayList<>());
                    }
                }
            });
        }

        /**
         * True only when the organization reports not logged in and the shown user exists and is
         * internal.
         */
        public boolean isMeetAllowed() {
            return !MyProfileInteractorImpl.getInstance().getOrganization().isLoggedIn()
                    && userObject != null
                    && userObject.isInternalUser();
        }

        /**
         * Shows the internal teams section only when at least one team loads; an error hides it.
         */
        private void loadCallAvailability() {
            UserTeamsInteractor teamsInteractor = new UserTeamsInteractor();
            teamsInteractor.loadAllMembers(new ResultCallback<Collection<UserTeam>>() {
                @Override
                public void onSuccess(Collection<UserTeam> userTeams) {
                    if (view != null) {
                        view.setInternalTeamsVisible(userTeams != null && !userTeams.isEmpty());
                    }
                }

                @Override
                public void onError(int errCode, String errMessage) {
                    if (view != null) {
                        view.setInternalTeamsVisible(false);
                    }
                }
            });
        }

        /**
         * Example: a signed-in internal user viewing an external user looks up the BinderInfo by
         * that user's id and subscribes to it if found. Two internal users skip the lookup, and
         * userRelation stays null.
         */
        private void fetchUserRelation() {
            // A relation only exists between users of different kinds
            if (chatService.getOrganization().isInternalUser() != userObject.isInternalUser()) {
                userRelation =
                        MepCoreManager.getInstance()
                                .getGroupStore()
                                .getBinderInfo(userObject.getUserId());
                if (userRelation != null) {
                    this.relationService.subscribe(userRelation, relationListener);
                }
            }
        }

        /**
         * Starts the meeting directly only when exactly one service type is configured and it is
         * SERVICE_DEFAULT. Any other list, including an empty one, has the view offer the call
         * services instead.
         */
        private void startAudioCall(String title) {
            List<String> meetServiceTypes = FeatureFlags.getMeetServiceTypes();
            Log.d(TAG, "doStartAudioCall: meetServiceTypes={}", meetServiceTypes);

            if (meetServiceTypes.size() == 1 && "SERVICE_DEFAULT".equals(meetServiceTypes.get(0))) {

                if (view != null) {
                    view.showLoading();
                }
                AclManager aclManager = MepCoreManager.getInstance().getAclManager();

                StartMeetConfig.Options params = new StartMeetConfig.Options();
                params.autoRecording = aclManager.canAutoRecord();
                // Null when no shared conversation has been found.
                params.relationBinder = existingChat;
                params.meetEnabled = isMeetOptionEnabled();

                MeetManager.getInstance()
                        .startMeet(
                                title,
                                new UserModel(userObject),
                                params,
                                new StartMeetCallback(this));
            } else {
                if (view != null) {
                    view.showCallServices(existingChat, userObject);
                }
            }
        }

        /**
         * Fetches the board shared with the shown user, at that user's notification level, and
         * hands it to the callback.
         */
        private void loadUserObject(ResultCallback<UserBinder> callback) {

            MepCoreManager.getInstance()
                    .getConversationManager()
                    .fetchSharedBoard(
                            userObject.getUserId(),
                            ConversationManager.getNotificationLevel(userObject),
                            callback);
        }

        /**
         * Returns at the first match, so one reload happens however many removed chats contained
         * the user.
         */
        private void handleUserRemoved(List<UserBinder> binders) {
            for (UserBinder binder : binders) {
                for (BoardUser member : binder.getParticipants()) {
                    if (member.getUserId().equals(userObject.getUserId())) {
                        loadChatList();
                        return;
                    }
                }
            }
        }

        private void refreshView() {
            if (view != null) {
                view.updateUserView(currentUser);
            }
        }

        private class UserRefreshListener implements AclManager.RefreshListener {

            @Override
            public void onChanged() {
                if (view != null) {
                    view.onProfileChanged();
                }
            }
        }

        private class UserRelationListener implements RelationManager.RelationListener {

            @Override
            public void onRelationUpdated(BinderInfo relation) {
                // Nothing to do.
            }

            /**
             * Only reports the deletion to the view; userRelation keeps its old value, and
             * detach() still unsubscribes it.
             */
            @Override
            public void onRelationDeleted(BinderInfo relation) {
                Log.i(
                        TAG,
                        "onRelationDeleted(), userRelation: {}",
                        relation == null ? "" : relation.toString());
                if (view != null) {
                    view.onRelationRemoved();
                }
            }
        }
    }

    /**
     * Screen callbacks the presenter drives. Each one is only called while a view is bound.
     */
    interface UserProfileView extends BaseView {

        void showUserChats(List<UserBinder> chats);

        void showCallServices(UserBinder chat, User user);

        void showCdlRoles(List<GroupRole> roles);

        void setInternalTeamsVisible(boolean visible);

        void showInternalTeams(List<UserTeam> teams);

        void onMeetStarted(User user);

        void showLoading();

        void openChat(String chatId);

        void onProfileChanged();

        void updateUserView(User object);

        void showChatError(int errorCode, String errMsg);

        void showMeetError();

        void onRelationRemoved();
    }
}
