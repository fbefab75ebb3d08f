/*
 * Shows one user's profile: cover, name, presence and schedule, contact details, chat and meet
 * buttons, recent chats, roles, client groups, internal teams and a backup-user suggestion.
 * newInstance packs the user, an optional board and three hide flags into arguments, which
 * onCreate unpacks before building two presenters and a BinderViewModel. onViewCreated binds every
 * view, decides which sections may appear, and only then attaches the presenters, whose data
 * arrives through the view callbacks such as updateUserView, showUserChats, showPresenceInfo and
 * showCdlRoles. Presence data is kept and reused so the backup row can be recomputed when board
 * members change. A Handler re-requests presence for pending reminders, and EventBus is joined
 * only while the client-group section is shown.
 */
package com.belrazo.mepsdk.profile;
import com.google.android.material.color.MaterialColors;





import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.parceler.Parcels;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import app.actionitems.WebAppLink;
import app.call.util.PresenceTimeUtils;
import app.call.util.SessionUtils;
import clientgroup.ProfilePresenter;
import clientgroup.ProfilePresenterImpl;
import clientgroup.ProfileScreen;
import clientgroup.Tag;
import app.core.UserModel;
import app.event.BusEvent;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.Group2;
import app.model2.GroupRole;
import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserTeam;
import ooo.OooUtils;
import app.ooo.UserListAdapter;
import app.res.AppRegistry;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.FeatureConfig;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.util2.PhoneFormatUtils;
import app.util2.ToastUtil;
import app.util2.UserCapUtil;
import app.util2.ViewModelFactory;
import app.workspace.MepCoreManager;

import base.BaseFragment;
import app.interactor.Callback2;
import core.AppContext;
import resource.Resource;
import app.meet.MeetRunner;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.belrazo.binder.ui.chat.BinderViewModel;
import com.belrazo.binder.ui.cdl.CDLActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.quicklink.QuickLinkBrowser;
import com.belrazo.mepsdk.quicklink.QuickLinkClickHandler;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView2;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;
import com.belrazo.util.Log;

import contacts.TeamProfileView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the view for both ProfilePresenterImpl and TeamProfileView, and also receives its own
 * click events and row events from GroupListAdapter and RolesAdapter.
 */
public class UserProfileFragment extends BaseFragment implements ProfileScreen, UserProfileContract.UserProfileView, View.OnClickListener, GroupListAdapter.Listener, RolesAdapter.Listener {

    static final String LOG_TAG = "n";
    /**
     * Rebuilt in onCreate from the "user" argument; onViewCreated and updateUserView dereference
     * it without a null check, so the fragment needs that argument to show its view.
     */
    private User user;
    /**
     * Optional board from the "BinderObjectVO" argument; stays null when it is absent, and the
     * quick link, backup-user checks and invite flow read it.
     */
    private Board binderObject;
    private boolean hideChatMeet;
    private boolean hideEditButton;
    /**
     * When getArguments() is null all three flags keep the Java default false, so the
     * change-password row may then appear even though a bundle without the key defaults to true.
     */
    private boolean hideChangePassword;
    /**
     * Set through setListener; every call site checks it for null, so clicks with no listener are
     * silently dropped.
     */
    private ProfileActionListener listener;

    private MXCoverView coverView;
    private TextView firstNameText;
    private TextView lastNameText;
    private TextView jobTitleText;
    private MXPresenceTextView presenceText;
    private TextView timeRangeText;
    private TextView timeZoneText;
    private TextView chatButton;
    private TextView meetButton;
    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneItem;
    private MXProfileDetailItemView addressItem;
    private MXProfileDetailItemView websiteItem;
    private MXProfileDetailItemView quickLinkItem;
    /**
     * Non-null only when onViewCreated enables the roles section; showCdlRoles checks it before
     * use.
     */
    private RolesAdapter rolesAdapter;
    private RecyclerView rolesRecycler;
    private View rolesSection;
    private RecyclerView groupsRecycler;
    private RecyclerView teamsRecycler;
    private View teamsSection;
    private View groupsSection;
    /**
     * Created only when client groups may be shown, so setInternalTeamsVisible and handleEvents
     * check it for null.
     */
    private GroupListAdapter groupsAdapter;
    private GroupListAdapter teamsAdapter;
    private View actionButtonsRow;
    private FloatingActionButton fab;
    private RecyclerView recentChatsRecycler;
    private UserListAdapter recentChatsAdapter;
    private BinderViewModel chatViewModel;
    private TextView showAllText;
    private TextView recentChatsRow;
    private TextView noRecentChatsText;
    private View timeRow;
    private View presenceRow;
    private View contactRowTop;
    private View contactRowBottom;
    private View quickLinkRow;
    private TextView detailsTitle;
    private View detailsDivider;
    /**
     * Bound only on the user's own profile with hideChangePassword false; its tag carries the
     * Boolean pin flag written by updateUserView and read back by onChangePasswordClick.
     */
    private MXProfileDetailItemView2 changePasswordItem;
    private MXProfileDetailItemView2 accessSettingsItem;
    /**
     * settingsRow and accessSettingsItem are bound under the same condition as changePasswordItem;
     * onProfileChanged does nothing while either is null.
     */
    private View settingsRow;
    private MXBackupUserItemView backupUserItem;
    private View showAllRow;
    private ProfilePresenter profilePresenter;
    private TeamProfileView actionsPresenter;
    private TextView backupHintText;
    private View backupRow;

