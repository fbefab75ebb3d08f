/*
 * Handles the result of adding the current user to a meeting binder that had no roster entry for
 * them. On success it hides the loading indicator, releases the owner's repository and opens
 * WaitingRoomActivity with the prepared join data. On failure it releases the repository and
 * passes the error to the owner's caller, if one is set.
 */
package app.res;

import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;

import meeting.JoinMeetingData;

import app.interactor.Callback;
import app.interactor.ResultCallback;

/**
 * 创建等候室用户的回调
 */
final class CreateWaitingRoomUserCallback implements Callback<Void> {
    final FetchWaitingUsersCallback owner;
    final JoinMeetingData joinRequest;

    CreateWaitingRoomUserCallback(FetchWaitingUsersCallback owner, JoinMeetingData joinRequest) {
        this.owner = owner;
        this.joinRequest = joinRequest;
    }

    @Override
    public void onCompleted(Void unused) {
        Log.d("MEPClientInternal", "createWaitingRoomUser() onComplete");
        MepClientInternal.hideLoading();
        owner.repository.release();
        // If the owner has no context, the application context registered in AppRegistry is used
        // to start the activity.
        if (owner.context != null) {
            WaitingRoomActivity.start(owner.context, joinRequest, owner.binder);
        } else {
            WaitingRoomActivity.start(AppRegistry.appContext, joinRequest, owner.binder);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e("MEPClientInternal", "createWaitingRoomUser() onError, errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
        owner.repository.release();
        if (owner.callback != null) {
            owner.callback.onError(errorCode, errorMsg);
        }
    }
}
