/*
 * Links the session with an access token through the notification interactor and reports the
 * outcome to a Callback2 listener. On success it reapplies the theme, records the current time as
 * the last active time, and sets the SDK's current account from the account provider. It then
 * hands the listener to the org subscription, which makes the final report. On failure the raw
 * code is mapped twice, first to a core error and then to a UI error, before it reaches the
 * listener.
 */
package app.chat3;

import app.account.AccountProvider;
import app.core.ErrorMapper;
import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.interactor.Callback2;
import app.res.MepClientInternal;
import theme.ThemeManager;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

/**
 * Action that links the session using an access token.
 */
public class LinkTokenAction extends AsyncAction<String, Void> {

    public LinkTokenAction(Callback2<Void> listener) {
        // Null is passed as the inherited callback, and every result goes through the listener
        // field instead.
        super(null);
        this.listener = listener;
    }

    private Callback2<Void> listener;

    @Override
    public void execute(String accessToken) {
        InteractorFactory.getInstance().getNotificationInteractor().linkWithAccessToken(accessToken, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void param) {
                ThemeManager.getInstance().apply();
                Log.i("LinkWithAccessToken", "linkWithAccessToken: success");
                MepClientInternal.saveLastActiveTime(System.currentTimeMillis());
                AccountManager.setCurrentAccount(AccountProvider.getInstance().getCurrentAccount());
                // subscribe current org
                MepClientInternal.subscribeCurrentOrg(listener);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("LinkWithAccessToken", "linkWithAccessToken: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMessage);
                // A null listener makes failures log-only, while the success path passes the
                // listener on to subscribeCurrentOrg as it is.
                if (listener != null) {
                    // map to UI errors
                    listener.onFailure(MepClientInternal.mapToUiError(ErrorMapper.mapErrorCode(errorCode)), errorMessage);
                }
            }
        });
    }

}
