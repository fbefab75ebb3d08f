/*
 * Shows the signed-in user's own profile: cover, name, title and organization, contact rows,
 * presence and availability, the default notification choice, internal teams and links to account
 * pages. An InternalProfileDetailPresenter drives the data. onCreate calls initialize, and the end
 * of onViewCreated calls attachView, which pushes onProfileLoaded, presence updates and showTeams
 * back into this fragment. onDestroyView calls detachView and onDestroy calls release. The
 * fragment also listens to the current Group2, and onUpdated switches rows on or off by feature
 * flags. Email and phone edit screens return through one result launcher that shows a confirmation
 * toast.
 */
package com.belrazo.mepsdk.profile;

import clientgroup.Attachable;
import clientgroup.FileIdHelper;
import clientgroup.InternalAccountSettingsFragment;
import clientgroup.ProfilePresenter;
import clientgroup.ProfileView;

import app.call.util.PresenceTimeUtils;
import app.call.util.SessionUtils;
import app.model2.ChatConfig;
import app.model2.Group2;
import app.model2.UserTeam;
import ooo.OooUtils;
import app.res.FeatureConfig;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.BinderUtil;
import app.util2.DisplayNameUtils;
import app.util2.PhoneFormatUtils;
import app.util2.ToastUtil;
import app.workspace.MepCoreManager;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.ResultCallback;

import core.AppContext;
import base.BaseFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.meetrequest.MeetRequestAvailabilityActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Implements ProfileView so the presenter can push data into it. Implements Group2.GroupListener
 * so group updates re-run the feature-flag visibility in onUpdated.
 */
