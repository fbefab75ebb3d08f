/*
 * Finishes a signee reassignment started by SignatureUpdateCallback. Success clears the signee and
 * signer in the fragment's signingState and shows a reassign-succeeded message on the header view.
 * Failure reuses the same retry dialog.
 */
package app.esign.flow;

import app.interactor.ResultCallback;
import app.res.StringRes;
import app.util2.ToastHelper;

import com.google.android.material.snackbar.BaseTransientBottomBar;

class UpdateResultCallback implements ResultCallback<Void> {

    UpdateResultCallback(SignatureUpdateCallback callback) {
        this.callback = callback;
    }

    final SignatureUpdateCallback callback;

    @Override
    public void onSuccess(Void v) {
        // With signee cleared, onSignResult ignores further reassign results until
        // onAttachmentItem picks a new signee.
        this.callback.fragment.signingState.signee = null;
        this.callback.fragment.signingState.signer = null;
        ToastHelper.show(this.callback.fragment.contentView, StringRes.reassign_succeeded, BaseTransientBottomBar.LENGTH_SHORT);
    }

    @Override
    public void onFailure(int error, String message) {
        this.callback.showRetryDialog(error == 3000);
    }
}
