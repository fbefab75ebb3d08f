/*
 * Takes the user chosen on the reassign screen and submits them through the fragment's
 * submitPreparer with asPreparer false. A failure opens the fragment's retry dialog, flagged when
 * the code is 3000.
 */
package app.esign.flow;

import app.interactor.ResultCallback;
import app.model2.User;

class PrepareCallback implements ResultCallback<User> {

    PrepareCallback(SignFlowDetailsFragment fragment) {
        this.fragment = fragment;
    }

    final SignFlowDetailsFragment fragment;

    @Override
    public void onSuccess(final User user) {
        this.fragment.submitPreparer(user, false, new PrepareResultCallback(this));
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        this.fragment.showErrorAlert(errorCode == 3000);
    }
}
