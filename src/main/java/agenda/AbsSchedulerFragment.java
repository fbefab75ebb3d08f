/*
 * Drives a screen for scheduling a meeting: it builds the invitee list from fragment arguments,
 * fills the form from the presenter's meeting info, validates it, and hands it first to the active
 * meeting service and then to the presenter. onCreate reads schedule_type, the requested time and
 * any parcelled invitees, turns them into model objects and ContactInfo entries, and seeds an
 * activity-scoped MembersCountViewModel that later member counts come from. onViewCreated wires
 * the toolbar, text fields and service-specific buttons, then attaches the presenter, whose
 * showMeetInfo callback fills the fields. Scheduling runs performSchedule, checkConditions and
 * saveMeetInfo, then authSession.scheduleMeet, whose completion calls scheduleMeet on the
 * presenter.
 */
package agenda;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import res.FeatureFlags;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UIHelper;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserContactVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.util.Log;

import meet.component.MeetComponentFactoryKt;

import app.call.util.MeetUtil;
import app.call.util.MembersCountViewModel;
import app.call.util.TimeZoneUtil;

import kotlin.NotImplementedError;
import kotlin.Unit;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.model2.BaseObject;
import app.model2.BasicUser;
import app.model2.BoardUser;
import app.model2.GroupMember;
import app.model2.UserBinder;
import app.model2.UserTeam;

import app.util2.BinderUtil;
import app.util2.Preferences;
import app.util2.UserCapUtil;
import app.util2.ViewModelFactory;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import contact.ContactInfo;
import contact.MeetInfo;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import parcel.ParcelUtil;
import core.AppContext;
import core.AppState;
import feature.FeatureToggles;
import service.MeetServiceUtil;
import app.workspace.MepCoreManager;

public abstract class AbsSchedulerFragment extends BaseMeetEditorFragment<MeetSchedulePresenter> implements ScheduleView2, ContactListController.ContactActionListener, MeetingTypeSelector.MeetingTypeListener {

    protected MaterialToolbar toolbar;
    private TextView userLimitText;
    private EditText nameEditText;
    private EditText agendaEditText;
    protected RecyclerView recyclerView;
    private LinearLayoutCompat optionsContainer;
    private LinearLayoutCompat primaryContainer;
    private LinearLayoutCompat footerContainer;

    /**
     * 0 keeps the invitee list empty. 1 reads invitees from the arguments, prefers the binder name
     * as the default topic and passes the binder to the presenter. Any other nonzero value reads
     * invitees like 1 but keeps the generic topic and sends no binder.
     */
    protected int scheduleType = 0;

    /**
     * Holds ContactInfo entries for argument invitees, leaving out pending binder members;
     * refreshUserCount resets the view model's users to exactly this list.
     */
    protected List<ContactInfo<?>> selectedItems = new ArrayList<>();
    /**
     * Filled only in onCreate and passed to launchInvite from onInviteClick; these members are
     * kept out of selectedItems and binderMembers.
     */
    List<ContactInfo> pendingMembers = new ArrayList<>(); // users are not activated
    /**
     * Filled only from BinderMemberVO arguments. scheduleMeet sends it with the binder when
     * scheduleType is 1, and performSchedule checks it to pick the group id.
     */
    protected List<BoardUser> binderMembers = new ArrayList<>();// binder members among the selected invitees
    /**
     * Set by showMeetInfo from the presenter's value; saveMeetInfo resolves it again when the name
     * field is empty.
     */
    protected String defaultTopic = "";
    /**
     * Model objects that seed memberList in onCreate, including pending members, with the current
     * user appended after all argument invitees.
     */
    private final List<BaseObject> invitees = new ArrayList<>();
    /**
     * Never reassigned here, so every pending binder member goes to pendingMembers instead of
     * selectedItems.
     */
    private boolean skipConfirm = true;

    /**
     * Keyed by service type and filled when the user switches service, so switching back reapplies
     * that service's last meeting info.
     */
    private Map<String, MeetInfo> meetTypeInfos = new HashMap<>();


    /**
     * Clears the view model's users before adding selectedItems, so repeated calls don't add the
     * argument invitees twice, then recounts.
     */
    private void refreshUserCount() {
        viewModel.clearUsers();
        viewModel.addUsers(selectedItems);
        fetchUserCount();
    }

