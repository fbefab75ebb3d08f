/*
 * Holds a picked user and its picker result across checkAssigneeEligibility, then adds that user
 * to the fragment on success, whatever the Boolean value.
 */
package app.attachment;

import app.model2.User;

import app.interactor.ResultCallback;

import androidx.activity.result.ActivityResult;

class SignerCallback implements ResultCallback<Boolean> {
    final SelectSignersFragment fragment;
    final ActivityResult result;
    final User user;

    SignerCallback(SelectSignersFragment fragment, ActivityResult result, User user) {
        this.fragment = fragment;
        this.result = result;
        this.user = user;
    }

    @Override
    public void onSuccess(Boolean val) {
        fragment.addSignerFromResult(result, user);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        // Code 3000 selects the auth-required dialog; any other code shows the generic error
        // dialog.
        fragment.setAuthRequired(errCode == 3000);
    }
}
