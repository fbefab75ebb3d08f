/*
 * Runs the screen that starts an instant call. onCreate reads the optional arguments, builds the
 * default topic, and creates the presenter, two activity-scoped view models and a MeetComponent
 * for the default service type; onViewCreated binds the topic field, invitee list, recording
 * switch, component buttons and type selector. The toolbar Start button calls sendCall, which
 * builds a MeetInfo for the current component and passes onLimitConfirmed, which runs
 * checkLimitAndInvite, then startCall, then sendInvite, then presenter.startCall. The presenter
 * reports back through the MeetInviteView callbacks. Adding or removing invitees updates both view
 * models together, and changing the meeting type saves and restores each component's MeetInfo.
 */
package agenda;

import app.settings.ConfigManager;

import base.BaseFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.res.R;

import app.call.util.MeetUtil;
import app.call.util.MembersCountViewModel;

import app.model2.User;
import app.model2.UserBinder;

import app.core.UserModel;

import app.util2.BinderUtil;
import app.util2.Preferences;
import app.util2.ToastUtil;
import app.util2.UserCapUtil;
import app.util2.ViewModelFactory;

import app.zoom.ZoomFragment;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.talmelor.central.auth.OAuthActivity;
import com.talmelor.central.auth.OAuthLauncher;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import meet.component.MeetComponent;
import meet.component.MeetComponentFactoryKt;

import contact.ContactInfo;
import contact.MeetInfo;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import meeting.MeetConfig.MeetStartOptions;
import service.MeetServiceUtil;

import parcel.ParcelUtil;

import app.res.FeatureFlags;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import core.AppContext;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

