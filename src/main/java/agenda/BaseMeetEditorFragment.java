/*
 * Abstract base for a meeting schedule editor screen. It binds the rows for start and end time,
 * time zone, repeat, repeat end, reminder and security, and each click opens a picker or another
 * screen. Each result is written back into the shared meetInfo, repeatEntity or meetTimeZone, and
 * the matching labels are then redrawn. Result launchers are registered at construction, and
 * onCreate attaches an activity-scoped view model whose member updates go to inviteHelper.
 * Subclasses must call bindViews and set meetInfo, meetTimeZone and inviteHelper before clicks or
 * member updates arrive, since most paths read these without a null check.
 */
package agenda;

import mvp.MvpFragment;
import app.mvp.Presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.res.AttrIds;
import app.res.StringRes;
import app.res.ViewIds2;

import com.talmelor.central.auth.AuthLauncher;
import com.talmelor.central.auth.OAuthActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.calendar.TimeZoneActivity;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import parcel.ParcelUtil;

import core.AppContext;
import core.AppState;

import repeat.RepeatEndFragment;
import repeat.RepeatFragment;

import app.call.util.DateTimeUtils;
import app.call.util.MeetUtil;
import app.call.util.MembersCountViewModel;
import app.call.util.TimeZoneUtil;

import app.callbacks.WaitingRoomAudience;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

import app.members.RemindMeFragment;
import app.members.SecurityOptionsFragment;

import app.util2.BinderUtil;
import app.util2.DateFormatter;
import app.util2.TimeSetProxy;
import app.util2.ToastUtil;
import app.util2.UiUtils;
import app.util2.UserCapUtil;

import app.zoom.ZoomFragment;

import com.google.android.material.color.MaterialColors;

import contact.ContactInfo;
import contact.MeetInfo;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import meet.component.MeetComponent;

/**
 * Subclasses supply onStartDateChanged and onInviteesSelected, and may override isEditMode,
 * isSessionLimitEnabled, getMinDate and onEndDateChanged to change defaults.
 */
