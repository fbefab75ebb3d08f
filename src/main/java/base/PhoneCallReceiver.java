/*
 * Derives call events by tracking the last seen call state across broadcasts. onReceive maps each
 * PHONE_STATE extra to a TelephonyManager state, and onCallStateChanged compares it with the
 * stored lastState to pick which empty hook to fire. A subclass overrides the hooks it needs. The
 * five static fields are the state shared between broadcasts. Because they are static, they
 * outlive any one receiver instance and are shared by every subclass.
 */
package base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the phone's call-state broadcasts (PHONE_STATE, NEW_OUTGOING_CALL) into call events:
 * an incoming or outgoing call started or ended, or a missed call (rang, never answered).
 */
public abstract class PhoneCallReceiver extends BroadcastReceiver {
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    /**
     * The system builds receivers through a public no-argument constructor, so this must stay.
     */
    public PhoneCallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The outgoing-call broadcast carries no call state, only the dialled number. It is stored
        // for the OFFHOOK that follows and reported by onOutgoingCallStarted.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Only present on some broadcasts, so it may be null.
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // Any state string other than OFFHOOK or RINGING, including a missing one, counts as IDLE.
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        }
        onCallStateChanged(context, state, number);
    }

    /**
     * Each hook is empty, so a subclass overrides only the events it cares about.
     */
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
    }

    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
    }

    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    protected void onMissedCall(Context ctx, String number, Date start) {
    }

    private void onCallStateChanged(Context context, int state, String number) {
        // A repeated broadcast of an unchanged state is dropped, so each hook fires once per
        // transition. On the very first IDLE nothing happens, since lastState starts at IDLE.
        if (lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                // Ringing replaces any number left by an earlier outgoing call.
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off-hook without ringing first is an outgoing call; after ringing it is the
                // answered incoming call, already reported.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
            default:
                // Sequence RINGING→IDLE is a missed call. RINGING→OFFHOOK→IDLE arrives with
                // lastState OFFHOOK and isIncoming true, so it ends as an incoming call.
                // IDLE→OFFHOOK→IDLE ends as an outgoing call.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated only after the hooks run, so each branch above still sees the previous state.
        lastState = state;
    }
}
