/*
 * Patches the newly found meeting with the topic and ACD flag kept on InviteResultListener,
 * carrying over the meeting's own waiting-room settings; errors from the query are only logged.
 */
package agenda;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.interactor.ResultCallback;
import app.model2.UserBinder;

class QueryMeetCallback implements ResultCallback<UserBinder> {
    final InviteResultListener listener;

    QueryMeetCallback(InviteResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(UserBinder userBinder) {
        // meetApi is checked again because release may have cleared it while the query ran.
        if (listener.presenter.meetApi != null && !TextUtils.isEmpty(listener.topic)) {
            listener.presenter.meetApi.patchMeeting(userBinder, null, 0L, 0L, null, listener.topic, listener.isACDCall, null, null, null, Boolean.FALSE, Boolean.FALSE, userBinder.isWaitingRoomEnabled(), userBinder.getWaitingRoomAudience(), new UpdateMeetCallback(this));
        }
    }

    @Override
    public void onFailure(int errorCode, String s) {
        Log.e(InvitePresenter.TAG, "onError queryMeet: errorCode = {}, message = {}", errorCode, s);
    }
}
