/*
 * Runs the screen for editing an existing scheduled meet and its attendee list. onCreate builds
 * the binder from the arguments, then creates the invite controller, the presenter, the shared
 * member-count view model and the service component held in authSession. onViewCreated looks up
 * the views and binds the presenter last. The presenter then pushes meet data through
 * updateMeetInfo, which fills meetInfo from the binder only once, and members through showMembers.
 * Pending invitees are kept in selectedContacts and removed existing members in selectedUsers, and
 * both go to the presenter on save. Saving and deleting branch on recurringSaveType, and some
 * steps run only in callbacks given to authSession.
 */
package app.members;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.FeatureFlags;
import app.res.LayoutRes;
import app.res.StringRes;
import res.ViewIds;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;
import com.belrazo.util.MXKtxKt;

import dialog.AlertDialogBuilder;

import agenda.BaseMeetEditorFragment;
import agenda.ContactListController;
import agenda.MeetingTypeSelector;
import agenda.ScheduleMeetingFragment;

import core.AppContext;
import core.AppState;

import app.call.util.DateTimeUtils;
import app.call.util.MembersCountViewModel;
import app.call.util.TimeZoneUtil;

import core.MeetComponentException;

import feature.FeatureToggles;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.model2.UserBinder;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.User;

import parcel.ParcelUtil;

import app.interactor.AppSession;

import app.util2.BinderUtil;
import app.util2.UserCapUtil;
import app.util2.ViewModelFactory;

import contact.ContactInfo;
import contact.MeetInfo;

import meet.component.MeetComponentFactoryKt;