public abstract class BaseMeetEditorFragment<P extends Presenter> extends MvpFragment<P>
        implements View.OnClickListener, MeetComponent.ComponentListener {
    private static final String TAG = "MeetEditorFragment";

    /**
     * Only the alternate service string checked in applyServiceState changes behaviour; the
     * default value and any other value keep the repeat and security rows enabled.
     */
    protected String serviceType = "SERVICE_DEFAULT";

    /**
     * Built by AuthLauncher.create rather than registerForActivityResult, and fired from
     * onPrimaryAction once an access token has been fetched.
     */
    private final ActivityResultLauncher<Intent> oauthLauncher;

    /**
     * Taken from the hosting activity's ViewModelProvider, so other fragments in the same activity
     * see the same users and counts.
     */
    protected ScheduleMeetingViewModel viewModel;
    private ActivityResultLauncher<Intent> repeatEndLauncher;
    private ActivityResultLauncher<Intent> repeatLauncher;
    private ActivityResultLauncher<Intent> timeZoneLauncher;
    private ActivityResultLauncher<Intent> inviteLauncher;
    private ActivityResultLauncher<Intent> remindLauncher;
    private ActivityResultLauncher<Intent> securityLauncher;

    /**
     * Stays null until a subclass sets it or the repeat or repeat-end screen returns one; the
     * label updaters do nothing while it is null.
     */
    protected RepeatEntity repeatEntity = null;
    /**
     * Date pickers, time formatting and the repeat launchers read meetTimeZone.getTimeZone()
     * directly, so it must be set before any of them run.
     */
    protected TimeZoneInfo meetTimeZone = null;
    /**
     * Dereferenced without a check by both view model observers, so it must exist before the first
     * list or count update is delivered.
     */
    protected ContactListController inviteHelper;
    protected MembersCountViewModel memberList;
    protected TextView timeZoneText;
    protected RelativeLayout startDateLayout;
    protected TextView startTimeText;
    protected RelativeLayout endDateLayout;
    protected TextView endTimeText;
    protected RelativeLayout repeatLayout;
    protected TextView repeatText;
    protected RelativeLayout repeatEndLayout;
    protected TextView repeatEndText;
    protected AppCompatImageView securityIcon;
    protected TextView securityText;
    protected TextView remindText;
    protected View remindLayout;
    protected MeetInfo meetInfo;
    protected View timeZoneLayout;
    /**
     * The subtitle of this component is the account id sent to the OAuth screen and compared on
     * success; it may be null, and onPrimaryAction and onSecurityResult check for that.
     */
    protected MeetComponent authSession;
    /**
     * Keeps the waiting room prompt to a single showing; it is sent to the security screen and
     * replaced by the value that screen returns.
     */
    protected boolean hasPoppedUpWaitingRoom = false;

    public BaseMeetEditorFragment() {
        // Every launcher is created during construction, so registration happens before the
        // fragment is started, as the Activity Result API requires; each callback returns null
        // because the factory's callback types expect a value.
        oauthLauncher = AuthLauncher.create(
                this,
                // Success callback.
                result -> {
                    // The session is released only when the linked account id matches the subtitle
                    // that was sent; the completion toast is shown in either case.
                    if (TextUtils.equals(result.getAccountId(), authSession.getSubtitle())) {
                        authSession.release();
                    }
                    ToastUtil.showToast(this.requireActivity().getWindow().getDecorView(), StringRes.oauth_completed, -1);
                    return null;
                },
                // Failure callback.
                (errorCode, message) -> {
                    Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message");
                    return null;
                },
                // Cancel callback.
                () -> {
                    // On cancel nothing changes, so only the subtitle view is refreshed.
                    authSession.updateSubtitleView();
                    return null;
                }
        );

        // Each of the six launchers below sends its ActivityResult to the matching on...Result
        // handler of this class.
        repeatEndLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onRepeatEndResult
        );
        repeatLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onRepeatResult
        );
        timeZoneLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onTimeZoneResult
        );
        inviteLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onInviteContactsResult
        );
        remindLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onRemindResult
        );
        securityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onSecurityResult
        );
    }

    @Override
    public void onPrimaryAction() {
        Log.d(TAG, "connect: ");
        // A token is fetched first because the OAuth screen needs it. If the token is null, no
        // session is attached or the screen is gone, nothing is launched and no error is shown.
        MyProfileInteractorImpl.generateAccessToken(new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (result != null && authSession != null && isAdded()) {
                    oauthLauncher .launch(OAuthActivity.createIntent(requireActivity(), authSession.getSubtitle(), result, null, null));
                }

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "generateAccessToken: errorCode=$errorCode, message=$message");
            }
        });


    }

    @Override
    public void onSecondaryAction() {
        // Adds the service fragment over fragment_container on the back stack and passes
        // isEditMode() to it; commitAllowingStateLoss lets the commit go through even after the
        // activity state is saved.
        Fragment zoom = new ZoomFragment();
        Bundle args = new Bundle();
        args.putBoolean("isEditMeet", isEditMode());
        zoom.setArguments(args);
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(ViewIds2.fragment_container, zoom)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // subscribePresence runs before the observers are attached, and both observers are bound
        // to the fragment's own lifecycle, not the view's.
        viewModel = new ViewModelProvider(requireActivity()).get(ScheduleMeetingViewModel.class);
        viewModel.subscribePresence();

        viewModel.getUsers().observe(this, this::onMembersChanged);
        viewModel.getLoadedCount().observe(this, this::onMemberCountChanged);
    }

    /**
     * A new list replaces the invite helper's members, while a count change in
     * onMemberCountChanged only asks it to redraw.
     */
    private void onMembersChanged(List<ContactInfo<?>> list) {
        inviteHelper.setMembers(list, true);
    }

    private void onMemberCountChanged(Integer integer) {
        inviteHelper.refresh();
    }

    /**
     * When serviceType matches the alternate service string, the repeat and security rows are
     * disabled and the repeat-end row is hidden. Otherwise both rows are enabled, and the
     * repeat-end row's visibility is left to updateRepeatText.
     */
    protected void applyServiceState() {
        // 切换到 ZOOM 服务
        if (TextUtils.equals(serviceType, "SERVICE_ZOOM")) {
            repeatLayout.setEnabled(false);
            repeatText.setEnabled(false);
            securityIcon.setEnabled(false);
            securityText.setEnabled(false);
            repeatEndLayout.setVisibility(View.GONE);
        } else {
            repeatLayout.setEnabled(true);
            repeatText.setEnabled(true);
            securityIcon.setEnabled(true);
            securityText.setEnabled(true);
        }
    }

    protected void updateTimeZoneText() {
        if (meetTimeZone != null && timeZoneText != null) {
            timeZoneText.setText(meetTimeZone.getReadableName());
        }
    }

    /**
     * Recomputes the repeat rule's selected days from the start instant as seen in the meeting
     * zone, then relabels; without a zone or meetInfo it only relabels.
     */
    protected void refreshRepeat() {
        if (repeatText == null) {
            return ;
        }

        if (repeatEntity != null) {
            if (meetTimeZone != null && meetInfo != null) {
                MeetUtil.updateSelectDays(meetTimeZone.getTimeZone(), meetInfo.getStartTime().getTime(), repeatEntity);
            }
        }
        updateRepeatText();
    }

    /**
     * A null repeatEntity leaves the label as it was. freqType 0 shows the none label and hides
     * the repeat-end row; any other value shows the row and refreshes its label too.
     */
    protected void updateRepeatText() {
        if (repeatText == null) {
            return ;
        }
        if (repeatEntity != null) {
            final String text;
            if (repeatEntity.getFreqType() == 0) {
                text = getString(StringRes.none_label);
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.GONE);
                }
            } else {
                text = BinderUtil.getRepeatText(repeatEntity); // 获取重复的描述
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.VISIBLE);
                }
                updateRepeatEndText();
            }
            repeatText.setText(text);
        }
    }

    protected void updateRepeatEndText() {
        if (repeatEntity != null && repeatEndText != null) {
            // endType 4 shows the none label; any other end type formats getEndDate() using both
            // the device default zone and the meeting zone.
            if (repeatEntity.getEndType() == 4) {
                repeatEndText.setText(getString(StringRes.none_label));
            } else {
                String text =
                        TimeZoneUtil.formatTimeInZone(getHostContext(), repeatEntity.getEndDate().getTime(),
                                TimeZone.getDefault(), meetTimeZone.getTimeZone());
                repeatEndText.setText(text);
            }
        }
    }

    protected void updateRemindText(@NonNull MeetInfo mMeetInfo) {
        if (mMeetInfo == null) {
            return;
        } else {
            // The stored offset is turned into readable duration text through the fragment's
            // resources.
            long remindOffset = mMeetInfo.getRemindMeOffset();
            remindText.setText(DateTimeUtils.formatDuration(getResources(), remindOffset));
        }
    }

    /*
     * Set Meeting Start time
     */
    protected void setMeetStartTimes(long startTimeInMillis) {
        Log.i(TAG, "setMeetStartTimes");
        if (startTimeText != null) {
            // The formatter is given the instant together with the device default zone and the
            // meeting zone, so the label follows the meeting zone chosen on this screen.
            String result =
                    TimeZoneUtil.formatDateTimeLocalized(getHostContext(), startTimeInMillis, TimeZone.getDefault(),
                            meetTimeZone.getTimeZone());
            startTimeText.setText(result);
        }
    }

    /*
     * Set Meeting End time
     */
    protected void setMeetEndTimes(long endTimeInMillis) {
        Log.i(TAG, "setMeetEndTimes");
        if (endTimeText != null) {
            String result =
                    TimeZoneUtil.formatDateTimeLocalized(getHostContext(), endTimeInMillis, TimeZone.getDefault(),
                            meetTimeZone.getTimeZone());
            endTimeText.setText(result);
        }
    }

    /*
     * On Click Listener
     */
    @Override
    public void onClick(View v) {
        // Every branch below reads meetInfo, so a click that comes before it is set is logged and
        // dropped.
        if (meetInfo == null) {
            Log.e(TAG, "mMeetInfo is null");
            return;
        }

        final int id = v.getId();
        if (ViewIds2.start_date_layout == id) {
            showStartDatePicker();
        } else if (ViewIds2.end_date_layout == id) {
            showEndDatePicker();
        } else if (ViewIds2.repeat_layout == id) {
            pickRepeatOption();
        } else if (ViewIds2.repeat_end_layout == id) {
            launchEndRepeat();
        } else if (ViewIds2.time_zone_layout == id) {
            if (!UiUtils.isRepeatedCall()) {
                launchTimeZone();
            }
        } else if (ViewIds2.remind_layout == id) {
            launchRemindMe();
        } else if (ViewIds2.security_layout == id) {
            launchSecurity();
        }
    }

    /**
     * The previous zone is kept so that the start's local time can be compared across the change.
     * Both time labels are always redrawn, but repeat days are recomputed only when the start's
     * local time differs between the old and new zones. For example, two zones with the same
     * offset give the same local time, so the repeat rule is left untouched.
     */
    private void onTimeZoneResult(ActivityResult result) {
        Log.d(TAG, "TimeZoneLauncher: result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            TimeZoneInfo oldTimeZone = meetTimeZone;
            meetTimeZone = (TimeZoneInfo) result.getData().getSerializableExtra("data");
            if (meetTimeZone != null) {
                meetInfo.setTimeZoneName(meetTimeZone.getName());
            }
            updateTimeZoneText();
            setMeetStartTimes(meetInfo.getStartTime().getTime());
            setMeetEndTimes(meetInfo.getEndTime().getTime());
            if (!TimeZoneUtil.isSameLocalTime(requireContext(),
                    meetInfo.getStartTime().getTime(), TimeZone.getDefault(), oldTimeZone.getTimeZone(), meetTimeZone.getTimeZone())) {
                refreshRepeat();
            }
        }
    }


    private void onRepeatResult(ActivityResult result) {
        Log.d(TAG, "RepeatOptionLauncher: result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // Unwrapped with ParcelUtil to match the ParcelUtil.wrap used when the rule was sent
            // out in pickRepeatOption.
            repeatEntity = (RepeatEntity) ParcelUtil.unwrap(result.getData().getParcelableExtra("RepeatEntity"));
            updateRepeatText();
            // The waiting room prompt appears only for a recurring meeting that has none of
            // waiting room, password or private set, and only if it has not been shown before.
            if (!meetInfo.isWaitingRoom() && !meetInfo.isPassword() && !meetInfo.isPrivate() && isRecurring() && !hasPoppedUpWaitingRoom) {
                showAuthPrompt(requireContext());
            }
        }
    }

    /**
     * The current rule, start instant and meeting zone are passed so the repeat screen can show
     * days relative to the start; the screen is hosted in Navigator.getActivityClass(8) and
     * answers through repeatLauncher.
     */
    protected void pickRepeatOption() {
        Log.d(TAG, "pickRepeatOption: ");
        Bundle args = new Bundle();
        args.putParcelable("RepeatEntity", ParcelUtil.wrap(repeatEntity));
        args.putLong("startTime", meetInfo.getStartTime().getTime());
        args.putSerializable("extra_timezone", meetTimeZone.getTimeZone());
        FragmentNavigator.navigateForResult(this.requireContext(), repeatLauncher, Navigator.getActivityClass(8), RepeatFragment.class.getName(), args);
    }

    /**
     * Only the repeat-end label is refreshed here, because the end choice does not change the
     * repeat frequency text.
     */
    private void onRepeatEndResult(ActivityResult result) {
        Log.d(TAG, "RepeatEndOptionLauncher: result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            repeatEntity = (RepeatEntity) ParcelUtil.unwrap(result.getData().getParcelableExtra("RepeatEntity"));
            updateRepeatEndText();
        }
    }

    /**
     * Sends the same rule and zone as pickRepeatOption, but the start instant goes under a
     * different key, the one RepeatEndFragment reads.
     */
    protected void launchEndRepeat() {
        Log.d(TAG, "launchEndRepeat: ");
        Bundle args = new Bundle();
        args.putParcelable("RepeatEntity", ParcelUtil.wrap(repeatEntity));
        args.putLong("extra_schedule_meet_start_time", meetInfo.getStartTime().getTime());
        args.putSerializable("extra_timezone", meetTimeZone.getTimeZone());
        FragmentNavigator.navigateForResult(this.requireContext(), repeatEndLauncher, Navigator.getActivityClass(8), RepeatEndFragment.class.getName(), args);
    }

    private void onInviteContactsResult(ActivityResult result) {
        Log.d(TAG, "InviteContactsLauncher: result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            onInviteesSelected(result.getData().getParcelableArrayListExtra("contacts"));
        }
    }

    /**
     * Returns without opening anything when the limit check is true for the member count minus
     * one. Otherwise the invite list is built from the view model's current users plus the newly
     * selected contacts. getUsers().getValue() must be non-null here, because addAll throws on
     * null.
     */
    protected void launchInvite(List<ContactInfo> selected, boolean canChecked, int label) {
        if (UserCapUtil.checkSessionUsersLimitInclusive(true, memberList.getMemberCount() - 1)) {
            return;
        }

        List<ContactInfo> users = new ArrayList<>();
        users.addAll(viewModel.getUsers().getValue());
        users.addAll(selected);

        Intent intent = InviteActivity.createFullIntent(getHostContext(), users, true, canChecked, label);
        intent.putParcelableArrayListExtra("initial_members", new ArrayList<>(memberList.toParcelables()));
        // Sends isSessionLimitEnabled() so the invite screen can apply the same user limit; the
        // selection comes back through onInviteContactsResult.
        intent.putExtra("session_users_limitation_enabled", isSessionLimitEnabled());
        inviteLauncher.launch(intent);
    }

    private void onRemindResult(ActivityResult result) {
        Log.d(TAG, "RemindLauncher: result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // If the reply has no offset, 0 is stored and shown.
            long remindOffset = result.getData().getLongExtra("remind_me_offset", 0);
            meetInfo.setRemindMeOffset(remindOffset);
            updateRemindText(meetInfo);
        }
    }

    protected void launchRemindMe() {
        Log.d(TAG, "launchRemindMe: ");
        Bundle args = new Bundle();
        args.putLong("remind_me_offset", meetInfo.getRemindMeOffset());
        FragmentNavigator.navigateForResult(getHostContext(), remindLauncher, Navigator.getActivityClass(8), RemindMeFragment.class.getName(), args);
    }

    private void onSecurityResult(ActivityResult result) {
        Log.d(TAG, "SecurityLauncher: result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // The security screen's copy of the prompt flag replaces the local one, so a prompt
            // already shown from either place is not shown again.
            hasPoppedUpWaitingRoom = result.getData().getBooleanExtra("has_popped_up_waiting_room_recommended", false);

            // Type 2 sets waiting room with the returned audience, defaulting to guests; 3 sets
            // password; 4 sets private; anything else clears all three. Each branch sets all three
            // flags, so at most one is true afterwards. The result is then pushed to authSession
            // when one exists.
            int securityType = result.getData().getIntExtra("arg_security_type", 0);
            if (securityType == 2) {
                int audience = result.getData().getIntExtra("waiting_room_audience", WaitingRoomAudience.WAITING_ROOM_AUDIENCE_GUESTS.getValue());
                meetInfo.setPrivate(false);
                meetInfo.setPassword(false);
                meetInfo.setWaitingRoom(true);
                meetInfo.setWaitingRoomAudience(audience);
            } else if (securityType == 3) {
                meetInfo.setPassword(true);
                meetInfo.setPrivate(false);
                meetInfo.setWaitingRoom(false);
            } else if (securityType == 4) {
                meetInfo.setPrivate(true);
                meetInfo.setPassword(false);
                meetInfo.setWaitingRoom(false);
            } else {
                meetInfo.setPrivate(false);
                meetInfo.setPassword(false);
                meetInfo.setWaitingRoom(false);
            }
            if (Objects.nonNull(authSession)) {
                authSession.setSecurityOption(meetInfo, false);
            }
        }
    }

    protected void launchSecurity() {
        Log.d(TAG, "launchSecurity: ");
        Bundle args = new Bundle();
        int securityType;
        // 4: private, 3: password, 2: waiting room, 1: none
        if (meetInfo.isPrivate()) {
            securityType = 4;
        } else if (meetInfo.isPassword()) {
            securityType = 3;
        } else if (meetInfo.isWaitingRoom()) {
            args.putInt("waiting_room_audience", meetInfo.getWaitingRoomAudience());
            securityType = 2;
        } else {
            securityType = 1;
        }
        args.putInt("arg_security_type", securityType);
        // The prompt flag and the recurring state are both sent so the security screen can decide
        // on its own waiting room suggestion.
        args.putBoolean("has_popped_up_waiting_room_recommended", hasPoppedUpWaitingRoom);
        args.putBoolean("is_recurrent_meeting", isRecurring());
        FragmentNavigator.navigateForResult(getHostContext(), securityLauncher, Navigator.getActivityClass(8), SecurityOptionsFragment.class.getName(), args);
    }

    protected void launchTimeZone() {
        Log.d(TAG, "launchTimeZone: ");
        // Launched as a plain activity with the start instant; the chosen zone comes back under
        // "data" in onTimeZoneResult.
        Intent intent = new Intent(requireContext(), TimeZoneActivity.class);
        intent.putExtra("startTime", meetInfo.getStartTime().getTime());
        timeZoneLauncher.launch(intent);
    }

    /**
     * The default false is passed as "isEditMeet" to the screen opened by onSecondaryAction.
     */
    protected boolean isEditMode() {
        return false;
    }

    /**
     * The default true is sent to the invite screen as "session_users_limitation_enabled".
     */
    public boolean isSessionLimitEnabled() {
        return true;
    }

    /**
     * 判断当前会议是否为循环会议
     */
    private boolean isRecurring() {
        // The result is false when the app state is missing, when the repeat formatter gives empty
        // text for the current rule, or when the start time is not positive.
        AppState state = AppContext.getInstance().getState();
        String description = state != null ? state.getRepeatFormatter().format(repeatEntity) : null;
        long startTime = meetInfo.getStartTime().getTime();
        return !TextUtils.isEmpty(description) && startTime > 0;
    }

    /*
     * Change start date
     */
    private void showStartDatePicker() {
        // The earliest selectable date is now in the meeting zone. After a date is picked, a time
        // picker opens at the current hour and minute, with hour steps of 1 and minute steps of 5.
        Calendar min = Calendar.getInstance(meetTimeZone.getTimeZone());
        Calendar selectedCal = Calendar.getInstance(meetTimeZone.getTimeZone());
        selectedCal.setTime(meetInfo.getStartTime());
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                selectedCal.set(year, monthOfYear, dayOfMonth);
                // TimeSetProxy turns the three-argument lambda into the picker's
                // OnTimeSetListener; the seconds value is ignored in applyTime.
                TimePickerDialog tpd = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimeSetProxy.createProxy((hourOfDay, minute, sec) -> {
                    applyTime(selectedCal, hourOfDay, minute, sec);
                }), selectedCal.get(Calendar.HOUR_OF_DAY), selectedCal.get(Calendar.MINUTE), false);
                tpd.enableSeconds(false);
                tpd.setTimeInterval(1, 5);

                tpd.setAccentColor(MaterialColors.getColor(getContext(), AttrIds.accent_color, 0));
                Calendar minTime = getMinDate();
                // On the current day the earliest time offered is taken from getMinDate(); on
                // other days any time from 00:00 is allowed.
                if (DateUtils.isToday(selectedCal.getTimeInMillis())) {
                    tpd.setMinTime(minTime.get(Calendar.HOUR_OF_DAY), minTime.get(Calendar.MINUTE), minTime.get(Calendar.SECOND));
                } else {
                    tpd.setMinTime(0, 0, 0);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tpd.setThemeDark(AndroidUtils.isDarkMode(getContext()));
                }
                AndroidUtils.showTimePicker(BaseMeetEditorFragment.this, tpd, "Timepickerdialog");
            }

            public void ac(DatePickerDialog view, Calendar date) {
            }

            // The old start is read before it is overwritten so the calendar days can be compared
            // afterwards. The start is stored and shown, the subclass hook runs, and then the end
            // is set to the instant cal holds after the hook. Repeat days are recomputed only when
            // the day changes: moving 10:00 to 15:00 on the same day does not refresh, but moving
            // to the next day does.
            private void applyTime(Calendar cal, int hourOfDay, int minute, int sec) {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                long startTime = meetInfo.getStartTime().getTime();
                setMeetStartTimes(cal.getTimeInMillis());
                if (meetInfo != null) {
                    meetInfo.setStartTime(cal.getTime());
                }
                onStartDateChanged(cal);
                setMeetEndTimes(cal.getTimeInMillis());
                if (meetInfo != null) {
                    meetInfo.setEndTime(cal.getTime());
                }
                if (!DateFormatter.isSameDay(meetInfo.getStartTime().getTime(), startTime)) {
                    refreshRepeat();
                }
            }

        }, selectedCal);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dpd.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }
        dpd.setMinDate(min);
        dpd.setAccentColor(MaterialColors.getColor(getContext(), AttrIds.accent_color, 0));
        AndroidUtils.showDatePicker(this, dpd, "Datepickerdialog");

    }

    protected void onEndDateChanged(Calendar cal) {
        Log.d(TAG, "onEndDateChanged: ");
    }

    /**
     * The default is the current moment in the meeting zone; a subclass can override it to move
     * the earliest start time offered for today.
     */
    protected Calendar getMinDate() {
        Log.d(TAG, "getMinDate: ");
        return Calendar.getInstance(meetTimeZone.getTimeZone());
    }

    /*
     * Change end date
     */
    private void showEndDatePicker() {
        // The picker starts at the current end, and its earliest date is the start instant, so the
        // end cannot fall on an earlier day than the start.
        Calendar selectedCal = Calendar.getInstance(meetTimeZone.getTimeZone());
        selectedCal.setTime(meetInfo.getEndTime());
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                selectedCal.set(year, monthOfYear, dayOfMonth);

                TimePickerDialog tpd = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimeSetProxy.createProxy((hourOfDay, minute, sec) -> {
                    applyTime(selectedCal, hourOfDay, minute, sec);
                }), selectedCal.get(Calendar.HOUR_OF_DAY), selectedCal.get(Calendar.MINUTE), false);
                tpd.enableSeconds(false);
                tpd.setTimeInterval(1, 5);

                // On the start day the earliest time offered is the start time, otherwise 00:00
                Calendar mEndTimeCal = Calendar.getInstance(meetTimeZone.getTimeZone());
                mEndTimeCal.setTimeInMillis(meetInfo.getStartTime().getTime());
                Calendar minT = mEndTimeCal;

                tpd.setAccentColor(MaterialColors.getColor(getContext(), AttrIds.accent_color, 0));
                if (DateFormatter.isSameDay(meetInfo.getStartTime().getTime(), selectedCal.getTimeInMillis())) {
                    tpd.setMinTime(minT.get(Calendar.HOUR_OF_DAY), minT.get(Calendar.MINUTE), minT.get(Calendar.SECOND));
                } else {
                    tpd.setMinTime(0, 0, 0);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tpd.setThemeDark(AndroidUtils.isDarkMode(getContext()));
                }
                AndroidUtils.showTimePicker(BaseMeetEditorFragment.this, tpd, "Timepickerdialog");
            }

            public void ac(DatePickerDialog view, Calendar date) {
            }

            // Only the end changes here; the start and the repeat rule are not touched, and
            // onEndDateChanged runs after the end is stored.
            private void applyTime(Calendar cal, int hourOfDay, int minute, int sec) {
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                setMeetEndTimes(cal.getTimeInMillis());
                if (meetInfo != null) {
                    meetInfo.setEndTime(cal.getTime());
                }
                onEndDateChanged(cal);
            }

        }, selectedCal);

        Calendar min = Calendar.getInstance(meetTimeZone.getTimeZone());
        min.setTimeInMillis(meetInfo.getStartTime().getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dpd.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }
        dpd.setMinDate(min);
        dpd.setAccentColor(MaterialColors.getColor(getContext(), AttrIds.accent_color, 0));
        AndroidUtils.showDatePicker(this, dpd, "Datepickerdialog");

    }

    /**
     * Must run before any label update, because those methods write to the fields filled here. The
     * remind row is hidden when the organization disables live meets. applyServiceState runs last
     * because it touches the repeat and security rows bound above.
     */
    protected void bindViews(@NonNull View view) {
        startDateLayout = view.findViewById(ViewIds2.start_date_layout);
        startDateLayout.setOnClickListener(this);

        startTimeText = view.findViewById(ViewIds2.start_time_text);

        endDateLayout = view.findViewById(ViewIds2.end_date_layout);
        endDateLayout.setOnClickListener(this);

        endTimeText = view.findViewById(ViewIds2.end_time_text);

        repeatLayout = view.findViewById(ViewIds2.repeat_layout);
        repeatLayout.setOnClickListener(this);

        repeatText = view.findViewById(ViewIds2.repeat_text);

        securityIcon = view.findViewById(ViewIds2.security_icon);
        securityText = view.findViewById(ViewIds2.security_text);
        view.findViewById(ViewIds2.security_layout).setOnClickListener(this);

        repeatEndLayout = view.findViewById(ViewIds2.repeat_end_layout);
        repeatEndLayout.setOnClickListener(this);

        repeatEndText = view.findViewById(ViewIds2.repeat_end_text);

        timeZoneLayout = view.findViewById(ViewIds2.time_zone_layout);
        timeZoneLayout.setOnClickListener(this);

        timeZoneText = view.findViewById(ViewIds2.time_zone_text);

        remindLayout = view.findViewById(ViewIds2.remind_layout);
        remindLayout.setOnClickListener(this);

        remindText = view.findViewById(ViewIds2.remind_text);

        if (MyProfileInteractorImpl.getInstance().getOrganization().isLiveMeetDisabled()) {
            if (remindLayout != null) {
                remindLayout.setVisibility(View.GONE);
            }
        }

        applyServiceState();
    }

    /**
     * Called from the start-time picker after the new start is stored and shown, but before the
     * end is reset to the calendar's instant.
     */
    protected abstract void onStartDateChanged(Calendar cal);

    /**
     * Receives the contacts list returned by the invite screen under "contacts".
     */
    protected abstract void onInviteesSelected(List<ContactInfo<?>> inviteeInfos);

    /**
     * The confirm button has no listener, so it only dismisses the dialog. The flag is set as soon
     * as the dialog is shown, so later repeat results will not prompt again.
     */
    private void showAuthPrompt(Context context) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(StringRes.waiting_room_prompt_title)
                .setMessage(StringRes.waiting_room_prompt_message)
                .setPositiveButton(StringRes.prompt_confirm, null);
        builder.show();

        hasPoppedUpWaitingRoom = true;
    }
}
