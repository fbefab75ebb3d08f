/*
 * Handles the result of inviting members into a newly created meeting, as sent by
 * InviteResultListener. Either way it closes the loading indicator on the presenter's view if one
 * is attached; on failure it also logs the error and passes its code to
 * UserCapUtil.checkMeetUsersLimitCode.
 */
package agenda;

import com.belrazo.meetsdk.MeetSdkCallback;
import com.belrazo.meetsdk.MeetSdkError;
import com.belrazo.util.Log;

import app.util2.UserCapUtil;

class CreateMeetCallback implements MeetSdkCallback<Void> {
    final InviteResultListener listener;

    CreateMeetCallback(InviteResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(MeetSdkError meetError) {
        if (listener.presenter.view != null) {
            listener.presenter.view.hideLoading();
        }
        Log.e(InvitePresenter.TAG, "onError called with: errorCode = {}, message = {}", meetError.getErrorCode(), meetError.getErrorMessage());
        UserCapUtil.checkMeetUsersLimitCode(meetError.getErrorCode());
    }

    @Override
    public void onSuccess(Void result) {
        if (listener.presenter.view != null) {
            listener.presenter.view.hideLoading();
        }
    }
}
