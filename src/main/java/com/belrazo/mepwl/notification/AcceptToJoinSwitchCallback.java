/*
 * Completes an accept-to-join after switchAccount succeeds by joining the meet with the activity,
 * meet id and user id kept on the creating AcceptToJoinAccountCallback. A failure is only logged.
 */
package com.belrazo.mepwl.notification;

import com.belrazo.util.Log;

import app.interactor.ResultCallback;

class AcceptToJoinSwitchCallback implements ResultCallback {
    private static final String TAG = "MEPNotificationActivity";

    final AcceptToJoinAccountCallback outer;

    AcceptToJoinSwitchCallback(AcceptToJoinAccountCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess(Object data) {
        MEPNotificationActivity.acceptToJoin(outer.activity, outer.meetId, outer.userId);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(TAG, "switchAccount: errorCode={}, message={}", errorCode, errorMsg);
    }
}
