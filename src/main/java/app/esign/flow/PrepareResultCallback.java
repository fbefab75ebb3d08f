/*
 * Reports the outcome of the preparer submission that PrepareCallback starts. Success shows a
 * short reassign-succeeded message on the fragment's root view. Failure reopens the fragment's
 * yes/no dialog, which relaunches the reassign screen.
 */
package app.esign.flow;

import app.interactor.ResultCallback;
import app.res.StringRes;
import app.util2.ToastHelper;

import com.google.android.material.snackbar.BaseTransientBottomBar;

class PrepareResultCallback implements ResultCallback<Void> {

    PrepareResultCallback(PrepareCallback callback) {
        this.callback = callback;
    }

    final PrepareCallback callback;

    @Override
    public void onSuccess(Void v) {
        ToastHelper.show(this.callback.fragment.getView(), StringRes.reassign_succeeded, BaseTransientBottomBar.LENGTH_SHORT);
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        this.callback.fragment.showErrorAlert(errorCode == 3000);
    }
}
