/*
 * Ends the topic patch sent from QueryMeetCallback: success needs no further step, and a failure
 * is only logged under InvitePresenter.TAG.
 */
package agenda;

import com.belrazo.util.Log;

import app.interactor.ResultCallback;
import app.model2.UserBinder;

class UpdateMeetCallback implements ResultCallback<UserBinder> {
    final QueryMeetCallback queryCallback;

    UpdateMeetCallback(QueryMeetCallback queryCallback) {
        this.queryCallback = queryCallback;
    }

    @Override
    public void onSuccess(UserBinder userBinder) {
    }

    @Override
    public void onFailure(int errorCode, String s) {
        Log.e(InvitePresenter.TAG, "onError updateMeet: errorCode = {}, message = {}", errorCode, s);
    }
}
