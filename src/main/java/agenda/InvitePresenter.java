/*
 * Backs the meeting-invite screen. setEntities sorts incoming entities into shown contacts, hosts,
 * board members and selected users, and attachView shows them. startCall either starts a
 * one-to-one call, when one User is chosen and peer calls are enabled, or creates a meeting whose
 * invites InviteResultListener sends. When a lone User is chosen and no binder is given, it first
 * queries that user's existing meet. The callbacks read view and meetApi, so setEntities should
 * precede startCall, and both fields are null-checked after detachView or release.
 */
package agenda;

import app.call.util.MeetUtil;
import app.core.UserModel;
import app.interactor.BinderController;
import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.interactor.VendorMeetRepository;
import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;
import app.util2.BinderUtil;
import app.workspace.ConversationManager;
import app.workspace.MepCoreManager;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;

import contact.ContactInfo;

import meeting.MeetConfig.MeetStartOptions;

import app.res.FeatureFlags;
import java.util.ArrayList;
import java.util.List;

public class InvitePresenter implements CallNowPresenter {
    static final String TAG = "F";
    /**
     * Nulled by detachView; every callback checks it first, since results can arrive after the
     * screen is gone.
     */
    MeetInviteView view;
    List<ContactInfo<?>> ownerItems = new ArrayList<>();
    List<ContactInfo<?>> items = new ArrayList<>();
    /**
     * Shown board members; compared with the chosen contacts to decide whether the existing binder
     * is reused.
     */
    List<BoardUser> memberList = new ArrayList<>();
    List<User> userList = new ArrayList<>();
    /**
     * Created in setEntities and used by QueryMeetCallback to patch the topic; release nulls it.
     */
    VendorMeetRepository meetApi;
    private MyProfileInteractor sessionManager;
    private BinderController callManager;
    private boolean skipHosts = true;

    public InvitePresenter() {
    }

    @Override
    public boolean hasInvitees() {
        return MeetUtil.hasInvitees(MeetManager.getInstance().getCurrentMeet());
    }

    /**
     * Each flag falls back to false when startOptions is null. The name becomes the listener's
     * topic; startOrInvite passes null, so no topic patch follows on that path.
     */
    private void startMeet(String topic, String binderId, List<ContactInfo<?>> userList, String name, MeetStartOptions startOptions) {
        boolean isACDCall = false;
        if (startOptions != null && startOptions.isAcd) {
            isACDCall = true;
        }
        boolean isExternal = startOptions != null && startOptions.isExternal;
        MeetManager.getInstance().createMeet(topic, null, binderId, false, isACDCall, isExternal,
                startOptions != null && startOptions.recordingEnabled, new InviteResultListener(this, userList, name, isACDCall));
    }

    private boolean isSelectable(User userObject) {
        return false;
    }

    /**
     * For a direct call the binder stays on startOptions only when the chosen contacts match
     * memberList; otherwise it is cleared and selectable is taken from isSelectable. For a meeting
     * the board id is passed only on a match. A null binder leaves startOptions.binder as it was.
     */
    private void startOrInvite(boolean isSingleUser, List userList, UserBinder binder, MeetStartOptions startOptions, String topic) {
        if (isSingleUser && FeatureFlags.isPeerCallEnabled()) {
            User member = null;
            Object obj = ((ContactInfo<?>) userList.get(0)).getObject();
            if (obj instanceof User) {
                member = (User) obj;
            }

            if (view != null) {
                view.showStartingLoading();
            }

            if (binder != null) {
                if (BinderUtil.allItemsMatched(memberList, userList)) {
                    startOptions.binder = binder;
                } else {
                    startOptions.binder = null;
                    startOptions.selectable = isSelectable(member);
                }
            }
            MeetManager.getInstance().startCall(topic, new UserModel(member), startOptions, new StartMeetCallback(this, member));
        } else {
            if (view != null) {
                view.showLoading();
            }

            String binderId = null;
            if (binder != null) {
                if (BinderUtil.allItemsMatched(memberList, userList)) {
                    binderId = binder.getBoardId();
                } else {
                    startOptions.binder = null;
                }
            }
            startMeet(topic, binderId, userList, null, startOptions);
        }
    }

    /**
     * True only for exactly one contact wrapping a User; one UserTeam, two users or null give
     * false.
     */
    public boolean isSingleUser(List<ContactInfo<?>> userList) {
        return userList != null && userList.size() == 1 && userList.get(0).getObject() instanceof User;
    }

    /**
     * Asks the conversation manager for the meet tied to this user, keyed by id and notification
     * level.
     */
    public void queryUserMeet(final User member, final ResultCallback<UserBinder> resultCallback) {
        MepCoreManager.getInstance().getConversationManager().queryMeetForUser(member.getId(), ConversationManager.getNotificationLevel(member), resultCallback);
    }

    @Override
    public void startCall(final String topic, final UserBinder binder, final MeetStartOptions options, final List<ContactInfo<?>> userList) {
        final boolean isSingleUser = isSingleUser(userList);
        final Runnable proceed = () -> startOrInvite(isSingleUser, userList, binder, options, topic);
        if (isSingleUser) {
            Object obj = userList.get(0).getObject();
            if (obj instanceof User && binder == null) {
                queryUserMeet((User) obj, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        options.binder = binder;
                        proceed.run();
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        proceed.run();
                    }
                });
            } else {
                proceed.run();
            }
        } else {
            proceed.run();
        }
    }

    @Override
    public void attachView(MeetInviteView view) {
        this.view = view;
        if (this.view != null) {
            this.view.showMembers(items);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void release() {
        // Each helper is released once and nulled, so a second release does nothing more.
        if (meetApi != null) {
            meetApi.release();
            meetApi = null;
        }
        if (sessionManager != null) {
            sessionManager = null;
        }
        if (callManager != null) {
            callManager.release();
            callManager = null;
        }
    }

    VendorMeetRepository createMeetApi() {
        return new UserMeetsInteractor();
    }

    @Override
    public void setEntities(List<EntityVO> entities) {
        // The lists are not cleared, so calling this again appends to them.
        this.meetApi = createMeetApi();
        this.sessionManager = MyProfileInteractorImpl.getInstance();
        if (entities != null) {
            for (EntityVO temp : entities) {
                if (temp instanceof BinderMemberVO) {
                    BoardUser user = ((BinderMemberVO) temp).toBinderMember();
                    userList.add(user);
                    // Only groups or members other than the signed-in user are listed; the
                    // signed-in user still went into userList.
                    if (user.isGroupType() || !user.isSignedInUser()) {
                        // While skipHosts is true, team members are held in ownerItems, returned
                        // by getContacts, instead of being shown.
                        if (skipHosts && user.isFromTeam()) {
                            this.ownerItems.add(ContactInfo.fromUserObject(user));
                        } else {
                            this.memberList.add(user);
                            items.add(ContactInfo.fromUserObject(user));
                        }
                    }
                } else if (temp instanceof UserObjectVO) {
                    // Plain user objects are always shown and selected but never added to
                    // memberList.
                    User user = ((UserObjectVO) temp).toUserObject();
                    items.add(ContactInfo.fromUserObject(user));
                    userList.add(user);
                }
            }
        }
    }

    @Override
    public List<ContactInfo<?>> getContacts() {
        return this.ownerItems;
    }

    @Override
    public List<User> getSelectedUsers() {
        return this.userList;
    }

    @Override
    public List<BoardUser> getUsers() {
        return this.memberList;
    }
}
