/*
 * Routes a user who opened a meeting link to the right screen: the call itself, a waiting room, a
 * pre-join page, meeting info or an alert. The public entry points take a pending task, a bundle
 * or a binder. handleJoinMeetingViaBinder can re-query the meeting through queryMeetBinder, then
 * handleMeetingBinder picks a path from the binder's roster and flags, and fetchWaitingRoomStatus
 * settles the waiting-room case. A shared ProgressHelper dialog is shown before each network step
 * and hidden before a screen or dialog opens, so any new path needs to hide it before leaving.
 */
package app.meetinglink;

import parcel.ParcelUtil;

import app.callbacks.WaitingRoomAudience;
import app.callbacks.WaitingStatus;
import app.core.ErrorMapper;
import app.core.InteractorFactory;
import app.call4.CallLauncher;
import app.interactor.BinderRepository;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.SessionRoster;
import app.model2.UserBinder;
import app.res.AppRegistry;
import app.res.MepClientInternal;
import app.util2.BinderUtil;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.mepwl.meet.MeetInfoActivity;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

import app.call.util.MeetUtil;

import meet.MeetLinkBuilder;
import meet.PendingTask;
import join.JoinMeetInfo;

import java.util.List;

public class MeetingLinkUtils {

    /**
     * Package-visible wrapper that the anonymous callbacks below use to hide the shared progress
     * dialog.
     */
    static void hideMeetingProgress(Context context) {
        hideProgressDialog(context);
    }

