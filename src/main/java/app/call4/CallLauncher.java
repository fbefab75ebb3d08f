/*
 * Starts or joins the call described by a UserBinder, and allows only one meet at a time. When a
 * meet is already in progress, it brings that meet forward if the ids match and otherwise reports
 * busy. A free line first sends a joining notice. Call type 1 dials a phone number, and
 * CallInterceptor may take over next. Audio calls join through MeetManager, cache the returned
 * CallSession and open the audio call screen. Any other call sets the call state and joins through
 * MeetJoinHelper.
 */
package app.call4;

import app.core.UserModel;

import app.meet.MeetRunner;

import android.content.Context;
import android.os.Bundle;

import app.res.MeetJoinHelper;
import app.res.StringRes;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.util.Log;

import app.meetstate.MeetNotifier;

import app.model2.UserBinder;

import app.util2.CallInterceptor;

import com.belrazo.meetsdk.ApiCallback;
import core.AppContext;

import call.CallConnection;
import app.interactor.ResultCallback;
import app.session.CallSession;
import app.callcache.CallSessionCache;
import app.settings.CallSettings;
import app.meet.MeetInfo;

public class CallLauncher {
    private static final String TAG = "a";
    private final Context context;
    private final UserBinder meet;

    public CallLauncher(Context context, UserBinder meet) {
        this.context = context;
        this.meet = meet;
    }

    /**
     * Returns false only when nothing was started: a meet is already running, or the device is in
     * a system phone call. A null meet returns true and does nothing. Asynchronous join failures
     * still return true, because their outcome arrives later through the callbacks.
     */
    public boolean startOrJoinCall() {
        if (this.meet != null) {
            if (MeetManager.isMeetInProgress()) {
                // The same meet is already running, so its UI is brought to the front instead of
                // joining it a second time.
                if (MeetManager.isCurrentMeet(this.meet.getMeetId())) {
                    MeetRunner.getInstance().bringToFront();
                    return false;
                }
                // A different meet is in progress, so the user is told the line is busy.
                MeetNotifier.notifyMeetBusy(true);
                return false;
            }
            // Sent before the type dispatch, so phone-number calls and intercepted calls also
            // produce the joining notice.
            MeetNotifier.notifyJoining(this.meet);
            if (this.meet.getCallType() == 1) {
                FragmentNavigator.callPhoneNumber(this.context, this.meet.getPhoneNumber(), true);
                return true;
            } else if (CallInterceptor.intercept(this.meet, AppContext.getContext())) {
                return true;
            } else {
                if (this.meet.isAudioCall()) {
                    // Checked before the progress dialog is shown, so a refused audio call leaves
                    // no spinner open.
                    if (AndroidUtils.isInPhoneCall(AppContext.getContext())) {
                        Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
                        MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(StringRes.inPhoneCallAlert), null);
                        return false;
                    }
                    // The progress dialog is dismissed in both the success callback and the error
                    // callback.
                    ProgressHelper.show(this.context);
                    CallConnection audioMeet = new MeetInfo(this.meet);
                    MeetManager.getInstance().joinAudioCall(audioMeet, new ResultCallback<CallSession>() {
                        @Override
                        public void onSuccess(CallSession session) {
                            Log.i(CallLauncher.TAG, "joinAudioCall: completed");
                            ProgressHelper.dismiss();
                            // The session is stored in the shared cache before navigation begins.
                            CallSessionCache.getInstance().setSession(session);
                            Bundle bundle = new Bundle();
                            // The peer is wrapped in a UserModel parcelable under the key
                            // "call_peer_user" for the audio call screen.
                            bundle.putParcelable("call_peer_user", new UserModel(CallLauncher.this.meet.getPeer()));
                            Navigator.navigateToAudioCall(CallLauncher.this.context, audioMeet, bundle);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(CallLauncher.TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                            ProgressHelper.dismiss();
                            MeetJoinHelper.showJoinError(CallLauncher.this.context, errorCode);
                        }
                    });
                } else {
                    boolean videoOn = CallSettings.isVideoOnByDefault();
                    // Marks the call active, with video taken from the default setting, before the
                    // join starts. The error callback does not undo this.
                    MeetManager.getInstance().updateCallState(true, videoOn);
                    MeetJoinHelper.joinMeet(this.context, this.meet.getMeetId(), null, true, new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            Log.i(CallLauncher.TAG, "joinMeet: success");
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(CallLauncher.TAG, "joinMeet: errorCode={}, errorMsg={}", errorCode, errorMsg);
                            MeetJoinHelper.showJoinError(CallLauncher.this.context, errorCode);
                        }
                    });
                }
                // Reached on the asynchronous audio and meet paths, so true here means a join was
                // attempted, not that it succeeded.
                return true;
            }
        }
        return true;
    }
}
