/*
 * Drives joining and starting meets and audio calls for one meet, reporting progress, results and
 * errors to the attached CallEvents view. Every callback checks view for null, so work that
 * finishes after detach still runs its non-UI steps, such as applying call options, without
 * touching the screen. attach starts polling the meet status on the main-thread handler and detach
 * stops it. The meet item or meet id must therefore be set before attach, and startScheduledMeet
 * and joinAudioCall read the meet item. The auto-mute setting is stored in a per-user preferences
 * file.
 */
package meet.call;

import app.core.UserModel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.res.StringRes;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import app.model2.UserBinder;

import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;

import app.res.FeatureFlags;
import meetsettings.MeetOptions;

import core.AppContext;

import app.interactor.Callback2;

import audio.AudioCall;

import app.call3.CallManager;

import app.meet.MeetInfo;

public class MeetCallPresenter implements MeetCallController {
    public static final String TAG = "n0";
    private final SharedPreferences prefs;

    private CallEvents view = null;

    private UserBinder meetItem;
    private String meetId;

    // Polls the meet status every 5 seconds until it reports 0, then tells the view.
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // The meet item's session key takes precedence, and meetId is used only when no meet
            // item is set.
            String key = meetItem != null ? meetItem.getMeetSessionKey() : meetId;
            MeetManager.getInstance().checkMeetStatus(key, new ResultCallback<Integer>() {
                @Override
                public void onSuccess(Integer result) {
                    // Polling stops once the view is detached, and attach() starts it again. Any
                    // other result keeps polling every 5 seconds.
                    if (view == null) {
                        return;
                    }
                    if (result == 0) {
                        view.onMeetReady();
                        handler.removeCallbacksAndMessages(null);
                    } else {
                        handler.sendEmptyMessageDelayed(0, 5000L);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // Errors are retried at the same 5-second interval with no retry limit while a
                    // view is attached.
                    if (view != null) {
                        handler.sendEmptyMessageDelayed(0, 5000L);
                    }
                }
            });
        }
    };

    /**
     * The preferences file is per user; without a user id prefs stays null, so isAutoMute returns
     * false and setAutoMute does nothing.
     */
    MeetCallPresenter() {
        final String userId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        if (!TextUtils.isEmpty(userId)) {
            prefs = AppContext.getContext().getSharedPreferences("user_cfg_" + userId, Context.MODE_PRIVATE);
        } else {
            prefs = null;
        }
    }

    /**
     * A null joinWithVideo leaves the video choice unset rather than choosing on or off. Audio is
     * forced off for a scheduled binder unless the scheduled-audio-join flag is enabled; otherwise
     * it follows joinWithAudio.
     */
    private static void applyCallOptions(Boolean joinWithVideo, boolean joinWithAudio) {
        MeetOptions.Builder optBuilder = new MeetOptions.Builder();
        if (joinWithVideo == null) {
            optBuilder.hasJoinWithVideo = false;
        } else {
            optBuilder.hasJoinWithVideo = true;
            optBuilder.joinWithVideo = joinWithVideo;
        }
        if (MeetManager.getInstance().isBinderScheduled() && !FeatureFlags.isScheduledAudioJoinEnabled()) {
            optBuilder.joinWithAudio = false;
        } else {
            optBuilder.joinWithAudio = joinWithAudio;
        }
        MeetManager.getInstance().setMeetOptions(optBuilder);
    }

    private void pauseView() {
        if (view != null) view.showProgress();
    }

    private void resumeView() {
        if (view != null) view.hideProgress();
    }

    @Override
    public boolean isAutoMute() {
        return prefs != null ? prefs.getBoolean("auto_mute", false) : false;
    }

    @Override
    public void startScheduledMeet(@Nullable Boolean joinWithVideo, boolean joinWithAudio) {
        // A meet already in progress makes this a no-op, and so does an empty session key below.
        if (MeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        Log.d(TAG, "joinMeet meetId" + meetItem.getMeetSessionKey());
        if (TextUtils.isEmpty(meetItem.getMeetSessionKey())) {
            return;
        }

        if (view != null) view.showProgress();
        // The options are applied only after the join completes, and before the view hears about
        // the session.
        MeetManager.getInstance().joinMeet(meetItem.getMeetSessionKey(), new MeetManager.JoinCallback() {
            @Override
            public void onFailed(int error, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showError(error, errorMsg);
                }
            }

            @Override
            public void onCompleted(@Nullable final String sessionId) {
                applyCallOptions(joinWithVideo, joinWithAudio);
                if (view != null) {
                    view.onMeetStarted(sessionId);
                    view.hideProgress();
                }
            }

            @Override
            public void onStateChanged(@NonNull MeetManager.MeetResult mr) {

            }
        }, null);
    }

    @Override
    public void setMeetItem(UserBinder meetItem) {
        this.meetItem = meetItem;
    }

    @Override
    public void joinAudioCall(Boolean joinWithVideo, boolean joinWithAudio) {
        // An active system phone call blocks the join before any progress is shown.
        if (AndroidUtils.isPhoneInUse(AppContext.getContext())) {
            Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
            if (view != null) {
                view.showMessage(AppContext.getString(StringRes.call_blocked_by_phone_call));
            }
            return;
        }

        pauseView();
        final MeetInfo info = new MeetInfo(meetItem);
        MeetManager.getInstance().joinAudioCall(info, new Callback2<AudioCall>() {
            @Override
            public void onSuccess( AudioCall result) {
                Log.i(TAG, "joinAudioCall: completed");
                // The joined call is registered with CallManager before the options are applied
                // and the view is notified.
                CallManager.getInstance().setCall(result);
                applyCallOptions(joinWithVideo, joinWithAudio);
                resumeView();

                Bundle bundle = new Bundle();
                // The view receives the meet host as the call peer under the "call_peer_user" key.
                bundle.putParcelable("call_peer_user",
                        new UserModel(meetItem.getHost()));
                if (view != null) {
                    view.onAudioCallJoined(info, bundle);
                }
            }

            @Override
            public void onError( int errorCode,  String message) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, message);
                // Progress is hidden on error just as on success, so the view never stays busy.
                resumeView();
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void setMeetId(String meetId) {
        this.meetId = meetId;
    }

    @Override
    public void detach() {
        // Clearing the view and all pending poll messages together stops the polling loop, since
        // the poll callbacks only reschedule while a view is attached.
        view = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void attach(CallEvents view) {
        this.view = view;
        // The first status check runs immediately, and later checks follow at 5-second intervals.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void reset() {

    }

    @Override
    public void startMeet(String topic, String pin, String userName, String jid,
                                        @Nullable Boolean joinWithVideo, boolean joinWithAudio) {
        // Both outcomes hide progress on the view, and success applies the call options first, as
        // in startScheduledMeet.
        MeetManager.getInstance().startMeet(jid, pin, topic, userName, new MeetManager.JoinCallback() {
            @Override
            public void onFailed(int error, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.showError(error, errorMsg);
                }
            }

            @Override
            public void onCompleted(@Nullable final String sessionId) {
                applyCallOptions(joinWithVideo, joinWithAudio);
                if (view != null) {
                    view.onMeetStarted(sessionId);
                    view.hideProgress();
                }
            }

            @Override
            public void onStateChanged(@NonNull MeetManager.MeetResult mr) {

            }
        });
    }

    @Override
    public void setAutoMute(boolean flag) {
        if (prefs != null) {
            // apply() writes to disk asynchronously, but the value is readable through isAutoMute
            // at once.
            prefs.edit().putBoolean("auto_mute", flag).apply();
        }
    }
}