public class CallNowFragment extends BaseFragment implements MeetInviteView,
        ContactListController.ContactActionListener, MeetingTypeSelector.MeetingTypeListener , View.OnClickListener, MeetComponent.ComponentListener {
    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed, before it starts, as the Activity Result API requires. A success result is
     * forwarded only when its service type matches the current component's, so a result meant for
     * a component that onMeetingTypeChanged has since replaced is dropped.
     */
    private final ActivityResultLauncher<Intent> authLauncher = OAuthLauncher.register(this, generateAccessTokenResult -> {
        if (TextUtils.equals(generateAccessTokenResult.getServiceType(), this.serviceManager.getServiceType())) {
            this.serviceManager.onAuthorized();
        }
        return null;
    }, CallNowFragment::onAuthFailed, this::releaseService);

    public static String TAG = "CallNowFragment";
    /**
     * Stays null unless the "invitees" argument is present, and is handed to presenter.setEntities
     * as is, null included.
     */
    List<EntityVO> invitees = null;
    protected String defaultTopic;
    protected Toolbar toolbar;
    protected RecyclerView recyclerView;
    protected EditText topicInput;
    protected CallNowPresenter presenter;
    protected ContactListController memberAdapter;
    protected ScheduleMeetingViewModel inviteViewModel;
    /**
     * Replaced in onCreate by the default service type and on every meeting-type change; it also
     * serves as the key into serviceStates.
     */
    protected String serviceType = "SERVICE_DEFAULT";
    private MembersCountViewModel membersViewModel;
    /**
     * Holds one MeetInfo per service type, written when leaving a type and read when returning to
     * it; it lives only as long as this fragment instance.
     */
    private Map<String, MeetInfo> serviceStates = new HashMap<>();
    private LinearLayoutCompat serviceContainer;
    private MaterialSwitch enableSwitch;
    private TextView userCountView;
    /**
     * Created in onCreate and replaced on each type change; authLauncher, sendCall and
     * onPrimaryAction always use whichever component is current.
     */
    protected MeetComponent serviceManager;


    private boolean showTopic = true;

    private boolean inviteEnabled = true;

    public CallNowFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the member count minus one to the cap check, but the dialog shows the full count;
     * with 12 members and a limit of 10 the message ends in "(12/10)". The call is only started
     * when the check passes.
     */
    private void checkLimitAndInvite() {
        if (UserCapUtil.isLimitReached(false, membersViewModel.getMemberCount() - 1)) {
            long limit = UserCapUtil.getUserLimit();
            long count = membersViewModel.getMemberCount();
            String msg = String.format(Locale.getDefault(), "%s (%d/%d)",
                    AppContext.getString(R.string.member_limit_exceeded), count, limit);
            MXAlertDialog.showAlert(
                    AppContext.getContext(),
                    AppContext.getString(R.string.member_limit_title),
                    msg,
                    R.string.ok,
                    null);
            return;
        }
        startCall();
    }

    private void setCallEnabled(boolean isEnable) {
        MeetUtil.setCallEnabled(isEnable);
    }

    /**
     * Already being in a meeting turns calling off instead of sending a second invite.
     */
    private void startCall() {
        if (MeetManager.isInMeet()) {
            setCallEnabled(false);
        } else {
            sendInvite();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu is never called, and the Start
        // button never appears.
        setHasOptionsMenu(true);

        // Every argument is optional; missing flags are true (no caller sets them), so the topic
        // field and the invitee list show unless a caller hides them.
        if (getArguments() != null) {
            showTopic = getArguments().getBoolean("is_show_call_topic", true);
            inviteEnabled = getArguments().getBoolean("is_meet_invite_enable", true);
            if (getArguments().containsKey("invitees")) {
                // The parcel is unwrapped into a raw List, so the element type is not checked at
                // this point.
                invitees = (List) ParcelUtil.unwrap(getArguments().getParcelable("invitees"));
            }
            defaultTopic = getArguments().getString("arg_default_meet_topic", "");
        }
        serviceType = MeetServiceUtil.getDefaultServiceType(requireContext());
        serviceManager = MeetComponentFactoryKt.create(requireContext(), serviceType);
        memberAdapter = new ContactListController(getActivity(), null, this);
        // Falls back to the user's display name, then to the email when the name is empty,
        // formatted into the default topic string.
        if (TextUtils.isEmpty(defaultTopic)) {
            String displayName = MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName();
            if (TextUtils.isEmpty(displayName)) {
                displayName = MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail();
            }
            defaultTopic = AppContext.formatString(R.string.default_meet_topic, displayName);
        }
        // The view is attached only in onViewCreated and detached in onDestroyView, while cleanup
        // waits for onDestroy, so the presenter outlives any single view.
        presenter = new InvitePresenter();
        presenter.setEntities(invitees);
        // Scoped to the activity, so the member list survives view recreation; it is seeded with
        // the presenter's selected users.
        membersViewModel = new ViewModelProvider(
                requireActivity(),
                ViewModelFactory.create(AppContext.getAppConfig().getDataSource())
        ).get(MembersCountViewModel.class);
        membersViewModel.setInitialMembers(presenter.getSelectedUsers(), null);
        inviteViewModel = new ViewModelProvider(requireActivity())
                .get(ScheduleMeetingViewModel.class);

        inviteViewModel.subscribePresence();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Also stores the inflated view in the rootView field inherited from BaseFragment.
        return rootView = inflater.inflate(R.layout.call_now_top, container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_call_now, menu);

        // The action view is assumed to exist and to contain btn_create; its label becomes Start
        // and a click leads to sendCall.
        MenuItem menuItem = menu.findItem(R.id.action_create);
        View actionView = menuItem.getActionView();
        Button createBtn = actionView.findViewById(R.id.btn_create);
        createBtn.setText(R.string.start);
        createBtn.setOnClickListener(CallNowFragment.this::onCreateClicked);
    }


    /**
     * Casts the host to AppCompatActivity, so the fragment must be hosted by one.
     */
    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();
        userCountView = view.findViewById(R.id.tv_user_count);
        topicInput = view.findViewById(R.id.et_topic);
        topicInput.setVisibility(showTopic ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.topic_divider).setVisibility(topicInput.getVisibility());
        topicInput.setText(defaultTopic);
        recyclerView = view.findViewById(R.id.rv_invitees);

        recyclerView.setVisibility(inviteEnabled ? View.VISIBLE : View.GONE);
        // When invites are disabled the observers are never registered, so the adapter is never
        // filled, although sendCall still reads the invitee list from the view model.
        if (inviteEnabled) {
            memberAdapter.attachRecyclerView(recyclerView, true);
            // Observers are bound to the view lifecycle, so they stop in onDestroyView and are
            // registered again on the next view.
            inviteViewModel.getUsers().observe(getViewLifecycleOwner(), this::onUsersChanged);
            inviteViewModel.getLoadedCount().observe(getViewLifecycleOwner(), this::onCountChanged);
        }

        enableSwitch = view.findViewById(R.id.switch_recording);
        enableSwitch.setVisibility(isRecordingAllowed() ? View.VISIBLE : View.GONE);
        // The listener is set before the saved value is applied, so restoring a true preference
        // fires onSwitchChanged and writes the same value back.
        enableSwitch.setOnCheckedChangeListener(CallNowFragment.this::onSwitchChanged);
        enableSwitch.setChecked((Boolean) Preferences.get(getContext(), AppContext.getAppConfig().getRecordingPrefKey(), Boolean.FALSE));

        View recordLayout = view.findViewById(R.id.layout_recording);
        // The whole recording row is also hidden for the offline service type; serviceType is
        // checked only here, so a later type change does not update it.
        recordLayout.setVisibility(isRecordingAllowed() && !TextUtils.equals(serviceType, "SERVICE_OFFLINE")
                ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.recording_divider).setVisibility(recordLayout.getVisibility());

        serviceContainer = view.findViewById(R.id.layout_service_actions);

        if (Objects.nonNull(serviceManager)) {
            // Passing this as the ComponentListener is how onPrimaryAction and onSecondaryAction
            // reach the fragment.
            serviceManager.addActionButtons(serviceContainer, this);
        }

        List<String> support = MeetServiceUtil.getEnabledServices();
        View spinner = view.findViewById(R.id.meet_type_selector);
        // The selector is hidden only when the default service is the sole enabled one. With zero
        // or several services a MeetingTypeSelector is built and its fourth argument is true; with
        // one non-default service it is false.
        if (support.size() == 1 && Objects.equals(support.get(0), "SERVICE_DEFAULT")) {
            spinner.setVisibility(View.GONE);
            view.findViewById(R.id.meet_type_divider).setVisibility(View.GONE);
        } else {
            new MeetingTypeSelector(requireActivity(), spinner, serviceType, support.size() != 1, this);
        }


        // Attaching last ensures every widget the presenter may update is already bound.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    private void onCreateClicked(View v) {
        sendCall();
    }


    /**
     * Replaces the adapter's members with the raw list from the view model.
     */
    private void onUsersChanged(List users) {
        memberAdapter.setMembers(users, true);
    }

    private void onCountChanged(Integer count) {
        memberAdapter.refresh();
    }

    /**
     * Stores the switch state under the key from app config, the same key read when the view is
     * created.
     */
    private void onSwitchChanged(CompoundButton checkView, boolean isChecked) {
        Preferences.put(getContext(), AppContext.getAppConfig().getRecordingPrefKey(), isChecked);
    }

    /**
     * Returns null to satisfy the Kotlin Unit return type; it is static because it reads no
     * fragment state.
     */
    private static Unit onAuthFailed(final Integer errorCode, final String message) {

        Log.e(TAG, "auth failed: errorCode=" + errorCode + ", message=" + message);
        return null;
    }

    private Unit releaseService() {
        serviceManager.release();
        return null;
    }

    /**
     * Passed to addMeetPeer in sendCall; when invoked, it runs the member-cap check and, if that
     * passes, the call.
     */
    private Unit onLimitConfirmed() {
        checkLimitAndInvite();
        return null;
    }

    /**
     * An empty topic falls back to defaultTopic, as in sendCall. getUserBinder is called twice
     * here and unwraps the argument anew each time.
     */
    private void sendInvite() {
        String topic = topicInput.getText().toString();
        if (TextUtils.isEmpty(topic)) {
            topic = defaultTopic;
        }

        // hide InputMethod
        FragmentNavigator.hideKeyboard(getActivity(), topicInput);
        if (presenter != null && memberAdapter != null) {
            MeetStartOptions startOptions = new MeetStartOptions();
            startOptions.instantMeet = true;
            // Recording is requested only when recording is allowed and the switch is on.
            startOptions.recordingEnabled = isRecordingAllowed() ? enableSwitch.isChecked() : false;
            startOptions.startFlag = ConfigManager.getInstance().getOrgConfig().getStartFlag();
            startOptions.userBinder = getUserBinder();

            // The invitee list is the current value of the view model's LiveData, which can be
            // null if no users were ever set.
            presenter.startCall(topic, getUserBinder(), startOptions, (List) inviteViewModel.getUsers().getValue());
        }
    }

    @Override
    public void onPrimaryAction() {
        Log.d(TAG, "connect: ");
        // Fetches an access token, then launches OAuth for the current component's service type.
        // The toast shows even when the token or the component is null, but not once the screen
        // is gone.
        MyProfileInteractorImpl.generateAccessToken(new ResultCallback<String>() {

            @Override
            public void onCompleted(final String token) {
                // The token arrives asynchronously; without this check, requireActivity would
                // throw once the fragment is detached.
                if (!isAdded()) {
                    return;
                }
                if (token != null && serviceManager != null) {
                    authLauncher.launch(OAuthActivity.createIntent(requireActivity(), serviceManager.getServiceType(), token, null, null));
                }
                ToastUtil.show(requireActivity().getWindow().getDecorView(), R.string.auth_in_progress, -1);
            }

            @Override
            public void onError(final int errorCode, final String message) {
                Log.e(TAG, "generateAccessToken: errorCode=" + errorCode + ", message=" + message);
            }
        });
    }

    /**
     * Both the org-level setting and the absence of a per-user restriction are required.
     */
    protected boolean isRecordingAllowed() {
        return (ConfigManager.getInstance().getOrgConfig().isRecordingEnabled() && !MyProfileInteractorImpl.getInstance().getCurrentUser().isRecordingRestricted());
    }

    @Override
    public void onViewMoreClick() {
        // Added on top of this screen in fragment_container and put on the back stack, so Back
        // returns here; this fragment is its listener.
        ScheduleMeetingFragment frag = new ScheduleMeetingFragment();
        frag.setListener(this);
        requireActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, frag).addToBackStack(null).commit();
    }

    @Override
    public void onSecondaryAction() {
        requireActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new ZoomFragment()).addToBackStack(null).commit();
    }

    @Override
    public void onInviteClick(View v) {
        // When the cap check reports the limit is exceeded, the picker is not opened.
        if (UserCapUtil.checkLimitExceeded(true, membersViewModel.getMemberCount() - 1)) {
            return;
        }
        // Current view-model users come first and then presenter contacts, with no de-duplication;
        // the LiveData value must be non-null, as addAll throws NullPointerException on null.
        List<ContactInfo> _invitees = new ArrayList<>();
        _invitees.addAll((Collection) inviteViewModel.getUsers().getValue());
        _invitees.addAll(presenter.getContacts());

        Intent intent = InviteActivity.createFullIntent(getActivity(), _invitees, true, presenter.hasInvitees(), 23);
        intent.putParcelableArrayListExtra("initial_members",
                new ArrayList<>(membersViewModel.toParcelables()));
        intent.putExtra("session_users_limitation_enabled",
                isSessionUsersLimited());

        // Request code 100 is the one handled in onActivityResult; the 23 passed to
        // createFullIntent is a separate argument.
        startActivityForResult(intent, 100);

    }

    protected void refreshUserCount() {
        // The label shows only when a positive limit exists and the fetched map is larger: limit
        // 10 with 12 users shows "(12/10)", 8 users hides it, and a limit of 0 always hides it.
        membersViewModel.fetchAllMembers(new ResultCallback<>() {
            @Override
            public void onCompleted(final Map<String, Object> users) {
                long _limitUserCount = UserCapUtil.getUserLimit();
                if (_limitUserCount > 0) {
                    if (users.size() > _limitUserCount) {
                        userCountView.setText(String.format(Locale.getDefault(), "%s (%d/%d)",
                                CallNowFragment.this.getString(R.string.member_count_label), users.size(), _limitUserCount));

                        userCountView.setVisibility(View.VISIBLE);
                    } else {
                        userCountView.setVisibility(View.GONE);
                    }
                } else {
                    userCountView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(final int errorCode, final String message) {
                Log.e(TAG, "fetchAllUsers errorCode={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Always true here and sent with the invite intent; as a public method, a subclass can
     * override it.
     */
    public boolean isSessionUsersLimited() {
        return true;
    }

    @Override
    public void onMeetingTypeChanged(String newType) {
        // 保存旧组件的状态
        if (serviceManager != null) {
            // refreshMeetInfo fills a fresh MeetInfo that is stored under the outgoing type, so
            // switching back to that type can restore it.
            serviceStates.put(serviceType, serviceManager.refreshMeetInfo(new MeetInfo()));
        }

        // The key includes the user id, so the chosen type is stored separately for each user.
        Preferences.put(requireContext(),
                "default_meet_service_type" + MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(),
                newType);
        // 更新当前类型
        this.serviceType = newType;

        this.serviceManager = MeetComponentFactoryKt.create(requireContext(), newType);

        // 3. 清空旧的UI元素
        serviceContainer.removeAllViews();

        // 4. 让新的组件添加其专属的Action Button
        serviceManager.addActionButtons(serviceContainer, this);

        // 5. 恢复状态
        MeetInfo savedState = serviceStates.get(newType);
        // Only a type already left once in this fragment instance has saved state; the first visit
        // applies nothing.
        if (savedState != null) {
            serviceManager.applySecurityOption(savedState, true);
        }
    }

    @Override
    public void showMembers(List<ContactInfo<?>> list) {
        // Clears and refills only the invite view model; membersViewModel is left unchanged here.
        inviteViewModel.clearUsers();
        inviteViewModel.addUsers(list);
        refreshUserCount();
    }

    @Override
    public void onInviteSent() {
        // Records the meeting as started, with recording only if allowed and switched on, before
        // opening the meeting screen.
        MeetManager.getInstance().updateMeetState(true, isRecordingAllowed()? enableSwitch.isChecked():false);
        Navigator.openMeet(AppContext.getContext(), null);
    }

    @Override
    public void clearView() {
        FragmentNavigator.hideKeyboard(getActivity(), topicInput);
        getActivity().finish();
    }

    protected UserBinder getUserBinder() {
        // Returns null when no binder argument is given, and builds a new UserBinder on each call.
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            UserBinderVO vo = (UserBinderVO) ParcelUtil.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            return vo.toUserBinder();
        }
        return null;
    }

    @Override
    public void onUserMeetReady(User otherUser) {
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserModel(otherUser));
        Navigator.startPeerCall(getContext(), null, args);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 100 is handled. On RESULT_OK the data intent is assumed non-null; contacts
        // go into both view models, and the count is refreshed even when none come back.
        switch (requestCode) {
            case 100: {
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList contacts = data.getParcelableArrayListExtra("contacts");
                    if (contacts != null) {
                        membersViewModel.addMembers(contacts);
                        inviteViewModel.addUsers(contacts);
                    }
                    refreshUserCount();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void showMeetLimitError() {
        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getActivity());
        alert.setMessage(R.string.meet_limit_error)
                .setPositiveButton(R.string.ok, null);
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, showing the keyboard for the topic field after a 300 ms delay.
        FragmentNavigator.showKeyboard(topicInput, getActivity(), 300L);
    }

    @Override
    public void onContactAction(final ContactInfo<?> contactInfo) {
        // Removing from both view models keeps the member count and the displayed list in step
        // before the count is refreshed.
        membersViewModel.removeMember(contactInfo);
        inviteViewModel.removeUser(contactInfo);
        refreshUserCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases presenter resources only when the fragment itself is destroyed; onDestroyView
        // merely detaches the view.
        if (presenter != null) {
            presenter.cleanup();
        }
        ProgressHelper.dismiss(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void showLoading() {
        ProgressHelper.show(getActivity(), AppContext.getString(R.string.loading));
    }

    @Override
    public void showStartingLoading() {
        ProgressHelper.show(getActivity(), AppContext.getString(R.string.starting_meet));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, but the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Does nothing when no component exists. The meeting runs from now for one hour; started at
     * 14:20, it ends at 15:20.
     */
    public void sendCall() {
        if (serviceManager != null) {

            String topic = topicInput.getText().toString();
            if (TextUtils.isEmpty(topic)) {
                topic = defaultTopic;
            }
            MeetInfo meetInfo = new MeetInfo();
            meetInfo.setTopic(topic);
            Calendar startTime = Calendar.getInstance();//当前时间
            meetInfo.setStartTime(startTime.getTime());
            startTime.add(Calendar.HOUR_OF_DAY, 1);//1小时后
            meetInfo.setEndTime(startTime.getTime());
            // Recording and auto-recording both follow the switch when recording is allowed;
            // sendInvite also applies the org setting.
            meetInfo.setRecordingEnabled(isRecordingAllowed() && enableSwitch.isChecked());
            meetInfo.setAutoRecording(isRecordingAllowed() && enableSwitch.isChecked());
            meetInfo.setMeetType(1);
            final List<ContactInfo<?>> _contacts = (List) inviteViewModel.getUsers().getValue();
            // The binder's board id is used only when a binder argument exists and the presenter's
            // users all match the chosen contacts; otherwise boardId is empty.
            String boardId = getUserBinder() == null ? "" : ((BinderUtil.allItemsMatched(presenter.getUsers(), _contacts)) ? getUserBinder().getBoardId() : "");
            User onetoOne = null;
            // A one-to-one peer is set only with no board and exactly one contact whose object is
            // a User; otherwise it stays null.
            if (boardId.isEmpty() && _contacts != null && _contacts.size() == 1) {
                onetoOne = (User) (_contacts.get(0).getObject() instanceof User ? _contacts.get(0).getObject() : null);
            }
            // The meeting info is bound to the component before peers are added to it.
            serviceManager.bindMeet(meetInfo);
            serviceManager.addMeetPeer(meetInfo, MeetServiceUtil.toInviteeIds(_contacts), getUserBinder(),boardId ,onetoOne, this::onLimitConfirmed, null);

        }
    }


}