    /**
     * Chooses how to enter the meeting from one binder snapshot. The branches are checked in a
     * fixed order, so a participant never reaches the canDeleteMeet or canEditMeet checks. For
     * example, a user who is a participant and for whom canEditMeet is true still takes the
     * invited path. Every branch hides the progress dialog before it opens anything.
     */
    private static void handleMeetingBinder(Context context, String domain, Uri uri, UserBinder meetingBinder) {
        SessionRoster sessionMeetHost = MeetUtil.findHost(meetingBinder.getInnerBoard().getRosters());
        // A null host roster counts as not host.
        boolean isHost = sessionMeetHost != null ? sessionMeetHost.isHost() : false;
        boolean isBinderOwner = meetingBinder.isOwner();
        boolean invited = MeetUtil.isCurrentUserParticipant(meetingBinder);
        boolean privateMeeting = MeetUtil.canDeleteMeet(meetingBinder);
        boolean passwordMeeting = MeetUtil.canEditMeet(meetingBinder);
        boolean isWaitingRoomEnabled = meetingBinder.isWaitingRoomEnabled();
        int waitingRoomAudience = meetingBinder.getWaitingRoomAudience();
        Log.d("MeetingLinkUtils", "doHandleMeetingBinder(), isHost={}, isBinderOwner={}, invited={}, privateMeeting={}, isWaitingRoomEnabled={}, waitingRoomAudience={}, passwordMeeting={}", isHost, isBinderOwner, invited, privateMeeting, isWaitingRoomEnabled, waitingRoomAudience, passwordMeeting);
        if (invited) {
            hideMeetingProgress(context);
            // Invited users only pass the waiting room when it applies to all attendees and they neither host nor own the binder
            if (!isWaitingRoomEnabled || waitingRoomAudience != WaitingRoomAudience.WAITING_ROOM_AUDIENCE_ALL.getValue() || isHost || isBinderOwner) {
                new CallLauncher(context, meetingBinder).startOrJoinCall();
                return;
            }
            // Reached only when the waiting room is enabled for all attendees and the user neither
            // hosts nor owns the binder. shouldShowMeet, given whether the meeting is unscheduled,
            // decides between the waiting-room check and the info screen.
            boolean canJoinMeeting = BinderUtil.shouldShowMeet(meetingBinder, BinderUtil.isUnscheduled(meetingBinder), true);
            Log.d("MeetingLinkUtils", "canJoinMeeting={}", canJoinMeeting);
            if (canJoinMeeting) {
                fetchWaitingRoomStatus(context, meetingBinder);
            } else {
                // Re-reads the meeting by session key so that MeetInfoActivity gets the queried
                // binder rather than the one passed in. On failure nothing opens, and the progress
                // dialog is already hidden.
                MepClientInternal.queryMeetingSession(meetingBinder.getMeetSessionKey(), null, false, new ResultCallback<UserBinder>() {
                    @Override 
                    public void onCompleted(UserBinder data) {
                        MeetInfoActivity.start(context, data, null, domain);
                    }

                    @Override 
                    public void onError(int errorCode, String errorMessage) {
                        Log.w("MeetingLinkUtils", "re-read meeting onError, errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }
        } else if (privateMeeting) {
            hideMeetingProgress(context);
            // Reached when canDeleteMeet is true for a non-participant; the user only sees the
            // non-cancelable info dialog.
            showInfoDialog(context);
        } else if (passwordMeeting) {
            hideMeetingProgress(context);
            // Reached when canEditMeet is true. The pre-join screen opens with its first flag
            // true, while the signed-out path in handleJoinMeetingViaBinder passes false.
            PreJoinMeetingActivity.start(context, domain, uri, meetingBinder, true, false);
        } else if (isWaitingRoomEnabled) {
            hideMeetingProgress(context);
            // Hosts and binder owners skip the waiting room; other non-participants go through the
            // status check.
            if (isHost || isBinderOwner) {
                new CallLauncher(context, meetingBinder).startOrJoinCall();
            } else {
                fetchWaitingRoomStatus(context, meetingBinder);
            }
        } else {
            hideMeetingProgress(context);
            new CallLauncher(context, meetingBinder).startOrJoinCall();
        }
    }

    /**
     * Looks up the current user's roster entry on the meeting board and routes by its waiting
     * status. The interactor is created per call and released inside the callbacks after the
     * result is handled, so it must not be released earlier. The JoinMeetInfo carries the session
     * key and the profile name for WaitingRoomActivity.
     */
    private static void fetchWaitingRoomStatus(final Context context, final UserBinder binder) {
        final String firstName = MyProfileInteractorImpl.getInstance().getCurrentUser().getFirstName();
        final String lastName = MyProfileInteractorImpl.getInstance().getCurrentUser().getLastName();
        final JoinMeetInfo info = new JoinMeetInfo(binder.getMeetSessionKey());
        info.setFirstName(firstName);
        info.setLastName(lastName);
        final BinderRepository binderInteractor = InteractorFactory.getInstance().createBinderInteractor();
        // Shown again because handleMeetingBinder hides the dialog before calling here.
        showProgressDialog(context);
        binderInteractor.fetchSharedItemsByBinder(binder.getInnerBoard().getBoardId(), new ResultCallback<List<SessionRoster>>() {
            @Override 
            public void onCompleted(List<SessionRoster> data) {
                // The roster that MeetUtil.findHost returns from the fetched list is treated as
                // this user's own entry; null means no entry was found.
                SessionRoster myRoster = MeetUtil.findHost(data);
                Log.d("MeetingLinkUtils", "myRoster={}, waitingStatus={}", myRoster, myRoster != null ? myRoster.getWaitingStatus() : null);
                if (myRoster == null) {
                    // Not in the waiting room yet, so register the current user first
                    binderInteractor.addBinderMember(binder.getInnerBoard().getBoardId(), firstName, lastName, new ResultCallback<Void>() {
                        @Override 
                        public void onCompleted(Void result) {
                            Log.d("MeetingLinkUtils", "createWaitingRoomUser() onCompleted");
                            MeetingLinkUtils.hideMeetingProgress(context);
                            WaitingRoomActivity.start(context, info, binder);
                            binderInteractor.release();
                        }

                        @Override 
                        public void onError(int errorCode, String errorMessage) {
                            Log.w("MeetingLinkUtils", "createWaitingRoomUser() onError, errorCode={}, message={}", errorCode, errorMessage);
                            MeetingLinkUtils.hideMeetingProgress(context);
                            binderInteractor.release();
                        }
                    });
                } else if (myRoster.getWaitingStatus() == WaitingStatus.pending) {
                    // A pending user goes back to the waiting-room screen without being added
                    // again.
                    MeetingLinkUtils.hideMeetingProgress(context);
                    WaitingRoomActivity.start(context, info, binder);
                    binderInteractor.release();
                } else if (myRoster.getWaitingStatus() == WaitingStatus.blocked) {
                    MeetingLinkUtils.hideMeetingProgress(context);
                    // A blocked user gets the confirm dialog with no listener, and no call starts.
                    MeetUtil.showConfirmDialog(context, null);
                    binderInteractor.release();
                } else if (myRoster.getWaitingStatus() == WaitingStatus.approved) {
                    MeetingLinkUtils.hideMeetingProgress(context);
                    // An approved user joins the call directly.
                    new CallLauncher(context, binder).startOrJoinCall();
                    binderInteractor.release();
                }
            }

            @Override 
            public void onError(int errorCode, String errorMessage) {
                Log.w("MeetingLinkUtils", "fetchWaitingRoomUsers() onError, errorCode={}, message={}", errorCode, errorMessage);
                // A failed lookup is handled like a missing roster entry: the user is added as a
                // member and sent to the waiting room. If adding fails too, only the progress
                // dialog is hidden.
                binderInteractor.addBinderMember(binder.getInnerBoard().getBoardId(), firstName, lastName, new ResultCallback<Void>() {
                    @Override 
                    public void onCompleted(Void data) {
                        Log.d("MeetingLinkUtils", "createWaitingRoomUser() onCompleted");
                        MeetingLinkUtils.hideMeetingProgress(context);
                        WaitingRoomActivity.start(context, info, binder);
                        binderInteractor.release();
                    }

                    @Override 
                    public void onError(int errorCode, String errorMessage) {
                        Log.w("MeetingLinkUtils", "createWaitingRoomUser() onError, errorCode={}, message={}", errorCode, errorMessage);
                        MeetingLinkUtils.hideMeetingProgress(context);
                        binderInteractor.release();
                    }
                });
            }
        });
    }

    /**
     * Resolves a meeting link from fragment or activity arguments. An explicit arg_uri wins.
     * Otherwise a meet URL is built from the binder wrapped under "meet", using its session key,
     * the "domain" string and the default path. With neither present the result is null, as it is
     * for a null bundle.
     */
    public static Uri getMeetingUri(Bundle bundle) {
        UserBinder binder;
        if (bundle == null) {
            return null;
        }
        Uri uri = (Uri) bundle.getParcelable("arg_uri");
        if (uri != null) {
            return uri;
        }
        // The parcel is unwrapped, cast to UserBinderVO and then converted to a UserBinder.
        UserBinderVO binderVO = (UserBinderVO) ParcelUtil.unwrap(bundle.getParcelable("meet"));
        if (binderVO != null) {
            binder = binderVO.toUserBinder();
        } else {
            binder = null;
        }
        if (binder != null) {
            return Uri.parse(MeetLinkBuilder.buildMeetUrl(bundle.getString("domain"), binder.getMeetSessionKey(), MeetLinkBuilder.getDefaultPath()));
        }
        // uri is null at this point, so this returns null.
        return uri;
    }

    /**
     * Uses the same precedence as getMeetingUri but reads from a pending task. It returns the
     * task's original URI first, otherwise a URL rebuilt from its meeting binder and domain,
     * otherwise null.
     */
    public static Uri getMeetingUriFromTask(PendingTask pendingTask) {
        if (pendingTask == null) {
            return null;
        }
        Uri oriUri = pendingTask.getOriginalUri();
        if (oriUri != null) {
            return oriUri;
        }
        UserBinder meetBinder = pendingTask.getMeetBinder();
        if (meetBinder != null) {
            return Uri.parse(MeetLinkBuilder.buildMeetUrl(pendingTask.getDomain(), meetBinder.getMeetSessionKey(), MeetLinkBuilder.getDefaultPath()));
        }
        return oriUri;
    }

    /**
     * Entry point for joining with a known binder. A null binder does nothing, and a signed-out
     * user goes to the pre-join screen without a progress dialog. Otherwise the progress dialog is
     * shown. With forceQuery the meeting is re-queried by session key, so routing uses fresh
     * server state; without it the given binder is routed as is.
     */
    public static void handleJoinMeetingViaBinder(final Context context, final String domain, final Uri uri, final UserBinder meetingBinder, boolean forceQuery) {
        Log.d("MeetingLinkUtils", "handleJoinMeetingViaBinder(), domain={}, uri={}, meetingBinder={}", domain, uri, meetingBinder);
        if (meetingBinder == null) {
            return;
        }
        if (!AppRegistry.isLoggedIn()) {
            PreJoinMeetingActivity.start(context, domain, uri, meetingBinder, false, false);
            return;
        }
        String meetId = meetingBinder.getMeetSessionKey();
        // Fall back to the session code carried by the link
        if (TextUtils.isEmpty(meetId)) {
            // When the binder has no session key, uri must not be null here.
            meetId = uri.getQueryParameter("sessioncode");
        }
        showProgressDialog(context);
        if (forceQuery) {
            queryMeetBinder(meetId, new ResultCallback<UserBinder>() {
                @Override 
                public void onCompleted(UserBinder data) {
                    MeetingLinkUtils.handleMeetingBinder(context, domain, uri, data);
                }

                @Override 
                public void onError(int errorCode, String errorMessage) {
                    // The dialog is hidden before either alert. Error code 2083 shows the same
                    // info dialog as the canDeleteMeet branch, and any other code shows the join
                    // error alert.
                    MeetingLinkUtils.hideMeetingProgress(context);
                    if (errorCode == 2083) {
                        MeetingLinkUtils.showInfoDialog(context);
                    } else {
                        MeetingLinkUtils.showJoinErrorAlert(context);
                    }
                }
            });
        } else {
            handleMeetingBinder(context, domain, uri, meetingBinder);
        }
    }

    /**
     * Routes a pending link task. A task with a meeting binder always goes through
     * handleJoinMeetingViaBinder with a forced re-query. A task with only a URI goes to
     * HandleMeetingLinkFragment with its auto-join and start flags. A task with neither is
     * ignored, and pendingTask must not be null.
     */
    public static void handleMeetingLink(Activity activity, PendingTask pendingTask) {
        Log.d("MeetingLinkUtils", "handleMeetingLink(), pendingTask={}", pendingTask);
        Uri oriUri = pendingTask.getOriginalUri();
        UserBinder meetingBinder = pendingTask.getMeetBinder();
        if (meetingBinder != null) {
            handleJoinMeetingViaBinder(activity, pendingTask.getDomain(), oriUri, meetingBinder, true);
        } else if (oriUri != null) {
            Log.d("MeetingLinkUtils", "handleMeetingUri()");
            HandleMeetingLinkFragment.show(activity, oriUri, pendingTask.isAutoJoin(), pendingTask.isStartMeet());
        }
    }

    private static void hideProgressDialog(Context activity) {
        ProgressHelper.hide();
    }

    /**
     * Fetches a meeting by session key and forwards the result to callback, which may be null.
     * Signed-in users go through queryMeet with an empty string as the second argument. Other
     * users first obtain an anonymous user and pass it to queryMeetAnonymous.
     */
    private static void queryMeetBinder(final String meetId, final ResultCallback<UserBinder> callback) {
        Log.d("MeetingLinkUtils", "queryMeetBinder(), meetId = {}", meetId);
        if (AppRegistry.isLoggedIn()) {
            InteractorFactory.getInstance().createTeamInteractor().queryMeet(meetId, "", null, true, new ResultCallback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder data) {
                    Log.d("MeetingLinkUtils", "queryMeetBinder() onCompleted userBinder = {}" + data);
                    if (callback != null) {
                        callback.onCompleted(data);
                    }
                }

                @Override 
                public void onError(int errorCode, String errorMessage) {
                    Log.e("MeetingLinkUtils", "queryMeetBinder() errCode {} errMsg {} ", errorCode, errorMessage);
                    if (callback != null) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
            // The return keeps the signed-in path from also running the anonymous query.
            return;
        }
        // Signed-out users query the meeting as an anonymous user
        MyProfileInteractorImpl.getInstance().getAnonymousUser(new ResultCallback<String>() {
            @Override 
            public void onCompleted(String data) {
                InteractorFactory.getInstance().createTeamInteractor().queryMeetAnonymous(meetId, null, data, null, false, new ResultCallback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder userBinder) {
                        Log.d("MeetingLinkUtils", "queryMeetAnonymous userBinder = {}", userBinder);
                        if (callback != null) {
                            callback.onCompleted(userBinder);
                        }
                    }

                    @Override 
                    public void onError(int errorCode, String errorMessage) {
                        // The mapped code and message are only logged; the callback still receives
                        // the raw errorCode and errorMessage.
                        int mappedCode = ErrorMapper.mapErrorCode(errorCode);
                        String mappedMessage = ErrorMapper.getErrorMessage(mappedCode);
                        Log.e("MeetingLinkUtils", "queryMeetAnonymous errCode {} errMsg {} ", mappedCode, mappedMessage);
                        if (callback != null) {
                            callback.onError(errorCode, errorMessage);
                        }
                    }
                });
            }

            @Override 
            public void onError(int errorCode, String errorMessage) {
                // This failure is only logged, and callback receives neither a result nor an error
                // on this path.
                Log.e("MeetingLinkUtils", "getAnonymousUser errCode {} errMsg {} ", errorCode, errorMessage);
            }
        });
    }

    private static void showProgressDialog(Context activity) {
        ProgressHelper.show(activity);
    }

    /**
     * Click handler for the join error alert's button; it takes no action of its own.
     */
    private static void onAlertButtonClicked(DialogInterface dialog, int which) {
    }

    public static void showJoinErrorAlert(Context activity) {
        // The title, message and button text are passed as resource IDs, and onAlertButtonClicked
        // is the button's listener.
        AndroidUtils.showAlertDialog(activity, 2132018408, 2132019229, 2132017774, (dialog, which) -> onAlertButtonClicked(dialog, which), 0, null, false);
    }

    /**
     * Builds a non-cancelable alert with one positive button whose listener does nothing.
     */
    public static void showInfoDialog(Context activity) {
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.withTitle(2132019356).withMessage(2132018740).withCancelable(false).setPositiveButton(2132017774, new DialogInterface.OnClickListener() {
            @Override 
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.showDialog();
    }
}
