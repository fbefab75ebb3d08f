/*
 * Receives the result of starting a meeting. On success it stores the returned Call in
 * CallManager; then, if the presenter's view is still attached, it tells the view that the meeting
 * started for the profile's user or that it failed, hiding the loading indicator either way.
 */
package com.belrazo.mepsdk.profile;

import callapi.Call;
import app.call3.CallManager;
import app.interactor.Callback2;

class StartMeetCallback implements Callback2<Call> {

    final UserProfileContract.UserProfilePresenter presenter;

    StartMeetCallback(UserProfileContract.UserProfilePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSuccess(final Call call) {
        CallManager callManager = CallManager.getInstance();
        callManager.setCall(call);
        if (presenter.view != null) {
            presenter.view.onMeetStarted(presenter.userObject);
            presenter.view.hideLoading();
        }
    }

    @Override
    public void onError(int errCode, String errMessage) {
        if (presenter.view != null) {
            presenter.view.showMeetError();
            presenter.view.hideLoading();
        }
    }
}
