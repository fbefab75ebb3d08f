/*
 * Receives tapped push notifications and accept-to-join intents and routes each one to the right
 * screen, switching or restoring accounts first when needed. onCreate either launches the splash
 * screen and registers the intent with ActivityWatcher, to be replayed on a later onboarding, main
 * or dashboard activity, or calls handleIntent after a one-second delay. handleIntent separates
 * accept-to-join intents from remote notifications. Remote notifications are parsed into a
 * key-value map and dispatched by their loc keys to chat, meet, reminder, team or
 * notification-list handlers. Each handler follows one pattern: act directly for the current
 * logged-in user, recover a timed-out or logged-out session, or switch to the intent's account and
 * act in the switch callback. The helpers are static and take the Activity explicitly, so they
 * work with whichever activity ActivityWatcher supplies.
 */
package com.belrazo.mepwl.notification;

import analytics.Analytics;
import analytics.MiaIntentHandler;
import core.AppContext;
import call.CurrentCallHolder;
import app.interactor.Callback2;
import app.members.MeetDetailsFragment;
import app.account.AccountProvider;
import app.interactor.AccountLookup;
import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.interactor.UserTeamsInteractor;
import app.call4.CallLauncher;
import lifecycle.AccountNavigator;
import app.util2.ActivityAction;
import app.util2.ActivityWatcher;
import app.res.AppRegistry;
import app.res.MepClientInternal;
import app.res.MepError;
import app.model2.AccountEntity;
import app.model2.UserBinder;
import app.model2.UserTeam;
import app.notification.NotificationsListFragment;
import parcel.ParcelUtil;
import pending.LoginState;
import meet.PendingTask;
import permission.NotificationPermission;
import app.call2.RingCallManager;
import app.call.util.SessionUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class MEPNotificationActivity extends AppCompatActivity {
    private static final String TAG = "MEPNotificationActivity";

    /**
     * Compared in onCreate and handleIntent to separate accept-to-join requests from remote
     * notifications.
     */
    private static final String ACCEPT_TO_JOIN_MEET_INTENT_ACTION = "com.belrazo.action.ACCEPT_TO_JOIN_MEET";

    /**
     * Created with the activity instance, so it is bound to the looper of the thread that builds
     * it; only used for the one-second delayed handling in onCreate.
     */
    private Handler handler = new Handler();

    /**
     * Opens the chat named in the parsed payload once the intent's account is the active one.
     */
    private static void handleChatNotification(Map<String, String> mapResult, String userId, final Activity activity, final Intent notificationIntent) {
        Log.d(TAG, "handleChatNotification: result={}, userId={}, activity={}, notificationIntent={}",
                mapResult, userId, activity, notificationIntent);
        // feed_sequence is optional. A missing or non-numeric value leaves feedSeq at 0, so "abc"
        // gives 0 while "42" gives 42.
        long feedSeq = 0;
        String seqStr = mapResult.get("feed_sequence");
        if (!TextUtils.isEmpty(seqStr)) {
            try {
                feedSeq = Long.parseLong(seqStr);
            } catch (NumberFormatException e) {
                // fall back to 0
            }
        }

        // Copied to a final local so the anonymous switch callback below can capture it.
        final long feedSequence = feedSeq;
        boolean isFromCurrentUser = MepClientInternal.isCurrentUserIntent(notificationIntent);
        if (isFromCurrentUser) {
            if (AppRegistry.isLoggedIn()) { // current user is linked
                Log.d(TAG, "handleChatNotification: current user is linked");
                openChat(activity, mapResult, feedSequence);
            } else {
                if (MepClientInternal.isSessionTimeoutIntent(notificationIntent)) {
                    Log.d(TAG, "handleChatNotification: current user is session timeout");
                    showSessionExpiredDialog(activity, notificationIntent);
                } else if (LoginState.hasLoggedOutAccount(activity)) {
                    switchFromCurrentLoggedOutUser(activity, notificationIntent);
                } else {
                    // With no login, no timeout and no logged-out account, this branch only logs.
                    Log.d(TAG, "handleChatNotification: current user is unlinked");
                }
            }
        } else { // switch account from another
            // switchAccount's own success path finishes this activity and shows the main window
            // before this onSuccess runs openChat.
            switchAccount(activity, userId, notificationIntent, new ResultCallback() {
                @Override
                public void onSuccess(Object data) {
                    Log.d(TAG, "switchAccount: success");
                    openChat(activity, mapResult, feedSequence);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Every path through this handler ends by finishing the activity, and it never calls
     * switchAccount.
     */
    private static void handleMIA(String userId, final Activity activity, final Intent notificationIntent) {
        String meetId = notificationIntent.getStringExtra("session_key");
        Log.d(TAG, "handleMIA: userId={}, meetId={}, activity={}, notificationIntent={}", userId, meetId, activity, notificationIntent);

        // A notification for the meet already held in CurrentCallHolder is dropped. Objects.equals
        // also counts a null session_key against a null key as the same meet.
        UserBinder currentMeet = CurrentCallHolder.currentMeet;
        if (currentMeet != null &&
            Objects.equals(meetId, currentMeet.getMeetSessionKey())) {
            Log.d(TAG, "handleMIA: ignore as meet is handling...");
            finishNotificationActivity(activity);
            return;
        }

        // The flag is set before the intent is handed to openMia or the logged-out switch flow, so
        // both see it.
        notificationIntent.putExtra("fromNormalMIA", true);

        boolean isFromCurrentUser = MepClientInternal.isCurrentUserIntent(notificationIntent);
        if (isFromCurrentUser) {
            if (AppRegistry.isLoggedIn()) { // current user is linked
                Log.d(TAG, "handleMIA: current user is linked");
                MiaIntentHandler.openMia(notificationIntent);
            } else {
                // Here a timed-out session still goes straight to openMia rather than to
                // showSessionExpiredDialog.
                if (MepClientInternal.isSessionTimeoutIntent(notificationIntent)) {
                    Log.d(TAG, "handleMIA: current user is session timeout");
                    MiaIntentHandler.openMia(notificationIntent);
                } else if (LoginState.hasLoggedOutAccountNoActivity()){
                    switchFromCurrentLoggedOutUser(activity, notificationIntent);
                }
            }
        } else if (LoginState.hasLoggedOutAccountNoActivity()){ // switch account from another
            // Intents for another account reach openMia only when hasLoggedOutAccountNoActivity
            // returns true; otherwise nothing is opened before the finish below.
            Log.d(TAG, "handleMIA: switching account...");
            MiaIntentHandler.openMia(notificationIntent);
        }

        finishNotificationActivity(activity);
    }

    /**
     * Opens the meet a reminder points to; startTime lets findMeetByStartTime pick the matching
     * occurrence.
     */
    private static void handleMeetReminder(String userId, String meetId, final String startTime, final Activity activity, final Intent notificationIntent) {
        // Without a meet id nothing can be looked up, so the not-found dialog is shown and the
        // activity finished before any account check.
        if (TextUtils.isEmpty(meetId)) {
            NotificationPermission.showNotFoundDialog(activity);
            finishNotificationActivity(activity);
            return;
        }

        boolean isFromCurrentUser = MepClientInternal.isCurrentUserIntent(notificationIntent);
        if (isFromCurrentUser) {
            if (AppRegistry.isLoggedIn()) { // current user is linked
                Log.d(TAG, "handleMRMM: current user is linked");
                findMeetByStartTime(meetId, startTime, activity);
            } else {
                if (MepClientInternal.isSessionTimeoutIntent(notificationIntent)) {
                    Log.d(TAG, "handleMRMM: current user is session timeout");
                    showSessionExpiredDialog(activity, notificationIntent);
                } else if (LoginState.hasLoggedOutAccount(activity)) {
                    switchFromCurrentLoggedOutUser(activity, notificationIntent);
                } else {
                    Log.d(TAG, "handleMRMM: current user is unlinked");
                }
            }
        } else { // switch account from another
            switchAccount(activity, userId, notificationIntent, new ResultCallback() {
                @Override
                public void onSuccess(Object data) {
                    Log.d(TAG, "switchAccount: success");
                    findMeetByStartTime(meetId, startTime, activity);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Reached for the action keys accepted by isMeetActionLocKey. For the current logged-in user
     * it only shows the not-found dialog.
     */
    private static void handleNormalNotification(String userId, final Activity activity, final Intent notificationIntent) {
        Log.d(TAG, "handleNormalNotification: userId={}, activity={}, notificationIntent={}",
                userId, activity, notificationIntent);

        boolean isFromCurrentUser = MepClientInternal.isCurrentUserIntent(notificationIntent);
        if (isFromCurrentUser) {
            if (AppRegistry.isLoggedIn()) { // current user is linked
                Log.d(TAG, "handleNormalNotification: current user is linked");
                NotificationPermission.showNotFoundDialog(activity);
            } else {
                if (MepClientInternal.isSessionTimeoutIntent(notificationIntent)) {
                    Log.d(TAG, "handleNormalNotification: current user is session timeout");
                    showSessionExpiredDialog(activity, notificationIntent);
                } else if (LoginState.hasLoggedOutAccount(activity)) {
                    switchFromCurrentLoggedOutUser(activity, notificationIntent);
                }
            }
            finishNotificationActivity(activity);
        } else { // switch account from another
            // The empty callback is enough because switchAccount itself finishes the activity and
            // shows the main window on success.
            switchAccount(activity, userId, notificationIntent, new ResultCallback() {
                @Override
                public void onSuccess(Object data) {
                    // do nothing
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // do nothing
                }
            });
        }
    }

    /**
     * Opens either the profile of the team named by the intent's id extra, when isTeamLocKey is
     * true, or the notifications list. This happens in the current account, or after switching to
     * the intent's account; both branches run the same steps.
     */
    private static void handleNotificationForLocKey(String userId, final Activity activity, final Intent notificationIntent,
                                                    final boolean isTeamLocKey) {
        if (MepClientInternal.isCurrentUserIntent(notificationIntent)) {
            if (AppRegistry.isLoggedIn()) { // current user is linked
                Log.d(TAG, "handleNotificationForLocKey: current user is linked");
                if (isTeamLocKey) {
                    final String teamId = notificationIntent.getStringExtra("id");
                    // Loads every team and scans for a group id equal to the id extra. The first
                    // match opens its profile; with no match, or on a load error, the activity is
                    // simply finished.
                    new UserTeamsInteractor().loadAllMembers(new ResultCallback<Collection<UserTeam>>() {
                        @Override
                        public void onSuccess(Collection<UserTeam> allUserTeams) {
                            for (UserTeam userTeam : allUserTeams) {
                                if (userTeam.getGroupId().equals(teamId)) { //find out the team
                                    activity.startActivity(TeamProfileDetailsActivity.createUserIntent(activity, userTeam, true));
                                    finishNotificationActivity(activity);
                                    return;
                                }
                            }
                            finishNotificationActivity(activity);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            finishNotificationActivity(activity);
                        }
                    });
                } else {
                    // open the notification list
                    FragmentNavigator.navigateToFragmentWithTitle(activity, Navigator.getActivityClass(8),
                            NotificationsListFragment.class.getName(), null, NotificationsListFragment.class.getSimpleName());
                    finishNotificationActivity(activity);
                }
            } else {
                if (MepClientInternal.isSessionTimeoutIntent(notificationIntent)) {
                    Log.d(TAG, "handleNotificationForLocKey: current user is session timeout");
                    showSessionExpiredDialog(activity, notificationIntent);
                } else if (LoginState.hasLoggedOutAccount(activity)) {
                    switchFromCurrentLoggedOutUser(activity, notificationIntent);
                } else {
                    Log.d(TAG, "handleNotificationForLocKey: current user is unlinked");
                }
            }
        } else { // switch account from another
            switchAccount(activity, userId, notificationIntent, new ResultCallback() {
                @Override
                public void onSuccess(Object data) {
                    Log.d(TAG, "switchAccount: success");

                    // Same team-or-list logic as the current-user branch, now running under the
                    // switched account.
                    if (isTeamLocKey) {
                        final String teamId = notificationIntent.getStringExtra("id");
                        new UserTeamsInteractor().loadAllMembers(new ResultCallback<Collection<UserTeam>>() {
                            @Override
                            public void onSuccess(Collection<UserTeam> allUserTeams) {
                                for (UserTeam userTeam : allUserTeams) {
                                    if (userTeam.getGroupId().equals(teamId)) { //find out the team
                                        activity.startActivity(TeamProfileDetailsActivity.createUserIntent(activity, userTeam, true));
                                        finishNotificationActivity(activity);
                                        return;
                                    }
                                }
                                finishNotificationActivity(activity);
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                finishNotificationActivity(activity);
                            }
                        });
                    } else {
                        // open the notification list
                        FragmentNavigator.navigateToFragmentWithTitle(activity, Navigator.getActivityClass(8),
                                NotificationsListFragment.class.getName(), null, NotificationsListFragment.class.getSimpleName());
                        finishNotificationActivity(activity);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * True only for the five keys listed. Because each literal is the receiver of equals, a null
     * key returns false instead of throwing.
     */
    private static boolean isMeetActionLocKey(String actionLocKey) {
        if ("BHA".equals(actionLocKey)
                || "CHA".equals(actionLocKey)
                || "MVA".equals(actionLocKey)
                || "MUA".equals(actionLocKey)
                || "MCA".equals(actionLocKey)) {
            return true;
        }
        return false;
    }

    /**
     * Handles the intent immediately with this activity; the wait comes from the handler delay in
     * onCreate.
     */
    private void deferIntentUntilLoggedIn(Intent intent) {
        handleIntent(this, intent);
    }

    /**
     * Same as deferIntentUntilLoggedIn: immediate handling, with the delay applied by the caller's
     * postDelayed.
     */
    private void deferIntentUntilMainReady(Intent intent) {
        handleIntent(this, intent);
    }

    /**
     * Called at the end of almost every path. When a handler runs against an activity supplied by
     * ActivityWatcher, such as the main or onboarding screen, that activity keeps running.
     */
    static void finishNotificationActivity(Activity activity) {
        Log.d(TAG, "finishNotificationActivity: activity={}", activity);

        // only the notification activity itself is finished
        if (activity instanceof MEPNotificationActivity) {
            activity.finish();
        }
    }

    /**
     * Fetches the meet by id. Unless it has ended, it joins directly when canAcceptMeet allows, or
     * else starts ringing for it with emailId. A query error shows a toast through the application
     * context rather than the passed context.
     */
    static void acceptToJoin(final Context context, String meetId, final String emailId) {
        Log.i(TAG, "acceptToJoin: meetId={}", meetId);
        MeetManager meetManager = MeetManager.getInstance();
        meetManager.queryMeet(meetId, true, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binderInfo) {
                Log.d(TAG, "retrieveMeetBinder(), onCompleted");
                // An ended meet is dropped without any message.
                if (binderInfo.isMeetEnded()) {
                    return; // already ended
                }
                if (MepClientInternal.canAcceptMeet(binderInfo)) {
                    new CallLauncher(context, binderInfo).startOrJoinCall();
                } else {
                    RingCallManager.getInstance().startRingForMeet(binderInfo, emailId, true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "retrieveMeetBinder(), errorCode={}, message={}", errorCode, errorMsg);
                FragmentNavigator.showErrorToast(AppContext.getContext(), R.string.failed_to_launch_meet);
            }
        });
    }

    /**
     * First handler given to showAccountLoggedOutDialog. It wraps the original intent in a
     * PendingTask and queues a LaunchAfterSwitchAction, so login for that account opens on a later
     * activity with the task attached.
     */
    private static void retryWithIntent(final Intent intent, final AccountEntity domainAcct, DialogInterface dialog, int which) {
        final PendingTask pendingTask = new PendingTask(intent);
        ActivityWatcher.getInstance().register(new LaunchAfterSwitchAction(domainAcct, pendingTask));
    }

    /**
     * Removes the logged-out account, then navigates using the organization display name still
     * held on the removed entity.
     */
    private static void removeAccountAndNavigate(AccountEntity domainAcct, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().removeAccount(domainAcct, null);
        AccountNavigator.navigate(activity, domainAcct.getOrgDisplayName(), null, null);
    }

    /**
     * Removes the account, then immediately opens login for the same entity.
     */
    private static void removeAccountAndSwitch(AccountEntity domainAcct, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().removeAccount(domainAcct, null);
        AccountManager.getInstance().openLoginForAccount(activity, domainAcct);
    }

    /**
     * Cancelling the dialog only finishes this notification activity; the intent is not retried.
     */
    private static void finishOnCancel(Activity activity, DialogInterface dialog) {
        finishNotificationActivity(activity);
    }

    /**
     * Binds the logged-out dialog's four outcomes to the helpers above. Each lambda captures the
     * activity, account and intent, so the helpers share no state.
     */
    private static void promptAccountLoggedOut(final Activity activity, final AccountEntity domainAcct, final Intent intent) {
        AccountManager.getInstance().showAccountLoggedOutDialog(activity, domainAcct,
                (dialog, which) -> retryWithIntent(intent, domainAcct, dialog, which),
                (dialog, which) -> removeAccountAndNavigate(domainAcct, activity, dialog, which),
                (dialog, which) -> removeAccountAndSwitch(domainAcct, activity, dialog, which),
                (dialog) -> finishOnCancel(activity, dialog));
    }

    /**
     * Builds the chat arguments from the payload and asks MepClientInternal to open the chat at
     * feedSequence. The activity is finished on success and on every error.
     */
    private static void openChat(Activity activity, Map<String, String> mapResult, long feedSequence) {
        Log.d(TAG, "openChat: activity={}", activity);
        String chatId = mapResult.get("chat_id");
        String todoSequence = mapResult.get("todo_sequence");
        String transactionSequence = mapResult.get("transaction_sequence");
        String signatureSequence = mapResult.get("signature_sequence");
        String objectType = "";
        long sequence = 0;
        if (!TextUtils.isEmpty(todoSequence)) {
            objectType = "todo";
            sequence = Long.parseLong(todoSequence);
        } else if (!TextUtils.isEmpty(transactionSequence)) {
            objectType = "transaction";
            sequence = Long.parseLong(transactionSequence);
        } else if (!TextUtils.isEmpty(signatureSequence)) {
            objectType = "signature";
            sequence = Long.parseLong(signatureSequence);
        }
        Bundle args = new Bundle();
        args.putString("objectType", objectType);
        args.putLong("objectSequence", sequence);
        MepClientInternal.openChat(chatId, feedSequence, args, new Callback2<Void>() {
            @Override
            public void onSuccess(Void result) {
                finishNotificationActivity(activity);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Object-not-found is logged at warning level but otherwise ends like any other
                // error.
                if (errorCode == MepError.MEPObjectNotFoundError.getErrorCode()) {
                    Log.w(TAG, "openChat: show main window");
                }
                finishNotificationActivity(activity);
            }
        });
    }

    /**
     * Resolves a reminder to a concrete meeting occurrence by time. A missing, unparsable or zero
     * start time each fall back to joinMeetById.
     */
    private static void findMeetByStartTime(String meetId, String startTimeStr, final Activity activity) {
        if (TextUtils.isEmpty(startTimeStr)) {
            joinMeetById(meetId, activity);
            return;
        }

        final long startTime;
        try {
            startTime = Long.parseLong(startTimeStr);
        } catch (Exception e) {
            joinMeetById(meetId, activity);
            return;
        }

        if (startTime == 0) {
            joinMeetById(meetId, activity);
            return;
        }

        // The window spans one day either side of startTime. For example, startTime 1000000000
        // queries from 913600000 to 1086400000 ms.
        UserMeetsInteractor meetsInteractor = new UserMeetsInteractor();
        //check the meets within one day around the start time to find the meet
        meetsInteractor.fetchUpcomingMeetings(startTime - DateUtils.DAY_IN_MILLIS, startTime + DateUtils.DAY_IN_MILLIS, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> userBinders) {
                // Among results with the meet's session key and a positive scheduled start, keeps
                // the one nearest startTime. Starts at startTime-3600000 and startTime+600000 give
                // offsets 3600000 and 600000, so the second wins. Because the comparison is
                // strict, a tie keeps the first one seen.
                UserBinder nearest = null;
                long min = Long.MAX_VALUE;
                for (UserBinder userBinder : userBinders) { //if found, open it
                    if (!meetId.equals(userBinder.getMeetSessionKey())) {
                        continue;
                    }
                    long scheduledStart = userBinder.getScheduledStartTime();
                    if (scheduledStart > 0) {
                        long offset = Math.abs(scheduledStart - startTime);
                        if (offset < min) {
                            min = offset;
                            nearest = userBinder;
                        }
                    }
                }

                // If no occurrence qualifies, the id lookup is used, and it finishes the activity
                // on its own.
                if (nearest == null) {
                    joinMeetById(meetId, activity);
                } else {
                    openCalendarMeet(nearest, activity);
                    finishNotificationActivity(activity);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                //look the meet up by its id
                joinMeetById(meetId, activity);
            }
        });
    }

    /**
     * Copies the binder into a UserBinderVO and opens MeetDetailsFragment with it wrapped as a
     * parcelable, plus the arg_handler flag. It does not finish the activity; callers do that.
     */
    private static void openCalendarMeet(UserBinder userBinder, Activity activity) {
        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(userBinder);
        args.putBoolean("arg_handler", true);
        args.putParcelable("arg_meet_from_calendar", ParcelUtil.wrap(userBinderVO));
        FragmentNavigator.navigateToFragment(activity, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), args);
    }

    /**
     * Looks the meet up by id behind a progress indicator. Every outcome hides the progress and
     * finishes the activity, and a null result or a failed query shows the not-found dialog.
     */
    private static void joinMeetById(String meetId, final Activity activity) {
        ProgressHelper.showProgress(activity);
        final MeetManager meetManager = MeetManager.getInstance();
        meetManager.queryMeet(meetId, true, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                if (userBinder != null) {
                    openCalendarMeet(userBinder, activity);
                } else {
                    NotificationPermission.showNotFoundDialog(activity);
                }

                ProgressHelper.hideProgress();
                finishNotificationActivity(activity);
            }

            @Override
            public void onError(int errorCode, String message) {
                ProgressHelper.hideProgress();
                NotificationPermission.showNotFoundDialog(activity);
                finishNotificationActivity(activity);
            }
        });
    }

    /**
     * Entry point for push-notification intents. The intent is parsed asynchronously into a map,
     * then the keys are tested in a fixed order, so the first match wins.
     */
    private static void handleRemoteNotification(final Activity activity, final Intent notificationIntent) {
        Log.d(TAG, "handleRemoteNotification: ");
        final String userId = notificationIntent.getStringExtra("user_id");
        AppRegistry.parseRemoteNotification(notificationIntent, new Callback2<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> mapResult) {
                Log.i(TAG, "parseRemoteNotification: result={}", mapResult);
                if (mapResult != null) {
                    boolean isChatNotification = mapResult.containsKey("chat_id");

                    // for encrypted loc_key:
                    boolean isEncrypted = "true".equalsIgnoreCase(notificationIntent.getStringExtra("is_privacy"));
                    // Privacy-marked notifications carry their real keys under the original_
                    // names. is_privacy is compared case-insensitively, so "TRUE" counts, and a
                    // missing extra counts as false.
                    String actionLocKey = notificationIntent.getStringExtra(isEncrypted ? "original_action_loc_key" : "action_loc_key");
                    String locKey  = notificationIntent.getStringExtra(isEncrypted ? "original_loc_key" : "loc_key");

                    // loc_key matches are tested before action keys, and chat_id is tested last. A
                    // chat payload whose action key is MIA therefore goes to handleMIA, not
                    // handleChatNotification.
                    if ("GIM".equals(locKey)
                        || "GAMM".equals(locKey)
                        || "UCASM".equals(locKey)
                        || "UCAIM".equals(locKey)
                        || "GMGM".equals(locKey)) {
                        // Only GMGM opens a team profile; the other four keys open the
                        // notifications list.
                        boolean isTeamLocKey = "GMGM".equals(locKey);
                        handleNotificationForLocKey(userId, activity, notificationIntent, isTeamLocKey);
                    } else if ("MIA".equals(actionLocKey)) {
                        handleMIA(userId, activity, notificationIntent);
                    } else if ("MRMA".equals(actionLocKey)
                            || "MBA".equals(actionLocKey)) {
                        // Both the meet id and the scheduled start come from the parsed map, not
                        // from the intent extras.
                        String startTime = mapResult.get("scheduled_start_time");
                        handleMeetReminder(userId, mapResult.get("meet_id"), startTime, activity, notificationIntent);
                    } else if (isMeetActionLocKey(actionLocKey)) {
                        handleNormalNotification(userId, activity, notificationIntent);
                    } else if (isChatNotification) {
                        handleChatNotification(mapResult, userId, activity, notificationIntent);
                    } else {
                        // An unrecognized notification only closes this activity.
                        finishNotificationActivity(activity);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "parseRemoteNotification: errorCode={}, errorMsg={}", errorCode, errorMsg);
                finishNotificationActivity(activity);
            }
        });
    }

    /**
     * Reads the meetId and userId extras and records the meet key for analytics. It then finds the
     * account for userId and lets checkSwitchConditions drive AcceptToJoinAccountCallback, which
     * performs the join or the account switch.
     */
    private static void handleAcceptToJoin(Activity activity, Intent intent) {
        if (intent == null) {
            Log.w(TAG, "handleAcceptToJoin: empty intent!");
            return;
        }

        final String meetId = intent.getStringExtra("meetId");
        final String userId = intent.getStringExtra("userId");
        Analytics.getInstance().setMeetKey(meetId);
        Log.d(TAG, "handleAcceptToJoin: meetId={}, userId={}, notificationIntent={}", meetId, userId, intent.getExtras());

        AccountEntity targetAccount = new AccountLookup().findAccountByUserId(userId);
        MepClientInternal.checkSwitchConditions(activity, targetAccount, new AcceptToJoinAccountCallback(intent, activity, meetId, userId));
    }

    /**
     * Shows nothing itself: it hands the intent to SessionUtils.forceCheckSessionTimeout and then
     * finishes the activity.
     */
    static void showSessionExpiredDialog(final Activity activity, Intent notificationIntent) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}", activity);
        // Call the method to process session timeout.
        SessionUtils.forceCheckSessionTimeout(notificationIntent);

        finishNotificationActivity(activity);
    }

    /**
     * Switches to the account for userId, then calls callback.onSuccess. The callback's onError is
     * never called from here; failures are handled inside this method.
     */
    static void switchAccount(final Activity activity, String userId, final Intent intent, final ResultCallback callback) {
        Log.d(TAG, "switchAccount: ");
        AccountEntity targetDomainUser = new AccountLookup().findAccount(userId);
        // An unknown userId finishes the activity without switching and without calling the
        // callback.
        if (targetDomainUser != null) {
            final Snackbar progressSnackbar = MepClientInternal.getSnackbar(activity);
            // Handles both outcomes of switchToAccount and dismisses the progress snackbar in
            // each.
            final ResultCallback<Void> switchCallback = new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "switchAccount: success");
                    if (progressSnackbar != null && progressSnackbar.isShown()) {
                        progressSnackbar.dismiss();
                    }

                    // The activity is finished and the main window refreshed before
                    // callback.onSuccess runs its follow-up step.
                    finishNotificationActivity(activity);
                    // The flag passed to showMainWindowWithRefresh is false from Android P (API
                    // 28) on and true below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        MepClientInternal.showMainWindowWithRefresh(activity, false);
                    } else {
                        MepClientInternal.showMainWindowWithRefresh(activity, true);
                    }

                    if (null != callback) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (progressSnackbar != null && progressSnackbar.isShown()) {
                        progressSnackbar.dismiss();
                    }

                    Log.e(TAG, "switchAccount: errorCode={}, message={}", errorCode, errorMessage);
                    if (errorCode == 408) { // session timed out
                        showSessionExpiredDialog(activity, intent);
                        finishNotificationActivity(activity);
                    } else if (errorCode == 2085) { // account has been logged out
                        // This case does not finish here. The logged-out dialog's handlers decide,
                        // and only its cancel handler finishes the activity.
                        promptAccountLoggedOut(activity, targetDomainUser, intent);
                    } else {
                        finishNotificationActivity(activity);
                    }
                }
            };

            // The progress snackbar appears only after the conditions pass. The account actually
            // switched to is the one handed to onSwitchAccount, not targetDomainUser.
            MepClientInternal.checkSwitchConditions(activity, targetDomainUser, new MepClientInternal.AccountSwitchListener() {
                @Override
                public void onSwitchAccount(AccountEntity protectedAccount) {
                    progressSnackbar.show();
                    AccountManager.getInstance().switchToAccount(protectedAccount, false, switchCallback);
                }

                @Override
                public void onCancel() {
                    finishNotificationActivity(activity);
                }
            });
        } else {
            finishNotificationActivity(activity);
        }
    }

    /**
     * Reached when the intent is for the current user and a logged-out account exists. It moves to
     * the next account and then prompts about the logged-out one.
     */
    static void switchFromCurrentLoggedOutUser(final Activity activity, final Intent intent) {
        final String baseDomain = AccountProvider.getInstance().getBaseDomain();
        Log.d(TAG, "switchFromCurrentLoggedOutUser: baseDomain={}", baseDomain);

        final AccountEntity currentAcct = AccountManager.getInstance().getAccountByDomain(baseDomain);
        Log.d(TAG, "switchFromCurrentLoggedOutUser: currentAcct={}", currentAcct);
        // With no base domain, or no stored account for it, the method returns without finishing
        // the activity or showing anything.
        if (TextUtils.isEmpty(baseDomain) || currentAcct == null) {
            Log.w(TAG, "switchFromCurrentLoggedOutUser: cannot switch!");
            return;
        }

        Log.d(TAG, "switchFromCurrentLoggedOutUser: last account is logged out, switching to the next...");
        final Snackbar progressSnackbar = MepClientInternal.getSnackbar(activity);
        progressSnackbar.show();
        // onSwitched defers the logged-out prompt to a later activity, onLoggedOut prompts at once
        // on this activity, and onError only hides the progress.
        AccountManager.getInstance().switchToNextAccount(currentAcct, new AccountManager.AccountSwitchResultListener() {
            @Override
            public void onSwitchStart(AccountEntity account) {

            }

            @Override
            public void onSwitched(AccountEntity previousAccount, AccountEntity switchToAccount) {
                Log.d(TAG, "onSwitched: ");
                if (progressSnackbar != null && progressSnackbar.isShown()) {
                    progressSnackbar.dismiss();
                }
                // prompt on the next activity that shows up
                ActivityWatcher.getInstance().register(new ActivityAction() {
                    @Override
                    public boolean matches(Activity target) {
                        // Matches any activity, so the prompt runs on the first activity
                        // ActivityWatcher reports after registration.
                        return true;
                    }

                    @Override
                    public void run(Activity target) {
                        // previousAccount is the account the prompt is about, and the original
                        // intent is passed along for a possible retry.
                        promptAccountLoggedOut(target, previousAccount, intent);
                    }
                });
                // The action is registered first, so the main window requested here is among the
                // activities it can match.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    MepClientInternal.showMainWindowWithRefresh(activity, false);
                } else {
                    MepClientInternal.showMainWindowWithRefresh(activity, true);
                }
            }

            @Override
            public void onLoggedOut(AccountEntity loggedOutAccount) {
                Log.d(TAG, "onLoggedOut: ");
                if (progressSnackbar != null && progressSnackbar.isShown()) {
                    progressSnackbar.dismiss();
                }
                promptAccountLoggedOut(activity, loggedOutAccount, intent);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (progressSnackbar != null && progressSnackbar.isShown()) {
                    progressSnackbar.dismiss();
                }
            }
        });
    }

    /**
     * The accept-to-join action goes to handleAcceptToJoin. Any other action, including a null
     * one, is treated as a remote notification, and a null intent is ignored.
     */
    private static void handleIntent(Activity activity, Intent intent) {
        Log.d(TAG, "handleIntent: activity={}, intent={}", activity, intent);
        if (intent != null) {
            final String action = intent.getAction();
            Log.d(TAG, "handleIntent: action={}", action);

            if (ACCEPT_TO_JOIN_MEET_INTENT_ACTION.equals(action)) {
                handleAcceptToJoin(activity, intent);
            } else {
                handleRemoteNotification(activity, intent);
            }
        }
    }

    /**
     * Chooses when and where the intent is processed, based on login state and on whether the main
     * view exists. It then either replays the intent on a later activity or handles it here after
     * a delay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_empty);

        final Intent intent = getIntent();
        Log.d(TAG, "onCreate: intent={}", intent);

        // The meet key is recorded before any deferral, so analytics has it even while the intent
        // waits.
        final String action = intent.getAction();
        if (ACCEPT_TO_JOIN_MEET_INTENT_ACTION.equals(action)) {
            final String meetId = intent.getStringExtra("meetId");
            Analytics.getInstance().setMeetKey(meetId);
        }

        boolean mepClientRunning = AppRegistry.isLoggedIn();
        if (!mepClientRunning) { // mepClient not running
            Log.d(TAG, "onCreate: not logged in");
            // When a login redirect is needed, the intent waits for an OnBoardingActivity reached
            // through the splash screen and is handled against it.
            final boolean loginRedirectNeeded = NotificationPermission.isLoginRedirectNeeded(this);
            if (loginRedirectNeeded) {
                ActivityWatcher.getInstance().register(new ActivityAction() {
                    @Override
                    public boolean matches(Activity activity) {
                        Log.d(TAG, "match: activity={}", activity);
                        return activity instanceof OnBoardingActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        handleIntent(activity, intent);
                    }
                });
                final Intent splashIntent = SplashActivity.createIntent(this);
                startActivity(splashIntent);
            } else {
                // Otherwise handleIntent runs one second later with this activity as the target.
                handler.postDelayed(() -> deferIntentUntilLoggedIn(intent), 1000);
            }

            // In both not-logged-in branches this activity finishes at once; the intent lives on
            // in the registered action or the posted lambda.
            finish();
            return;
        }

        boolean absent = NotificationPermission.isMainViewAbsent(this);
        Log.d(TAG, "onCreate: mainViewAbsent={}", absent);
        // Logged in but with no main view: handling waits for a MainActivity or DashboardActivity
        // opened after the splash screen.
        if (absent) {
            ActivityWatcher.getInstance().register(new ActivityAction() {
                @Override
                public boolean matches(Activity activity) {
                    Log.d(TAG, "match: activity={}", activity);
                    return activity instanceof MainActivity || activity instanceof DashboardActivity;
                }

                @Override
                public void run(Activity activity) {
                    Log.d(TAG, "run: activity={}", activity);
                    handleIntent(activity, intent);
                }
            });
            final Intent splashIntent = SplashActivity.createIntent(this);
            startActivity(splashIntent);
            finish();
        } else {
            // Main view present: the activity stays open and handles the intent after one second,
            // and the handlers finish it when they are done.
            handler.postDelayed(() -> deferIntentUntilMainReady(intent), 1000);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }
}
