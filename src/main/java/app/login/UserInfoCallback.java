/*
 * Receives the org fetched before sign-up and submits directly when its terms are already
 * accepted, otherwise showing the terms dialog. On failure it makes the same choice from the group
 * manager's current org.
 */
package app.login;

import app.workspace.MepCoreManager;

import app.model2.Group2;

import app.interactor.ResultCallback;

/*
 * Decides whether to show the terms dialog before signing up.
 */
class UserInfoCallback implements ResultCallback<Group2> {
    final AccountLoginFragment owner;

    UserInfoCallback(AccountLoginFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onCompleted(Group2 orgInfo) {
        if (orgInfo.isTermsAccepted()) {
            owner.submitSignUp();
        } else {
            owner.showTermsDialog();
        }
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        if (MepCoreManager.getInstance().getGroupManager().getOrg().isTermsAccepted()) {
            owner.submitSignUp();
        } else {
            owner.showTermsDialog();
        }
    }
}
