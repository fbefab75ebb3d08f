/*
 * Handles the user picked for a signee on the reassign screen that onAttachmentItem opens. On
 * success it takes the binder, step item, signee and current signer stored in the fragment's
 * signingState, asks the presenter to reassign that signee to the chosen user, and hands the
 * outcome to UpdateResultCallback. On failure, code 120 opens the user-cap error dialog. Any other
 * code opens a yes/no dialog whose positive button reruns onAttachmentItem for the same stored
 * signee.
 */
package app.esign.flow;

import android.content.DialogInterface;

import app.interactor.ResultCallback;
import app.model2.BoardUser;
import app.model2.User;
import app.util2.UserCapUtil;

import com.belrazo.binder.ui.util.AndroidUtils;

class SignatureUpdateCallback implements ResultCallback<User> {

    SignatureUpdateCallback(SignFlowDetailsFragment fragment) {
        this.fragment = fragment;
    }

    final SignFlowDetailsFragment fragment;

    private void retryDialogPositive(DialogInterface dialog, int which) {
        this.fragment.onAttachmentItem(this.fragment.signingState.signee);
    }

    final void showRetryDialog(boolean quotaExceeded) {
        AndroidUtils.showYesNoDialog(
                fragment.requireActivity(),
                quotaExceeded,
                this::retryDialogPositive, null
        );
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        if (errorCode == 120) {
            UserCapUtil.showErrorDialog(this.fragment.requireActivity());
        } else {
            showRetryDialog(errorCode == 3000);
        }
    }

    @Override
    public void onSuccess(User destUser) {
        // The destination group id stays empty unless the chosen user is a group-type board user.
        // The current signer's group id is passed as it is.
        String otherGroupId = "";
        if (destUser instanceof BoardUser && ((BoardUser) destUser).isGroupType()) {
            otherGroupId = destUser.getGroupId();
        }
        ((ESignPresenter) this.fragment.presenter).signDocument(
                this.fragment.signingState.binderId,
                this.fragment.signingState.stepItemId,
                this.fragment.signingState.signee,
                this.fragment.signingState.signer.getDisplayName(),
                destUser.getDisplayName(), this.fragment.signingState.signer.getGroupId(), otherGroupId,
                new UpdateResultCallback(this)
        );
    }
}
