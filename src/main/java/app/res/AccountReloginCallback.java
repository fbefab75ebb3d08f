/*
 * Continues the pre-login flow once AccountManager has retried the login of a LOGGED_OUT account.
 * It calls doLogin with the arguments stored in the owning AccountCheckCallback.
 */
package app.res;

import app.interactor.Callback;

/**
 * 用于处理重登录的子回调
 */
final class AccountReloginCallback implements Callback<Void> {
    final AccountCheckCallback owner;

    AccountReloginCallback(AccountCheckCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onCompleted(Void unused) {
        AccountCheckCallback outer = owner;
        MepClientInternal.doLogin(outer.userId, outer.password, outer.orgId, outer.clientId, outer.sessionKey, outer.appId, outer.locale, outer.callback);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        AccountCheckCallback outer = owner;
        // A failed re-login is not reported. doLogin still runs with the same arguments and caller
        // callback as on success.
        MepClientInternal.doLogin(outer.userId, outer.password, outer.orgId, outer.clientId, outer.sessionKey, outer.appId, outer.locale, outer.callback);
    }
}