public class InternalProfileDetailFragment extends BaseFragment
        implements ProfileView, Group2.GroupListener {

    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed, as the Activity Result API requires. Both edit clicks launch through it, and
     * every result is handled by onEditResult.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onEditResult);

    private static final String TAG = "MyInternalProfileDetailFragment";
    private static final String ARG_FROM_ACCOUNT = "from_account";
    private static final String ARG_FROM_OUTSIDE = "from_outside";

    /**
     * Read from the arguments in onCreate. When true, onViewCreated hides the presence section,
     * and onStatusProfileChanged keeps it hidden.
     */
    private boolean fromAccount = false;
    private TextView availabilityText;

    private MXCoverView coverView;

    private TextView nameText;
    private TextView titleText;
    private TextView orgText;

    private MXPresenceTextView presenceText;
    private View presenceSection;
    private View meetingSection;
    private TextView meetingTimeText;
    /**
     * Despite its name, this view shows the presence note: an out-of-office reason or the presence
     * message.
     */
    private TextView timeZoneText;

    private View scheduleSection;
    private View titleSection;
    private View settingsSection;
    private View meetRequestItem;

    private View presenceOnlineItem;

    private View presenceOfflineItem;

    private MXPresenceTextView availabilityPresenceText;

    private MXProfileItemView2 titleItem;

    private ImageView emailEditIcon;

    private MXProfileItemView2 emailItem;
    private MXProfileItemView2 secondaryItem;

    private ImageView phoneEditIcon;

    private View changePasswordItem;
    private View accountItem;
    private View linkedItem;
    private View hiddenItem;

    private FloatingActionButton fabSave;

    private RadioGroup notifyRadioGroup;

    private RadioButton notifyAllRadio;
    private RadioButton notifyMentionRadio;
    private RadioButton notifyNoneRadio;

    private View teamsSection;
    private RecyclerView teamsRecycler;
    /**
     * Created in onViewCreated with no groups. It is filled only when the presenter calls
     * showTeams.
     */
    private GroupListAdapter teamsAdapter;

    /**
     * Set by the host through setListener. It may stay null, and then back and edit clicks do
     * nothing.
     */
    private ProfileActionListener listener;
    /**
     * Owned by this fragment for its whole life. It is initialized in onCreate, attached in
     * onViewCreated, detached in onDestroyView and released in onDestroy.
     */
    private final ProfilePresenter presenter = new InternalProfileDetailPresenter();

    /**
     * Wired to hiddenItem, which onViewCreated always sets to GONE.
     */
    private void openPageClick(View v) {
        Navigator.openFragment(getActivity(), FileIdHelper.class, null);
    }

    private void onFabClick(View v) {
        if (listener != null) {
            listener.onEditClicked();
        }
    }

    /**
     * Shortcut that leaves fromAccount false.
     */
    public static InternalProfileDetailFragment newInstance(boolean fromOutside) {
        return newInstance(fromOutside, false);
    }

    public static InternalProfileDetailFragment newInstance(boolean fromOutside, boolean fromAccount) {
        InternalProfileDetailFragment fragment = new InternalProfileDetailFragment();
        final Bundle args = new Bundle();
        // ARG_FROM_OUTSIDE is stored only when true. isFromOutside reads a missing key as false,
        // so both cases behave the same.
        if (fromOutside) {
            args.putBoolean(ARG_FROM_OUTSIDE, true);
        }
        args.putBoolean(ARG_FROM_ACCOUNT, fromAccount);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isFromOutside() {
        // Null arguments count as not from outside.
        return getArguments() != null && getArguments().getBoolean(ARG_FROM_OUTSIDE, false);
    }

    private void onEditResult(ActivityResult result) {
        final Intent data = result.getData();
        // Cancelled results and results without data show nothing.
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            // A missing extra defaults to 0, so it shows the email message. Any value other than
            // 0, such as the 1 sent by onPhoneEditClick, shows the phone message.
            final int editType = data.getIntExtra("arg_edit_type", 0);
            // The toast is attached to the activity's content view, so it stays visible after the
            // edit screen closes.
            View rootView = requireActivity().findViewById(android.R.id.content);
            if (editType == 0) {
                ToastUtil.showToast(rootView, StringRes.email_updated, 0);
            } else {
                ToastUtil.showToast(rootView, StringRes.phone_updated, 0);
            }
        }
    }

    private void onEmailEditClick(View v) {
        // Edit type 0, with the current text of titleItem (the email or org id row) as the value
        // to edit.
        final Intent intent = EditEmailPhoneActivity.createIntent(requireContext(), 0, titleItem.getTitle().toString(), null);
        activityResultLauncher.launch(intent);
    }

    private void onMeetRequestClick(View v) {
        startActivity(new Intent(getContext(), MeetRequestAvailabilityActivity.class));
    }

    private void onPhoneEditClick(View v) {
        // Edit type 1, with the current text of emailItem (the formatted phone row) as the value
        // to edit.
        final Intent intent = EditEmailPhoneActivity.createIntent(requireContext(), 1, null, emailItem.getTitle().toString());
        activityResultLauncher.launch(intent);
    }

    // Start EditPresenceActivity
    private void onPresenceOnlineClick(View view) {
        EditPresenceActivity.start(getActivity(), 0);

    }

    private void onPresenceOfflineClick(View view) {
        // The offline item passes 1, where the online item passes 0.
        EditPresenceActivity.start(getActivity(), 1);
    }

    private void onChangePasswordClick(View v) {
        // The tag is the Boolean stored by onProfileLoaded from config.isSecureEnabled(). It picks
        // 2000 when secure mode is on and 1000 otherwise, so a click depends on onProfileLoaded
        // having run first.
        startActivity(ChangePasswordActivity.createIntent(getContext(), ((boolean) changePasswordItem.getTag()) ? 2000 : 1000));
    }

    private void onAccountClick(View v) {
        Navigator.openFragment(getActivity(), InternalAccountSettingsFragment.class, null);
    }

    private void onLinkedClick(View v) {
        Navigator.openFragment(getActivity(), Attachable.class, null);
    }

    public void setListener(ProfileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSubscribed() {

    }

    /**
     * Runs once at the end of onViewCreated and again on each group update. The null checks let it
     * run safely before any view is bound. For example, with binder off and the chat feature on,
     * both presence items are GONE, while the meet request item and the schedule section stay
     * visible.
     */
    @Override
    public void onUpdated() {
        boolean enabled = FeatureConfig.isBinderEnabled();
        if (presenceOnlineItem != null) {
            presenceOnlineItem.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (presenceOfflineItem != null) {
            presenceOfflineItem.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        if (meetRequestItem != null) {
            meetRequestItem.setVisibility(BinderUtil.isChatFeatureEnabled() ? View.VISIBLE : View.GONE);
        }
        if (scheduleSection != null) {
            // The schedule section stays visible whenever at least one flag leaves one of its
            // items showing.
            scheduleSection.setVisibility(enabled || BinderUtil.isChatFeatureEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called by the presenter on attach and whenever the user's organization changes. It
     * overwrites every contact and settings row each time, so repeated calls are harmless.
     */
    @Override
    public void onProfileLoaded(ChatConfig config) {
        ParticipantViewBinder.showItemWithSelf(coverView, config, false);
        nameText.setText(DisplayNameUtils.getFullName(config));
        final String title = config.getTitle();
        titleText.setText(title);
        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        final String orgName = config.getOrgName();
        this.orgText.setText(orgName);
        this.orgText.setVisibility(TextUtils.isEmpty(orgName) ? View.GONE : View.VISIBLE);

        boolean isHidden = !SessionUtils.hasSessionLink(config) && !fromAccount;
        // Falls back to the org id when the email is empty, and the row hides when both are empty.
        String email = config.getEmail();
        if (TextUtils.isEmpty(email)) {
            email = config.getOrgId();
        }
        titleItem.setTitle(email);
        titleItem.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);

        // The edit icons are hidden on every load, including the email icon here and the phone
        // icon below.
        emailEditIcon.setVisibility(View.GONE);
        titleItem.setTitleMaxLines(3);

        // display phone number
        String phone = config.getDisplayNameText();
        if (TextUtils.isEmpty(phone)) {
            phone = config.getOrgIdText();
        }

        final String formattedPhone = PhoneFormatUtils.formatPhoneNumber(phone);
        emailItem.setTitle(formattedPhone);
        emailItem.setVisibility(TextUtils.isEmpty(formattedPhone) ? View.GONE : View.VISIBLE);
        phoneEditIcon.setVisibility(View.GONE);
        emailItem.setTitleMaxLines(3);

        String address = config.getServiceTypesText();
        secondaryItem.setTitle(address);
        secondaryItem.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);

        // The contact section hides only when email, the unformatted phone and the address are all
        // empty.
        titleSection.setVisibility(TextUtils.isEmpty(email) && TextUtils.isEmpty(phone) && TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);

        // The change-password row shows only when the session has no session link.
        isHidden = !SessionUtils.hasSessionLink(config);
        changePasswordItem.setVisibility(isHidden ? View.VISIBLE : View.GONE);
        // The tag is read back by onChangePasswordClick to choose the request value.
        changePasswordItem.setTag(config.isSecureEnabled());
        ((MXProfileItemView2) changePasswordItem).setTitle(getString(config.isSecureEnabled() ? StringRes.change_password_secure : StringRes.change_password));

        // The group is read fresh from the core manager on each load, so welcome-message and edit
        // permissions follow its current state.
        final Group2 group = MepCoreManager.getInstance().getGroupManager().getGroup();
        final boolean isWelcomeMsgEnabled = group.isWelcomeMessageEnabled();
        accountItem.setVisibility(isWelcomeMsgEnabled ? View.VISIBLE : View.GONE);
        linkedItem.setVisibility(View.GONE);
        // Parsed as isFromOutside() || (!isHidden && !isWelcomeMsgEnabled). The section hides when
        // opened from outside, or when both of its visible candidates are off, since linkedItem is
        // always GONE. Example: with a session link and the welcome message disabled, the section
        // is GONE.
        settingsSection.setVisibility(isFromOutside() || !isHidden && !isWelcomeMsgEnabled ? View.GONE : View.VISIBLE);

        // The edit button appears only when the group allows editing internal personal info and
        // the screen was not opened from outside.
        if (group.isInternalPersonalInfoEditable() && !isFromOutside()) {
            fabSave.show();
        } else {
            fabSave.hide();
        }
    }

    @Override
    public void showTeams(List<UserTeam> userTeams) {
        Log.d(TAG, "showInternalTeams: ");
        teamsSection.setVisibility(View.VISIBLE);
        teamsAdapter.setGroups(userTeams);
    }

    @Override
    public void onError(final int errorCode, final String errorMsg) {
        Log.e(TAG, "errorCode={}, message={}", errorCode, errorMsg);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read here rather than in onViewCreated, so the value is in place before any view or
            // presenter callback uses it.
            this.fromAccount = getArguments().getBoolean(ARG_FROM_ACCOUNT, false);
        }
        // Registers the organization listener before any view exists. The presenter ignores
        // updates while its view is null.
        presenter.initialize(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_internal_profile_detail, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the presenter's organization and presence listeners. This pairs with initialize
        // in onCreate.
        presenter.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unhooks the group listener and detaches the view before the bound views go away. After
        // this, group and presenter callbacks no longer reach stale fields.
        MepCoreManager.getInstance().getGroupManager().getGroup().removeListener(this);
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            if (listener != null) {
                listener.onBackClicked();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
        if (activity != null) {
            // The toolbar becomes the action bar. The options menu is enabled only when an action
            // bar exists, so home clicks reach onOptionsItemSelected.
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        coverView = view.findViewById(ViewIds2.cover_view);
        nameText = view.findViewById(ViewIds2.name_text);
        titleText = view.findViewById(ViewIds2.title_text);
        orgText = view.findViewById(ViewIds2.org_text);
        presenceText = view.findViewById(ViewIds2.presence_text);

        presenceSection = view.findViewById(ViewIds2.presence_section);
        boolean enabled = FeatureConfig.isBinderEnabled();
        // Initial state only. onStatusProfileChanged recomputes this visibility on every presence
        // update.
        presenceSection.setVisibility(fromAccount || !enabled ? View.GONE : View.VISIBLE);

        meetingSection = view.findViewById(ViewIds2.meeting_section);
        // Stays hidden until presence data arrives.
        meetingSection.setVisibility(View.GONE);
        meetingTimeText = view.findViewById(ViewIds2.meeting_time_text);
        timeZoneText = view.findViewById(ViewIds2.meeting_note_text);

        scheduleSection = view.findViewById(ViewIds2.schedule_section);

        titleSection = view.findViewById(ViewIds2.contact_section);

        settingsSection = view.findViewById(ViewIds2.settings_section);

        presenceOnlineItem = view.findViewById(ViewIds2.presence_online_item);
        presenceOfflineItem = view.findViewById(ViewIds2.presence_offline_item);

        availabilityPresenceText = view.findViewById(ViewIds2.availability_presence_text);
        availabilityText = view.findViewById(ViewIds2.availability_text);
        titleItem = view.findViewById(ViewIds2.email_item);

        emailEditIcon = view.findViewById(ViewIds2.email_edit_icon);
        emailEditIcon.setOnClickListener(this::onEmailEditClick);
        phoneEditIcon = view.findViewById(ViewIds2.phone_edit_icon);
        phoneEditIcon.setOnClickListener(this::onPhoneEditClick);
        emailItem = view.findViewById(ViewIds2.phone_item);
        secondaryItem = view.findViewById(ViewIds2.address_item);
        // The address may wrap without limit. onProfileLoaded caps the email and phone rows at
        // three lines.
        secondaryItem.setTitleMaxLines(Integer.MAX_VALUE);
        changePasswordItem = view.findViewById(ViewIds2.change_password_item);
        accountItem = view.findViewById(ViewIds2.account_item);
        linkedItem = view.findViewById(ViewIds2.linked_item);
        hiddenItem = view.findViewById(ViewIds2.hidden_item);
        fabSave = view.findViewById(ViewIds2.fab_edit);

        hiddenItem.setVisibility(View.GONE);
        teamsRecycler = view.findViewById(ViewIds2.teams_list);
        teamsRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        teamsAdapter = new GroupListAdapter(null, true);
        teamsRecycler.setAdapter(teamsAdapter);
        teamsSection = view.findViewById(ViewIds2.teams_section);
        teamsSection.setVisibility(View.GONE);

        presenceOnlineItem.setOnClickListener(this::onPresenceOnlineClick);
        presenceOfflineItem.setOnClickListener(this::onPresenceOfflineClick);
        changePasswordItem.setOnClickListener(this::onChangePasswordClick);
        accountItem.setOnClickListener(this::onAccountClick);
        linkedItem.setOnClickListener(this::onLinkedClick);
        hiddenItem.setOnClickListener(this::openPageClick);
        // 20 dp is converted to pixels for the current screen density.
        int padding = FragmentNavigator.dpToPx(getContext(), 20.0F);
        fabSave.setPadding(padding, padding, padding, padding);
        fabSave.setOnClickListener(this::onFabClick);

        if (isFromOutside()) {
            // Hidden right away so the section does not show before onProfileLoaded applies the
            // same rule.
            settingsSection.setVisibility(View.GONE);
        }

        // Only logs the outcome. On error the radio stays on the new choice, and nothing reverts
        // it.
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "updateDefaultNotificationSettings: completed");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "updateDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMsg);
            }
        };

        notifyAllRadio = view.findViewById(ViewIds2.notify_all_radio);
        notifyMentionRadio = view.findViewById(ViewIds2.notify_mention_radio);
        notifyNoneRadio = view.findViewById(ViewIds2.notify_none_radio);

        notifyRadioGroup = view.findViewById(ViewIds2.notify_radio_group);

        // The stored value 0, 10 or 20 preselects the matching radio, and any other value leaves
        // none checked. The check runs before the change listener is attached, so preselecting
        // never calls updateDefaultNotificationSettings.
        switch (MyProfileInteractorImpl.getInstance().getDefaultNotificationSettings()) {
            case 0:
                notifyRadioGroup.check(ViewIds2.notify_all_radio);
                break;
            case 10:
                notifyRadioGroup.check(ViewIds2.notify_mention_radio);
                break;
            case 20:
                notifyRadioGroup.check(ViewIds2.notify_none_radio);
                break;
        }

        notifyMentionRadio.setText(StringRes.notify_mention_label);
        // Attached after the preselect so that only user changes send updates.
        notifyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            private void onCheckedChangedInternal(RadioGroup group, int checkedId) {
                onCheckedChanged(group, checkedId);
            }

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When checkNetworkThen returns false, no update is sent. The lambda it receives
                // re-enters this method through onCheckedChangedInternal with the same group and
                // id.
                if (!AndroidUtils.checkNetworkThen(getContext(), () -> onCheckedChangedInternal(group, checkedId))) {
                    return;
                }
                // Maps each radio to the same values the preselect switch reads: all to 0, mention
                // to 10 and none to 20. Any other id sends nothing.
                if (checkedId == ViewIds2.notify_all_radio) {
                    MyProfileInteractorImpl.getInstance().updateDefaultNotificationSettings(0, callback);
                } else if (checkedId == ViewIds2.notify_mention_radio) {
                    MyProfileInteractorImpl.getInstance().updateDefaultNotificationSettings(10, callback);
                } else if (checkedId == ViewIds2.notify_none_radio) {
                    MyProfileInteractorImpl.getInstance().updateDefaultNotificationSettings(20, callback);
                }
            }

        });

        meetRequestItem = view.findViewById(ViewIds2.meet_request_item);
        meetRequestItem.setVisibility(BinderUtil.isChatFeatureEnabled() ? View.VISIBLE : View.GONE);
        meetRequestItem.setOnClickListener(this::onMeetRequestClick);

        // Added only after every field is bound, because onUpdated touches several of them.
        MepCoreManager.getInstance().getGroupManager().getGroup().addListener(this);

        // Applies the feature flags once, since the group may not send an update on its own.
        onUpdated();
        // Runs last because the presenter immediately calls onProfileLoaded, showTeams and
        // possibly onStatusProfileChanged. These methods use the bound views without null checks.
        presenter.attachView(this);
    }

    @Override
    public void onStatusProfileChanged(@NonNull PresenceInteractor.PresenceData data, ChatConfig config) {
        String statusText = data.customized ? data.title : null;
        // Status 300 with an empty title uses the default status title even when the status is not
        // customized. Example: customized false, status 300 and an empty title give the default
        // title, not null.
        if (data.status == 300 && TextUtils.isEmpty(data.title)) {
            statusText = AppContext.getString(StringRes.default_status_title);
        }

        boolean enabled = FeatureConfig.isBinderEnabled(), isGuestEnabled = FeatureConfig.isGuestEnabled();
        // Equivalent to !fromAccount && enabled && (!isGuestEnabled || status == 400). Example:
        // with binder on, guest on and status 300, the section is GONE.
        presenceSection.setVisibility(!fromAccount && (enabled && !isGuestEnabled || enabled && isGuestEnabled && data.status == 400)
                ? View.VISIBLE : View.GONE);

        if(data.isPendingReminder()){
            // A pending reminder shows the relative time since accessedTime in place of the custom
            // title.
            final String start = PresenceTimeUtils.getRelativeTime(data.accessedTime);
            presenceText.setPresence(data.status, start, data.type);
        } else {
            presenceText.setPresence(data.status, data.customized ? data.title : null, data.type);
        }

        if (data.status == 400) {
            meetingSection.setVisibility(View.VISIBLE);
            String start = PresenceTimeUtils.formatFullDateTime(data.startTime);
            final String end = PresenceTimeUtils.formatFullDateTime(data.endTime);
            // A recurring range, marked by a first element above 0, shows the full start and end.
            // An end of 0 shows a "from start" text. A positive end shows "start - end" unless
            // both format to the same string, which leaves start alone.
            if (data.recurringDateRange[0] > 0) {
                start = PresenceTimeUtils.formatFullDateTime(data.startTime) + " - " + PresenceTimeUtils.formatFullDateTime(data.endTime);
            } else if (data.endTime == 0) {
                start = AppContext.formatString(StringRes.time_from, start);
            } else if (data.endTime > 0 && !start.equals(end)) {
                start = start + " - " + end;
            }

            meetingTimeText.setVisibility(View.VISIBLE);
            meetingTimeText.setText(start);


            // A non-negative index takes the out-of-office reason text and hides the note when
            // that text is empty. Otherwise the presence message is shown, if there is one.
            if (data.index >= 0) {
                String reason = OooUtils.getReasonText(data.index);
                if (TextUtils.isEmpty(reason)) {
                    timeZoneText.setVisibility(View.GONE);
                } else {
                    timeZoneText.setText(reason);
                    timeZoneText.setVisibility(View.VISIBLE);
                }
            } else if (!TextUtils.isEmpty(data.message)) {
                timeZoneText.setText(data.message);
                timeZoneText.setVisibility(View.VISIBLE);
            } else {
                timeZoneText.setVisibility(View.GONE);
            }

        } else if (data.customized && !TextUtils.isEmpty(data.message)) {
            meetingSection.setVisibility(View.VISIBLE);
            meetingTimeText.setVisibility(View.GONE);

            timeZoneText.setVisibility(View.VISIBLE);
            timeZoneText.setText(data.message);
        } else {
            meetingSection.setVisibility(View.GONE);
        }

        availabilityPresenceText.setPresence(data.status, statusText, data.type);
        // A conflict explains when the user is available again: a recurring range, then a positive
        // end time, and otherwise unavailable indefinitely.
        if (data.isConflict()) {
            if (data.recurringDateRange[0] > 0) {
                availabilityText.setText(StringRes.recurring_unavailable);
            } else if (data.endTime > 0) {
                availabilityText.setText(getString(StringRes.available_after, PresenceTimeUtils.formatFullDateTime(data.endTime)));
            } else {
                availabilityText.setText(StringRes.unavailable_indefinitely);
            }
        } else {
            // Without a conflict, the config's next out-of-office start is used. A start earlier
            // than now, including 0, shows available now.
            final long nextOutOfOfficeStartTime = config.getOooStartTime();
            if (config.getOooDetail().getRecurringDateRange()[0] > 0) {
                availabilityText.setText(StringRes.recurring_unavailable);
            } else if (nextOutOfOfficeStartTime >= System.currentTimeMillis()) {
                availabilityText.setText(getString(StringRes.next_out_of_office, PresenceTimeUtils.formatFullDateTime(nextOutOfOfficeStartTime)));
            } else {
                availabilityText.setText(StringRes.available_now);
            }
        }

        // Shown on every presence update, which overrides the flag-based choice in onUpdated.
        scheduleSection.setVisibility(View.VISIBLE);
    }

    /**
     * Implemented by the host screen and passed in through setListener.
     */
    public interface ProfileActionListener {
        /**
         * 返回按钮点击回调
         */
        void onBackClicked();

        /**
         * Called when the floating action button is clicked.
         */
        void onEditClicked();
    }
}