    /**
     * With scheduleType 1 and a binder argument the binder name is used; otherwise the default
     * topic string is formatted with who.
     */
    private String defaultTopicFor(String who) {
        if (scheduleType == 1) {
            UserBinder binder = getUserBinder();
            if (binder != null) {
                return BinderUtil.getBinderName(binder);
            }
        }
        return AppContext.formatString(StringRes.default_meet_topic, who);
    }

    /**
     * Uses schedule_time only when it is present, nonzero and not in the past. For example, a
     * value one minute before now falls back to now, while one an hour ahead is kept.
     */
    private long scheduleTimeMillis() {
        long requested = getArguments() != null && getArguments().containsKey("schedule_time")
                ? getArguments().getLong("schedule_time")
                : 0L;
        long now = System.currentTimeMillis();
        return requested != 0L && requested >= now ? requested : now;
    }

    /**
     * Returns null when there are no arguments or no input_topic key.
     */
    private String inputTopic() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("input_topic", null);
    }

    /**
     * Listener for the OK button of the past-start-time dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    //region Content Actions
    @Override
    protected void onInviteesSelected(List<ContactInfo<?>> selected) {
        // Adds the picks to both memberList and the view model; the count is refetched even when
        // nothing was picked.
        Log.d("AbsSchedulerFragment", "onSelectContacts: ");
        if (selected != null) {
            memberList.addMembers(selected);
            viewModel.addUsers(selected);
        }
        fetchUserCount();
    }

    /**
     * Shifts the given calendar forward by one hour in place, so the caller's own object changes;
     * for example, a 09:30 start becomes 10:30.
     */
    @Override
    protected void onStartDateChanged(Calendar cal) {
        Log.d("AbsSchedulerFragment", "setEndDate: ");
        cal.add(Calendar.HOUR_OF_DAY, 1);
    }

    /**
     * A 413 response shows the meeting-limit dialog, codes 130 and 120 show the user-cap notice,
     * and any other code shows the error text as a toast.
     */
    @Override
    public void showError(int code, String error) {
        if (code == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getHostActivity());
            dialog.setMessage(StringRes.meet_limit_exceeded).setPositiveButton(StringRes.ok, null);
            dialog.show();
            return;
        }

        if (code == 130 || code == 120) {
            UserCapUtil.showUserCapReached(getContext());
            return;
        }

        UIHelper.showToast(AppContext.getContext(), error);
    }


    @Override
    public void updateInvitees(List<ContactInfo<?>> result) {

    }

    /**
     * Hides the keyboard through the name field before finishing the host activity.
     */
    @Override
    public void closeView() {
        AndroidUtils.hideSoftInput(getHostActivity(), nameEditText);
        getHostActivity().finish();
    }

    /**
     * Passes the pending binder members and the presenter's readiness to launchInvite.
     */
    @Override
    public void onInviteClick(View v) {
        launchInvite(pendingMembers, presenter.isScheduleReady(), 7);
    }

    @Override
    public void onInvited() {
        UIHelper.showToast(AppContext.getContext(), AppContext.getString(StringRes.invitation_sent));
    }

    /**
     * Returns false, which stops scheduling, when the user cap would be exceeded, the start lies
     * before the current minute, or the end precedes the start; only the first two cases show a
     * dialog. The form is saved into meetInfo before the dates are read, so edits in the fields
     * are the ones checked.
     */
    protected boolean checkConditions() {
        Log.d("AbsSchedulerFragment", "checkConditions: ");

        // The cap check gets the member count minus one, while the alert shows the full count
        // against the maximum, for example "(11/10)".
        if (UserCapUtil.isUserLimitExceeded(false, memberList.getMemberCount() - 1)) {//if user cap, show user warning
            long maxUser = UserCapUtil.getMaxUserCount();
            long userNumber = memberList.getMemberCount();
            MXAlertDialog.showAlert(
                    AppContext.getContext(),
                    AppContext.getString(StringRes.unable_to_schedule),
                    String.format(Locale.getDefault(), "%s (%d/%d)", AppContext.getString(StringRes.user_limit_message), userNumber, maxUser),
                    StringRes.ok,
                    null
            );
            return false;
        }

        UIHelper.hideKeyboard(getHostActivity());
        saveMeetInfo();

        Date start = meetInfo.getStartDate();
        Date end = meetInfo.getEndDate();

        // Seconds and milliseconds are cleared so a start in the current minute still passes: at
        // 10:15:42, a 10:15 start is not before 10:15:00.
        final Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        if (start.before(now.getTime())) {
            Log.w("AbsSchedulerFragment", "Schedule meet start date is before now.");
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getHostActivity());
            dialog.setTitle(StringRes.invalid_start_time)
                    .setMessage(StringRes.start_time_in_past)
                    .setNegativeButton(StringRes.ok, AbsSchedulerFragment::dismissDialog)
                    .setCancelable(false);
            dialog.show();

            return false;
        }

        // An end before the start fails without a dialog; only a log entry is written.
        if (end.before(start)) {
            Log.w("AbsSchedulerFragment", "Schedule meet end date is before start date.");
            return false;
        }

        MeetUtil.resetRepeatEndIfPassed(meetInfo.getRecurrenceRule(), meetInfo);
        return true;
    }
    //endregion

    //region Navigation
    private void onBackClicked(View view) {
        requireActivity().onBackPressed();
    }

    private void onScheduleClicked(View view) {
        performSchedule();
    }

    /**
     * Completion callback handed to authSession.scheduleMeet; it passes control to scheduleMeet
     * once the service side is done.
     */
    private Unit onScheduleDone() {
        scheduleMeet();
        return null;
    }


    //endregion

    private void fetchUserCount() {
        // Shows the limit line only when a maximum is set and the fetched member map has more
        // entries than that maximum. For example, 12 members with a maximum of 10 shows "(12/10)",
        // and a maximum of 0 or less always hides the line. On error the result is only logged and
        // the line stays as it was.
        memberList.fetchAllMembers(new ResultCallback<Map<String, Object>>() {
            @Override
            public void onError(int code, String error) {
                Log.e("AbsSchedulerFragment", "fetchAllUsers", "errorCode={},message={}", code, error);
            }

            @Override
            public void onCompleted(Map<String, Object> result) {
                long maxUser = UserCapUtil.getMaxUserCount();
                if (maxUser > 0 && result.size() > maxUser) {
                    userLimitText.setText(
                            String.format(Locale.getDefault(), "%s (%d/%d)",
                                    getString(StringRes.user_count_limit),
                                    result.size(),
                                    maxUser));
                    userLimitText.setVisibility(View.VISIBLE);
                } else {
                    userLimitText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Removes the contact from memberList and the view model together, then recounts.
     */
    @Override
    public void onContactAction(ContactInfo contact) {
        memberList.removeMember(contact);
        viewModel.removeUser(contact);
        fetchUserCount();
    }

    /**
     * Converts the UserBinderVO argument at each call; returns null when the key is absent.
     */
    protected UserBinder getUserBinder() {
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            UserBinderVO vo = ParcelUtil.unwrap(getArguments().getParcelable("UserBinderVO"));
            return vo.toUserBinder();
        }
        return null;
    }

    /**
     * A non-empty input_topic argument takes priority over the default topic.
     */
    protected String resolveTopic(String who) {
        String input = inputTopic();
        return TextUtils.isEmpty(input) ? defaultTopicFor(who) : input;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default service type and its session are created before any view exists, so
        // onViewCreated can add that service's buttons.
        serviceType = MeetServiceUtil.getDefaultServiceType(requireContext());
        authSession = MeetComponentFactoryKt.create(requireContext(), serviceType);
        repeatEntity = new RepeatEntity(0, 4);
        if (getArguments() != null) {
            scheduleType = getArguments().getInt("schedule_type");
        }

        // The presenter is initialized with the time from scheduleTimeMillis, which is never
        // earlier than the moment of the call.
        long millis = scheduleTimeMillis();
        presenter = new SchedulePresenter();
        presenter.initialize(millis);

        // A restored meetInfo makes showMeetInfo keep the saved meeting instead of seeding a new
        // one.
        if (savedInstanceState != null) {
            meetInfo = savedInstanceState.getParcelable("mMeetInfo");
        }

        if (scheduleType == 0) {
            inviteHelper = new ContactListController(getHostActivity(), null, this);
        } else {
            inviteHelper = new ContactListController(getHostActivity(), null, this);
            // Each parcelled item becomes a model object carrying the same object id and item id;
            // items of unlisted types are ignored.
            List<?> inviteesList = ParcelUtil.unwrap(getArguments().getParcelable("invitees"));
            if (inviteesList != null) {
                Iterator<?> it = inviteesList.iterator();
                while (it.hasNext()) {
                    Object o = it.next();
                    if (o instanceof UserContactVO) {
                        BaseObject v = new BasicUser();
                        UserContactVO vo = (UserContactVO) o;
                        v.setObjectId(vo.getObjectId());
                        v.setItemId(vo.getItemId());
                        invitees.add(v);
                        selectedItems.add(new ContactInfo<>(v));
                    } else if (o instanceof BinderMemberVO) {
                        BoardUser u = new BoardUser();
                        BinderMemberVO vo = (BinderMemberVO) o;
                        u.setObjectId(vo.getObjectId());
                        u.setItemId(vo.getItemId());

                        // skip members that cannot be invited
                        if (!u.isActive() && u.isDisabled()) {
                            continue;
                        }

                        // The current user is left out here; it is appended to invitees once,
                        // after the loop.
                        if (u.isMyself()) {
                            continue;
                        }

                        // Pending members join invitees, so they count in memberList, but they
                        // stay out of selectedItems and binderMembers.
                        if (skipConfirm && u.isInvitePending()) {
                            pendingMembers.add(ContactInfo.fromUserObject(u));
                            invitees.add(u);
                        } else {
                            invitees.add(u);
                            binderMembers.add(u);
                            selectedItems.add(new ContactInfo<>(u));
                        }
                    } else if (o instanceof UserTeamVO) {
                        BaseObject v = new UserTeam();
                        UserTeamVO vo = (UserTeamVO) o;
                        v.setObjectId(vo.getObjectId());
                        v.setItemId(vo.getItemId());
                        invitees.add(v);
                        selectedItems.add(new ContactInfo<>(v));
                    } else if (o instanceof BizGroupMemberVO) {
                        BaseObject v = new GroupMember();
                        BizGroupMemberVO vo = (BizGroupMemberVO) o;
                        v.setObjectId(vo.getObjectId());
                        v.setItemId(vo.getItemId());
                        invitees.add(v);
                        selectedItems.add(new ContactInfo<>(v));
                    }
                }
            }
        }
        // init invitees contact list
        memberList = new ViewModelProvider(requireActivity(), ViewModelFactory.create(AppContext.getInstance().getDataSource()))
                .get(MembersCountViewModel.class);
        // The current user is added even when no invitees were passed, so the initial member count
        // always includes it.
        invitees.add(MyProfileInteractorImpl.getInstance().getCurrentUser());
        memberList.setInitialMembers(invitees, null);
        // This first fetch passes no callback; the limit text changes only through later
        // fetchUserCount calls.
        memberList.fetchAllMembers(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the inflated view in rootView as well as returning it.
        return rootView = inflater.inflate(LayoutRes.fragment_scheduler, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving meetInfo lets onCreate restore this meeting rather than take the presenter's
        // defaults.
        outState.putParcelable("mMeetInfo", meetInfo);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(ViewIds2.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        // The schedule button sits in the menu item's action view, so the toolbar menu must
        // already contain menu_schedule with an action view that holds btn_action.
        MenuItem item = toolbar.getMenu().findItem(ViewIds2.menu_schedule);
        Button button = item.getActionView().findViewById(ViewIds2.btn_action);
        button.setText(StringRes.schedule);
        button.setOnClickListener(this::onScheduleClicked);
        userLimitText = view.findViewById(ViewIds2.tv_user_limit);

        nameEditText = view.findViewById(ViewIds2.et_meet_name);
        agendaEditText = view.findViewById(ViewIds2.et_meet_agenda);
        agendaEditText.setHint(getString(StringRes.agenda_hint));

        recyclerView = view.findViewById(ViewIds2.rv_invitees);
        // Relies on the invite helper created in onCreate.
        inviteHelper.attachRecyclerView(recyclerView, true);
        bindViews(view);
        optionsContainer = view.findViewById(ViewIds2.layout_options);
        primaryContainer = view.findViewById(ViewIds2.layout_primary);
        footerContainer = view.findViewById(ViewIds2.layout_footer);

        // A service without a start button throws NotImplementedError, which hides the options
        // area; its action buttons are added either way.
        if (Objects.nonNull(authSession)) {
            try {
                authSession.addStartButton(primaryContainer, this);
            } catch (NotImplementedError e) {
                Log.d("AbsSchedulerFragment", "onViewCreated: " + e.getMessage());
                optionsContainer.setVisibility(View.GONE);
            }
            authSession.addActionButtons(footerContainer, this);
        }

        List<String> enableMeetService = MeetServiceUtil.getEnabledServices();
        View container = view.findViewById(ViewIds2.layout_meet_type);

        // The service picker is hidden only when SERVICE_DEFAULT is the sole enabled service. With
        // a single other service it is still shown, and its fourth argument is false.
        if (enableMeetService.size() == 1 && Objects.equals(enableMeetService.get(0), "SERVICE_DEFAULT")) {
            container.setVisibility(View.GONE);
            view.findViewById(ViewIds2.divider_meet_type).setVisibility(View.GONE);
        } else {
            new MeetingTypeSelector(
                    requireActivity(),
                    container,
                    serviceType,
                    enableMeetService.size() != 1,
                    this);
        }

        // The presenter is attached after every field has been found, so its callbacks such as
        // showMeetInfo can fill them.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Stacks a ScheduleMeetingFragment in fragment_container with this fragment as its listener;
     * the back stack entry lets Back remove it.
     */
    @Override
    public void onViewMoreClick() {
        ScheduleMeetingFragment fragment = new ScheduleMeetingFragment();
        fragment.setListener(this);
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(ViewIds2.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void showMeetInfo(MeetInfo meetInfo, String defaultTopic) {
        // Recounts members from selectedItems before the form is filled.
        refreshUserCount();

        // The presenter's meetInfo only seeds a new one when none was restored. It supplies the
        // start, end, recording allowed, audio and video values; the topic, time zone, reminder
        // and visibility are set here.
        if (this.meetInfo == null) {
            this.meetInfo = new MeetInfo();
            this.meetInfo.setTopic(resolveTopic(defaultTopic));
            this.meetInfo.setStartDate(meetInfo.getStartDate());
            this.meetInfo.setEndDate(meetInfo.getEndDate());
            this.meetInfo.setRecordingEnabled(meetInfo.isRecordingEnabled());

            this.meetInfo.setTimeZone(TimeZoneUtil.defaultZoneId());
            this.meetInfo.setReminderTime(0L);

            // Visibility follows the group settings in order (private, then internal, then
            // public), and exactly one of the three flags is set.
            if (MepCoreManager.getInstance().getGroupManager().getSettings().isPrivateMeetDefault()) {
                this.meetInfo.setPrivateMeet(true);
            } else if (MepCoreManager.getInstance().getGroupManager().getSettings().isInternalMeetDefault()) {
                this.meetInfo.setInternalMeet(true);
            } else {
                this.meetInfo.setPublicMeet(true);
            }

            this.meetInfo.setAudioOption(meetInfo.getAudioOption());
            this.meetInfo.setVideoOption(meetInfo.getVideoOption());
        }

        // An empty saved time zone falls back to TimeZoneUtil's default zone id.
        meetTimeZone = TimeZoneUtil.createZoneInfo(TextUtils.isEmpty(this.meetInfo.getTimeZone()) ? TimeZoneUtil.defaultZoneId() : this.meetInfo.getTimeZone());
        setMeetName(this.meetInfo.getTopic());
        setMeetAgenda(this.meetInfo.getAgenda());
        setMeetStartTimes(this.meetInfo.getStartDate().getTime());
        setMeetEndTimes(this.meetInfo.getEndDate().getTime());

        // Repeat settings load only when the repeat_meet flag is on; otherwise repeatEntity keeps
        // its onCreate value.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.repeat_meet)) {
            loadMeetType(this.meetInfo);
        }
        updateRemindText(this.meetInfo);
        // Keeps the presenter's raw value; the name field shows the resolved topic instead.
        this.defaultTopic = defaultTopic;
        updateTimeZoneText();
        if (Objects.nonNull(authSession)) {
            authSession.applySecurityOption(this.meetInfo, false);
        }
    }

    @Override
    public void onMeetingTypeChanged(String meetingType) {
        Log.d("AbsSchedulerFragment", "onMeetingTypeSelected: meetingType={}", meetingType);

        // Before switching, the current session's refreshed info is stored under the old service
        // type.
        if (authSession != null) {
            meetTypeInfos.put(serviceType, authSession.refreshMeetInfo(meetInfo));
        }

        // The choice is stored per user, with the key suffixed by the current user's id.
        Preferences.putString(requireContext(), "default_meet_service_type" + MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(), meetingType);
        serviceType = meetingType;
        authSession = MeetComponentFactoryKt.create(requireContext(), meetingType);
        // Both containers are cleared so the previous service's buttons don't remain next to the
        // new ones.
        primaryContainer.removeAllViews();
        footerContainer.removeAllViews();

        try {
            authSession.addStartButton(primaryContainer, this);
            optionsContainer.setVisibility(View.VISIBLE);
        } catch (NotImplementedError e){
            Log.d("AbsSchedulerFragment", "onViewCreated: " + e.getMessage());
            optionsContainer.setVisibility(View.GONE);
        }

        authSession.addActionButtons(footerContainer, this);
        // Info saved earlier for the new type is applied with true; a type not seen yet gets the
        // live meetInfo with false.
        MeetInfo info = meetTypeInfos.get(serviceType);

        if (info != null) {
            authSession.applySecurityOption(info,true);
        } else {
            authSession.applySecurityOption(meetInfo,false);
        }

        applyServiceState();
    }

    /**
     * Nothing is sent when there is no authSession. The group id is the binder id only when a
     * binder argument exists and BinderUtil finds binder members among the view model's current
     * users; otherwise it stays empty.
     */
    protected void performSchedule() {
        Log.d("AbsSchedulerFragment", "performSchedule: ");

        if (!checkConditions()) {
            Log.w("AbsSchedulerFragment", "performSchedule: conditions not satisfied!");
            return;
        }

        if (Objects.nonNull(authSession)) {
            List<ContactInfo<?>> candidates = viewModel.getUsers().getValue();
            String groupId = "";
            if (getUserBinder() != null && BinderUtil.containsBinderMembers(binderMembers, candidates)) {
                groupId = getUserBinder().getBinderId();
            }
            meetInfo.setCreateSource(2);
            authSession.scheduleMeet(
                    meetInfo,
                    MeetServiceUtil.toInviteeIds(candidates),
                    groupId,
                    this::onScheduleDone,
                    null);
        }
    }

    /**
     * Runs after the service reports success; only scheduleType 1 passes the binder and
     * binderMembers to the presenter.
     */
    protected void scheduleMeet() {
        Log.d("AbsSchedulerFragment", "scheduleMeet: ");

        if (presenter != null) {
            List<ContactInfo<?>> invitees = viewModel.getUsers().getValue();
            if (scheduleType == 1) {
                presenter.scheduleMeet(meetInfo, invitees, getUserBinder(), binderMembers);
            } else {
                presenter.scheduleMeet(meetInfo, invitees, null, null);
            }
        }
    }

    //region update ui for callback
    protected void setMeetAgenda(String text) {
        Log.i("AbsSchedulerFragment", "setMeetAgenda");
        // The null check allows calls before onViewCreated has found the field.
        if (agendaEditText != null) {
            agendaEditText.setText(text);
        }
    }

    protected void setMeetName(String text) {
        Log.i("AbsSchedulerFragment", "setMeetName");
        if (nameEditText != null) {
            nameEditText.setText(text);
        }
    }

    /**
     * A null argument returns at once. Otherwise the recurrence rule in meetInfo becomes
     * repeatEntity when an app state exists, and the repeat text is refreshed either way.
     */
    protected void loadMeetType(MeetInfo info) {
        if (info == null) {
            return;
        }
        AppState state = AppContext.getInstance().getAppState();
        if (state != null) {
            repeatEntity = state.getRecurrenceHelper().fromRecurrenceRule(meetInfo.getRecurrenceRule());
        }
        updateRepeatText();
    }

    /**
     * Copies the name, agenda and repeat settings from the form into meetInfo, then lets the
     * service session bind its own fields. Without meetInfo it only logs a warning.
     */
    protected void saveMeetInfo() {
        if (meetInfo == null) {
            Log.w("AbsSchedulerFragment", "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }

        // an empty topic falls back to the default topic
        String topic = nameEditText.getText().toString();
        topic = TextUtils.isEmpty(topic) ? resolveTopic(defaultTopic) : topic;
        meetInfo.setTopic(topic);
        meetInfo.setAgenda(agendaEditText.getText().toString());
        AppState state = AppContext.getInstance().getAppState();
        if (state != null) {
            // Rebuilds the rule from repeatEntity, the reverse of the conversion done in
            // loadMeetType.
            meetInfo.setRecurrenceRule(state.getRecurrenceHelper().toRecurrenceRule(repeatEntity));
        }

        if (Objects.nonNull(authSession)) {
            // The session binds last, after the form values are already in meetInfo.
            authSession.bindMeet(meetInfo);
        }
    }
    //endregion
}
