/*
 * Decides what happens to an accept-to-join request once the account check started by
 * MEPNotificationActivity.handleAcceptToJoin calls back. If the intent belongs to the current
 * user, it joins the meet when logged in, or sends a timed-out or logged-out session to the
 * matching recovery flow, then finishes the notification activity. Otherwise it switches accounts
 * and leaves the join to AcceptToJoinSwitchCallback, which reads the fields kept here.
 */
package com.belrazo.mepwl.notification;

import android.app.Activity;
import android.content.Intent;

import app.res.AppRegistry;
import app.res.MepClientInternal;

import com.belrazo.util.Log;

import app.model2.AccountEntity;

import pending.LoginState;

class AcceptToJoinAccountCallback implements MepClientInternal.AccountSwitchListener {
    private static final String TAG = "MEPNotificationActivity";

    final Intent intent;
    final Activity activity;
    final String meetId;
    final String userId;

    AcceptToJoinAccountCallback(Intent intent, Activity activity, String meetId, String userId) {
        this.intent = intent;
        this.activity = activity;
        this.meetId = meetId;
        this.userId = userId;
    }

    @Override
    public void onSwitchAccount(AccountEntity account) {
        // The account argument is not used; the branch taken depends only on whether the intent
        // targets the current user and on the login state.
        boolean isFromCurrentUser = MepClientInternal.isCurrentUserIntent(intent);
        if (isFromCurrentUser) {
            if (AppRegistry.isLoggedIn()) { // current user is linked
                Log.d(TAG, "handleAcceptToJoin: current user is linked");
                MEPNotificationActivity.acceptToJoin(activity, meetId, userId);
            } else {
                if (MepClientInternal.isSessionTimeoutIntent(intent)) {
                    Log.d(TAG, "handleAcceptToJoin: current user is session timeout");
                    MEPNotificationActivity.showSessionExpiredDialog(activity, intent);
                } else if (LoginState.hasLoggedOutAccount(activity)) {
                    MEPNotificationActivity.switchFromCurrentLoggedOutUser(activity, intent);
                }
            }
            // Runs after every current-user outcome, including the case where neither timeout nor
            // a logged-out account applies.
            MEPNotificationActivity.finishNotificationActivity(activity);
        } else { // switch account from another
            Log.d(TAG, "handleAcceptToJoin: meet from another account");
            // No finish here, because switchAccount handles finishing the activity on its own
            // outcomes.
            MEPNotificationActivity.switchAccount(activity, userId, intent, new AcceptToJoinSwitchCallback(this));
        }
    }

    @Override
    public void onCancel() {
        MEPNotificationActivity.finishNotificationActivity(activity);
    }
}