    {
        // Registration happens in an instance initializer so it runs while the fragment is
        // constructed, since AndroidX requires activity-result launchers to be registered before
        // the fragment is created.
        cdlRolesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) ->
                onCdlRolesResult(result));
    }

    /**
     * Any result, including a cancel, reloads the roles. They come back through
     * showCdlRoles.
     */
    private void onCdlRolesResult(ActivityResult result) {
        Log.d(LOG_TAG, "cdlRolesLauncher result={}", result);
        if (actionsPresenter != null) {
            actionsPresenter.loadCdlRoles();
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment; it
     * only ever posts presenceRefreshTask, which onDestroy removes.
     */
    private final Handler handler = new Handler();
    /**
     * Last presence data received, kept even when null so onMembersUpdated can recompute the
     * backup row without waiting for a new presence update.
     */
    private PresenceInteractor.PresenceData presenceInfo;
    /**
     * Set only when the backup row is shown, and read by onAddBackupUserClick to know whom to
     * invite.
     */
    private User backupUser;
    private final ActivityResultLauncher<Intent> cdlRolesLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The "user" argument holds either a UserRelationVO or a UserObjectVO, matching the
            // two branches of newInstance; a relation is restored as a relation so relation data
            // survives the round trip.
            Object vo = Parcels.unwrap(bundle.getParcelable("user"));
            if (vo != null) {
                if (vo instanceof UserRelationVO) {
                    user = ((UserRelationVO) vo).toUserRelation();
                } else {
                    user = ((UserObjectVO) vo).toUserObject();
                }
            }
            BinderObjectVO binderObjectVO = Parcels.unwrap(bundle.getParcelable("BinderObjectVO"));
            binderObject = null != binderObjectVO ? binderObjectVO.toBinderObject() : null;
            hideChatMeet = bundle.getBoolean("hide_chat_meet", false);
            hideEditButton = bundle.getBoolean("hide_edit_button", false);
            // This flag alone defaults to true when the key is missing, so the change-password row
            // stays off unless a caller asks for it.
            hideChangePassword = bundle.getBoolean("hide_change_password", true);
        }
        // Both presenters are built here but get no view until onViewCreated, so they must not
        // push data into views before that.
        profilePresenter = new ProfilePresenterImpl(user);
        actionsPresenter = new TeamProfileView();
        actionsPresenter.initWithUser(user);
        // Scoped to this fragment through ViewModelProvider, so the same BinderViewModel instance
        // is returned across configuration changes.
        chatViewModel = new ViewModelProvider(this, ViewModelFactory.create(AppContext.getInstance().getApplication()))
                .get(BinderViewModel.class);
        // The view model only follows a board when one was passed in; without it member updates
        // for a board are not observed.
        if (null != binderObject) {
            chatViewModel.observeBinder(binderObject.getObjectId());
        }
        // Invite state drives the progress dialog and closing the activity; member updates re-run
        // the backup-user decision with the last presence data.
        chatViewModel.getInviteState().observe(this, state -> onChatCreateStateChanged(state));
        chatViewModel.getMembersUpdates().observe(this, list -> onMembersUpdated(list));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_user_profile, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending presence refresh so presenceRefreshTask cannot call refreshPresence on
        // a presenter that cleanup is about to release.
        handler.removeCallbacks(presenceRefreshTask);
        // The isRegistered check means only the first of onDestroyView and onDestroy actually
        // unregisters, and the second call skips it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Cleanup runs here, after detachView in onDestroyView, so each presenter is detached
        // before it is released.
        profilePresenter.cleanup();
        actionsPresenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching when the view is destroyed stops presenter callbacks from writing into views
        // that no longer exist, while the presenters themselves live until onDestroy.
        profilePresenter.detachView();
        actionsPresenter.detachView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onViewCreated is handled here; true is returned even without a
        // listener so the click is always consumed.
        if (item.getItemId() == android.R.id.home) {
            if (null != listener) {
                listener.onBackClick();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity reference is captured by the meet button's lambda and passed to onMeetClick
        // for navigation.
        AppCompatActivity activity = (AppCompatActivity) getAttachedActivity();
        Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
        if (null != activity) {
            // Making the toolbar the action bar and calling setHasOptionsMenu is what lets
            // onOptionsItemSelected receive the home item.
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }
        groupsRecycler = view.findViewById(ViewIds2.groups_list);
        groupsRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        teamsRecycler = view.findViewById(ViewIds2.teams_list);
        teamsRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Unlike groupsAdapter, the teams adapter is always created, because showInternalTeams
        // uses it without a null check; it has no listener.
        teamsAdapter = new GroupListAdapter(null, true);
        teamsRecycler.setAdapter(teamsAdapter);
        rolesSection = view.findViewById(ViewIds2.roles_section);

        // The roles section needs a non-client organization viewing a client user, with roles
        // enabled on the group. Otherwise rolesAdapter stays null and showCdlRoles does
        // nothing.
        if (!MyProfileInteractorImpl.getInstance().getOrganization().isClient() &&
                user.isClient() && MepCoreManager.getInstance().getGroupManager().getGroup().isRolesEnabled()) {
            rolesSection.setVisibility(View.VISIBLE);
            rolesRecycler = view.findViewById(ViewIds2.roles_list);
            rolesRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
            rolesAdapter = new RolesAdapter(this);
            rolesRecycler.setAdapter(rolesAdapter);
        } else {
            rolesSection.setVisibility(View.GONE);
        }
        teamsSection = view.findViewById(ViewIds2.teams_section);
        // Both sections start hidden: teams appear when showInternalTeams delivers data, groups
        // only when the client-group check below passes.
        teamsSection.setVisibility(View.GONE);
        groupsSection = view.findViewById(ViewIds2.groups_section);
        groupsSection.setVisibility(View.GONE);

        recentChatsRecycler = view.findViewById(ViewIds2.recent_chats_list);
        recentChatsRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        // Each recent-chat row opens its chat through openRecentChat.
        recentChatsAdapter = new UserListAdapter(this::openRecentChat);
        recentChatsRecycler.setAdapter(recentChatsAdapter);
        showAllRow = view.findViewById(ViewIds2.show_all_row);
        showAllText = view.findViewById(ViewIds2.show_all_text);
        showAllText.setOnClickListener(this);
        recentChatsRow = view.findViewById(ViewIds2.recent_chats_title);
        noRecentChatsText = view.findViewById(ViewIds2.no_recent_chats_text);
        coverView = view.findViewById(ViewIds2.cover_view);
        firstNameText = view.findViewById(ViewIds2.name_text);
        websiteItem = view.findViewById(ViewIds2.website_item);
        lastNameText = view.findViewById(ViewIds2.last_name_text);
        jobTitleText = view.findViewById(ViewIds2.job_title_text);
        actionButtonsRow = view.findViewById(ViewIds2.action_buttons_row);
        meetButton = view.findViewById(ViewIds2.meet_button);
        meetButton.setOnClickListener((View v) -> {
            onMeetClick(activity, v);
        });
        contactRowTop = view.findViewById(ViewIds2.contact_row_top);
        contactRowBottom = view.findViewById(ViewIds2.contact_row_bottom);

        chatButton = view.findViewById(ViewIds2.chat_button);
        chatButton.setOnClickListener(this::onChatClick);
        presenceText = view.findViewById(ViewIds2.presence_text);
        presenceRow = view.findViewById(ViewIds2.presence_row);
        // Initial visibility comes from the feature flag alone; showPresenceInfo refines it once
        // presence data arrives.
        presenceRow.setVisibility(FeatureConfig.isPresenceEnabled() ? View.VISIBLE : View.GONE);
        timeRow = view.findViewById(ViewIds2.time_row);
        // The time row stays hidden until presence data says there is a schedule or a custom
        // message to show.
        timeRow.setVisibility(View.GONE);
        timeRangeText = view.findViewById(ViewIds2.time_range_text);
        timeZoneText = view.findViewById(ViewIds2.time_zone_text);
        quickLinkRow = view.findViewById(ViewIds2.quick_link_row);
        quickLinkItem = view.findViewById(ViewIds2.quick_link_item);
        // The link subtitle takes the theme's colorPrimary resolved from the view's context,
        // marking it as clickable.
        quickLinkItem.setSubtitleTextColor(MaterialColors.getColor(quickLinkItem, ColorRes.colorPrimary));
        quickLinkItem.setOnClickListener(this::onQuickLinkClick);

        detailsTitle = view.findViewById(ViewIds2.details_title);
        detailsDivider = view.findViewById(ViewIds2.details_divider);
        emailItem = view.findViewById(ViewIds2.email_item);
        emailItem.setSubtitleTextColor(MaterialColors.getColor(emailItem, ColorRes.colorPrimary));
        emailItem.setOnClickListener(this::onEmailClick);
        phoneItem = view.findViewById(ViewIds2.phone_item);
        phoneItem.setIcon(DrawableIds.ic_phone);
        phoneItem.setSubtitleTextColor(MaterialColors.getColor(emailItem, ColorRes.colorPrimary));
        phoneItem.setOnClickListener(this::onDialClick);
        addressItem = view.findViewById(ViewIds2.address_item);
        addressItem.setIcon(DrawableIds.ic_address);

        fab = view.findViewById(ViewIds2.edit_fab);
        // 20dp converted to pixels for the current density is applied as padding on all four sides
        // of the edit button.
        int padding = FragmentNavigator.dpToPx(getContext(), 20.0F);
        fab.setPadding(padding, padding, padding, padding);
        // The edit button appears only on the user's own profile and only when the caller did not
        // hide it; otherwise no click listener is set.
        if (!user.isMyself() || hideEditButton) {
            fab.hide();
        } else {
            fab.show();
            fab.setOnClickListener(this::onFabClick);
        }
        if (user.isMyself() && !hideChangePassword) {
            View divider = view.findViewById(ViewIds2.change_password_divider);
            changePasswordItem = view.findViewById(ViewIds2.change_password_item);
            // This local shadows the field: it hides only the row and its divider when the user
            // has a session link, while the click listener and the settings row below are still
            // wired.
            boolean hideChangePassword = SessionUtils.hasSessionLink(user);
            divider.setVisibility(hideChangePassword ? View.GONE : View.VISIBLE);
            changePasswordItem.setVisibility(hideChangePassword ? View.GONE : View.VISIBLE);
            changePasswordItem.setOnClickListener(this::onChangePasswordClick);
            settingsRow = view.findViewById(ViewIds2.settings_row);
            accessSettingsItem = view.findViewById(ViewIds2.access_settings_item);
            // Called here because settingsRow and accessSettingsItem were just bound; earlier
            // calls returned early while they were null.
            onProfileChanged();
            accessSettingsItem.setOnClickListener(this::onAccessSettingsClick);
        }
        backupHintText = view.findViewById(ViewIds2.backup_hint_text);
        backupRow = view.findViewById(ViewIds2.backup_row);
        backupUserItem = view.findViewById(ViewIds2.backup_user_item);
        // Uses the same viewer and user checks as the roles section, but gated on the group's
        // client-group flag instead of the roles flag.
        boolean canShowClientGroup = false;
        if (!MyProfileInteractorImpl.getInstance().getOrganization().isClient() && user.isClient() && MepCoreManager.getInstance().getGroupManager().getGroup().isClientGroupEnabled()) {
            canShowClientGroup = true;
        }
        Log.d(LOG_TAG, "onViewCreated: canShowClientGroup={}", canShowClientGroup);
        if (canShowClientGroup) {
            List<UserTeam> groups = user.getUserTeams();
            // Registration happens only on this path, so handleEvents receives group updates only
            // while the groups section is visible; onDestroyView or onDestroy unregisters.
            EventBus.getDefault().register(this);
            groupsSection.setVisibility(View.VISIBLE);
            groupsAdapter = new GroupListAdapter(this, false);
            groupsAdapter.setGroups(groups);
            groupsRecycler.setAdapter(groupsAdapter);
        }

        // Presenters are attached last, after every view field is bound, because their callbacks
        // write straight into those fields.
        profilePresenter.attachView(this);
        actionsPresenter.attachView(this);
        // Recent chats are loaded only for other users; showUserChats also returns early for the
        // user's own profile.
        if (!user.isMyself()) {
            actionsPresenter.loadChatList();
        }
    }

    @Override
    public void onRelationRemoved() {
        // Leaves the screen only when a listener exists and chat and meet were not hidden by the
        // caller.
        if (null != listener && !hideChatMeet) {
            listener.onBackClick();
        }
    }

    @Override
    public void onProfileChanged() {
        // Returns early unless both settings views were bound, which happens only on the
        // own-profile path with the change-password row allowed.
        if (null == accessSettingsItem || null == settingsRow) {
            return;
        }
        if (null != user && user.isMyself()) {
            // Both the row and the item follow the group's access-settings flag, so they always
            // appear or disappear together.
            settingsRow.setVisibility(MepCoreManager.getInstance().getGroupManager().getGroup().isAccessSettingsEnabled() ? View.VISIBLE : View.GONE);
            accessSettingsItem.setVisibility(MepCoreManager.getInstance().getGroupManager().getGroup().isAccessSettingsEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateUserView(User profile) {
        ParticipantViewBinder.showUser(coverView, user, false);

        firstNameText.setText(DisplayNameUtils.getFullName(user));
        // Contact rows are shown only when SessionUtils reports an unsupported session for this
        // user, and hidden otherwise.
        setContactRowsVisibility(SessionUtils.isUnsupportedSession(user) ? View.VISIBLE : View.GONE);
        // Client users show just the full name; last name and job title rows are hidden regardless
        // of their values.
        if (user.isClient()) {
            setNameRowsVisibility(View.GONE);
        } else {
            setNameRowsVisibility(View.VISIBLE);

            String lastName = user.getLastName();
            lastNameText.setText(lastName);
            lastNameText.setVisibility(TextUtils.isEmpty(lastName) ? View.GONE : View.VISIBLE);

            String jobTitle = user.getJobTitle();
            jobTitleText.setText(jobTitle);
            jobTitleText.setVisibility(TextUtils.isEmpty(jobTitle) ? View.GONE : View.VISIBLE);
        }
        Group2 group = MepCoreManager.getInstance().getGroupManager().getGroup();
        // isCollaborator is only logged; the button decision below does not use it.
        boolean isCollaborator = user.isCollaboratorEligible();
        boolean hasRelation = MepCoreManager.getInstance().getGroupStore().getBinderInfo(user.getUserId()) != null;
        Log.d(LOG_TAG, "showUserInfo: isCollaborator={}", isCollaborator);
        // Since && binds tighter than ||, the row is hidden if any one holds: own profile; chat
        // and meet hidden for a client profile; an internal profile viewing a client user with
        // collaborator conversations disabled and no BinderInfo for that user; or a disabled user.
        if (user.isMyself() || (hideChatMeet && profile.isClient()) || profile.isInternal() && user.isClient() && group.isCreateCollaboratorConversationDisabled() && !hasRelation || user.isDisabled()) {
            actionButtonsRow.setVisibility(View.GONE);
        } else {
            // Each button follows its own presenter permission; if neither is allowed the whole
            // row is hidden, so a lone button never leaves an empty row.
            boolean canCall = actionsPresenter.canCreateChat();
            boolean canMeet = actionsPresenter.isMeetAllowed();
            if (!canCall && !canMeet) {
                actionButtonsRow.setVisibility(View.GONE);
            } else {
                actionButtonsRow.setVisibility(View.VISIBLE);
                chatButton.setVisibility(canCall ? View.VISIBLE : View.GONE);
                meetButton.setVisibility(canMeet ? View.VISIBLE : View.GONE);
                meetButton.setEnabled(true);
                chatButton.setEnabled(true);
            }
        }
        // The quick link appears only for a client user, an internal profile and a group with the
        // customized link enabled, labelled with the group's link label.
        if (!user.isClient() || !profile.isInternal() || !group.isCustomizeLinkEnabled()) {
            quickLinkRow.setVisibility(View.GONE);
        } else {
            quickLinkRow.setVisibility(View.VISIBLE);
            quickLinkItem.setSubtitle(group.getCustomizeLinkLabel());
        }
        boolean hasEmail = false;
        boolean hasPhone = false;
        // Client profiles need canManageSession and others need canEditSession; this single flag
        // gates all four contact details below.
        boolean canView = profile.isClient() ? SessionUtils.canManageSession(user) : SessionUtils.canEditSession(user);
        String email = user.getEmail();
        hasEmail = canView && !TextUtils.isEmpty(email);
        emailItem.setSubtitle(email);
        emailItem.setVisibility(hasEmail ? View.VISIBLE : View.GONE);

        // The subtitle shows the formatted number, while onDialClick dials the raw value from
        // SessionUtils.getSubtitle.
        String phone = PhoneFormatUtils.formatPhoneNumber(SessionUtils.getSubtitle(user));
        hasPhone = canView && !TextUtils.isEmpty(phone);
        phoneItem.setSubtitle(phone);
        phoneItem.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
        String address = user.getAddress();
        boolean hasAddress = canView && !TextUtils.isEmpty(address);
        addressItem.setSubtitle(address);
        addressItem.setVisibility(hasAddress ? View.VISIBLE : View.GONE);
        String website = user.getWebsite();
        // The website additionally requires SessionUtils.isHost, on top of the view permission and
        // a non-empty value.
        boolean hasWebsite = canView && SessionUtils.isHost() && !TextUtils.isEmpty(website);
        websiteItem.setSubtitle(website);
        websiteItem.setVisibility(hasWebsite ? View.VISIBLE : View.GONE);

        // The details header and divider appear when at least one item is visible; for example,
        // only an address makes both visible, and no items hides both.
        boolean showDetails = hasEmail || hasPhone || hasAddress || hasWebsite;
        detailsTitle.setVisibility(showDetails ? View.VISIBLE : View.GONE);
        detailsDivider.setVisibility(showDetails ? View.VISIBLE : View.GONE);

        if (null != changePasswordItem) {
            // The Boolean tag is what onChangePasswordClick unboxes to choose its mode, so the
            // item's title and its click stay consistent.
            changePasswordItem.setTag(Boolean.valueOf(profile.isPinEnabled()));
            changePasswordItem.setTitle(getString(profile.isPinEnabled() ? StringRes.change_passcode : StringRes.change_password));
        }
    }

    private void setContactRowsVisibility(int v) {
        contactRowTop.setVisibility(v);
        contactRowBottom.setVisibility(v);
    }

    private void setNameRowsVisibility(int v) {
        lastNameText.setVisibility(v);
        jobTitleText.setVisibility(v);
    }

    @Override
    public void showUserChats(List<UserBinder> chats) {
        if (user.isMyself()) {
            return;
        }
        if (chats == null || chats.isEmpty()) {
            if (null != recentChatsRow) {
                recentChatsRow.setVisibility(View.VISIBLE);
            }
            if (null != noRecentChatsText) {
                noRecentChatsText.setVisibility(View.VISIBLE);
            }
            if (null != showAllRow) {
                showAllRow.setVisibility(View.GONE);
            }
        } else {
            if (null != recentChatsRow) {
                recentChatsRow.setVisibility(View.VISIBLE);
            }
            if (null != noRecentChatsText) {
                noRecentChatsText.setVisibility(View.GONE);
            }
            if (chats.size() > 5) {
                recentChatsAdapter.setUsers(chats.subList(0, 5));
                if (null != showAllText) {
                    showAllText.setText(AppContext.getString(StringRes.show_all_count, chats.size()));
                }
                if (null != showAllRow) {
                    showAllRow.setVisibility(View.VISIBLE);
                }
            } else {
                recentChatsAdapter.setUsers(chats);
                if (null != showAllRow) {
                    showAllRow.setVisibility(View.GONE);
                }
            }
            recentChatsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void openChat(String binderId) {
        // Opens the chat with 0L and null as the other two arguments to AppRegistry.openChat.
        AppRegistry.openChat(binderId, 0L, null);
    }

    @Override
    public void showCallServices(UserBinder chat, User peerUser) {
        Log.d(LOG_TAG, "navigateToCallNow:");
        Bundle extras = new Bundle();
        if (peerUser != null) {
            extras.putParcelable("call_peer_user", new UserModel(peerUser));
        }
        if (chat != null) {
            UserBinderVO chatVO = new UserBinderVO();
            chatVO.copyFrom(chat);
            extras.putParcelable("UserBinderVO", Parcels.wrap(chatVO));
        }
        Navigator.navigateToMeetEdit(getContext(), extras);
    }

    @Override
    public void showChatError(int errorCode, String message) {
        Log.d(LOG_TAG, "showChatCreateError: errorCode={}, message={}", errorCode, message);
        if (errorCode == 100) {
            AndroidUtils.showDefaultAlert(requireContext());
        } else {
            AndroidUtils.showDefaultOkAlert(requireContext());
        }
    }

    @Override
    public void showMeetError() {
        FragmentNavigator.showMeetErrorAlert(getContext());
    }

    public void setListener(ProfileActionListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the tapped chat through OpenChat with the attached activity and a null second
     * argument.
     */
    private void openRecentChat(View v, UserBinder userBinder) {
        new OpenChat(getAttachedActivity(), null).execute(userBinder);
    }

    /**
     * Returns to a running meet if one exists. Otherwise it stops when prepareFeatures returns
     * true; with meet options enabled it opens the meet editor with this user as the only invitee,
     * and without them it starts a meet directly. With organization name X and user name Y both
     * paths pass "X+Y" into the topic format.
     */
    private void onMeetClick(AppCompatActivity activity, View v) {

        if (MeetManager.isInMeet()) {
            MeetRunner.getInstance().returnToMeet();
        } else {
            if (null != actionsPresenter && actionsPresenter.prepareFeatures()) {
                return;
            }
            if (MepCoreManager.getInstance().getAclManager().isMeetOptionsEnabled()) {
                Bundle args = new Bundle();

                List<UserObjectVO> arrayList = new ArrayList<>();
                UserObjectVO invitee = new UserObjectVO();
                invitee.copyFrom(user);
                arrayList.add(invitee);
                args.putParcelable("invitees", Parcels.wrap(arrayList));
                args.putString("arg_default_meet_topic", AppContext.getString(StringRes.meet_topic_format, MyProfileInteractorImpl.getInstance().getOrganization().getName() + "+" + user.getName()));
                Navigator.navigateToMeetEdit(activity, args);
            } else {
                String topic = AppContext.getString(StringRes.meet_topic_format, MyProfileInteractorImpl.getInstance().getOrganization().getName() + "+" + user.getName());
                actionsPresenter.startMeet(topic);
            }
        }
    }

    private void onChatClick(View v) {
        // Chat creation is handed entirely to the presenter, which reports back through openChat,
        // showCallServices or showChatError.
        actionsPresenter.startChat();
    }

    private void onQuickLinkClick(View v) {
        // Builds a link to the group's customized URL: the group id field carries the parameters
        // from buildLinkParams, which get a board id only when the board exists and is not
        // deleted, and the identity is set to "JWT".
        WebAppLink link = new WebAppLink();
        String linkUrl = MepCoreManager.getInstance().getGroupManager().getGroup().getCustomizeLink();
        link.setUrl(linkUrl);
        String identifier = QuickLinkClickHandler.buildLinkParams(
                user, null == binderObject || binderObject.isDeleted() ? null : binderObject.getBoardId(),
                linkUrl, MepCoreManager.getInstance().getGroupManager().getGroup().getCustomizeLinkLabel());
        link.setGroupId(identifier);
        link.setIdentity("JWT");

        // The presenter requests a token for the link; JwtTokenCallback then opens the URL with
        // that token or logs the error.
        actionsPresenter.createQuickLink(link, new JwtTokenCallback(this, link));
    }

    private void onEmailClick(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The mailto intent is started only if some app can handle it; otherwise the tap does
        // nothing.
        intent.setData(Uri.parse("mailto:" + user.getEmail()));
        if (FragmentNavigator.canHandleIntent(getAttachedActivity(), intent)) {
            startActivity(intent);
        }
    }

    private void onDialClick(View v) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // Dials the unformatted value from SessionUtils.getSubtitle, and like email only when an
        // app can handle the intent.
        intent.setData(Uri.parse("tel:" + SessionUtils.getSubtitle(user)));
        if (FragmentNavigator.canHandleIntent(getAttachedActivity(), intent)) {
            startActivity(intent);
        }
    }

    private void onFabClick(View v) {
        if (null != listener) {
            listener.onFabClick();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the Show all text registers this fragment as click listener, and the click is
        // forwarded only when a listener is set.
        if (v.getId() == ViewIds2.show_all_text && null != listener) {
            listener.onShowAllClick();
        }
    }

    private void onChangePasswordClick(View v) {
        // Unboxes the tag set by updateUserView, so that method must have run first; a pin-enabled
        // profile starts the activity with 2000, otherwise 1000.
        startActivity(ChangePasswordActivity.createIntent(getContext(), (boolean) changePasswordItem.getTag() ? 2000 : 1000));
    }

    private void onAccessSettingsClick(View v) {
        Navigator.navigateToFragmentFullscreen(getAttachedActivity(), AccountSettingsFragment.class, null);
    }

    @Override
    public void showPresenceInfo(PresenceInteractor.PresenceData data) {
        Log.d(LOG_TAG, "showPresenceInfo(), {}", data == null ? "" : data.toString());
        presenceInfo = data;
        if (null == data) {
            return;
        }
        boolean enabled = FeatureConfig.isPresenceEnabled();
        boolean hide = FeatureConfig.isOnlyOutOfOfficeShown();
        // Since && binds tighter than ||, the row shows when presence is enabled and not limited,
        // or enabled, limited and status 400; for example enabled, limited and status 100 gives
        // GONE.
        presenceRow.setVisibility(enabled && !hide || enabled && hide && data.status == 400 ? View.VISIBLE : View.GONE);
        // A pending reminder shows a relative time and reschedules one refresh; removeCallbacks
        // first keeps at most one pending task, and a negative delay schedules none.
        if (data.isPendingReminder()) {
            presenceText.setPresence(data.status, PresenceTimeUtils.formatPendingTime(data.accessedTime), data.type);
            handler.removeCallbacks(presenceRefreshTask);
            long delay = PresenceTimeUtils.getRefreshDelay(data.accessedTime);
            if (delay >= 0) {
                handler.postDelayed(presenceRefreshTask, delay);
            }
        } else {
            // The custom title is passed only when the presence is customized; otherwise null is
            // passed in its place.
            presenceText.setPresence(data.status, data.customized ? data.title : null, data.type);
        }
        // Status 400 builds the time text: a positive first recurring-range value always gives
        // "start - end"; an endTime of 0 uses the "from" string; a positive end that formats
        // differently gives "start - end"; equal formatted times show only the start.
        if (data.status == 400) {
            timeRow.setVisibility(View.VISIBLE);

            String start = PresenceTimeUtils.formatTime(data.startTime);
            String end = PresenceTimeUtils.formatTime(data.endTime);
            if (data.recurringDateRange[0] > 0L) {
                start = PresenceTimeUtils.formatTime(data.startTime) + " - " + PresenceTimeUtils.formatTime(data.endTime);
            } else if (data.endTime == 0L) {
                start = AppContext.getString(StringRes.presence_from_time, start);
            } else if (data.endTime > 0L && !start.equals(end)) {
                start = start + " - " + end;
            }
            timeRangeText.setVisibility(View.VISIBLE);
            timeRangeText.setText(start);

            // A non-negative index takes its label from OooUtils.getReasonText and hides the line
            // when that is empty; otherwise the free-text message is used if present.
            if (data.index >= 0) {
                String label = OooUtils.getReasonText(data.index);
                if (TextUtils.isEmpty(label)) {
                    timeZoneText.setVisibility(View.GONE);
                } else {
                    timeZoneText.setText(label);
                    timeZoneText.setVisibility(View.VISIBLE);
                }
            } else if (!TextUtils.isEmpty(data.message)) {
                timeZoneText.setText(data.message);
                timeZoneText.setVisibility(View.VISIBLE);
            } else {
                timeZoneText.setVisibility(View.GONE);
            }
        } else if (data.customized && !TextUtils.isEmpty(data.message)) {
            timeRow.setVisibility(View.VISIBLE);
            timeRangeText.setVisibility(View.GONE);
            timeZoneText.setVisibility(View.VISIBLE);
            timeZoneText.setText(data.message);
        } else {
            timeRow.setVisibility(View.GONE);
        }
        // Each presence update recomputes the backup row, since its decision depends on the status
        // and source in this data.
        updateBackupUser(data);
    }

    private void onMembersUpdated(List<?> list) {
        // The list content is ignored; a member change only means the board's membership may
        // differ, so the last presence data is evaluated again.
        updateBackupUser(presenceInfo);
    }

    private void updateBackupUser(PresenceInteractor.PresenceData data) {
        User source = null == data ? null : data.source;
        // All conditions must hold: the viewer's organization is a client, the data has status 400
        // and a source user, the board is a group or channel owned by the viewed user, the source
        // is not yet a member, and users can be added to the board.
        if (MyProfileInteractorImpl.getInstance().getOrganization().isClient()
                && null != data
                && data.status == 400
                && null != source
                && BinderUtil.isGroupOrChannel(binderObject)
                && isOwner(binderObject, user)
                && !isMember(binderObject, source)
                && BinderUtil.canAddUserInChat(binderObject)) {
            backupRow.setVisibility(View.VISIBLE);
            backupHintText.setVisibility(View.VISIBLE);
            backupUserItem.setVisibility(View.VISIBLE);
            String name = DisplayNameUtils.getContactName(source);
            backupHintText.setText(getResources().getString(StringRes.backup_user_hint, name));
            // Stored so the add button knows whom to invite; the add listener is set each time the
            // row is shown.
            backupUser = source;
            backupUserItem.setAddButtonOnClickListener(this::onAddBackupUserClick);
            backupUserItem.setUser(source, false);
        } else {
            backupRow.setVisibility(View.GONE);
            backupUserItem.setVisibility(View.GONE);
            backupHintText.setVisibility(View.GONE);
        }
    }

    private void onAddBackupUserClick(View v) {
        // Without a connection the click is only logged and nothing is sent.
        if (!AndroidUtils.checkConnectionAndBiz(requireActivity())) {
            Log.w(LOG_TAG, "onClick: no internet connection!");
            return;
        }
        // The invite goes out only when UserCapUtil.checkAttendeeLimit returns false for the
        // board's current member count.
        if (!hasAccess(binderObject)) {
            chatViewModel.inviteBackupUser(backupUser.getUserId());
        }
    }

    /**
     * Requesting shows progress; completed hides it, broadcasts "action_back_to_chat_stream"
     * locally and finishes the hosting activity; failed hides it and shows an alert; other
     * statuses are ignored.
     */
    private void onChatCreateStateChanged(Resource<?> state) {
        Resource.ResourceStatus status = state.getStatus();
        if (status == Resource.ResourceStatus.REQUESTING) {
            showProgress();
        } else if (status == Resource.ResourceStatus.COMPLETED) {
            hideProgress();
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("action_back_to_chat_stream"));
            requireActivity().finish();
        } else if (status == Resource.ResourceStatus.FAILED) {
            hideProgress();
            AndroidUtils.showOkAlert(getAttachedActivity(), null);
        }
    }

    @Override
    public void showLoading() {
        // Shows the shared progress dialog with the loading string on the attached activity.
        ProgressHelper.show(getAttachedActivity(), getString(StringRes.loading));
    }

    @Override
    public void showCdlRoles(List<GroupRole> roles) {
        // Roles are dropped when the roles section was not enabled in onViewCreated, since the
        // adapter is then null.
        if (rolesAdapter != null) {
            rolesAdapter.setRoles(roles);
        }
    }

    @Override
    public void showTags() {
        Bundle bundle = new Bundle();
        // Passes a Parcels-wrapped copy of the user so the tag screen opens in a stack activity
        // without sharing this fragment's object.
        bundle.putParcelable("UserObjectVO", Parcels.wrap(UserObjectVO.from(this.user)));
        FragmentNavigator.startFragmentActivity(requireContext(), MXStackActivity.class, Tag.class.getName(), bundle);
    }

    @Override
    public void openCdlRoles() {
        // The result returns through cdlRolesLauncher to onCdlRolesResult, which reloads the
        // roles.
        cdlRolesLauncher.launch(CDLActivity.createIntent(requireContext(), user.getUserId()));
    }

    @Override
    public void setInternalTeamsVisible(boolean visible) {
        // Has effect only when the groups adapter exists, which needs the client-group conditions
        // from onViewCreated.
        if (null != groupsAdapter) {
            groupsAdapter.setInternalTeamsVisible(visible);
        }
    }

    @Override
    public void showInternalTeams(List<UserTeam> list) {
        Log.d(LOG_TAG, "showInternalTeams: ");
        // Any delivered list, even an empty one, makes the teams section visible.
        teamsSection.setVisibility(View.VISIBLE);
        teamsAdapter.setGroups(list);
    }

    /**
     * Plain String.compareTo on group names, which is case-sensitive: "Beta" sorts before "alpha"
     * because uppercase letters come first.
     */
    private static int compareTeamNames(UserTeam lhs, UserTeam rhs) {
        return lhs.getGroupName().compareTo(rhs.getGroupName());
    }

    @Override
    public void onMeetStarted(User callable) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new UserModel(callable));
        Navigator.navigateToAudioCall(getContext(), null, bundle);
    }

    private boolean hasAccess(Board binder) {
        // Passes the board's current member count to UserCapUtil.checkAttendeeLimit and returns
        // its result.
        int size = binder.getMembersCount();
        return UserCapUtil.checkAttendeeLimit(getContext(), size);
    }

    private boolean isMember(Board binder, User user) {
        // Linear scan comparing user ids with equals; an empty member list returns false.
        for (BoardUser member : binder.getMembers()) {
            if (member.getUserId().equals(user.getUserId())) {
                return true;
            }
        }
        return false;
    }

    private boolean isOwner(Board binder, User user) {
        // Compares the owner's user id with the given user's id using equals.
        return binder.getOwner().getUserId().equals(user.getUserId());
    }

    @Subscribe
    public void handleEvents(BusEvent e) {
        switch (e.getType()) {
            case 236:
                Bundle bundle = e.getBundle();
                List<UserTeam> teams = new ArrayList<>();
                String groupsJson = bundle.getString("groups", "");
                if (!TextUtils.isEmpty(groupsJson)) {
                    String[] groups = new Gson().fromJson(groupsJson, String[].class);
                    List<String> teamList = Arrays.asList(groups);
                    for (String g : teamList) {
                        UserTeam team = new UserTeam();
                        team.setObjectId(g);
                        teams.add(team);
                    }
                }
                Collections.sort(teams, UserProfileFragment::compareTeamNames);
                if (null != groupsAdapter) {
                    groupsAdapter.setGroups(teams);
                    groupsAdapter.notifyDataSetChanged();
                }
                ToastUtil.make(getView(), StringRes.client_groups_updated, 0).show();
                break;
        }
    }

    public interface ProfileActionListener {

        /**
         * Called when clicking the back button
         */
        void onBackClick();

        /**
         * Called when the fab was clicked.
         */
        void onFabClick();

        /**
         * Called when clicking <p>SHOW ALL</p>
         */
        void onShowAllClick();

    }

    static UserProfileFragment newInstance(User user, Board binder, boolean hideChatMeet, boolean hideEditButton,
                                           boolean hideChangePassword) {
        // BinderInfo users are wrapped as UserRelationVO so onCreate restores a relation; the
        // board is added only when given, while all three flags are always written.
        UserProfileFragment f = new UserProfileFragment();
        Bundle arguments = new Bundle();
        if (user instanceof BinderInfo) {
            arguments.putParcelable("user", Parcels.wrap(UserRelationVO.from((BinderInfo) user)));
        } else {
            arguments.putParcelable("user", Parcels.wrap(UserObjectVO.from(user)));
        }
        if (null != binder) {
            arguments.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binder)));
        }
        arguments.putBoolean("hide_chat_meet", hideChatMeet);
        arguments.putBoolean("hide_edit_button", hideEditButton);
        arguments.putBoolean("hide_change_password", hideChangePassword);
        f.setArguments(arguments);
        return f;
    }

    /**
     * Re-requests presence from the presenter; scheduled only by showPresenceInfo for pending
     * reminders and removed in onDestroy.
     */
    private final Runnable presenceRefreshTask = new Runnable() {
        @Override
        public void run() {
            profilePresenter.refreshPresence();
        }
    };

    /**
     * Opens the quick link once a token arrives; it holds an explicit fragment reference used for
     * context and for starting activities.
     */
    class JwtTokenCallback implements Callback2<String> {

        private final WebAppLink link;
        private final UserProfileFragment fragment;

        JwtTokenCallback(UserProfileFragment f, WebAppLink l) {
            fragment = f;
            link = l;
        }

        @Override
        public void onSuccess(String token) {
            // With the browser flag set the token is appended as a "jwt" query parameter and the
            // URL opens externally; otherwise QuickLinkBrowser opens the link with the token as an
            // intent extra.
            if (MepCoreManager.getInstance().getGroupManager().getGroup().isUseBrowserOpenJwt()) {
                Uri uri = Uri.parse(link.getUrl()).buildUpon()
                        .appendQueryParameter("jwt", token)
                        .build();
                FragmentNavigator.openUrl(fragment.requireContext(), uri);
            } else {
                Intent intent = QuickLinkBrowser.createIntent(fragment.requireActivity(), link);
                intent.putExtra("jwt", token);
                fragment.startActivity(intent);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // A failed token request is only logged; the user sees no message and no link opens.
            Log.e(LOG_TAG, "createJwtToken errorCode={}, message={}", errorCode, errorMsg);
        }

    }

}
