/*
 * Contact picker that collects users, teams, typed emails and typed phone numbers for an
 * invitation, built on the shared contacts list of its base class. onCreate reads the arguments
 * once: members, emails, phone numbers and role entities that are already invited, filters for the
 * presenter, and the invite type. Where a limit applies, it also seeds the initial members into a
 * MembersCountViewModel that is shared through the activity. Each list event passes through
 * onBeforeCheck, which may veto a check against a cap, and validateSelection, which may veto a
 * duplicate role entity. updateSelectedItems and onAfterCheck then keep the four selected lists
 * and the shared member count in step. Each change to the selection is reported to the Listener as
 * a ContactInfo, and the next or confirm button hands getSelectedItems to the ResultListener.
 */
package app.invite;

import app.workflow.SearchResultHandler;
import parcel.ParcelUtil;

import app.workspace.MepCoreManager;

import core.AppContext;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.res.ViewIds2;
import app.res.StringRes;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.util.Log;

import app.call.util.MembersCountViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import contacts.ContactsFragment;
import contacts.MemberHolder;

import app.model2.User;
import app.model2.UserTeam;
import app.model2.GroupMember;

import app.util2.ViewModelFactory;
import app.util2.StringUtils;
import app.util2.UserCapUtil;

import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;

import contact.ContactInfo;

import dialog.AlertDialogBuilder;

public class InviteContactsFragment extends ContactsFragment implements InviteContactsView {
    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = "b";

    /**
     * Assigned in onCreate from the activity's ViewModelProvider, so it must run first:
     * onBeforeCheck and onAfterCheck call it without a null check.
     */
    private MembersCountViewModel viewModel;

    /**
     * What the user has picked in this picker, kept by kind. Users and teams change through list
     * check events; emails and phone numbers change through the typed-entry button.
     * getSelectedItems flattens the lists in the order users, teams, emails, phone numbers.
     */
    private List<User> selectedUsers = new ArrayList();
    private List<UserTeam> selectedTeams = new ArrayList();
    private List<GoogleContact> selectedGoogleContacts = new ArrayList();
    private List<LocalContact> selectedLocalContacts = new ArrayList();

    /**
     * Entries invited before the picker opened, read from the arguments in onCreate. Each stays
     * null when its argument is absent, so every reader tests for null. invitedMembers also takes
     * the invited teams, so they count as members.
     */
    private List<Object> invitedMembers = null;
    private List<GoogleContact> invitedEmails = null;
    private List<LocalContact> invitedPhoneNums = null;
    /**
     * Ids of users and teams already invited, filled at the end of onCreate from invitedMembers.
     * onTeamItemsSet drops any row whose id is listed here.
     */
    private List<String> excludedUserIds = new ArrayList();
    private List<String> excludedTeamIds = new ArrayList();

    /**
     * Taken from session_users_limitation_enabled, default true. When false,
     * isLimitationApplicable is false for every invite type, which turns off both the cap checks
     * and the member counting.
     */
    private boolean usersLimitationEnabled = true;

    /**
     * Users and teams that already hold a role, read from the two role arguments. For invite types
     * 25 and 26, validateSelection refuses a pick that matches one of them.
     */
    private List<EntityVO> invitedRoleEntities = new ArrayList();

    /**
     * When true, onTeamItemsSet removes users whose email is empty.
     */
    private boolean excludeNoEmail = false;
    private Listener listener;
    private SearchResultHandler.ResultListener resultListener;

    /**
     * Read from invite_type in onCreate and 0 when absent; it is package-visible rather than
     * private. It decides which cap onBeforeCheck applies, whether validateSelection looks for
     * role duplicates, and whether onItemRestored keeps only one pick (type 28).
     */
    int inviteType = 0;

    private void handleSelectionEvent(MemberHolder member) {
        updateSelectedItems(member);
    }

    /**
     * Cap check that runs after a member is added and the count is refreshed. For the live meet it
     * defers to the session limit with one user fewer. For the types isSpecialInviteType accepts,
     * it compares against the board cap, where 0 means no cap. With a cap of 50, a count of 51
     * shows the dialog and returns true, while a count of 50 passes. Every other case returns
     * false.
     */
    private boolean checkUsersNumExceedMaximum2(int usersNum) {
        Log.d(TAG, "checkUsersNumExceedMaximum(), usersNum={}", Integer.valueOf(usersNum));
        if (isOtherTeam()) {
            return UserCapUtil.checkSessionUsersLimit(true, usersNum - 1);
        } else if (isSpecialInviteType()) {
            long boardUsersMax = UserCapUtil.getBoardUsersMax();
            Log.v(TAG, "boardUsersMax={}", Long.valueOf(boardUsersMax));
            if (boardUsersMax != 0 && usersNum > boardUsersMax) {
                UserCapUtil.showBoardUsersLimitDialog(getContext(), usersNum, boardUsersMax, 0);
                return true;
            }
        }
        return false;
    }

