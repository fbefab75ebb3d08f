/*
 * Opens and runs a settings screen for one chat. OpenChatSetting.execute builds an intent holding
 * a parcel-wrapped copy of the chat and starts ChatSettingActivity. That activity stacks its
 * screens as fragments in one container, adding each with a back-stack entry. A back-stack
 * listener keeps the top two screens visible and finishes the activity once none is left. Picker
 * results go through a member cap check, then build and send an invite request. Member taps launch
 * a reassign activity whose result is handled by ReassignCallback; memberManager and
 * reassignMember are the state the activity shares with those callbacks.
 */
package com.belrazo.mepsdk.domain;

import parcel.ParcelUtil;

import base.BaseActivity;

import com.belrazo.util.StringUtils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.res.AnimRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import app.chat3.AsyncAction;

import app.interactor.BinderCallbackLogger;
import app.interactor.BinderController;
import app.interactor.BinderRepository;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.model2.Board;
import app.model2.BoardUser;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserTeam;

import app.util2.BinderActionUtil;
import app.util2.BinderUtil;
import app.util2.ParticipantInfo;
import app.util2.UserCapUtil;

import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.util.Log;

import contact.ContactInfo;

import app.workflow.ContactEmailFragment;
import app.workflow.ConversationSettingsFragment;
import app.workflow.ConversationSettingsFragment2;
import app.workflow.InvitationFragment;
import app.invite.InviteContactsFragment;
import app.workflow.SearchResultHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import invite.InviteRequest;

/**
 * The context given here later starts the activity, so an Application context makes createIntent
 * add FLAG_ACTIVITY_NEW_TASK, which Android needs to start an activity from outside an activity.
 */
public class OpenChatSetting extends AsyncAction<UserBinder, MeetCallback<Void>> {

    private Context context;
    private boolean fromTimeline;

    public OpenChatSetting(Context context, MeetCallback<Void> callback, boolean fromTimeline) {
        super(callback);
        this.context = context;
        this.fromTimeline = fromTimeline;
    }

    @Override
    public void execute(UserBinder userBinder) {
        // The chat travels as a parcel-wrapped UserBinderVO copy under "chat", and the timeline
        // flag travels under "extra_is_from_timeline"; onCreate reads both keys back.
        Intent intent = ChatSettingActivity.createIntent(context, userBinder, fromTimeline);
        context.startActivity(intent);
    }

    /**
     * Each screen is added on top of the settings fragment, so lower screens stay in place until
     * they are hidden; the activity is also the picker's ResultListener, so chosen contacts arrive
     * in onResult.
     */
    public static class ChatSettingActivity extends BaseActivity implements SearchResultHandler.ResultListener {
        private UserBinder userBinder;
        private ConversationSettingsFragment chatFragment;
        /**
         * Null until the first invite; inviteMembers creates it and onDestroy releases it.
         */
        private BinderRepository inviteController;
        /**
         * These tags name the screens the back-stack listener treats as full screens; any fragment
         * with another tag, memberInfoTag included, is left out of its show and hide logic.
         */
        private final static String settingsTag = ConversationSettingsFragment.class.getSimpleName();
        private final static String emailTag = ContactEmailFragment.class.getSimpleName();
        private final static String confirmTag = ConversationSettingsFragment2.class.getSimpleName();
        private final static String contactsTag = InviteContactsFragment.class.getSimpleName();
        private final static String memberInfoTag = InvitationFragment.class.getSimpleName();

        private SearchResultHandler contactPicker;
        /**
         * Routes events from the all-members screen: invitations open the picker with those
         * members preselected, a chat tap starts reassignment, and a selection reuses chatListener
         * so both screens open the same member-info screen.
         */
        private final ConversationSettingsFragment2.Listener confirmListener = new ConversationSettingsFragment2.Listener() {
            @Override
            public void onMembersInvited(List<BoardUser> members) {
                showMemberPicker(members);
            }

            @Override
            public void onMemberChat(BoardUser member) {
                startReassign(member);
            }

            @Override
            public void onMemberSelected(BoardUser member) {
                // chatListener is declared further down, but it is read only when this callback
                // runs, after every field has been set.
                chatListener.onMemberOptions(member);
            }
        };

