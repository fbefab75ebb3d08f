/*
 * Static helpers for meets, in five groups: invitations posted into a workspace conversation,
 * opening the meet details screen, edit and delete permission checks, recurrence queries, and
 * merging member lists. The link-preview sender fetches a preview and then hands a title and body
 * to sendMeetInvitationToWorkspace, which does the actual send through a fresh loader and reports
 * to an optional Callback2. Each recurrence helper takes a recurrent copy of the meet, asks
 * RecurrenceCalculator for occurrences inside a time window, and picks the first or last result; 0
 * or null means none was found. The only mutable state is the process-wide callEnabled flag.
 */
package app.call.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.model2.BoardUser;
import app.model2.BinderInfo;
import app.model2.FlowItem;
import app.model2.Group2;
import app.model2.SessionRoster;
import app.model2.User;
import app.model2.UserBinder;

import app.util2.BinderUtil;
import app.util2.DateFormatter;
import app.util2.UrlPreviewUtil;

import app.interactor.CommentService;
import app.interactor.FeedLoaderImpl;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.interactor.VendorMeetRepository;

import app.members.MeetDetailsFragment;
import app.members.MemberItem;

import app.res.StringRes;

import app.workspace.MepCoreManager;

import contact.MeetInfo;

import livechat.MepClientDelegate;

import app.interactor.Callback2;
import core.AppContext;
import core.AppState;
import dialog.AlertDialogBuilder;
import parcel.ParcelUtil;
import recurrence.RecurrenceCalculator;
import app.util.StringUtils;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;

public class MeetUtil {

