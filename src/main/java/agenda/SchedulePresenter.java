/*
 * Builds a one-hour meet draft from a start time and shows it. On submit it schedules the meet,
 * and if anyone is to be invited, it adds them as attendees in a second request. One scheduling
 * flag blocks a second submit from the moment scheduleMeet runs until onScheduled or onFailed
 * clears it, and the view's progress indicator covers the same span. The view closes only after
 * success; a failure leaves it open with an error so the user can submit again.
 */
package agenda;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.interactor.VendorMeetRepository;
import app.model2.BoardUser;
import app.model2.UserBinder;
import app.settings.ConfigManager;
import app.mvp.BasePresenter;
import contact.ContactInfo;
import contact.MeetInfo;
import invite.InviteRequest;
import service.MeetServiceUtil;

import com.belrazo.util.Log;

/**
 * The scheduler's presenter: a new meet starting at the given time (one hour long), then scheduling
 * it on the server and inviting the picked contacts (and, from a binder, its members).
 */
public class SchedulePresenter extends BasePresenter<ScheduleView2, Long> implements MeetSchedulePresenter {
    private static final String TAG = "SchedulePresenter";
    private static final long ONE_HOUR = 60 * 60 * 1000L;

    private final VendorMeetRepository meetService = new UserMeetsInteractor();
    private final MeetInfo meetInfo = new MeetInfo();
    private boolean scheduling = false;

    @Override
    public void initialize(Long startMillis) {
        // A null start means now. The value is then rounded up to a whole minute, so 90,000 ms
        // becomes 120,000 ms, while 120,000 ms stays as it is.
        long start = startMillis != null ? startMillis : System.currentTimeMillis();
        start = (start + 59999L) / 60000L * 60000L; // on a whole minute, as Schedule checks it: now gives the next one
        meetInfo.setStartDate(new Date(start));
        meetInfo.setEndDate(new Date(start + ONE_HOUR));
        meetInfo.setRecordingEnabled(ConfigManager.getInstance().getOrgConfig().isRecordingEnabled()); // the org allows recording
    }

    @Override
    public void attachView(ScheduleView2 view) {
        super.attachView(view);
        // the default topic is made with the host's name
        view.showMeetInfo(meetInfo, app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser().getDisplayName());
    }

    /** Ready while no schedule request is running. */
    @Override
    public boolean isScheduleReady() {
        return !scheduling;
    }

    @Override
    public void scheduleMeet(MeetInfo info, List<ContactInfo<?>> contactsList, UserBinder binder, List<BoardUser> binderMembers) {
        // A submit while a request is running is dropped, not queued. The flag is set before any
        // request, so a quick second tap returns here.
        if (scheduling) {
            return;
        }
        scheduling = true;
        if (view != null) {
            view.showProgress();
        }
        // Contact invitees come first. Binder members are then merged in by user id, skipping
        // empty ids and ids already present, so a member who was also picked as a contact is
        // invited once.
        final InviteRequest invitees = MeetServiceUtil.toInviteeIds(contactsList);
        if (binderMembers != null) {
            for (BoardUser member : binderMembers) {
                String id = member.getUserId();
                if (!TextUtils.isEmpty(id) && !invitees.getUserIds().contains(id)) {
                    invitees.getUserIds().add(id);
                }
            }
        }
        // Without a binder the meet is scheduled with no original board. All fields come from the
        // info argument, not from the draft built in initialize.
        String originalBoardId = binder != null ? binder.getBoardId() : null;
        meetService.scheduleMeeting(info.getTopic(), info.getStartDate().getTime(), info.getEndDate().getTime(),
                info.getTimeZone(), originalBoardId, info.getAgenda(), info.isAutoRecordingOn(), info.getRecurrenceRule(),
                info.getReminder(), info.isPrivate(), info.isPasswordProtected(), info.isWaitingRoomEnabled(),
                info.getWaitingRoomAudience(), new HashMap<>(), false, info.getLocation(),
                null, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder meet) {
                        // The meet exists on the server now, but the scheduling flag stays set
                        // until the invite step ends.
                        invite(meet, info.getTopic(), invitees);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "scheduleMeet: errorCode={}, message={}", errorCode, message);
                        onFailed(errorCode, message);
                    }
                });
    }

    private void invite(UserBinder meet, String topic, InviteRequest invitees) {
        // When all four invitee lists are empty, no attendee request is sent and the schedule
        // counts as done without invitations.
        if (invitees.getUserIds().isEmpty() && invitees.getEmails().isEmpty() && invitees.getPhoneNumbers().isEmpty()
                && invitees.getTeamIds().isEmpty()) {
            onScheduled(false);
            return;
        }
        meetService.addAttendees(meet, topic, invitees, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                onScheduled(true);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "invite: errorCode={}, message={}", errorCode, message);
                onFailed(errorCode, message);
            }
        });
    }

    /**
     * Clears the flag even when the view is gone. onInvited fires only when attendees were added,
     * and closeView follows in both cases.
     */
    private void onScheduled(boolean invited) {
        scheduling = false;
        if (view != null) {
            view.hideProgress();
            if (invited) {
                view.onInvited();
            }
            view.closeView();
        }
    }

    /**
     * A failure at either step ends here: the flag is cleared so the form can be submitted again,
     * and the view stays open to show the error.
     */
    private void onFailed(int errorCode, String message) {
        scheduling = false;
        if (view != null) {
            view.hideProgress();
            view.showError(errorCode, message);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Every callback above checks view for null before using it, so results that arrive after
        // destroy touch no view.
        meetService.release();
    }
}