public class MeetFlowEditFragment extends BaseMeetEditorFragment<MeetFlowEditView>
        implements View.OnClickListener, ContactListController.ContactActionListener, MemberListView {

    private static final String TAG = "MeetFlowEditFragment";


    protected UserBinder binder;
    protected Board board;
    private EditText nameEdit;
    private EditText agendaEdit;
    private Button saveButton;
    private LinearLayoutCompat dateLayout;
    private LinearLayoutCompat attendeesLayout;
    private LinearLayoutCompat meetingTypeLayout;
    private LinearLayoutCompat optionsLayout;
    protected RecyclerView recyclerView;
    private MenuItem doneMenuItem;
    protected MaterialToolbar toolbar;
    protected View dateTimeView;
    protected View timeZoneView;


    /**
     * Kept as end minus start in milliseconds, so that moving the start date can carry the end
     * along with it. onEndDateChanged recomputes it.
     */
    private long durationMillis = 0; //会议持续时间，会议修改时开始和结束时间都变

    /**
     * Holds existing board users that the editor removed from the list. onContactAction adds them
     * here, and addContacts takes them out again when the same person is picked back.
     */
    private List<BoardUser> selectedUsers = new ArrayList<>();
    /**
     * Holds newly picked invitees that are not yet board members. showMembers drops any entry that
     * has since become a board user.
     */
    private List<ContactInfo<?>> selectedContacts = new ArrayList<>();

    private View startTimeView;
    private View endTimeView;

    /**
     * Set in onViewCreated when the signed-in user is not the owner. In that mode saveMeet only
     * sends invites or closes the screen.
     */
    private boolean isReadOnly = false;

    @Override
    public void onAddInvitees(View view) {
        // Passes the removed users so the presenter can work out which members need a notice. It
        // also passes whether inviting is allowed.
        List<ContactInfo> exList = presenter.getMembersNeedingNotice(selectedUsers);
        launchInvite(exList, presenter.canInvite(), 22);
    }


    @Override
    public void updateMeetInfo(UserBinder binder, final MeetInfo info) {
        // A null binder is ignored, so the fragment keeps whatever it showed before.
        if (binder == null) return;

        bindMeetVO(binder);
        updateToolbarIcons();

        // meetInfo is filled from the binder only on the first call. Later calls keep the user's
        // unsaved edits and only refresh the views from meetInfo.
        if (meetInfo == null) {
            this.meetInfo = info;
            long startTimeMS = BinderUtil.getMeetStartTime(binder);
            long endTimeMS = BinderUtil.getMeetEndTime(binder);
            // For a 10:00–11:00 meet this gives 3,600,000 ms.
            durationMillis = endTimeMS - startTimeMS;

            meetInfo.setName(binder.getDisplayName()); // 会议名称
            meetInfo.setStartTime(new Date(startTimeMS)); // 开始时间
            meetInfo.setEndTime(new Date(endTimeMS)); // 结束时间
            meetInfo.setAgenda(binder.getAgenda()); // 会议描述
            meetInfo.setRrule(binder.getRrule()); // 重复规则

            // Only the host gets the meet's stored time zone, falling back to the device default
            // when it cannot be resolved. Everyone else always sees the device default zone.
            if (binder.getHost().isSignedInUser()) {
                String timeZoneId = TimeZoneUtil.resolveZoneId(binder.getMeetTimezone());
                if (TextUtils.isEmpty(timeZoneId)) {
                    timeZoneId = TimeZoneUtil.defaultZoneId();
                }
                meetInfo.setTimezone(timeZoneId); // 时区
            } else {
                meetInfo.setTimezone(TimeZoneUtil.defaultZoneId()); // 时区
            }
            meetInfo.setReminderInterval(binder.getMeetReminderInterval()); // 提醒时间
            meetInfo.setPrivate(binder.isPrivate());//隐私
            meetInfo.setPasswordProtected(binder.isPasswordProtected());//密码保护
            meetInfo.setWaitingRoomEnabled(binder.isWaitingRoomEnabled());//等待室
            meetInfo.setWaitingRoomAudience(binder.getWaitingRoomAudience());//等待室等待范围
            meetInfo.setLocation(binder.getLocation());//地址
            meetInfo.setRecordingEnabled(binder.isRecordingEnabled()); // recorded from its start (auto_recording)
            // Recording on and recording enabled both start from the same binder flag.
            meetInfo.setRecordingOn(binder.isRecordingEnabled());
        }
        // Rebuilt on every call from meetInfo, so a changed time zone takes effect the next time
        // the presenter pushes data.
        meetTimeZone = TimeZoneUtil.createZoneInfo(meetInfo.getTimezone());

        setMeetName(meetInfo.getName());
        setAgenda(meetInfo.getAgenda()); // 会议描述
        setMeetStartTimes(meetInfo.getStartTime().getTime());
        setMeetEndTimes(meetInfo.getEndTime().getTime());
        // The repeat rule is read back from the binder only when the meet_repeat flag is on.
        // Otherwise repeatEntity keeps its earlier value.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.meet_repeat)) {
            updateRemindText2(binder);
        }
        updateRemindText(meetInfo);
        if (Objects.nonNull(authSession)) {
            authSession.applySecurityOption(meetInfo, false);
        }
        updateTimeZoneText();
        // The button states depend on the binder just bound, so this runs last.
        updateButtonStates(binder);
    }

    @Override
    protected void updateRepeatText() {
        // With save type 10, a meet that is recurring or has an original session key gets no
        // repeat rows. The repeat rule cannot be changed from here in that case.
        if (recurringSaveType == 10 && (binder.isRecurringMeet() || !TextUtils.isEmpty(binder.getOriginalSessionKey()))) {
            if (repeatLayout != null)
                repeatLayout.setVisibility(View.GONE);
            if (repeatEndLayout != null)
                repeatEndLayout.setVisibility(View.GONE);
        } else {
            super.updateRepeatText();
        }
    }

    protected void updateRemindText2(UserBinder vo) {
        if (null == vo) return;

        AppState appState = AppContext.getInstance().getAppState();
        if (appState != null) {
            // Parses the binder's rrule into repeatEntity. applyEditsToMeetInfo turns it back into
            // a rule string on save. Nothing changes when there is no app state.
            repeatEntity = appState.getRepeatConverter().fromRrule(vo.getRrule());
            updateRepeatText();
        }
    }

    @Override
    protected void onStartDateChanged(Calendar calendar) {
        // Moves the given calendar forward by the stored duration. With a duration of 3,600,000
        // ms, a new start of 14:00 leaves the calendar at 15:00.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + durationMillis);
    }

    @Override
    protected void onEndDateChanged(Calendar calendar) {
        Log.d(TAG, "onEndDateChanged: ");
        // Uses meetInfo's start, so meetInfo must already be filled by updateMeetInfo. With a
        // start of 14:00 and a new end of 16:30, the duration becomes 9,000,000 ms.
        durationMillis = calendar.getTimeInMillis() - meetInfo.getStartTime().getTime();
    }

    public void showInvalidTimeToast() {
        FragmentNavigator.showToast(getActivity(), getString(StringRes.cannot_modify_meet_time_in_progress));
    }


    // recurring meet save type: 10 or 30
    private int recurringSaveType = 10;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.flow_layout_meet_edit, container, false);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The arguments must carry a wrapped UserBinderVO. Only its item and object ids are
            // copied here, and bindMeetVO later replaces the whole binder with the presenter's
            // copy.
            UserBinderVO binderVO = (UserBinderVO) ParcelUtil.unwrap(getArguments().getParcelable("UserBinderVO"));
            binder = new UserBinder();
            binder.setItemId(binderVO.getItemId());
            binder.setObjectId(binderVO.getObjectId());
            // Defaults to 10 when the argument is absent.
            recurringSaveType = getArguments().getInt("RecurringMeetSaveType", 10);
        }

        inviteHelper = new ContactListController(getActivity(), binder, this);
        inviteHelper.setDisplayMode(2);
        inviteHelper.setSelectSaveType(recurringSaveType);

        presenter = new MeetFlowEditPresenterImplNew();
        presenter.attachBinder(binder);
        presenter.setPageSize(recurringSaveType);
        memberList = new ViewModelProvider(requireActivity(), ViewModelFactory.from(AppContext.getInstance().getDataSource())).get(MembersCountViewModel.class);

        // Only vendor types 1 and 2 set serviceType. Any other type leaves whatever value the base
        // class holds, and that value is then passed to the component factory.
        int type = binder.getVendorServiceType();
        switch (type) {
            case 1:
                serviceType = "SERVICE_ZOOM";
                break;
            case 2:
                serviceType = "SERVICE_OFFLINE";
                break;
        }
        authSession = MeetComponentFactoryKt.create(requireContext(), serviceType);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationBack);
        toolbar.setTitle(MXKtxKt.capitalizeWords(getString(StringRes.Schedule_meeting)));
        doneMenuItem = toolbar.getMenu().findItem(ViewIds.menu_done);
        Button actionView = doneMenuItem.getActionView().findViewById(ViewIds.action_button);
        actionView.setText(StringRes.Send_email);
        actionView.setOnClickListener(this::onDoneButtonClicked);

        nameEdit = view.findViewById(ViewIds.meet_name);
        agendaEdit = view.findViewById(ViewIds.meet_agenda);
        saveButton = view.findViewById(ViewIds.save_button);
        saveButton.setOnClickListener(this);
        dateLayout = view.findViewById(ViewIds.date_layout);
        recyclerView = view.findViewById(ViewIds.member_list);
        // Must run before super.bindViews and the presenter binding, so that member updates have a
        // RecyclerView to fill.
        inviteHelper.attachRecyclerView(recyclerView, true);

        super.bindViews(view);

        attendeesLayout = view.findViewById(ViewIds.attendees_layout);
        meetingTypeLayout = view.findViewById(ViewIds.meeting_type_layout);
        optionsLayout = view.findViewById(ViewIds.options_layout);

        if (Objects.nonNull(authSession)) {
            try {
                authSession.addStartButton(meetingTypeLayout, this);
            } catch (MeetComponentException e) {
                Log.d(TAG, "onViewCreated: " + e.getMessage());
                attendeesLayout.setVisibility(View.GONE);
            }
            authSession.addActionButtons(optionsLayout, this);
            authSession.bindAlertContainer(dateLayout);
        }
        // The selector is not kept in a field. Its constructor wires it to the view it is given.
        new MeetingTypeSelector(requireActivity(), view.findViewById(ViewIds.meeting_type_selector), serviceType, false, null);

        startTimeView = view.findViewById(ViewIds.start_time);
        endTimeView = view.findViewById(ViewIds.end_time);

        // Non-owners get a read-only screen: the start and end rows are hidden and the title
        // changes.
        if (!binder.isOwner()) {
            isReadOnly = true;
            startTimeView.setVisibility(View.GONE);
            endTimeView.setVisibility(View.GONE);
            toolbar.setTitle(getString(StringRes.OPEN_MEETING));
        }
        if (presenter != null) {
            // Bound last so that the presenter's first callbacks find every view already looked
            // up.
            presenter.bindView(this);
        }
    }

    private void onNavigationBack(View view) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private void onDoneButtonClicked(View view) {
        saveMeet();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void updateButtonStates(UserBinder vo) {

        // With no presenter, the meet counts as editable.
        boolean meetEditable = presenter != null ? presenter.isEditable() : true;

        boolean result;
        // Save type 30 allows editing only for an upcoming meet. Any other type requires
        // BinderUtil.isCallInProgress on the binder.
        if (recurringSaveType == 30) {
            result = meetEditable && BinderUtil.isUpcomingMeet(vo);
        } else {
            result = meetEditable && BinderUtil.isCallInProgress(vo);
        }

        if (nameEdit != null)
            nameEdit.setEnabled(result);
        if (agendaEdit != null)
            agendaEdit.setEnabled(result);
        if (startDateLayout != null)
            startDateLayout.setEnabled(result);
        if (endDateLayout != null)
            endDateLayout.setEnabled(result);
        // The repeat rows stay disabled for the SERVICE_ZOOM service type even when the meet is
        // otherwise editable.
        if (repeatLayout != null)
            repeatLayout.setEnabled(result && !TextUtils.equals(serviceType, "SERVICE_ZOOM"));
        if (dateTimeView != null)
            dateTimeView.setEnabled(result);
        if (repeatEndLayout != null)
            repeatEndLayout.setEnabled(result && !TextUtils.equals(serviceType, "SERVICE_ZOOM"));
        if (authSession != null) { // 是否下方操作按钮可点击
            authSession.setEditable(result);
        }

        // The save button is enabled by edit rights alone. If the meet is not upcoming (type 30)
        // or the user is not the owner (other types), it is hidden instead, and no branch makes it
        // visible again.
        if (recurringSaveType == 30) {
            if (BinderUtil.isUpcomingMeet(vo)) {
                if (saveButton != null) saveButton.setEnabled(meetEditable);
            } else {
                if (saveButton != null) saveButton.setVisibility(View.GONE);
            }
        } else {
            if (vo.isOwner()) {
                if (saveButton != null) saveButton.setEnabled(meetEditable);
            } else {
                if (saveButton != null) saveButton.setVisibility(View.GONE);
            }
        }

        if (timeZoneLayout != null) timeZoneLayout.setEnabled(result);
        if (timeZoneView != null) timeZoneView.setEnabled(result);
    }

    private void showDeleteConfirm() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this.getActivity());
        builder.setMessage(AppContext.getString(StringRes.delete_meet_confirm_message));
        builder.setPositiveButton(StringRes.Delete, this, AppContext.getColor(ColorRes2.destructive));
        builder.setNegativeButton(StringRes.Cancel, this);
        // The dialog tag must match the string checked in onDialogResult, or the confirmation does
        // nothing.
        super.showDialog(builder.build(), "delete_confirm_dlg");
    }

    private void showRecurringDeleteConfirm() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this.getActivity());
        builder.setTitle(AppContext.getString(StringRes.delete_recurring_meet_title));
        builder.setListener(this);
        // Type 10 shows the this-meet message and type 30 the all-meets message. Any other type
        // leaves the dialog without a message.
        if (recurringSaveType == 10) {
            builder.setMessageRes(StringRes.delete_this_meet_message);
        } else if (recurringSaveType == 30) {
            builder.setMessageRes(StringRes.delete_all_meets_message);
        }
        builder.setConfirmButton(StringRes.Delete_meet, this);
        builder.setNegativeButton(StringRes.Cancel, this);
        builder.setCancelable(true);
        super.showDialog(builder.build(), "delete_recurring_meet_confirm_dlg");
    }

    @Override
    public void finish() {
        FragmentNavigator.finish(getActivity());
    }

    @Override
    public void showMeetNoticeDialog() {
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(getActivity());
        dialogBuilder.withMessage(StringRes.meet_notice_message).setPositiveButton(StringRes.Close, null);
        dialogBuilder.display();
    }

    protected void deleteNormalMeet() {
        Log.d(TAG, "deleteNormalMeet: ");
        if (authSession != null) {
            // Deletion runs only in the callback given to authSession. With no component,
            // nothing is deleted.
            authSession.joinMeeting(binder.getVendorMeetId(), this::finishAfterDelete, null);
        }
    }

    private Unit finishAfterDelete() {
        if (presenter != null) {
            presenter.deleteMeet();
        }
        return null;
    }

    @Override
    protected boolean isEditMode() {
        return true;
    }

    @Override
    public void onDialogResult(LoadingDialog dialog) {
        super.onDialogResult(dialog);
        String tag = dialog.getTag();
        // Routes by dialog tag. The one-off delete goes through the component callback in
        // deleteNormalMeet, while the recurring delete goes straight to the presenter with the
        // save type.
        if ("delete_confirm_dlg".equals(tag)) {
            deleteNormalMeet();
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.deleteByType(recurringSaveType);
            }
        }
    }

    @Override
    protected Calendar getMinDate() {
        Calendar cal = super.getMinDate();
        // Rounds the base minimum up to a five-minute step, so the picker never offers a time
        // between steps.
        cal.setTime(DateTimeUtils.roundUpToFiveMinutes(cal.getTime()));
        return cal;
    }

    public void saveOrDelete() {
        // Recurring meets that have not ended, and meets with an original session key, get the
        // recurring dialog. Everything else gets the plain delete dialog.
        if (binder != null && binder.isRecurringMeet() && !binder.isMeetEnded()) {
            showRecurringDeleteConfirm();
        } else if (!TextUtils.isEmpty(board.getOriginalSessionKey())) {
            showRecurringDeleteConfirm();
        } else {
            showDeleteConfirm();
        }
    }

    private void onSaveClicked() {
        // A meet that has started but not ended cannot be changed from the save button, so only a
        // toast is shown.
        if (binder.isMeetStarted() && !binder.isMeetEnded()) {
            showInvalidTimeToast();
        } else {
            saveOrDelete();
        }
    }

    @Override
    public void openInviteScreen() {
        ScheduleMeetingFragment fragment = new ScheduleMeetingFragment();
        fragment.setListener(this);
        Bundle args = new Bundle();
        // Copies all of this fragment's arguments, then adds the invite flag and display mode from
        // the controller.
        args.putAll(getArguments());
        // 是否显示邀请成员之类的按钮,true显示，false隐藏
        args.putBoolean("extra_arg_invite_enable", inviteHelper.isInviteEnabled());
        // 从哪进去的
        args.putInt("extra_arg_used_from_where", inviteHelper.getDisplayMode());
        fragment.setArguments(args);

        FragmentManager fm = requireActivity().getSupportFragmentManager();
        // The new fragment is added on top with a back-stack entry, so back returns to this
        // screen. commitAllowingStateLoss lets the commit go through even after the state has been
        // saved.
        fm.beginTransaction()
                .add(ViewIds.fragment_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private void saveMeet() {
        FragmentNavigator.hideKeyboard(getActivity());
        if (presenter == null || meetInfo == null) {
            if (meetInfo == null) Log.w(TAG, "save: invalid meet info");
            return;
        }
        if (!presenter.isEditable()) {
            MXAlertDialog.showAlert(getActivity(), getString(StringRes.Do_not_have_edit_privilege, presenter.getOwnerName()), null);
            return;
        }

        // In read-only mode the meet fields are never applied. Pending invitees are sent if there
        // are any, and otherwise the screen closes.
        if (isReadOnly) {
            if (!selectedContacts.isEmpty()) {
                if (presenter != null) {
                    presenter.inviteMembers(selectedContacts);
                }
            } else {
                finish();
            }
            return;
        }

        Date startTime = meetInfo.getStartTime();
        Calendar c = Calendar.getInstance();
        // Seconds and milliseconds are cleared, so a start inside the current minute is still
        // accepted. At 10:05:40 the cutoff is 10:05:00, so a 10:05 start passes and a 10:04 start
        // is rejected.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (startTime.before(c.getTime())) {
            Log.w(TAG, "Schedule meet start date is before now.");

            AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(getActivity());
            dialogBuilder.withTitle(StringRes.Scheduled_time)
                    .withMessage(StringRes.meet_schedule_start_time_before_now)
                    .setNegativeButton(StringRes.Close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).withCancelable(false);
            dialogBuilder.display();
            return;
        }

        // The edits must be copied into meetInfo before needsServerSave compares it with the
        // stored meet.
        applyEditsToMeetInfo();
        boolean isInviteesChange = (selectedContacts != null && !selectedContacts.isEmpty())
                || (selectedUsers != null && !selectedUsers.isEmpty());

        if (!needsServerSave() && !isInviteesChange) {
            // 跟平台没有需要更新的数据，也没有人员变化，也不用跟三方平台同步数据，直接关闭页面
            finish();
            return;
        }
        Log.d(TAG, "save: mSelectSaveType={}", recurringSaveType);
        // With type 10, a recurring meet saves only this occurrence, and every other meet takes
        // the normal path. Type 30 saves the whole series. Any other type saves nothing.
        if (recurringSaveType == 10) {
            if (binder.isRecurringMeet()) {
                saveNewMeet();
            } else if (!TextUtils.isEmpty(board.getOriginalSessionKey())) {
                saveNormalMeet();
            } else {
                // 非循环会议
                saveNormalMeet();
            }
        } else if (recurringSaveType == 30) {
            saveRecurringMeet();
        }
    }

    private void saveNewMeet() {
        // The member count minus one is checked as the invitee count. When the check returns true,
        // the save stops here.
        if (UserCapUtil.checkSessionUsersLimit(true, memberList.getMemberCount() - 1))
            return;
        if (presenter != null && meetInfo != null && inviteHelper != null) {
            presenter.updateRecurringMeetInfoWithTypeThis(meetInfo, selectedContacts, selectedUsers, recurringSaveType);
        }
    }

    private void saveRecurringMeet() {
        if (UserCapUtil.checkSessionUsersLimit(true, memberList.getMemberCount() - 1))
            return;

        if (presenter != null && meetInfo != null && inviteHelper != null)
            presenter.updateRecurringMeetInfoWithTypeAll(meetInfo, selectedContacts, selectedUsers);
    }

    /**
     * Returns Unit because it is used as a Kotlin callback. null is returned in place of the Unit
     * instance.
     */
    private Unit onInviteesReady(List invitees) {

        if (presenter != null && meetInfo != null && inviteHelper != null) {
            presenter.updateMeetInfo(meetInfo, invitees, this.selectedContacts, selectedUsers);
            // The recording tag is synced only for vendor type 1.
            if (binder.getVendorServiceType() == 1) {
                updateRecordingTag();
            }
        }
        return null;
    }

    /**
     * 会议文件夹的标签需要跟随会议的 type 字段变更而变更
     */
    private void updateRecordingTag() {
        // A property update is sent only when the meet's recording type differs from the board's.
        // The map always holds a single entry.
        if (!TextUtils.equals(board.getVendorRecordingType(), meetInfo.getRecordingType())) {
            Log.d(TAG, "updateAutoRecordingTag: record type changed.");
            Map<String, String> properties = new HashMap<>();
            properties.put("vendor_recording_type", meetInfo.getRecordingType());
            presenter.updateBinderProperties(properties);
        }
    }

    protected void saveNormalMeet() {
        int inviteesCount = memberList.getMemberCount() - 1;
        Log.d(TAG, "updateNormalMeetInfo: inviteesCount={}", inviteesCount);
        if (UserCapUtil.checkSessionUsersLimit(true, inviteesCount))
            return;

        // The member list is captured before endMeet, and the update runs only in its callback. If
        // authSession is null, nothing is saved.
        List allMembers = (List) viewModel.getContactList().getValue();
        if (authSession != null) {
            // The lambda captures allMembers, so the presenter receives the list as it was when
            // save was pressed.
            authSession.endMeet(meetInfo, () -> onInviteesReady(allMembers), null);
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (ViewIds.save_button == id) {
            onSaveClicked();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void setEditable(boolean isEditable) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(LayoutRes.edit_not_enable_dialog, null);
        TextView mTextview = view.findViewById(ViewIds.don_not_allow_edit);
        ViewGroup.LayoutParams layoutParams = mTextview.getLayoutParams(); //取控件textView当前的布局参数
        // The toast text spans the screen width minus 48dp. At a density of 3, 48dp is 144px, so
        // on a 1080px-wide screen the text is 936px wide.
        layoutParams.width = (int) FragmentNavigator.getScreenSize(getActivity()).width - FragmentNavigator.dpToPx(getActivity(), 48.0F);
        if (isEditable) {
            mTextview.setText(getString(StringRes.Get_edit_permission));
        } else {
            mTextview.setText(getString(StringRes.Tap_meeting_to_start));
        }
        FragmentNavigator.showViewToast(getActivity(), view);
    }


    @Override
    public void showMembers(List<BoardUser> boardUsers) {
        if (inviteHelper == null) return;
        if (boardUsers == null) return;
        if (binder == null) return;

        // Sorts the presenter's list in place, with members flagged isAccessTypeThreeHundred
        // first.
        Collections.sort(boardUsers, (left, right) -> compareByHost(left, right));

        List<ContactInfo<?>> mList = new ArrayList<>();
        for (BoardUser boardUser : boardUsers) {
            // Board users the editor has removed stay out of the shown list until they are added
            // back.
            if (!selectedUsers.contains(boardUser)) {
                mList.add(new ContactInfo<BoardUser>(boardUser));
            }
            Iterator<ContactInfo<?>> it = this.selectedContacts.iterator();
            while (it.hasNext()) {
                ContactInfo<?> selected = it.next();
                // A pending invitee who now matches a board user is dropped, so the list does not
                // show the same person twice. Groups match by group id, others by user id. At
                // most one is dropped per board user.
                if ((!boardUser.isGroupType() && TextUtils.equals(selected.getUserId(), boardUser.getUserId()))
                        || (boardUser.isGroupType() && TextUtils.equals(selected.getUserId(), boardUser.getGroupId()))) {
                    it.remove();
                    break;
                }
            }
        }
        // Pending invitees are appended after the sorted board users.
        if (selectedContacts != null && !selectedContacts.isEmpty()) {
            mList.addAll(selectedContacts);
        }

        // With no presenter, the add button counts as allowed. Type 30 also requires an upcoming
        // meet, and other types require BinderUtil.isEditableMeet.
        boolean isCallInProgress = presenter != null ? presenter.isEditable() : true;
        boolean hideAddButton;
        if (recurringSaveType == 30) {
            hideAddButton = !isCallInProgress || !BinderUtil.isUpcomingMeet(binder);
        } else {
            hideAddButton = !isCallInProgress || !BinderUtil.isEditableMeet(binder);
        }
        if (recyclerView != null) {
            // The list is hidden only when there are no board users and adding is not allowed.
            // Otherwise it is refilled from scratch.
            if (boardUsers.isEmpty() && hideAddButton) {
                recyclerView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);

                inviteHelper.setInviteEnabled(!hideAddButton);
                viewModel.clear();
                viewModel.addAll(mList);
            }
        }
        // The member-count model is reset from the presenter's full member list on every call.
        // This also discards counts added by earlier addContacts calls.
        this.memberList.setInitialMembers(presenter.getAllMembers(), null);
        this.memberList.fetchAllMembers(null);
    }


    private static int compareByHost(BoardUser left, BoardUser right) {
        boolean host1 = left.isAccessTypeThreeHundred();
        boolean host2 = right.isAccessTypeThreeHundred();
        // The arguments are reversed so true sorts first. With left flagged and right not,
        // Boolean.compare(false, true) gives -1 and left comes first.
        return Boolean.compare(host2, host1);
    }


    @Override
    protected void onInviteesSelected(List<ContactInfo<?>> invitees) {
        Log.d(TAG, "onSelectContacts: ");
        addContacts(invitees);
    }

    public void addContacts(List<ContactInfo<?>> contacts) {
        if (contacts == null || contacts.isEmpty()) return;

        List<ContactInfo<?>> mList = new ArrayList<>();
        List<BoardUser> removeList = new ArrayList<>();
        // The label lets a match jump straight to the next contact without adding it to mList.
        LOOP:
        for (ContactInfo<?> contact : contacts) {
            Object obj = contact.getUserObject();
            for (BoardUser user : this.selectedUsers) {
                // A picked User whose display name matches a removed board user restores that
                // board user. The contact's object becomes the BoardUser, which leaves
                // selectedUsers and is not counted as a new invitee.
                if (obj instanceof User && TextUtils.equals(user.getDisplayName(), ((User) obj).getDisplayName())) {
                    ((ContactInfo<BoardUser>) contact).setObject(user);
                    removeList.add(user);
                    continue LOOP;
                }
            }
            mList.add(contact);
        }
        selectedUsers.removeAll(removeList);

        selectedContacts.addAll(mList);
        // Every picked contact, restored or new, is added to the count model and the shown list.
        memberList.addMembers(contacts);
        memberList.fetchAllMembers(null);
        viewModel.addAll(contacts);
    }

    @Override
    public void onContactAction(ContactInfo contact) {
        if (contact == null) return;
        viewModel.remove(contact);

        memberList.removeMember(contact);
        memberList.fetchAllMembers(null);
        // A contact that was not a pending invitee must be an existing member. If it wraps a
        // BoardUser, it is recorded as removed, so that showMembers and save treat it that way.
        boolean removed = this.selectedContacts.remove(contact);
        if (!removed) {
            Object obj = contact.getUserObject();
            if (obj instanceof BoardUser) this.selectedUsers.add((BoardUser) obj);
        }
    }


    protected void applyEditsToMeetInfo() {

        if (meetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }
        String name = nameEdit.getText().toString();
        // An empty name is replaced with the default meet name built from the current user's name.
        if (TextUtils.isEmpty(name)) {
            name = AppContext.formatString(StringRes.default_meet_name, AppSession.getInstance().getCurrentUser().getName());
        }
        meetInfo.setName(name);
        String description = agendaEdit.getText().toString();
        meetInfo.setAgenda(description);

        AppState appState = AppContext.getInstance().getAppState();
        if (appState != null) {
            // The rrule is rebuilt from repeatEntity only when there is an app state. Otherwise
            // meetInfo keeps its earlier rule.
            String rrule = appState.getRepeatConverter().toRrule(repeatEntity);
            meetInfo.setRrule(rrule);
        }
        if (Objects.nonNull(authSession)) {
            // The vendor meet id is copied only for vendor type 1, before the component reads
            // meetInfo.
            if (binder.getVendorServiceType() == 1) {
                meetInfo.setVendorMeetId(binder.getVendorMeetId());
            }
            authSession.bindMeet(meetInfo);
        }
    }


    private void bindMeetVO(UserBinder binder) {
        this.binder = binder;
        // A fresh Board is created on each bind, with only its object id set from the binder.
        board = new Board();
        board.setObjectId(this.binder.getBoardId());
        inviteHelper.setBinder(this.binder);
    }

    private void setAgenda(String agenda) { //会议描述
        Log.i(TAG, "setMeetAgenda");
        if (agendaEdit != null) {
            agendaEdit.setText(agenda);
        }
    }

    private void setMeetName(String name) {
        Log.i(TAG, "setMeetName");
        if (nameEdit != null) {
            nameEdit.setText(name);
        }
    }

    protected boolean needsServerSave() {
        boolean zoomEnded = false;
        if (authSession != null) {
            zoomEnded = authSession.isMeetEditable(meetInfo, board);
        }
        // A save is needed when the presenter sees a change in meetInfo or the component's
        // isMeetEditable check returns true.
        return presenter.hasMeetInfoChanged(meetInfo) || zoomEnded;
    }

    private void updateToolbarIcons() {
        boolean isCallInProgress = presenter != null ? presenter.isEditable() : true;
        boolean ret;
        // Type 30 allows the done action only for an upcoming meet. Other types require the binder
        // to be inviteable. The navigation icon changes along with the done item.
        if (recurringSaveType == 30) {
            ret = isCallInProgress && BinderUtil.isUpcomingMeet(binder);
        } else {
            ret = isCallInProgress && BinderUtil.isInviteable(binder);
        }
        if (ret) {
            if (toolbar != null) toolbar.setNavigationIcon(DrawableIds.nav_icon_editable);
            if (doneMenuItem != null) doneMenuItem.setVisible(true);
        } else {
            if (toolbar != null) toolbar.setNavigationIcon(DrawableIds.nav_icon_readonly);
            if (doneMenuItem != null) doneMenuItem.setVisible(false);
        }
    }

}
