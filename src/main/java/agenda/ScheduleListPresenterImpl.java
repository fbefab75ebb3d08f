package agenda;

import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.interactor.VendorMeetRepository;
import app.lifecycle.StartMeetConfig;
import app.model2.UserBinder;
import app.mvp.BasePresenter;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;
import contact.DateSlot;
import contact.MeetSlot;
import core.AppContext;
import invite.InviteRequest;

/**
 * The user's meets, a month at a time (the calendar page and the meets list): loads the month of
 * the selected date, shows them by start time, and acts on one meet: accept it (addUser), join its
 * call (removeUser), start it as host (setUserSelected), decline it or invite more people to it
 * (updateMeet). The month value handed to the view is the loaded month's first day in millis / 1000
 * (seconds), the value getMeetStartMillis returns in millis.
 */
public class ScheduleListPresenterImpl extends BasePresenter<ScheduleView, Void> implements ScheduleListPresenter {
    private static final String TAG = "ScheduleListPresenter";

    private final VendorMeetRepository meetApi = new UserMeetsInteractor();
    private Date meetDate = new Date();
    private long monthStart;
    private long monthEnd;
    private boolean loading;
    /** How many slots the view's list holds from this presenter (where the next month goes). */
    private int shown;

    @Override
    public void initialize(Void data) {
    }

    /** The calendar attaches once its views are made: the selected month loads then. */
    @Override
    public void attachView(ScheduleView view) {
        super.attachView(view);
        loadMonth(meetDate, false);
    }

    @Override
    public void refresh() {
        loadMonth(meetDate, false);
    }

    /** The calendar shown again (its onResume): the selected month, as the server now holds it. */
    @Override
    public void loadMore() {
        if (view == null || loading) {
            return;
        }
        loadMonth(meetDate, false);
    }

    @Override
    public void onSelectionChanged() {
        refresh();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setLoading(boolean isLoading) {
        loading = isLoading;
    }

    @Override
    public void getTitle() {
        if (view != null) {
            view.showTitle(DateFormat.format("MMMM yyyy", meetDate).toString());
        }
    }

    @Override
    public long getMeetStartMillis() {
        return monthStart;
    }

    @Override
    public Date getMeetDate() {
        return meetDate;
    }

    /** A date in another month than the loaded one loads that month. */
    @Override
    public void setMeetDate(Date date) {
        if (date == null) {
            return;
        }
        meetDate = date;
        if (date.getTime() < monthStart || date.getTime() >= monthEnd) {
            loadMonth(date, false);
        }
    }

    /** Accepts the meet's invitation. */
    @Override
    public void addUser(UserBinder meet) {
        meetApi.joinMeeting(meet, new ActionCallback("accept"));
    }

    /** Joins the meet's call and opens the meeting screen. */
    @Override
    public void removeUser(UserBinder meet) {
        if (view != null) {
            view.showLoading();
        }
        MeetManager.getInstance().joinMeet(meet.getMeetSessionKey(), new MeetManager.JoinCallback() {
            @Override
            public void onSuccess(String meetId) {
                if (view != null) {
                    view.hideLoading();
                }
                Navigator.openMeet(AppContext.getContext(), null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "join: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideLoading();
                    view.onRefreshDone(); // the calendar's error alert (its showMessage opens the meeting)
                }
            }
        }, null);
    }

    /** Starts the scheduled meet as its host (again, when isRestart) and opens the meeting screen. */
    @Override
    public void setUserSelected(UserBinder meet, boolean isRestart) {
        StartMeetConfig.Options options = new StartMeetConfig.Options();
        options.topic = meet.getMeetTopic();
        options.meetBinderId = meet.getBoardId();
        options.userBinder = meet;
        options.isRestart = isRestart;
        if (view != null) {
            view.showLoading();
        }
        MeetManager.getInstance().startScheduledMeet(meet, options, new MeetManager.StartCallback() {
            @Override
            public void onSuccess(String meetId) {
                if (view != null) {
                    view.hideLoading();
                }
                Navigator.openMeet(AppContext.getContext(), null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "start: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideLoading();
                    view.onRefreshDone(); // the calendar's error alert (its showMessage opens the meeting)
                }
            }
        });
    }

    /** With invitees: invites them to the meet; without: declines the meet. */
    @Override
    public void updateMeet(UserBinder meet, InviteRequest invitees) {
        if (invitees == null) {
            meetApi.endMeeting(meet, new ActionCallback("decline"));
        } else {
            meetApi.addAttendees(meet, meet.getTopic(), invitees, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.showInvitee(invitees);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "invite: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.onRefreshDone(); // the calendar's error alert (its showMessage opens the meeting)
                    }
                }
            });
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        meetApi.release();
    }

    private void loadMonth(Date date, final boolean append) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final long from = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        final long to = cal.getTimeInMillis();
        if (!append) {
            monthStart = from;
        }
        monthEnd = to;
        loading = true;
        if (view != null) {
            view.showLoading();
        }
        meetApi.fetchMeetings(from, to, true, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> meets) {
                loading = false;
                List<UserBinder> sorted = meets != null ? new ArrayList<>(meets) : new ArrayList<>();
                Collections.sort(sorted, (a, b) -> Long.compare(a.getScheduledStartTime(), b.getScheduledStartTime()));
                List<MeetSlot> slots = new ArrayList<>();
                for (UserBinder meet : sorted) {
                    Date start = new Date(meet.getScheduledStartTime());
                    slots.add(new MeetSlot(start, DateFormat.format("yyyy-MM-dd", start).toString(), meet));
                }
                if (view == null) {
                    return;
                }
                view.hideLoading();
                int month = (int) (from / 1000);
                // showMeetPage replaces the list; showMeetList inserts at a position of it
                if (append) {
                    view.showMeetList(slots, shown);
                    shown += slots.size();
                } else {
                    view.showMeetPage(slots, month);
                    shown = slots.size();
                    // the strip: the month's days (marked when they hold meets) and the day on either side, the way to the months before and after
                    List<DateSlot> days = new ArrayList<>();
                    Calendar day = Calendar.getInstance();
                    day.setTimeInMillis(from);
                    for (day.add(Calendar.DATE, -1); day.getTimeInMillis() <= to; day.add(Calendar.DATE, 1)) {
                        String label = DateFormat.format("yyyy-MM-dd", day).toString();
                        boolean hasMeets = false;
                        for (MeetSlot slot : slots) {
                            hasMeets |= label.equals(slot.getLabel());
                        }
                        days.add(new DateSlot(day.getTime(), hasMeets));
                    }
                    view.showContactPage(days, month);
                    view.showDate(meetDate);
                }
                if (slots.isEmpty() && !append) {
                    view.onNoData();
                } else {
                    view.hideEmptyState();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                loading = false;
                Log.e(TAG, "loadMonth: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideLoading();
                    view.hideEmptyState();
                    view.onRefreshDone(); // the calendar's error alert
                }
            }
        });
    }

    /** The outcome of accepting or declining: the list is reloaded. */
    private class ActionCallback implements ResultCallback<Void> {
        private final String action;

        ActionCallback(String action) {
            this.action = action;
        }

        @Override
        public void onSuccess(Void result) {
            refresh();
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(TAG, "{}: errorCode={}, message={}", action, errorCode, message);
            if (view != null) {
                view.onRefreshDone(); // the calendar's error alert (its showMessage opens the meeting)
            }
        }
    }
}