    // 分享邀请链接到Workspace会话内
    public static void sendMeetInvitationToWorkspace(String workspaceId, String topic, String text, Callback2<Void> callback) {
        // An empty workspace id reports an error to the callback.
        if (TextUtils.isEmpty(workspaceId)) {
            Log.w("MEPMeetUtil", "sendMeetInvitationToWorkspace: invalid original binder id!");
            if (callback != null) {
                callback.onError(404, "invalid workspace id");
            }
            return;
        }
        Log.d("MEPMeetUtil", "sendMeetInvitationToWorkspace: ");
        // A new loader is made on every call. The workspace id reaches it only through markRead,
        // before loadDetails and forwardTextMessage run on the same instance. Keep this order,
        // because forwardTextMessage does not receive the workspace itself.
        CommentService commentService = new FeedLoaderImpl();
        BinderInfo workspace = new BinderInfo();
        workspace.setBinderId(workspaceId);
        commentService.markRead(workspace, null);
        commentService.loadDetails(MepClientDelegate.getGeotagListener());
        // The topic goes in the first argument and the text in the third; the rest are null. On
        // success the caller gets onCompleted(null), and on failure the code and message are
        // passed through unchanged. The caller's callback may be null.
        commentService.forwardTextMessage(topic, null, text, null, null, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i("MEPMeetUtil", "forwardTextMessage: success");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("MEPMeetUtil", "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * 分享 Zoom meet 邀请信息到Workspace会话内
     *
     * @param workspaceId 邀请信息 Worskpace id
     * @param joinMeetUrl zoom meet join url
     */
    public static void sendZoomInvitationToWorkspace(Context context, String workspaceId, String joinMeetUrl, Callback2<Void> callback) {
        Log.d("MEPMeetUtil", "sendZoomInvitationToWorkspace: joinMeetUrl={}", joinMeetUrl);
        // A null or empty join URL skips the preview fetch and reports 404 "invalid join meet url"
        // to the callback, if there is one.
        if (!TextUtils.isEmpty(joinMeetUrl)) {
            // The title is formatted once with the URL as its argument, and both preview outcomes
            // below reuse it.
            String title = context.getString(StringRes.meet_invitation_message, joinMeetUrl);
            UrlPreviewUtil.fetchPreview(joinMeetUrl, new UrlPreviewUtil.Callback() {
                @Override
                public void onLoaded(UrlPreviewUtil.LinkPreview data) {
                    Log.d("MEPMeetUtil", "onParseSuccess: data={}", data);
                    // When the preview loads, the LinkPreview object is serialized to JSON with
                    // Gson and sent as the message body. When it fails, the bare join URL is sent
                    // instead. Either way a send is attempted.
                    sendMeetInvitationToWorkspace(workspaceId, title, new Gson().toJson(data), callback);
                }

                @Override
                public void onError() {
                    Log.w("MEPMeetUtil", "onParseError: ");
                    sendMeetInvitationToWorkspace(workspaceId, title, joinMeetUrl, callback);
                }
            });
        } else {
            Log.w("MEPMeetUtil", "sendZoomInvitationToWorkspace: join url is empty!");
            if (callback != null) {
                callback.onError(404, "invalid join meet url");
            }
        }
    }

    /**
     * A null meet does nothing. The meet is copied into a UserBinderVO and wrapped as a
     * parcelable. showKeyboard is stored under "start_meet_is_restart_flag", and the screen is
     * opened for a result with request code 133, so that fragment receives the result.
     */
    public static void openMeetDetailsForResult(Context context, Fragment fragment, UserBinder meet, boolean showKeyboard) {
        if (meet != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(meet);

            Bundle data = new Bundle();
            data.putParcelable("arg_meet_from_calendar", ParcelUtil.wrap(vo));
            data.putBoolean("start_meet_is_restart_flag", showKeyboard);
            FragmentNavigator.startFragmentForResult(context, fragment, 133, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), data, "MeetDetails");
        }
    }

    /**
     * Builds the same bundle, activity class and tag as openMeetDetailsFromBinder, but starts the
     * screen without expecting a result.
     */
    public static void openMeetDetails(Context context, UserBinder meet) {
        if (meet != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(meet);

            Bundle data = new Bundle();
            data.putParcelable("arg_meet_from_calendar", ParcelUtil.wrap(vo));
            data.putBoolean("arg_handler", true);
            FragmentNavigator.startFragment(context, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), data, "MeetDetails");
        }
    }

    /**
     * Flow items travel under the "BinderFlowVO" key instead of "arg_meet_from_calendar". Two more
     * flags ask the screen to clear edit-text focus and to keep the keyboard hidden.
     */
    public static void openBinderFlowMeetDetails(Context context, FlowItem item) {
        if (item != null) {
            BinderFlowVO vo = new BinderFlowVO();
            vo.copyFrom(item);

            Bundle data = new Bundle();
            data.putParcelable("BinderFlowVO", ParcelUtil.wrap(vo));
            data.putBoolean("arg_handler", true);
            data.putBoolean("extra_need_clear_focus_for_edittext", true);
            data.putBoolean("arg_flow_detail_show_keyboard", false);
            FragmentNavigator.startFragment(context, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), data, "MeetDetails");
        }
    }

