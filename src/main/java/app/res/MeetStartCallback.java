/*
 * Serves as both a meet callback and an SDK callback. On every outcome it hides the progress
 * indicator and then, when a listener is set, passes the stored account to the account-switch
 * listener. Completion posts this notice to the main handler, while errors call the listener
 * directly on the calling thread. An SDK failure is routed into the meet error path.
 */
package app.res;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.SDKException;
import com.belrazo.meetsdk.SdkCallback;

import app.model2.AccountEntity;

final class MeetStartCallback implements MeetCallback<Void>, SdkCallback<Void> {
    final MepClientInternal.AccountSwitchListener listener;
    final AccountEntity account;

    MeetStartCallback(MepClientInternal.AccountSwitchListener listener, AccountEntity account) {
        this.listener = listener;
        this.account = account;
    }

    private static void invokeCallback(MepClientInternal.AccountSwitchListener cb, AccountEntity account) {
        cb.onSwitchAccount(account);
    }

    @Override
    public void onError(MeetError error) {
        ProgressHelper.hide();
        MepClientInternal.AccountSwitchListener cb = listener;
        if (cb != null) {
            cb.onSwitchAccount(account);
        }
    }

    @Override
    public void onFailed(SDKException error) {
        // The SDK exception is not passed on. The listener gets the account just as it does for a
        // meet error.
        onError((MeetError) null);
    }

    @Override
    public void onCompleted(Void unused) {
        ProgressHelper.hide();
        if (listener != null) {
            MepClientInternal.mainHandler.post(() -> invokeCallback(listener, account));
        }
    }
}