        /**
         * Registered in a field initializer because an activity-result launcher must be registered
         * before the activity reaches the started state.
         */
        private final ActivityResultLauncher<Intent> reassignLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onReassignResult);

        /**
         * Does nothing when no member is pending. Otherwise the result, the board id and a
         * ReassignCallback go to BinderActionUtil, which settles the outcome.
         */
        private void onReassignResult(ActivityResult result) {
            Log.d("ChatSettingActivity", "mReassignActionLauncher result={}", result);

            if (reassignMember == null) {
                return;
            }

            BinderActionUtil.handleReassignResult(result, memberManager.getId(), new ReassignCallback(this));
        }
        /**
         * Works on the fragments the manager now holds, not on back-stack entries. Example:
         * holding settings, confirm and member-info fragments, the member-info one is filtered
         * out, so the confirm screen is shown and settings is hidden; the member-info fragment
         * stays where it is.
         */
        private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                final FragmentManager fm = getSupportFragmentManager();
                // Copied so that removing filtered fragments leaves the manager's own list
                // untouched.
                final List<Fragment> list = new ArrayList<>(fm.getFragments());
                final Iterator<Fragment> i = list.iterator();
                while (i.hasNext()) {
                    if (isPoppableTag(i.next().getTag())) {
                        i.remove();
                    }
                }
                final int size = list.size();
                // No full screen is left, for example after the settings fragment is popped, so
                // the activity closes.
                if (size == 0) {
                    finish();
                } else {
                    final Fragment last = list.get(list.size() - 1);
                    // Only the top two kept screens are changed; lower ones keep whatever
                    // visibility they had.
                    if (size > 1) {
                        // commitAllowingStateLoss lets the change go through even if the activity
                        // state has already been saved.
                        fm.beginTransaction().show(last).hide(list.get(list.size() - 2)).commitAllowingStateLoss();
                    } else {
                        fm.beginTransaction().show(last).commitAllowingStateLoss();
                    }
                }
            }
        };

        /**
         * Returns true for any tag outside the four screen tags, including null and memberInfoTag;
         * the back-stack listener drops fragments with such tags.
         */
        private static boolean isPoppableTag(final String tag) {
            if (settingsTag.equals(tag))
                return false;
            if (contactsTag.equals(tag))
                return false;
            if (confirmTag.equals(tag))
                return false;
            return !emailTag.equals(tag);
        }

        /**
         * Handles events from the settings fragment. onCreate attaches it, both for a new fragment
         * and for restored ones.
         */
        private final ConversationSettingsFragment.ConversationSettingsListener chatListener = new ConversationSettingsFragment.ConversationSettingsListener() {
            @Override
            public void onMemberClicked(BoardUser member) {
                startReassign(member);
            }

            @Override
            public void onMemberOptions(BoardUser member) {
                // Copies of the chat and member go into the arguments as parcel wrappers, so the
                // info screen gets its own copies.
                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom(userBinder);

                BinderMemberVO memberVO = new BinderMemberVO();
                memberVO.copyFrom(member);
                Bundle arguments = new Bundle();
                arguments.putParcelable("UserBinderVO", ParcelUtil.wrap(userBinderVO));
                arguments.putParcelable("BinderMemberVO", ParcelUtil.wrap(memberVO));

                InvitationFragment fragment = new InvitationFragment();
                fragment.setArguments(arguments);
                // The memberInfoTag keeps this screen out of the back-stack listener's visible
                // list.
                getSupportFragmentManager().beginTransaction().add(ViewIds2.container, fragment, memberInfoTag).addToBackStack(null).commitAllowingStateLoss();
            }

            @Override
            public void onDisabledAction() {
                showFeatureUnavailableDialog();
            }

            @Override
            public void onViewAllMembers(UserBinder other, List<BoardUser> members, boolean local) {
                // The same confirmListener is set on every instance, so member events from this
                // screen come back into this activity.
                ConversationSettingsFragment2 fragment = ConversationSettingsFragment2.newInstance(other, members, local);
                fragment.setListener(confirmListener);

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(ViewIds2.container, fragment, confirmTag)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }

            @Override
            public void onOpenAdmin(String email) {
                Fragment contactEmailFragment = new ContactEmailFragment();
                Bundle arguments = new Bundle();
                arguments.putString("email", email);
                contactEmailFragment.setArguments(arguments);
                // The four animations cover enter, exit, pop-enter and pop-exit, so the screen
                // slides the same way when it is opened and when it is popped.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(AnimRes.fragmentEnter, AnimRes.fragmentExit, AnimRes.fragmentEnter, AnimRes.fragmentExit)
                        .add(ViewIds2.container, contactEmailFragment, emailTag)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }

            @Override
            public void onAddMembers(List<BoardUser> preAssignedMembers) {
                showMemberPicker(preAssignedMembers);
            }

            @Override
            public void onClose() {
                // Goes back one screen through the override below; onBackClicked closes the whole
                // activity instead.
                ChatSettingActivity.this.onBackPressed();
            }

            @Override
            public void onBackClicked() {
                finish();
            }
        };
        /**
         * A Board that carries only the chat's board id; it is set in onCreate only when a chat
         * was decoded. It is package-visible so ReassignCallback can read it.
         */
        Board memberManager;
        /**
         * The member being reassigned. startReassign sets it, ReassignDoneCallback clears it on
         * success, and onReassignResult ignores results while it is null.
         */
        BoardUser reassignMember;

        private void showOwnerDelegateNotice() {
            FragmentNavigator.showAlert(this, StringRes.ownerDelegateNotice);
        }

        /**
         * Places each contact in exactly one list. A User with a non-empty user id goes to
         * userIds, a UserTeam with a non-empty group id goes to groupIds, anything else goes to
         * emails if its email is not blank, and the rest are dropped. Example: a User with an
         * empty id and a set email ends up in emails. otherIds is attached but never filled here.
         */
        private InviteRequest buildInviteRequest(final List<ContactInfo> contacts) {
            final InviteRequest request = new InviteRequest();
            final List<String> emails = new ArrayList<>();
            final List<String> userIds = new ArrayList<>();
            final List<String> groupIds = new ArrayList<>();
            final ArrayList<String> otherIds = new ArrayList<>();
            request.setEmails(emails);
            request.setUserIds(userIds);
            request.setGroupIds(groupIds);
            request.setOtherIds(otherIds);
            for (final ContactInfo info : contacts) {
                final Object item = info.getObject();
                if (item instanceof User) {
                    final User user = (User) item;
                    final String uid = user.getUserId();
                    if (!StringUtils.isEmpty(uid)) {
                        userIds.add(uid);
                        continue;
                    }
                }
                if (item instanceof UserTeam) {
                    final UserTeam group = (UserTeam) item;
                    final String gid = group.getGroupId();
                    if (!StringUtils.isEmpty(gid)) {
                        groupIds.add(gid);
                        continue;
                    }
                }
                final String email = info.getEmail();
                if (!app.text.TextUtil.isBlank(email)) {
                    emails.add(email);
                }
            }
            return request;
        }

        /**
         * Package-visible so OpenChatSetting can call it.
         */
        static Intent createIntent(Context context, UserBinder chat, boolean fromTimeline) {
            Intent intent = new Intent(context, ChatSettingActivity.class);
            if (context instanceof Application){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(chat);
            intent.putExtra("chat", ParcelUtil.wrap(userBinderVO));
            intent.putExtra("extra_is_from_timeline",fromTimeline);
            return intent;
        }

        /**
         * Does nothing without a controller. After a successful update, settings are fetched only
         * when BinderUtil reports memberManager as plainly visible. A true
         * "has_board_owner_delegate" shows the owner notice and keeps the picker open; a false or
         * missing key, a fetch error, or no fetch at all pops back. On failure, error 120 also
         * shows the cap dialog before the failure is logged.
         */
        private void sendInvites(InviteRequest request) {
            if (inviteController != null) {
                inviteController.updateContent(request, 200, null, false, false, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d("ChatSettingActivity", "inviteMembers onCompleted");

                        if (inviteController != null && BinderUtil.isPlainVisible(memberManager)) {
                            inviteController.fetchSettings(new ResultCallback<Map<String, Object>>() {
                                @Override
                                public void onSuccess(Map<String, Object> properties) {
                                    if (properties.containsKey("has_board_owner_delegate")) {
                                        final boolean value = (boolean) properties.get("has_board_owner_delegate");
                                        Log.i("ChatSettingActivity", "fetchOwnerCap: value={}", value);
                                        if (value) {
                                            showOwnerDelegateNotice();
                                        } else {
                                            finishInvite();
                                        }
                                    } else {
                                        finishInvite();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    // ignore error.
                                    finishInvite();
                                }
                            });
                        } else {
                            finishInvite();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e("ChatSettingActivity", "onError(), errorCode={}, message={}", errorCode, message);
                        if (errorCode == 120) {
                            UserCapUtil.showErrorDialog(ChatSettingActivity.this);
                        }
                        onInviteFailed(errorCode, message);
                    }
                });
            }
        }

        /**
         * Goes back through onBackPressed: it pops one entry, or finishes the activity when at
         * most one entry is left.
         */
        private void finishInvite() {
            Log.i("ChatSettingActivity", "onInviteSentSuccess");
            onBackPressed();
        }

        private void onInviteFailed(int errorCode, String message) {
            Log.e("ChatSettingActivity", "onInviteSentFailed: errorCode={}, message={}", errorCode, message);
        }

        /**
         * The commit is queued, not run at once, so the arguments set below are in place before
         * the fragment is created.
         */
        private void showMemberPicker(final List<BoardUser> preAssignedMembers) {
            InviteContactsFragment fragment = new InviteContactsFragment();
            getSupportFragmentManager().beginTransaction().add(ViewIds2.container, fragment, contactsTag).addToBackStack(null).commitAllowingStateLoss();
            Bundle args = new Bundle();
            if (preAssignedMembers != null && !preAssignedMembers.isEmpty()) {
                final List<UserObjectVO> selectedEntities = new ArrayList<>();
                final List<Parcelable> initialMembers = new ArrayList<>();

                // A group member is preselected as itself and seeded with its team statistics. An
                // individual is seeded always but preselected only when it did not come in through
                // a team. Example: a team plus one of its members yields two seeded entries but
                // only one preselected entity.
                for (BoardUser member : preAssignedMembers) {
                    if (member.isGroupType()) {
                        selectedEntities.add(UserObjectVO.from(member));
                        final UserTeam statistics = member.getStatistics();
                        UserTeamVO statisticsVO = UserTeamVO.from(statistics);
                        initialMembers.add(ParcelUtil.wrap(statisticsVO));
                    } else {
                        if (!member.isFromTeam()) {
                            final UserObjectVO vo = UserObjectVO.from(member);
                            selectedEntities.add(vo);
                        }

                        BinderMemberVO memberVO = BinderMemberVO.from(member);
                        initialMembers.add(ParcelUtil.wrap(memberVO));
                    }
                }
                args.putParcelable("extra_invited_members", ParcelUtil.wrap(selectedEntities));
                args.putParcelableArrayList("initial_members", new ArrayList<>(initialMembers));
            }
            args.putInt("choiceMode", 1);
            boolean allowExternalInvite = MyProfileInteractorImpl.getInstance().getOrganization().isExternalInviteAllowed();
            int contactType;
            // The choice depends only on these flags: 2 when the organization allows external
            // invites, otherwise 15 for a chat that is none of relation, inbox or conversation,
            // and 5 for a chat that is any of them.
            if (allowExternalInvite) {
                contactType = 2;
            } else {
                if (!userBinder.isRelation() && !userBinder.isInbox() && !userBinder.isConversation())
                    contactType = 15;
                else
                    contactType = 5;
            }
            args.putInt("contact_type", contactType);
            // Only isBoardType100 chats get an invite_type argument.
            if (userBinder.isBoardType100()) {
                args.putInt("invite_type", 27);
            }
            fragment.setArguments(args);
            contactPicker = fragment;
            // Without this listener, picks made in the fragment would never reach onResult.
            fragment.setResultListener(this);
        }

        /**
         * The first call creates the controller, registers a listener and loads the binder; the
         * invite is sent only when onUpToDateChanged fires. Later calls reuse the controller and
         * send at once. The listener keeps the contact list from the call that created it.
         */
        private void inviteMembers(final List<ContactInfo> contacts) {
            if (inviteController == null) {
                inviteController = new BinderController();
                inviteController.addBinderListener(new BinderRepository.BinderEventListener() {
                    @Override
                    public void onMemberChanged(BinderRepository.BinderMember member) {
                        BinderCallbackLogger.logMemberChanged(this, member);
                    }

                    @Override
                    public void onMembersAdded(List members) {
                        BinderCallbackLogger.logMembersAdded(this, members);
                    }

                    @Override
                    public void onMembersRemoved(List members) {
                        BinderCallbackLogger.logMembersRemoved(this, members);
                    }

                    @Override
                    public void onMembersUpdated(List members) {
                        BinderCallbackLogger.logMembersUpdated(this, members);
                    }

                    @Override
                    public void onTyping(BoardUser member, long timestamp) {
                        BinderCallbackLogger.logTyping(this, member, timestamp);
                    }

                    @Override
                    public void onRoutingUpdated() {
                        BinderCallbackLogger.logRoutingUpdated(this);
                    }

                    @Override
                    public void onUpdateFailed(int errorCode, String message) {
                        BinderCallbackLogger.logUpdateFailed(this, errorCode, message);
                    }

                    @Override
                    public void onStatusChanged(int status) {
                        BinderCallbackLogger.logStatusChanged(this, status);
                    }

                    @Override
                    public void onThumbnailUpdated() {
                        BinderCallbackLogger.logThumbnailUpdated(this);
                    }

                    @Override
                    public void onSessionsUpdated() {
                        BinderCallbackLogger.logSessionsUpdated(this);
                    }

                    @Override
                    public void onRsvpUpdated() {
                        BinderCallbackLogger.logRsvpUpdated(this);
                    }

                    @Override
                    public void onErrorReceived(int errorCode, String message) {
                        BinderCallbackLogger.logErrorReceived(this, errorCode, message);
                    }

                    // Sends the invite whatever the failure flag says.
                    @Override
                    public void onUpToDateChanged(boolean failure) {
                        sendInvites(buildInviteRequest(contacts));
                    }

                    @Override
                    public void onFailed(int errorCode, String message) {
                        BinderCallbackLogger.logFailed(this, errorCode, message);
                    }

                    @Override
                    public void onDeleted() {
                        BinderCallbackLogger.logDeleted(this);
                    }

                    @Override
                    public void onCleared() {
                        BinderCallbackLogger.logCleared(this);
                    }

                    @Override
                    public void onUpToDate() {
                        BinderCallbackLogger.logUpToDate(this);
                    }
                });
                // Starts the load whose events reach the listener above; no invite is sent until
                // then.
                inviteController.loadBinderDetails(userBinder, null);
            } else {
                sendInvites(buildInviteRequest(contacts));
            }
        }

        private void showFeatureUnavailableDialog() {
            final LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setTitle(StringRes.featureUnavailableTitle);
            builder.setMessage(StringRes.featureUnavailableMessage);
            // The activity itself is passed as the button listener.
            builder.setPositiveButton(StringRes.dialogPositiveButton, this);
            super.showDialog(builder.build(), "feature_unavailable_dlg");
        }

        /**
         * Looks up the member's assignee constraints by identifier, and assumes both team support
         * and external assignees when no entry exists. Example: an entry with external assignees
         * not allowed sends arg_is_internal_only as true.
         */
        final void startReassign(BoardUser member) {
            final ParticipantInfo participantInfo = BinderActionUtil.getAssigneeStatusMap(memberManager).get(member.getIdentifier());
            boolean teamSupported = true;
            boolean externalAllowed = true;
            if (participantInfo != null) {
                teamSupported = participantInfo.isTeamSupported();
                externalAllowed = participantInfo.isExternalAllowed();
            }

            // Must be stored before launching, because the result handler and both reassign
            // callbacks read this field.
            reassignMember = member;
            Intent intent = BinderActionUtil.createReassignIntentWithoutSignature(this, memberManager.getId(), reassignMember, false, false, true, null, false);
            intent.putExtra("is_team_supported", teamSupported);
            intent.putExtra("arg_is_internal_only", !externalAllowed);
            reassignLauncher.launch(intent);
        }

        @Override
        public void onResult(List<ContactInfo> contacts, List<Object> skippedContacts, final int contactsCount, final Bundle extras) {
            // A cap of 0 turns the check off. Example: cap 50 with 51 contacts shows the limit
            // alert and sends nothing, while cap 0 with 51 contacts sends the invites.
            long maxAllowed = UserCapUtil.getBoardUsersMax();
            if (contactsCount > maxAllowed && maxAllowed != 0) {
                UserCapUtil.showLimitExceededAlert(this, contactsCount, maxAllowed, 0);
                return;
            }

            inviteMembers(contacts);
        }

        @Override
        public void onBackPressed() {
            final FragmentManager fm = getSupportFragmentManager();
            // The settings fragment is added as the first back-stack entry in onCreate, so one
            // entry or fewer means only settings remain and the activity closes instead of
            // emptying the container.
            if (fm.getBackStackEntryCount() <= 1) {
                finish();
            } else {
                fm.popBackStack();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            super.setContentView(LayoutRes.chatSettingActivity);
            FragmentManager fm = getSupportFragmentManager();
            // Removing before adding keeps one listener registration if onCreate runs again on the
            // same manager.
            fm.removeOnBackStackChangedListener(backStackListener);
            fm.addOnBackStackChangedListener(backStackListener);
            final Bundle arguments = new Bundle();
            Parcelable parcel = null;
            if (getIntent() != null) {
                parcel = getIntent().getParcelableExtra("chat");
            }
            if (parcel != null) {
                // The chat is stored under the key the settings fragment gets, "user_binder", and
                // is unwrapped from there too.
                arguments.putParcelable("user_binder", parcel);
            }

            final Object object = ParcelUtil.unwrap(arguments.getParcelable("user_binder"));
            if (object instanceof UserBinderVO) {
                UserBinderVO userBinderVO = (UserBinderVO) object;
                userBinder = userBinderVO.toUserBinder();
            }

            // Without a decoded chat, memberManager stays null.
            if (userBinder != null) {
                memberManager = new Board();
                memberManager.setBoardId(userBinder.getBoardId());
            }

            if (getIntent() != null) {
                arguments.putBoolean("extra_arg_is_from_timeline", getIntent().getBooleanExtra("extra_is_from_timeline", false));
            }

            // Null on a fresh start. After recreation the manager restores fragments, but their
            // listeners are not saved, so they are attached again here.
            Fragment settingsFragment = fm.findFragmentById(ViewIds2.container);
            if (settingsFragment == null) {
                chatFragment = new ConversationSettingsFragment();
                chatFragment.setArguments(arguments);
                chatFragment.setConversationSettingsListener(chatListener);
                getSupportFragmentManager().beginTransaction().add(ViewIds2.container, chatFragment, settingsTag).addToBackStack(null).commitAllowingStateLoss();
            } else {
                if (settingsFragment instanceof InviteContactsFragment) {
                    InviteContactsFragment fragment = (InviteContactsFragment) settingsFragment;
                    fragment.setResultListener(this);
                } else if (settingsFragment instanceof ConversationSettingsFragment) {
                    ConversationSettingsFragment fragment = (ConversationSettingsFragment) settingsFragment;
                    fragment.setConversationSettingsListener(chatListener);
                }
            }
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null && fragments.size() > 0) {
                // Reattaches to every restored picker and settings fragment, not just the one in
                // the container.
                for (Fragment f : fragments) {
                    if (f instanceof InviteContactsFragment) {
                        InviteContactsFragment fragment = (InviteContactsFragment) f;
                        fragment.setResultListener(this);
                    } else if (f instanceof ConversationSettingsFragment) {
                        ConversationSettingsFragment fragment = (ConversationSettingsFragment) f;
                        fragment.setConversationSettingsListener(chatListener);
                    }
                }
            }
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Releasing and nulling the controller means a later sendInvites does nothing and the
            // next invite builds a new controller.
            getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            if (inviteController != null) {
                inviteController.release();
                inviteController = null;
            }
        }

    }
}