    public static void openMeetDetailsFromBinder(Context context, UserBinder meet) {
        if (meet != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(meet);

            Bundle data = new Bundle();
            data.putParcelable("arg_meet_from_calendar", ParcelUtil.wrap(vo));
            data.putBoolean("arg_handler", true);
            FragmentNavigator.startFragment(context, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), data, "MeetDetails");
        }
    }

    /**
     * Shows a plain alert with the on or off message, using the application context and no button
     * listener.
     */
    public static void showMeetStatusDialog(boolean isActive) {
        int titleId = isActive ? StringRes.meet_status_message_on : StringRes.meet_status_message_off;
        MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(titleId), null);
    }

    //弹出二次确认窗
    public static void showConfirmDialog(Context context, DialogInterface.OnClickListener listener) {
        // Because the dialog is not cancelable and has only a positive button, that button is the
        // one way to close it, and it runs the given listener.
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(StringRes.confirm_dialog_title)
                .setMessage(StringRes.confirm_dialog_message)
                .setPositiveButton(StringRes.confirm_dialog_ok, listener)
                .setCancelable(false);
        builder.show();
    }

    public static void shareMeetToChat(UserBinder meet) {
        // The only action here is updateRsvp on the meet's board with the value 10 and no
        // callback. meet must be non-null, since getBoardId is called on it directly.
        new UserMeetsInteractor().updateRsvp(meet.getBoardId(), 10, null);
    }

    /** The meet has people in it besides the current user. */
    public static boolean hasInvitees(UserBinder meet) {
        // Counts members, not invitees as such: a member count of 1 gives false and 2 gives true.
        return meet != null && meet.getMemberCount() > 1;
    }

    /**
     * Starts as true and is shared by every caller in the process. It changes only through
     * setCallEnabled.
     */
    private static boolean callEnabled = true;

    /** Calling from the call-now screen is on (off while a meeting already runs). */
    public static void setCallEnabled(boolean enabled) {
        callEnabled = enabled;
    }

    public static boolean isCallEnabled() {
        return callEnabled;
    }

    /**
     * Takes the User that MyProfileInteractorImpl returns from getOrganization and matches it
     * against the meet's participants by user id, through containsUser.
     */
    public static boolean isCurrentUserParticipant(UserBinder binder) {
        User my = MyProfileInteractorImpl.getInstance().getOrganization();
        return containsUser(my, binder);
    }

    /**
     * Turns entityId into a repeat rule. If the rule has an end date and the meet starts after it,
     * the end date is cleared, the end type is set to 4 and the rrule on meetInfo is rewritten.
     * Example: end at 1000 ms and start at 2000 ms causes a reset. If the start is at or before
     * the end, nothing changes.
     */
    public static void resetRepeatEndIfPassed(String entityId, MeetInfo meetInfo) {
        AppState appState = AppContext.getInstance().getAppState();
        RepeatEntity repeatExist = appState.getRepeatRuleConverter().toRepeatEntity(entityId);
        if (repeatExist.getEndDate() != null && meetInfo.getStartDate().getTime() > repeatExist.getEndDate().getTime()) {
            repeatExist.setEndDate(null);
            repeatExist.setEndType(4);  //-- 超过了设定的结束日期
            meetInfo.setRrule(appState.getRepeatRuleConverter().toRrule(repeatExist));
        }
    }

    /**
     * 获取下一个occurrence日期
     */
    public static void fetchTodayOccurrence(UserBinder meet, ResultCallback<Collection<UserBinder>> callback) {
        // The query window starts and ends at the same instant, the next occurrence's start. That
        // instant is 0 when getNextOccurrenceStartTime finds no occurrence.
        long starTime = getNextOccurrenceStartTime(meet);
        VendorMeetRepository repository = new UserMeetsInteractor();
        repository.queryMeets(starTime, starTime, new ResultCallback<Collection<UserBinder>>() {

            @Override
            public void onCompleted(Collection<UserBinder> result) {
                // Results are matched against the passed meet by session key, so a different meet
                // at the same instant is ignored.
                List<UserBinder> userBinders = new ArrayList<>(result);
                boolean found = false;
                for (UserBinder userBinder : userBinders) {
                    // Matches on the session key and reports only the first match. If nothing
                    // matches, an empty list is reported.
                    if (TextUtils.equals(userBinder.getMeetSessionKey(), meet.getMeetSessionKey())) {
                        found = true;
                        if (callback != null) {
                            callback.onCompleted(Arrays.asList(userBinder));
                        }
                        break;
                    }
                }
                if (!found && callback != null) {
                    callback.onCompleted(new ArrayList<>());
                }
                // cleanup runs after the callback on both the success and error paths, so the
                // repository stays usable while the callback is being reported.
                repository.cleanup();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onError(errCode, errMsg);
                }
                repository.cleanup();
            }
        });
    }

    /**
     * 下一个occurrence的start time
     */
    public static long getNextOccurrenceStartTime(UserBinder meet) {
        // From here on, every read uses the recurrent copy, not the passed object.
        meet = meet.createRecurrentCopy();
        Calendar calendarLater = Calendar.getInstance();
        calendarLater.setTime(new Date());
        long eightHours = BinderUtil.EIGHT_HOURS_MILLIS;
        long calendarTimeInMillis = calendarLater.getTimeInMillis();
        long nowStartTime = calendarTimeInMillis;
        // If now lies strictly between the copy's start and its end plus eight hours, the window
        // starts at that scheduled start, so an occurrence still running or just ended is
        // returned. Example: a 10:00 to 11:00 meet checked at 14:00 falls inside the 19:00 limit,
        // so the window starts at 10:00.
        if (calendarTimeInMillis > meet.getScheduledStartTime() && calendarTimeInMillis < meet.getScheduledEndTime() + eightHours) {
            nowStartTime = meet.getScheduledStartTime();
        }
        // The window ends 31 calendar days after now. An occurrence later than that is not found,
        // and the method returns 0.
        int forwardDay = 31;//-- 向前推1个月
        calendarLater.add(Calendar.DATE, forwardDay);
        long end = calendarLater.getTimeInMillis();

        RecurrenceCalculator calculator = new RecurrenceCalculator();
        // The arguments are the meet time zone, rrule, exdate, series start, window start and
        // window end. The first entry of the result is taken; an empty or null result gives 0.
        long[] dates = calculator.calculateOccurrences(meet.getMeetTimezone(), meet.getRrule(), meet.getExdate(), meet.getScheduledStartTime(), nowStartTime, end, true);
        if (dates != null && dates.length > 0) {
            return dates[0];
        }
        return 0;
    }

    /**
     * 返回meet开始时间往后推一天的时间
     */
    public static Date getDayAfterStart(UserBinder meet) {
        // Adds one calendar day in the device's default time zone, not the meet's, and keeps the
        // time of day.
        Date startDate = new Date(meet.getScheduledStartTime());
        Calendar calen = Calendar.getInstance();
        calen.setTimeInMillis(startDate.getTime());
        calen.add(Calendar.DAY_OF_MONTH, 1);
        return calen.getTime();
    }

    /**
     * 当前meet结束后的下一个occurrence的start time
     */
    public static long getNextOccurrenceAfterEnd(UserBinder meet) {
        // The window opens 1 ms after the passed meet's own end, while the rule and series start
        // come from the copy. Example: for a meet ending at 11:00, an occurrence that starts
        // exactly at 11:00 is excluded.
        UserBinder recurrent = meet.createRecurrentCopy();
        Calendar calendarLater = Calendar.getInstance();
        calendarLater.setTimeInMillis(meet.getScheduledEndTime() + 1);
        long nowStartTime = calendarLater.getTimeInMillis();
        int forwardDay = 31;//-- 向前推1个月
        calendarLater.add(Calendar.DATE, forwardDay);
        long end = calendarLater.getTimeInMillis();

        RecurrenceCalculator calculator = new RecurrenceCalculator();
        long[] dates = calculator.calculateOccurrences(recurrent.getMeetTimezone(), recurrent.getRrule(), recurrent.getExdate(), recurrent.getScheduledStartTime(), nowStartTime, end, true);
        if (dates != null && dates.length > 0) {
            return dates[0];
        }
        return 0;
    }

    /**
     * 当前meet结束后的下一个occurrence的日期
     *
     * @return null, 表示没有下一个occurrence
     */
    public static Date getNextOccurrenceAfterEndDate(UserBinder meet) {
        // Converts the 0 sentinel from getNextOccurrenceAfterEnd into null; any other value
        // becomes a Date.
        long time = getNextOccurrenceAfterEnd(meet);
        Date date = null;
        if (time != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            date = calendar.getTime();
        }
        return date;
    }

    /**
     * meet开始时间前一天的最后时刻 (23:59:59.999)
     */
    public static Date getEndOfDayBeforeStart(UserBinder meet) {
        // Steps back one day in the default time zone, then sets the time to the last millisecond.
        // Example: a start at 10:00 on day N gives 23:59:59.999 on day N-1.
        Date startDate = new Date(meet.getScheduledStartTime());
        Calendar calen = Calendar.getInstance();
        calen.setTimeInMillis(startDate.getTime());
        calen.add(Calendar.DAY_OF_MONTH, -1);
        calen.set(Calendar.MILLISECOND, 999);
        calen.set(Calendar.SECOND, 59);
        calen.set(Calendar.MINUTE, 59);
        calen.set(Calendar.HOUR_OF_DAY, 23);
        return calen.getTime();

    }

    /**
     * 当前meet之前的最后一个occurrence当天的最后时刻
     *
     * @return null, 表示没有之前的occurrence
     */
    public static Date getLastOccurrenceDate(UserBinder meet) {
        // 0 from getPreviousOccurrenceTime becomes null. Any other time is moved to the last
        // millisecond of its day in the default time zone.
        long time = getPreviousOccurrenceTime(meet);
        Date date = null;
        if (time != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            date = calendar.getTime();
        }
        return date;
    }

    /**
     * 查找当前meet开始之前的最后一个occurrence，不需要关注当前时间和meet的周期
     */
    public static long getPreviousOccurrenceTime(UserBinder meet) {
        // The window runs from the series start on the copy up to 1 ms before the passed meet's
        // start, and the last occurrence in it is taken. When the passed meet is the first
        // occurrence, the window is empty and the result is 0.
        UserBinder recurrent = meet.createRecurrentCopy();
        Calendar calendarLater = Calendar.getInstance();
        calendarLater.setTimeInMillis(recurrent.getScheduledStartTime());
        long start = calendarLater.getTimeInMillis();

        calendarLater.setTimeInMillis(meet.getScheduledStartTime() - 1);
        long end = calendarLater.getTimeInMillis();

        RecurrenceCalculator calculator = new RecurrenceCalculator();
        long[] dates = calculator.calculateOccurrences(recurrent.getMeetTimezone(), recurrent.getRrule(), recurrent.getExdate(), recurrent.getScheduledStartTime(), start, end, true);
        if (dates != null && dates.length > 0) {
            return dates[dates.length - 1];
        }
        return 0;
    }

    // 按开始时间设置每周/每月重复的选中日期
    public static void updateSelectDays(TimeZone tz, long starTime, RepeatEntity rule) {
        // The calendar uses the given zone, so the weekday or day of month is the one seen in that
        // zone. Frequency type 2 stores the weekday name and type 3 stores the day number as text;
        // for example, the 15th becomes "15". Any other type leaves the rule untouched. For types
        // 2 and 3, the existing selection is replaced with a one-item list.
        Calendar c = new GregorianCalendar();
        c.setTimeZone(tz);
        c.setTimeInMillis(starTime);
        List<String> selectdays = new ArrayList<>();
        if (rule.getFreqType() == 2) {
            selectdays.add(AndroidUtils.getWeekdayName(c.get(Calendar.DAY_OF_WEEK)));
            rule.setSelectDays(selectdays);
        } else if (rule.getFreqType() == 3) {
            selectdays.add(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
            rule.setSelectDays(selectdays);
        }
    }

    /**
     * 起始时间是否是第一次occ，而不是任意一次occ
     * 通常会在当前meet已经是过了两三个月后了，当前荀查询scheduled time，可能返回的是未来的东西。
     */
    public static boolean isStartsOnFirstOccurrence(UserBinder meet) {
        // Uses the same window as getNextOccurrenceStartTime, including the eight-hour grace
        // period and the 31-day limit, and then compares the first occurrence found with the
        // passed meet's start. The comparison is by day only, not by exact time.
        UserBinder recurrent = meet.createRecurrentCopy();
        Calendar calendarLater = Calendar.getInstance();
        calendarLater.setTime(new Date());
        long calendarTimeInMillis = calendarLater.getTimeInMillis();
        long nowStartTime = calendarTimeInMillis;
        if (calendarTimeInMillis > recurrent.getScheduledStartTime() && calendarTimeInMillis < recurrent.getScheduledEndTime() + BinderUtil.EIGHT_HOURS_MILLIS) {
            nowStartTime = recurrent.getScheduledStartTime();
        }
        int forwardDay = 31;
        calendarLater.add(Calendar.DATE, forwardDay);
        long end = calendarLater.getTimeInMillis();

        RecurrenceCalculator calculator = new RecurrenceCalculator();
        long[] dates = calculator.calculateOccurrences(recurrent.getMeetTimezone(), recurrent.getRrule(), recurrent.getExdate(), recurrent.getScheduledStartTime(), nowStartTime, end, true);
        if (dates != null && dates.length > 0) {
            boolean ret = DateFormatter.isSameDay(dates[0], meet.getScheduledStartTime());
            return ret;
        }
        return false;
    }

    /** The meet of that board (the user's entry of it) is the last occurrence of its series. */
    public static boolean isLastOccurrence(app.model2.Board meetBoard) {
        // A null board gives a null meet, and so false. Otherwise the user's binder is looked up
        // by the board id and checked by isLastOccurrenceWithinEnd.
        UserBinder meet = meetBoard == null ? null
                : MepCoreManager.getInstance().getConversationManager().getBinderById(meetBoard.getBoardId());
        return isLastOccurrenceWithinEnd(meet);
    }

    /**
     * 判断最后一个occurrence的结束时间是否在当前 meet 的 end date 内。（end date是否是最后一个occ的结束时间）
     */
    public static boolean isLastOccurrenceWithinEnd(UserBinder meet) {
        if (meet == null) {
            return false;
        }
        // Non-recurring meets, and rules with no end date, are never treated as the last
        // occurrence.
        if (!meet.isRecurringMeet()) {
            return false;
        }
        UserBinder recurrent = meet.createRecurrentCopy();
        String rrule = recurrent.getRrule();
        RepeatEntity repeat = AppContext.getInstance().getAppState().getRepeatRuleConverter().toRepeatEntity(rrule);
        Date endDate = repeat.getEndDate();
        if (endDate == null) {
            return false;
        }

        // The window runs from the series start to the rule's end date. The Calendar round trips
        // leave both values unchanged. The last occurrence in the window is compared by day with
        // the passed meet's start.
        Calendar cStart = Calendar.getInstance();
        cStart.setTimeInMillis(recurrent.getScheduledStartTime());
        long start = cStart.getTimeInMillis();

        Calendar cEndDate = Calendar.getInstance();
        cEndDate.setTimeInMillis(endDate.getTime());
        long end = cEndDate.getTimeInMillis();

        RecurrenceCalculator calculator = new RecurrenceCalculator();
        long[] dates = calculator.calculateOccurrences(recurrent.getMeetTimezone(), rrule, recurrent.getExdate(), recurrent.getScheduledStartTime(), start, end, true);
        if (dates != null && dates.length > 0) {
            boolean ret = DateFormatter.isSameDay(dates[dates.length - 1], meet.getScheduledStartTime());
            return ret;
        }
        return false;
    }

    /**
     * 判断是否是我创建的、只有一个成员的meet
     *
     * @return true:是我创建的且只有一个成员，并且开启了相关设置；false：不是
     */
    public static boolean isOwnedSingleMeet(UserBinder meet) {
        // Needs all four: a non-null meet, ownership, exactly one member by getTotalMembers, and
        // the organization setting. Because of short-circuiting, the profile lookup happens only
        // when the first three hold.
        return meet != null
                && meet.isOwner()
                && (meet.getTotalMembers() == 1)
                && MyProfileInteractorImpl.getInstance().getOrganization().isOtherIntegrationAppsEnabled();
    }

    /**
     * The three edit checks share one rule. A delete-only group never allows editing, and an
     * edit-only group always does. Otherwise the object's edit flag counts only when delete is not
     * allowed. Example: delete allowed and edit allowed gives false. A null object also gives
     * false.
     */
    public static boolean canEditBinderMeet(BinderInfo binder) {
        if (MepCoreManager.getInstance().getGroupManager().getGroup().isMeetDeleteOnly()) {
            return false;
        }

        if (MepCoreManager.getInstance().getGroupManager().getGroup().isMeetEditOnly()) {
            return true;
        }

        if (binder != null && !binder.isDeleteAllowed()) {
            return binder.isEditAllowed();
        }

        return false;
    }

    /**
     * Same rule as canEditBinderMeet, but with the group passed in; organization must be non-null
     * because it is read first.
     */
    public static boolean canEditMeetWithPermission(Group2 organization, UserBinder meet) {
        if (organization.isMeetDeleteOnly()) {
            return false;
        }

        if (organization.isMeetEditOnly()) {
            return true;
        }

        if (meet != null && !meet.isDeleteAllowed()) {
            return meet.isEditAllowed();
        }

        return false;
    }

    public static boolean canEditMeet(UserBinder meet) {
        if (MepCoreManager.getInstance().getGroupManager().getGroup().isMeetDeleteOnly()) {
            return false;
        }

        if (MepCoreManager.getInstance().getGroupManager().getGroup().isMeetEditOnly()) {
            return true;
        }

        if (meet != null && !meet.isDeleteAllowed()) {
            return meet.isEditAllowed();
        }

        return false;
    }

    /**
     * The three delete checks share one rule. A delete-only group always allows deleting, and an
     * edit-only group never does. Otherwise the object's own delete flag decides, and a null
     * object gives false.
     */
    public static boolean canDeleteBinderMeet(BinderInfo binder) {
        if (MepCoreManager.getInstance().getGroupManager().getGroup().isMeetDeleteOnly()) {
            return true;
        }

        if (!MepCoreManager.getInstance().getGroupManager().getGroup().isMeetEditOnly() && binder != null) {
            return binder.isDeleteAllowed();
        }

        return false;
    }

    public static boolean canDeleteMeetWithPermission(Group2 organization, UserBinder meet) {
        if (organization.isMeetDeleteOnly()) {
            return true;
        }

        if (!organization.isMeetEditOnly() && meet != null) {
            return meet.isDeleteAllowed();
        }

        return false;
    }

    public static boolean canDeleteMeet(UserBinder meet) {
        if (MepCoreManager.getInstance().getGroupManager().getGroup().isMeetDeleteOnly()) {
            return true;
        }

        if (!MepCoreManager.getInstance().getGroupManager().getGroup().isMeetEditOnly() && meet != null) {
            return meet.isDeleteAllowed();
        }

        return false;
    }

    /**
     * Only recurring meets can match. It is true if the copy is the same object, or if both share
     * a non-empty board id and exactly the same start and end times. A null copy, or any
     * non-recurring meet, gives false.
     */
    public static boolean isSameMeetInstance(UserBinder meet) {
        if (meet == null) {
            return false;
        }

        if (meet.isRecurringMeet()) {
            UserBinder original = meet.createRecurrentCopy();
            if (original == null) {
                return false;
            }

            if (meet == original) {
                return true;
            }

            if (!StringUtils.isEmpty(meet.getBoardId())
                    && !StringUtils.isEmpty(original.getBoardId())
                    && meet.getBoardId().equals(original.getBoardId())
                    && meet.getScheduledStartTime() == original.getScheduledStartTime()
                    && meet.getScheduledEndTime() == original.getScheduledEndTime()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public static boolean confirmEarlyJoin(UserBinder occ, Context context, DialogInterface.OnClickListener listener) {
        long now = System.currentTimeMillis();
        // The threshold is 30 minutes, or 1,800,000 ms. A start 45 minutes away shows the dialog
        // and returns true, and the listener then does the join. A start 20 minutes away, or one
        // already past, returns false without a dialog.
        if ((occ.getScheduledStartTime() - now) > (30 * 60 * 1000L)) {
            AlertDialogBuilder builder = new AlertDialogBuilder(context);
            builder.setTitle(StringRes.early_join_title)
                    .setMessage(StringRes.early_join_message)
                    .setNegativeButton(StringRes.early_join_cancel, null)
                    .setPositiveButton(StringRes.early_join_confirm, listener);
            builder.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts occurrences from the series start through the rule's end date and returns true only
     * for exactly one. Zero, several, a non-recurring meet or a rule with no end date all give
     * false.
     */
    public static boolean hasSingleOccurrence(UserBinder meet) {
        if (meet == null) {
            return false;
        }
        if (!meet.isRecurringMeet()) {
            return false;
        }
        meet = meet.createRecurrentCopy();
        String rrule = meet.getRrule();
        RepeatEntity repeat = AppContext.getInstance().getAppState().getRepeatRuleConverter().toRepeatEntity(rrule);
        Date endDate = repeat.getEndDate();
        if (endDate == null) {
            return false;
        }
        Calendar cStart = Calendar.getInstance();
        cStart.setTimeInMillis(meet.getScheduledStartTime());
        long start = cStart.getTimeInMillis();
        Calendar cEndDate = Calendar.getInstance();
        cEndDate.setTimeInMillis(endDate.getTime());
        long end = cEndDate.getTimeInMillis();
        RecurrenceCalculator calculator = new RecurrenceCalculator();
        long[] dates = calculator.calculateOccurrences(meet.getMeetTimezone(), rrule, meet.getExdate(), meet.getScheduledStartTime(), start, end, true);
        return dates != null && dates.length == 1;
    }

    public static boolean containsUser(User user, UserBinder meet) {
        if (meet == null || user == null) {
            return false;
        }
        // Participants are matched by user id.
        for (BoardUser boardUser : meet.getParticipants()) {
            // An empty user id never matches, so such a user is never counted as a participant.
            String xid = user.getUserId();
            if (!TextUtils.isEmpty(xid) && xid.equals(boardUser.getUserId())) {
                return true;
            }
        }
        return false;
    }

    // 合并成员与参会者，参会者标记为已回复，按id/邮箱/电话去重
    public static List<MemberItem> mergeMembers(List<BoardUser> boardUsers, List<SessionRoster> rosters) {
        // Board users come first, each marked as not replied and indexed by id. Email and phone
        // are indexed only when non-empty. Roster entries that match nothing are appended after
        // them in input order.
        List<MemberItem> list = new ArrayList<>();
        Map<String, MemberItem> xidToUser = new HashMap<>();
        Map<String, MemberItem> emailToUser = new HashMap<>();
        Map<String, MemberItem> phoneToUser = new HashMap<>();
        for (BoardUser boardUser : boardUsers) {
            MemberItem<User> item = MemberItem.of(boardUser);
            item.setRsvp(Boolean.FALSE);
            list.add(item);
            xidToUser.put(boardUser.getUserId(), item);
            if (!TextUtils.isEmpty(boardUser.getEmail())) {
                emailToUser.put(boardUser.getEmail(), item);
            }
            if (!TextUtils.isEmpty(boardUser.getPhoneNumber())) {
                phoneToUser.put(boardUser.getPhoneNumber(), item);
            }
        }
        for (SessionRoster roster : rosters) {
            String xid = roster.getUserId();
            String email = roster.getEmail();
            String phoneNumber = roster.getPhoneNumber();
            MemberItem item = null;
            // Each roster entry is looked up by only its first non-empty key, in the order id,
            // email, phone. Example: a roster with an unknown id but a matching email is added as
            // a new item rather than merged.
            if (!TextUtils.isEmpty(xid)) {
                item = xidToUser.get(xid);
            } else if (!TextUtils.isEmpty(email)) {
                item = emailToUser.get(email);
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                item = phoneToUser.get(phoneNumber);
            }
            if (item != null) {
                item.setRsvp(Boolean.TRUE);
            } else {
                // New items are indexed too, so a later roster entry with the same key marks this
                // item instead of adding a second one.
                MemberItem<User> newItem = MemberItem.of(roster);
                newItem.setRsvp(Boolean.TRUE);
                list.add(newItem);
                if (!TextUtils.isEmpty(xid)) {
                    xidToUser.put(xid, newItem);
                }
                if (!TextUtils.isEmpty(email)) {
                    emailToUser.put(email, newItem);
                }
                if (!TextUtils.isEmpty(phoneNumber)) {
                    phoneToUser.put(phoneNumber, newItem);
                }
            }
        }
        return list;
    }

    public static SessionRoster findHost(List<SessionRoster> attendees) {
        // Returns the first attendee whose isMyRoster() is true, or null when there is none.
        for (SessionRoster attendee : attendees) {
            if (attendee.isMyRoster()) {
                return attendee;
            }
        }
        return null;
    }

    /** The meet can be dialled into: a meet of this service, not a vendor's external meet. */
    public static boolean hasCallIn(UserBinder binder) {
        // A null binder gives false.
        return binder != null && binder.isMeet() && !binder.isExternalMeet();
    }

    /** A meet of this length (end - start, ms) has no time: nothing to schedule. */
    public static boolean isEmpty(long duration) {
        // Zero or negative counts as empty. Example: an end 5 ms before the start gives -5 and
        // therefore true.
        return duration <= 0;
    }
}
