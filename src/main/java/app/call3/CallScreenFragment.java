/*
 * Shows the call screen for the call held by CallManager, on top of the meet UI from
 * AbsMeetFragment. onCreate takes the connection and peer from the manager, falling back to the
 * "call_peer_user" argument for the peer, and builds a LiveMeetPresenter. onViewCreated then
 * chooses between the reconnecting view and inflating the meet views. onResume and onConnected
 * each post message 1004 to uiHandler one second ahead, and onConnected refreshes the elapsed-time
 * label. onConnectionStateChanged maps each CallState to status text, ringtone handling and
 * finishing the screen.
 */
package app.call3;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;

import callapi.Call;
import call.CallState;
import call.CallConnection;
import core.AppContext;
import app.res.FeatureFlags;
import com.belrazo.binder.ui.meet.AbsMeetFragment;
import peer.Peer;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util2.FragmentHelper;

import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Callscreen fragment.
 */
public class CallScreenFragment extends AbsMeetFragment {

    private static final String TAG = "a";

    private CallConnection call;

    /**
     * Returns null when there is no arguments bundle or when the bundle has no such entry.
     */
    private Peer getCallPeerUser() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return null;
        }
        return bundle.getParcelable("call_peer_user");
    }

    /**
     * Checks only the call held by CallManager, not the connection stored in this fragment.
     */
    private boolean isCallConnected() {
        Call call = CallManager.getInstance().getCall();
        return call != null && call.getCallState() == CallState.CONNECTED;
    }

    @Override
    protected void onEndMeet() {
        // Finishes the host activity only once the meet has already been left.
        if (!MeetManager.getInstance().isInMeet()) {
            super.finishActivity();
        }
    }

    @Override
    protected void onConnected() {
        // With the call view attached, elapsed time and the connecting text take turns being
        // visible; otherwise the single statusView shows the time or is hidden.
        if (isCallViewAttached()) {
            if (meetStartTime > 0 && isCallConnected()) {
                long elapsed = System.currentTimeMillis() - meetStartTime;
                // Example: a meetStartTime 65,000 ms before now gives 65 seconds, which formats as
                // "01:05"; the integer division drops partial seconds.
                elapsedTimeView.setText(DateUtils.formatElapsedTime(elapsed / 1000));
                elapsedTimeView.setVisibility(View.VISIBLE);
                connectingText.setVisibility(View.GONE);
            } else {
                elapsedTimeView.setVisibility(View.GONE);
                connectingText.setVisibility(View.VISIBLE);
            }
        } else if (statusView != null){
            if (meetStartTime > 0 && isCallConnected()) {
                long elapsed = System.currentTimeMillis() - meetStartTime;
                statusView.setText(DateUtils.formatElapsedTime(elapsed / 1000));
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setVisibility(View.GONE);
            }
        }
        if (uiHandler != null) {
            // Queues message 1004 to arrive one second later; nothing is queued when uiHandler is
            // null.
            Message msg = uiHandler.obtainMessage(1004, 1004, 0);
            uiHandler.sendMessageDelayed(msg, 1000);
        }
    }

    @Override
    protected void onConnectionStateChanged(CallState state) {
        Log.i(TAG, "updateCallState: state={}", state);
        // Ignores every state change while detached from the activity or without a call view.
        if (getHostActivity() == null || !isCallViewAttached()) {
            return;
        }
        CallConnection call = this.call;
        // True only when the connection has a peer that reports isRegistered. It decides both the
        // failure alert and the ringing and connected handling at the end.
        boolean isRegistered = false;
        if (call != null) {
            Peer peer = call.getPeer();
            if (peer != null && peer.isRegistered()) {
                isRegistered = true;
            }
        }
        if (state != null) {
            if (connectingText != null) {
                // Every non-null state makes the connecting text visible first, including states
                // that then finish the screen.
                connectingText.setVisibility(View.VISIBLE);
            }
            switch (state) {
                case INITIALIZED:
                    break;
                case CANCELED:
                    if (connectingText != null) {
                        connectingText.setText(StringRes.call_canceled);
                    }
                    // CANCELED, ENDED, unregistered FAILED and non-retry NO_ANSWER all call
                    // finishWithResult(0, 2000).
                    finishWithResult(0, 2000);
                    break;
                case ENDED:
                    meetStartTime = 0;
                    if (connectingText != null) {
                        connectingText.setText(StringRes.call_ended);
                    }
                    finishWithResult(0, 2000);
                    break;
                case FAILED:
                    if (connectingText != null) {
                        connectingText.setText(StringRes.call_failed);
                    }
                    // For a registered peer, finishing waits until the user confirms the alert,
                    // and then calls finishWithResult(0, 0).
                    if (isRegistered) {
                        MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(StringRes.call_failed_alert),
                                new MXAlertDialog.OnAlertListener() {
                            @Override
                            public void onPositiveClick() {
                                finishWithResult(0, 0);
                            }
                        });
                    } else {
                        finishWithResult(0, 2000);
                    }
                    break;
                case NO_ANSWER:
                    if (connectingText != null) {
                        connectingText.setText(StringRes.call_no_answer);
                    }
                    // Retry needs both MeetManager and the feature flag to allow it; then only the
                    // ringtone stops and the screen stays open.
                    if (MeetManager.getInstance().canRetryMeet() && FeatureFlags.isCallRetryEnabled()) {
                        releaseRingtone();
                    } else {
                        finishWithResult(0, 2000);
                    }
                    break;
                case DECLINED:
                    // Clears the start time and updates the text but does not finish the screen
                    // here.
                    meetStartTime = 0;
                    if (connectingText != null) {
                        connectingText.setText(StringRes.call_declined);
                    }
                    break;
                default:
                    // Other states, including CONNECTED, get the base class handling.
                    super.onConnectionStateChanged(state);
                    break;
            }
        }

        boolean isConnected = state == CallState.CONNECTED;
        if (isRegistered) {
            // A null state with a registered peer counts as ringing: the text shows calling and
            // the ringtone plays.
            if (state == null) {
                connectingText.setText(StringRes.calling);
                playRingtone();
            }
            if (isConnected) {
                // On connect, stops the ringtone and shows the settings panel.
                releaseRingtone();
                showSettingsPanel();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here leaves call, peerUser and meetPresenter unset, which later null checks
        // rely on.
        if (!AppContext.isAppReady()) {
            return;
        }
        Call call = CallManager.getInstance().getCall();
        if (call != null) {
            this.call = call.getConnection();
            this.peerUser = call.getPeer();
            if (peerUser == null) {
                this.peerUser = getCallPeerUser();
            }
        }
        // Built even when the manager has no call, in which case the presenter gets null.
        meetPresenter = new LiveMeetPresenter(call);
        meetPresenter.setCallback(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // The start time is read again from MeetManager, so the elapsed time counts from the meet
        // start, not from this fragment.
        if (uiHandler != null && call != null) {
            meetStartTime = MeetManager.getInstance().getMeetStartTime();
            Message msg = uiHandler.obtainMessage(1004, 1004, 0);
            uiHandler.sendMessageDelayed(msg, 1000);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<Participant> participants = MeetManager.getInstance().getParticipants();
        // && binds tighter than ||: reconnecting shows when more than two participants are present
        // or no meet is active. Otherwise the meet views are inflated only if meet_content does
        // not exist yet.
        if (participants != null && participants.size() > 2 ||
                !MeetManager.getInstance().isInMeet()) {
            super.showReconnecting();
        } else if (FragmentHelper.findView(getRootView(), ViewIds2.meet_content) == null) {
            inflateMeetViews();
        }
        // Null when onCreate returned early because the app was not ready.
        if (meetPresenter != null) {
            meetPresenter.onViewCreate(this);
        }
    }

    @Override
    public void showReconnecting() {
        super.showReconnecting();
        // Stops the ringtone whenever reconnecting is shown, including from onViewCreated.
        releaseRingtone();
    }
}
