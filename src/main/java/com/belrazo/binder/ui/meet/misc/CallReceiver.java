/*
 * Pauses the meeting's audio and video when a phone call starts and resumes them when that call
 * ends or is missed. The inherited call callbacks all funnel into two private handlers. The static
 * flag links them: a call's end resumes media only if a start earlier paused it while a
 * MeetManager instance existed, and it is cleared as soon as the resume begins.
 */
package com.belrazo.binder.ui.meet.misc;

import base.PhoneCallReceiver;

import android.content.Context;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import java.util.Date;

public class CallReceiver extends PhoneCallReceiver {
    private static final String TAG = CallReceiver.class.getSimpleName();
    /**
     * Static, so the flag is shared by every instance of this receiver and survives even if a
     * call's end is handled by a different receiver object than its start.
     */
    private static boolean isVoipLeft;

    public CallReceiver() {
        super();
    }

    private void handleCallStarted() {
        Log.i(TAG, "callStarted");
        if (MeetManager.getInstance() != null) {
            // Set only when a MeetManager exists, so a call that started with no meeting never
            // triggers a resume when it ends.
            isVoipLeft = true;
            MeetManager.logEvent("CallReceiver callStarted");
            MeetManager.getInstance().pauseAudio();
            MeetManager.getInstance().pauseVideo();
        }
    }

    private void handleCallEnded() {
        Log.i(TAG, "callEnded: isVoipLeft={}", isVoipLeft);
        if (MeetManager.getInstance() != null && isVoipLeft) {
            // Cleared before resuming, so a second end callback for the same call (for example,
            // ended and then missed) does not resume twice.
            isVoipLeft = false; // reset immediately

            MeetManager.logEvent("CallReceiver callEnded");
            MeetManager.getInstance().resumeAudio();
            MeetManager.getInstance().resumeVideo();
        }
    }

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        handleCallStarted();
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        handleCallStarted();
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.i(TAG, "onIncomingCallEnded");
        handleCallEnded();
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.i(TAG, "onOutgoingCallEnded");
        handleCallEnded();
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        Log.i(TAG, "onMissedCall");
        // A missed call takes the same resume path; with no earlier start the flag is false and
        // nothing happens.
        handleCallEnded();
    }
}
