/*
 * Completes a one-to-one call started by InvitePresenter: on success the call is handed to
 * CallManager before the view learns the user's meet is ready and is cleared; on failure code 413
 * shows the meeting-limit error and the loading is closed.
 */
package agenda;

import app.interactor.Callback2;

import audio.AudioCall;

import app.call3.CallManager;
import app.model2.User;

class StartMeetCallback implements Callback2<AudioCall> {
    final InvitePresenter presenter;
    final User user;

    StartMeetCallback(InvitePresenter presenter, User user) {
        this.presenter = presenter;
        this.user = user;
    }

    @Override
    public void onSuccess(AudioCall callInfo) {
        CallManager.getInstance().setCall(callInfo);
        if (this.presenter.view != null) {
            this.presenter.view.onUserMeetReady(this.user);
            this.presenter.view.hideLoading();
            this.presenter.view.clearView();
        }
    }

    @Override
    public void onFailure(int i, String s) {
        if (i == 413 && this.presenter.view != null) {
            this.presenter.view.showMeetLimitError();
        }
        if (this.presenter.view != null) {
            this.presenter.view.hideLoading();
        }
    }
}