    // Inviting into the live meet (invite type 5, from its participant list): the meet's session
    // limit applies, and the host is not counted. Read from the arguments, as onCreate asks
    // before inviteType is set.
    private boolean isOtherTeam() {
        return getArguments() != null && getArguments().getInt("invite_type", 0) == 5;
    }

    // Invite types for which the session users limitation applies.
    private boolean isLimitationApplicable() {
        // A false flag overrides the type list below.
        if (!usersLimitationEnabled)
            return false;
        // Types outside this list, such as 21 and 28, skip both the cap checks and the member
        // counting.
        return inviteType == 0
                || inviteType == 7
                || inviteType == 22
                || inviteType == 23
                || inviteType == 5
                || inviteType == 1
                || inviteType == 27
                || inviteType == 29
                || inviteType == 24
                || inviteType == 26
                || inviteType == 30
                || inviteType == 25
                || inviteType == 31;
    }

    /**
     * Stores only the list mode, contact type and direct-conversation flag. With no invite_type
     * argument, inviteType stays 0, so with the limit enabled by default onBeforeCheck falls
     * through to the attendee limit. getAdapterLayoutId reads choiceMode back.
     */
    public static Fragment newInstance(int choiceMode, int contactType, boolean isFromDirectConversation) {
        Fragment fragment = new InviteContactsFragment();
        Bundle args = new Bundle();
        args.putInt("choiceMode", choiceMode);
        args.putInt("contact_type", contactType);
        args.putBoolean("is_from_direct_conversation", isFromDirectConversation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps every key the caller put in args, so invite_type, the invited lists and the other
     * options that onCreate reads all come through this factory. The choice mode and contact type
     * are written last and overwrite any keys of the same name. A null bundle gives a plain
     * picker.
     */
    public static Fragment newInstanceWithBundle(Bundle args, int choiceMode, int contactType) {
        if (args == null)
            args = new Bundle();
        Fragment fragment = new InviteContactsFragment();
        args.putInt("choiceMode", choiceMode);
        args.putInt("contact_type", contactType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Updates the selected users and teams according to the member's selection state.
     *
     * @param member MemberHolder
     */
    private void updateSelectedItems(MemberHolder member) {
        // Without an adapter there is no list to refresh, so the call does nothing, and the
        // selection lists stay as they were.
        if (adapter == null || member == null) {
            return;
        }
        boolean isSelected = member.isSelected();
        Object entity = member.getItem();
        // Adding does not look for an existing entry first.
        if (isSelected) {
            if (entity instanceof User) {
                selectedUsers.add((User) entity);
            } else if (entity instanceof UserTeam) {
                selectedTeams.add((UserTeam) entity);
            }
        } else {
            if (entity instanceof User) {
                // remove relies on equals. When that finds nothing, the fallback removes every
                // entry whose unique key and id both match the unchecked user.
                if (!selectedUsers.remove(entity)) {
                    Iterator it = selectedUsers.iterator();
                    while (it.hasNext()) {
                        User temp = (User) it.next();
                        if (TextUtils.equals(temp.getUniqueKey(), ((User) entity).getUniqueKey())
                                && TextUtils.equals(temp.getId(), ((User) entity).getId())) {
                            it.remove();
                        }
                    }
                }
            } else if (entity instanceof UserTeam) {
                // Same two-step removal as for users, matching teams on unique key and id.
                if (!selectedTeams.remove(entity)) {
                    Iterator it = selectedTeams.iterator();
                    while (it.hasNext()) {
                        UserTeam temp = (UserTeam) it.next();
                        if (TextUtils.equals(temp.getUniqueKey(), ((UserTeam) entity).getUniqueKey())
                                && TextUtils.equals(temp.getId(), ((UserTeam) entity).getId())) {
                            it.remove();
                        }
                    }
                }
            }
        }
        // Redraws the list so the check marks follow the updated lists.
        adapter.notifyDataSetChanged();
    }

    /**
     * The message is the localized limit text followed by the count over the cap; for example, a
     * count of 10 and a cap of 10 give "(10/10)" after the text.
     */
    private void showUserLimitDialog(int invitedUserCount, int memberLimitation) {
        new AlertDialogBuilder(requireContext())
                .setTitle(StringRes.user_limit_title)
                .setMessage(String.format(Locale.getDefault(), "%s (%d/%d)",
                        AppContext.getString(StringRes.user_limit_message),
                        invitedUserCount,
                        memberLimitation))
                .setNegativeButton(StringRes.dialog_dismiss, null)
                .show();
    }

    /**
     * Both format arguments are the fixed cap of 40 that onBeforeCheck uses for invite type 29.
     */
    private void showMaxInvitedDialog() {
        new AlertDialogBuilder(requireContext())
                .setTitle(StringRes.max_invited_title)
                .setMessage(getString(StringRes.max_invited_message, 40, 40))
                .setNegativeButton(StringRes.dialog_dismiss, null)
                .show();
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // The adapter's load-more spinner serves as the progress indicator; the call is ignored
        // before the adapter exists.
        if (adapter != null) {
            adapter.setLoadMoreSpinner(visible);
        }
    }

    @Override
    public void onContactSelected(MemberHolder member, boolean selected) {
        // The lists are updated before the listener is told, so a listener that calls
        // getSelectedItems already sees the change. The selected argument is unused: the holder's
        // own isSelected decides.
        handleSelectionEvent(member);

        if (listener != null) {
            ContactInfo contactInfo = ContactInfo.fromContactObject(member.getItem());
            contactInfo.setSelected(member.isSelected());
            listener.onItemChanged(contactInfo);
        }
    }

    // The list (TeamListAdapter) asks the base class's names: they reach this picker's own.
    @Override
    public int getSelectionMode() {
        return getAdapterLayoutId();
    }

    @Override
    public boolean canSelect(MemberHolder item) {
        return validateSelection(item);
    }

    @Override
    public void onItemChecked(MemberHolder item, boolean checked) {
        // checked is passed on, but onContactSelected goes by the holder's isSelected.
        onContactSelected(item, checked);
    }

    // A tap in single-choice mode (0) picks the contact for the host, as a newly added one is picked.
    @Override
    public void onItemClicked(MemberHolder item) {
        onItemRestored(item);
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        // The picker's confirm button: onClick hands the selection to the host.
        View confirm = super.findView(ViewIds2.btn_invite_confirm);
        confirm.setVisibility(View.VISIBLE);
        confirm.setOnClickListener(this);
    }

    /** The host that takes the selection when the user confirms it (next or invite). */
    @Override
    public void setResultListener(SearchResultHandler.ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onAddTeamClicked() {
        // Adding a team goes ahead when there is no listener or when the listener allows leaving
        // the current step.
        if (listener == null || listener.canGoBack()) {
            super.onAddTeamClicked();
        }
    }

    /**
     * Returns true to veto checking items. It runs only where isLimitationApplicable holds. A team
     * with zero members never counts toward a cap, so it can always be checked. The click handler
     * passes null items, which skips the team test. The cap then depends on the case: the session
     * limit with the host left out for the live meet, 40 for type 29, checkMembersLimit for type
     * 24, and the attendee limit on the shared count for every other type.
     */
    @Override
    public boolean onBeforeCheck(Object items, boolean checked) {
        if (!isLimitationApplicable()) {
            return false;
        }
        if (items instanceof MemberHolder && ((MemberHolder) items).getItem() instanceof UserTeam) {
            UserTeam userTeam = (UserTeam) ((MemberHolder) items).getItem();
            if (userTeam.getMemberCount() == 0) {
                return false;
            }
        }

        int usersNum = viewModel.getMemberCount();
        if (isOtherTeam()) {
            return UserCapUtil.checkSessionUsersLimitInclusive(true, usersNum - 1);
        } else if(inviteType == 29) {
            // For example, with 35 members already invited and 5 selected users the total is 40,
            // so the next check is refused and the dialog shown. Teams and typed contacts are not
            // counted here.
            int usersNumInChatter = invitedMembers == null? 0 : invitedMembers.size();
            usersNumInChatter += selectedUsers.size();
            if(usersNumInChatter >= 40) {
                showMaxInvitedDialog();
                return true;
            }
            return false;
        } else if (inviteType == 24) {
            return checkMembersLimit();
        }
        return UserCapUtil.checkAttendeeLimit(getContext(), usersNum);
    }

    @Override
    public void showBinder(User user) {
        // Takes a user invited from elsewhere and marks its holder as newly invited, so
        // onItemRestored passes that flag to the listener.
        MemberHolder memberHolder = MemberHolder.of(user);
        memberHolder.setNewlyInvited(true);

        // Invite types treated as flow invitations. Type 28 is among them even though
        // isLimitationApplicable leaves it out.
        boolean isFlowInvitation =
                inviteType == 25 ||
                inviteType == 31 ||
                inviteType == 26 ||
                inviteType == 30 ||
                inviteType == 27 ||
                inviteType == 28;

        Log.d(TAG, "notifyNewInviteContactsAdded: isFlowInvitation={}", isFlowInvitation);

        // In multi-check mode (choiceMode 1) the user is added to the list as checked and goes
        // through the normal selection path. In single-choice mode (0), only flow types pick it,
        // through onItemRestored, and mark it in the adapter. Any other mode only counts it.
        int adapterLayoutId = getAdapterLayoutId();
        if(adapterLayoutId == 1) {
            memberHolder.setChecked(true);
            if (adapter != null) {
                adapter.addItem(memberHolder);
            }
            // updateSelectedItems does nothing while the adapter is null, so before the list
            // exists the user is reported to the listener but not kept in selectedUsers.
            onContactSelected(memberHolder, true);
        } else if(adapterLayoutId == 0 && isFlowInvitation) {
            onItemRestored(memberHolder);
            if (adapter != null) {
                adapter.setSelectedItem(memberHolder);
            }
        }
        // Runs for every mode, so the user is counted as an added member even when nothing above
        // selected it.
        onAfterCheck(memberHolder, true);
    }

    @Override
    protected void setFilterHeaderVisible(boolean visible) {
        if (filterHeader != null) {
            filterHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new list on every call, in the order users, teams, emails, phone numbers. It is
     * empty when nothing is picked, and entries that were already invited are never part of it.
     */
    @Override
    public List<ContactInfo> getSelectedItems() {
        List<ContactInfo> contacts = new ArrayList<>();
        if (selectedUsers != null && !selectedUsers.isEmpty()) {
            for (User user : selectedUsers) {
                contacts.add(ContactInfo.fromUserObject(user));
            }
        }

        if (selectedTeams != null && !selectedTeams.isEmpty()) {
            for (UserTeam team : selectedTeams) {
                contacts.add(ContactInfo.fromUserTeam(team));
            }
        }

        if (selectedGoogleContacts != null && !selectedGoogleContacts.isEmpty()) {
            for (GoogleContact contact : selectedGoogleContacts) {
                contacts.add(ContactInfo.fromGoogleContact(contact));
            }
        }

        if (selectedLocalContacts != null && !selectedLocalContacts.isEmpty()) {
            for (LocalContact contact : selectedLocalContacts) {
                contacts.add(ContactInfo.fromLocalContact(contact));
            }
        }
        return contacts;
    }

    /**
     * Counts the members, emails and phone numbers already invited, plus the shared member count,
     * against a cap of 10, or the session cap when that is set and smaller (0 means unset). For
     * example, 3 invited members, 2 emails and a shared count of 5 give 10; with no session cap
     * the cap is 10, so the dialog shows and true is returned. onBeforeCheck uses this for invite
     * type 24.
     */
    public boolean checkMembersLimit() {
        int count = 0;
        if (invitedMembers != null) {
            count = invitedMembers.size();
        }
        if (invitedEmails != null) {
            count += invitedEmails.size();
        }
        if (invitedPhoneNums != null) {
            count += invitedPhoneNums.size();
        }

        if (viewModel != null) {
            count += viewModel.getMemberCount();
        }

        long sessionUsersMax = UserCapUtil.getSessionUsersMax();
        int memberLimitation = sessionUsersMax == 0 ?
                10 : Math.min(10, (int) UserCapUtil.getSessionUsersMax());

        if (count >= memberLimitation) {
            showUserLimitDialog(count, memberLimitation);
            return true;
        }
        return false;
    }

    /**
     * canSelect returns this value. The listener may veto first. For invite types 25 and 26, a
     * user whose user id matches an entity that already holds a role, or a team whose group id
     * matches one, is refused with a dialog that explains the duplicate.
     */
    @Override
    public boolean validateSelection(MemberHolder member) {
        if (listener != null && !listener.validateSelection(member)) {
            return false;
        }

        if (inviteType == 25 ||
                inviteType == 26) {
            // Each role entity is compared against the single item being picked; the first match
            // returns false.
            for (EntityVO entity : this.invitedRoleEntities) {
                Object itemObject = member.getItem();
                if (entity instanceof UserObjectVO && itemObject instanceof User) {
                    if (TextUtils.equals(((UserObjectVO) entity).toUserObject().getUserId(), ((User) itemObject).getUserId())) {
                        String message = "";

                        if (inviteType == 25) {
                            message = getString(StringRes.duplicate_user_message_primary);
                        } else if (inviteType == 26) {
                            message = getString(StringRes.duplicate_user_message_secondary);
                        }
                        new AlertDialogBuilder(requireContext())
                                .setTitle(StringRes.duplicate_selection_title)
                                .setMessage(message)
                                .setNegativeButton(StringRes.dialog_dismiss, null)
                                .show();
                        return false;
                    }
                }
                if (entity instanceof UserTeamVO && itemObject instanceof UserTeam) {
                    String teamId = ((UserTeamVO) entity).toUserTeam().getGroupId();
                    if (TextUtils.equals(teamId, ((UserTeam) itemObject).getGroupId())) {
                        // ACD teams get their own message wording.
                        boolean acdTeam = ((UserTeam) itemObject).isAcdType();
                        String message = "";
                        if (inviteType == 25 ||
                                inviteType == 31) {
                            if (acdTeam) {
                                message = getString(StringRes.duplicate_acd_team_message_primary);
                            } else {
                                message = getString(StringRes.duplicate_team_message_primary);
                            }
                        } else if (inviteType == 26 ||
                                inviteType == 30) {
                            if (acdTeam) {
                                message = getString(StringRes.duplicate_acd_team_message_secondary);
                            } else {
                                message = getString(StringRes.duplicate_team_message_secondary);
                            }
                        }
                        new AlertDialogBuilder(requireContext())
                                .setTitle(StringRes.duplicate_selection_title)
                                .setMessage(message)
                                .setNegativeButton(StringRes.dialog_dismiss, null)
                                .show();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Keeps the shared member count in step with each check and uncheck, then refetches all
     * members. Only after an add does the refreshed count go through checkUsersNumExceedMaximum2,
     * which may show a cap dialog. items is whatever the caller holds, a MemberHolder or a
     * ContactInfo. Fetch errors are ignored, and nothing happens where no limit applies.
     */
    @Override
    public void onAfterCheck(Object items, boolean a) {
        Log.d(TAG, "checkUsersNumLimitation(), isAdded={}", a);
        if (!isLimitationApplicable()) {
            return;
        }

        if(a) {
            viewModel.addMember(items);
        } else {
            viewModel.removeMember(items);
        }
        viewModel.fetchAllMembers(new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                if(a) {
                    checkUsersNumExceedMaximum2(viewModel.getMemberCount());
                }
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
            }
        });
    }

    /**
     * A number already invited or already typed is ignored without notice; the comparison is on
     * the exact string, so the same number written with other spacing counts as new. The number is
     * not validated. A new number becomes a LocalContact holding only that number. It is selected,
     * reported to the listener and counted as an added member.
     */
    @Override
    public void addPhoneContact(String phoneNum) {
        if (invitedPhoneNums != null) {
            for (LocalContact item : invitedPhoneNums) {
                if (TextUtils.equals(item.getPhoneNum(), phoneNum)) {
                    return;
                }
            }
        }

        for (LocalContact item : selectedLocalContacts) {
            if (TextUtils.equals(item.getPhoneNum(), phoneNum)) {
                return;
            }
        }

        LocalContact localContact = new LocalContact();
        localContact.setPhoneNum(phoneNum);
        ContactInfo contactInfo = ContactInfo.fromLocalContact(localContact);
        contactInfo.setSelected(true);
        selectedLocalContacts.add(localContact);
        if (listener != null) {
            listener.onItemChanged(contactInfo);
        }

        onAfterCheck(contactInfo, true);
    }

    @Override
    public void onClick(View v) {
        // The typed text goes to addPhoneContact when the search hint shows the phone number hint,
        // and to addEmailContact otherwise.
        if (v.getId() == ViewIds2.btn_add_typed_contact) {
            String email = keywordView.getText().toString();
            if (TextUtils.equals(searchHintView.getText(), getResources().getString(StringRes.phone_number_hint))) {
                addPhoneContact(email);
            } else {
                addEmailContact(email);
            }
            return;
        }

        // Next first asks the listener whether the step may be left. Both next and confirm then
        // run the cap check with null items, and a true result stops the hand-off.
        if (v.getId() == ViewIds2.btn_invite_next) {
            if (listener != null && !listener.canGoBack()) {
                return;
            }
            if (onBeforeCheck(null, true)) {
                return;
            }
        } else if (v.getId() == ViewIds2.btn_invite_confirm) {
            if (onBeforeCheck(null, true)) {
                return;
            }
        }
        // The host receives the selection, an empty second list and the selection size as the
        // count. Every click that gets this far, on any button, is then also handled by the base
        // class.
        if (resultListener != null
                && (v.getId() == ViewIds2.btn_invite_next || v.getId() == ViewIds2.btn_invite_confirm)) {
            List<ContactInfo> selected = getSelectedItems();
            resultListener.onResult(selected, new ArrayList<>(), selected.size(), null);
        }
        super.onClick(v);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker leaves out external users unless arg_contains_myself says otherwise (below).
        presenter.setIncludeExternal(false);

        Bundle bundle = getArguments();
        // Adjust the supported contact types depending on the organization
        if (MyProfileInteractorImpl.getInstance().getOrganization().isPersonal()) {
            supportContactType &= ~4;
        } else if (isOtherTeam()) {
            supportContactType |= 4;
        }

        // Scoped to the activity, so the member count is shared with the activity's other
        // fragments and outlives a recreation of this fragment.
        viewModel = new ViewModelProvider(this.requireActivity(), ViewModelFactory.create(AppContext.getInstance().getSession())).get(MembersCountViewModel.class);
        if (bundle != null) {
            if (bundle.containsKey("extra_invited_members")) {
                invitedMembers = (List) ParcelUtil.unwrap(super.getArguments().getParcelable("extra_invited_members"));
            }
            // Cleared before filling, so the list holds only what these arguments carry.
            invitedRoleEntities.clear();
            if (bundle.containsKey("extra_invited_roles_viewers")) {
                List<EntityVO> entityVOs = (List) ParcelUtil.unwrap(super.getArguments().getParcelable("extra_invited_roles_viewers"));
                invitedRoleEntities.addAll(entityVOs);
            }
            if (bundle.containsKey("extra_invited_roles_viewers_teams")) {
                List<EntityVO> entityVOs = (List) ParcelUtil.unwrap(super.getArguments().getParcelable("extra_invited_roles_viewers_teams"));
                invitedRoleEntities.addAll(entityVOs);
            }

            // When there were no invited members, the teams list itself becomes invitedMembers;
            // otherwise the teams are appended to it.
            if (bundle.containsKey("extra_invited_teams")) {
                List teams = (List) ParcelUtil.unwrap(super.getArguments().getParcelable("extra_invited_teams"));
                if (invitedMembers == null) {
                    invitedMembers = teams;
                } else {
                    invitedMembers.addAll(teams);
                }
            }

            if (bundle.containsKey("extra_invited_emails")) {
                invitedEmails = (List) ParcelUtil.unwrap(super.getArguments().getParcelable("extra_invited_emails"));
            }
            if (bundle.containsKey("extra_invited_phone_nums")) {
                invitedPhoneNums = (List) ParcelUtil.unwrap(super.getArguments().getParcelable("extra_invited_phone_nums"));
            }

            if (bundle.containsKey("contact_exclude_noemail")) {
                excludeNoEmail = bundle.getBoolean("contact_exclude_noemail", false);
            }

            if (bundle.containsKey("arg_contacts_reserve_client_user_ids")){
                ArrayList<String> clientIds = bundle.getStringArrayList("arg_contacts_reserve_client_user_ids");
                presenter.setUserIdFilter(clientIds);
            }
            // excludePending defaults to false and excludeBots to true when the arguments do not
            // set them; both are inherited fields that the base class uses.
            excludePending = bundle.getBoolean("contact_exclude_pending", false);

            excludeBots = getArguments().getBoolean("arg_contacts_exclude_bots", true);

            if (bundle.containsKey("invite_type")) {
                inviteType = bundle.getInt("invite_type", 0);
            }

            // This overrides the false set at the start of onCreate only when the argument is
            // present.
            if (bundle.containsKey("arg_contains_myself")) {
                boolean containsMyself = bundle.getBoolean("arg_contains_myself", false);
                if (presenter != null) {
                    presenter.setIncludeExternal(containsMyself);
                }
            }

            if (bundle.containsKey("arg_include_disabled_user")) {
                boolean include = bundle.getBoolean("arg_include_disabled_user", false);
                if (presenter != null) {
                    presenter.setIncludeDeactivated(include);
                }
            }

            // Read here because isLimitationApplicable depends on this flag and on inviteType,
            // which is set above.
            usersLimitationEnabled = bundle.getBoolean("session_users_limitation_enabled", true);
            if (isLimitationApplicable()) {
                // Seeds the shared count with the members the caller already has, turning each
                // wrapped value object into its model type; items of any other type are skipped.
                // An absent initial_members still resets the count to an empty list. The fetch
                // runs without a callback, so no cap is checked here.
                List list = new ArrayList<>();
                if (bundle.containsKey("initial_members")) {
                    ArrayList<Parcelable> members = bundle.getParcelableArrayList("initial_members");
                    for (Parcelable p : members) {
                        Object object = ParcelUtil.unwrap(p);
                        if (object instanceof BinderMemberVO) {
                            list.add(((BinderMemberVO)object).toBinderMember());
                        } else if (object instanceof UserObjectVO) {
                            list.add(((UserObjectVO)object).toUserObject());
                        } else if (object instanceof UserTeamVO) {
                            list.add(((UserTeamVO)object).toUserTeam());
                        } else if (object instanceof GoogleContact) {
                            list.add(object);
                        } else if (object instanceof LocalContact) {
                            list.add(object);
                        }
                    }
                }

                viewModel.setInitialMembers(list, null);
                viewModel.fetchAllMembers(null);
            }
        }

        // For invite type 21, each invited user moves into the selection and is reported to the
        // listener, and every entry, user or not, is removed. invitedMembers is left empty, so the
        // exclusion pass below excludes nothing for this type.
        if (inviteType == 21) {
            if (invitedMembers != null && !invitedMembers.isEmpty()) {
                Iterator<Object> iterator = invitedMembers.iterator();
                while (iterator.hasNext()) {
                    Object obj = iterator.next();
                    if (obj instanceof UserObjectVO) {
                        User user = ((UserObjectVO)obj).toUserObject();
                        selectedUsers.add(user);

                        if (listener != null) {
                            ContactInfo contactInfo = ContactInfo.fromUserObject(user);
                            contactInfo.setSelected(true);
                            listener.onItemChanged(contactInfo);
                        }
                    }
                    iterator.remove();
                }
            }
        }

        // Entries already invited become exclusions. A user of user type 1 is keyed by its group
        // id, as a team is; any other user is keyed by its user id.
        if (invitedMembers != null) {
            for (Object member : invitedMembers) {
                if (member instanceof UserObjectVO) {
                    User user = ((UserObjectVO) member).toUserObject();

                    if (user.getUserType() == 1) {
                        excludedTeamIds.add(user.getGroupId());
                    } else {
                        excludedUserIds.add(user.getUserId());
                    }
                } else if (member instanceof UserTeamVO) {
                    UserTeam userTeam = ((UserTeamVO) member).toUserTeam();
                    excludedTeamIds.add(userTeam.getGroupId());
                }

            }
        }
    }

    /**
     * Filters and marks the loaded rows in place before they are shown. A row is removed when the
     * picker is opened from social and the group store does not know the user, when excludeNoEmail
     * is set and the email is empty, or when excludePending is set and a group member's status is
     * not 40. Users and teams that are already invited are checked, locked and removed. Rows that
     * match the current selection are checked, so a reload keeps the ticks. Disabled users stay in
     * the list but cannot be picked.
     */
    @Override
    public void onTeamItemsSet(List<MemberHolder> items) {
        // The selection is matched by user id and group id rather than by instance, because
        // reloaded rows hold new objects.
        List<String> selectedUserIds = new ArrayList<>();
        for (User user : selectedUsers) {
            selectedUserIds.add(user.getUserId());
        }

        List<String> selectedTeamIds = new ArrayList<>();
        for (UserTeam team : selectedTeams) {
            selectedTeamIds.add(team.getGroupId());
        }

        Iterator<MemberHolder> it = items.iterator();
        while (it.hasNext()) {
            MemberHolder holder = it.next();

            Object object = holder.getItem();
            if (object instanceof User) {
                User user = (User) object;
                String email = user.getEmail();

                if (isOpenFromSocial() && MepCoreManager.getInstance().getGroupStore().getUser(user.getUserId()) == null) {
                    it.remove();
                    continue;
                }
                if (excludeNoEmail && TextUtils.isEmpty(email)) {
                    it.remove();
                    continue;
                }

                if (excludePending) {
                    if (user instanceof GroupMember && ((GroupMember) user).getStatus() != 40) {
                        it.remove();
                        continue;
                    }
                }

                String userId = user.getUserId();
                if (excludedUserIds.contains(userId)) {
                    holder.setChecked(true);
                    holder.setSelectable(false);
                    it.remove();
                }

                // This runs even for a holder removed above; it only changes the holder.
                if (selectedUserIds.contains(userId)) {
                    holder.setChecked(true);
                }

                if (user.isDisabled())
                    holder.setSelectable(false);
            } else if (object instanceof UserTeam) {
                String groupId = ((UserTeam) object).getGroupId();
                if (excludedTeamIds.contains(groupId)) {
                    holder.setChecked(true);
                    holder.setSelectable(false);
                    it.remove();
                }

                if (selectedTeamIds.contains(groupId)) {
                    holder.setChecked(true);
                }
            }
        }
    }

    /**
     * When the list is empty in search mode, the live meet shows the no-data view and every other
     * case shows a no-result hint. Outside search, the hint is empty for type 28, asks for more
     * members when some are already invited, and asks for members when none are. The listener
     * enables the next button only when the adapter reports no teams.
     */
    @Override
    protected void updateListVisibility() {
        if (adapter != null && adapter.getItemCount() == 0) {
            if (searchMode) {
                if (isOtherTeam()) {
                    placeholderView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    placeholderView.setVisibility(View.VISIBLE);
                    inviteHintView.setText(getString(StringRes.search_no_result_hint));
                    noDataView.setVisibility(View.GONE);
                }
            } else {
                placeholderView.setVisibility(View.VISIBLE);
                if (inviteType == 28) {
                    inviteHintView.setText("");
                } else if (invitedMembers != null && !invitedMembers.isEmpty()) {
                    inviteHintView.setText(getString(StringRes.invite_more_members_hint));
                } else {
                    inviteHintView.setText(getString(StringRes.invite_members_hint));
                }
                noDataView.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            placeholderView.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (adapter != null && adapter.hasNoTeams()) {
            if (listener != null) {
                listener.setNextButtonEnabled(true);
            }
        } else {
            if (listener != null) {
                listener.setNextButtonEnabled(false);
            }
        }
    }

    /**
     * Skips holders that are not restorable. For type 28 the selection shrinks to just this user
     * or team, so each pick replaces the last; this path needs the adapter to exist. The listener
     * then gets the contact with its selected and newly-invited flags.
     */
    @Override
    public void onItemRestored(MemberHolder member) {
        if (!member.isRestorable()) {
            return;
        }

        if (inviteType == 28) {
            selectedUsers.clear();
            selectedTeams.clear();
            Object obj = member.getItem();
            if (obj instanceof User) {
                selectedUsers.add((User) obj);
            } else if (obj instanceof UserTeam) {
                selectedTeams.add((UserTeam) obj);
            }
            adapter.notifyDataSetChanged();
        }
        if (listener != null) {
            ContactInfo contactInfo = ContactInfo.fromContactObject(member.getItem());
            contactInfo.setSelected(member.isSelected());
            contactInfo.setNewlyInvited(member.isNewlyInvited());
            listener.onItemChanged(contactInfo);
        }
    }

    /**
     * Returns -1 when there are no arguments or no choiceMode. showBinder treats 1 as multi-check
     * and 0 as single-choice.
     */
    @Override
    public int getAdapterLayoutId() {
        if (getArguments() == null) {
            return -1;
        }
        return getArguments().getInt("choiceMode", -1);
    }

    /**
     * Only strings that StringUtils.isEmail accepts go further. An email that is already invited
     * or already typed is not added again, and the listener gets onItemChanged(null) instead. The
     * comparison is exact, so letter case matters. A new email becomes a GoogleContact holding
     * just that address; it is selected, reported and counted as an added member.
     */
    @Override
    public void addEmailContact(String email) {
        if (!StringUtils.isEmail(email)) {
            return;
        }
        if (invitedEmails != null) {
            for (GoogleContact item : invitedEmails) {
                if (TextUtils.equals(item.getEmail(), email)) {
                    if (listener != null) {
                        listener.onItemChanged(null);
                    }
                    return;
                }
            }
        }

        for (GoogleContact item : selectedGoogleContacts) {
            if (TextUtils.equals(item.getEmail(), email)) {
                if (listener != null) {
                    listener.onItemChanged(null);
                }
                return;
            }
        }

        GoogleContact googleContact = new GoogleContact();
        googleContact.setEmail(email);
        ContactInfo contactInfo = ContactInfo.fromGoogleContact(googleContact);
        contactInfo.setSelected(true);
        selectedGoogleContacts.add(googleContact);
        if (listener != null) {
            listener.onItemChanged(contactInfo);
        }

        onAfterCheck(contactInfo, true);
    }

    /**
     * Undoes a selection from outside the list. A user is removed by equality, or else the first
     * entry that is the same instance or has the same user id; the matching checked rows are then
     * unchecked. A team is removed the same way, comparing the item's user id with each team's
     * group id, and its rows are looked up among the search results. Emails and phone numbers are
     * removed by equality only.
     */
    @Override
    public void onItemRemoved(ContactInfo item) {
        Object obj = item.getObject();
        if (obj instanceof User) {
            if (selectedUsers != null) {
                User cn = (User) obj;
                if (!selectedUsers.remove(cn)) {
                    Iterator<User> it = selectedUsers.iterator();
                    while (it.hasNext()) {
                        User entity = it.next();
                        if (entity == cn || TextUtils.equals(item.getUserId(), entity.getUserId())) {
                            it.remove();
                            break;
                        }
                    }
                }

                if (adapter != null) {
                    List<MemberHolder> selectedMembers = adapter.getSelectedItems();
                    for (MemberHolder holder : selectedMembers) {
                        Object entity = holder.getItem();
                        if (entity == cn) {
                            holder.setChecked(false);
                        } else if (entity instanceof User && TextUtils.equals(((User) entity).getUserId(), cn.getUserId())) {
                            holder.setChecked(false);
                        }
                    }
                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (obj instanceof UserTeam){
            if (selectedTeams != null) {
                UserTeam team = (UserTeam) obj;
                if (!selectedTeams.remove(team)) {
                    Iterator<UserTeam> it = selectedTeams.iterator();
                    while (it.hasNext()) {
                        UserTeam entity = it.next();
                        if (entity == team || TextUtils.equals(item.getUserId(), entity.getGroupId())) {
                            it.remove();
                            break;
                        }
                    }
                }

                if (adapter != null) {
                    List<MemberHolder> selectedMembers = adapter.getSearchResults();
                    for (MemberHolder holder : selectedMembers) {
                        Object entity = holder.getItem();
                        if (entity == team) {
                            holder.setChecked(false);
                        } else if (entity instanceof UserTeam && TextUtils.equals(((UserTeam) entity).getGroupId(), team.getGroupId())) {
                            holder.setChecked(false);
                        }
                    }
                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } else if (obj instanceof GoogleContact) {
            selectedGoogleContacts.remove(obj);
        } else if (obj instanceof LocalContact) {
            selectedLocalContacts.remove(obj);
        }
        // Runs for every kind, so the shared count drops even when none of the lists held the
        // item.
        onAfterCheck(item, false);
    }
}
