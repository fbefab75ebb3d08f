/*
 * Receives the result of an account status query made before login and decides whether a re-login
 * must come first. For a LOGGED_OUT account, AccountManager logs in again and
 * AccountReloginCallback then reads this object's fields to call doLogin. Any other result calls
 * doLogin at once. A query error goes only to the caller's callback.
 */
package app.res;

import app.interactor.Callback;
import app.interactor.ResultCallback;
import app.model2.AccountEntity;

import com.belrazo.mepsdk.account.AccountManager;

/**
 * 用于登录前查询账号状态的回调
 */
final class AccountCheckCallback implements Callback<AccountEntity> {
    /**
     * These fields are package-private so AccountReloginCallback can pass the same arguments to
     * doLogin after the re-login.
     */
    final String userId;
    final String password;
    final String orgId;
    final String clientId;
    final String sessionKey;
    final String appId;
    final String locale;
    final ResultCallback callback;

    AccountCheckCallback(String userId, String password, String orgId, String clientId, String sessionKey, String appId, String locale, ResultCallback callback) {
        this.userId = userId;
        this.password = password;
        this.orgId = orgId;
        this.clientId = clientId;
        this.sessionKey = sessionKey;
        this.appId = appId;
        this.locale = locale;
        this.callback = callback;
    }

    @Override
    public void onCompleted(AccountEntity account) {
        // Only a LOGGED_OUT account is logged in again first. A null account or any other state
        // goes straight to doLogin.
        if (account != null && account.getStatus() == AccountEntity.LoginState.LOGGED_OUT) {
            AccountManager accountManager = AccountManager.getInstance();
            // The re-login callback keeps this object and calls doLogin whether the re-login
            // succeeds or fails.
            accountManager.login(account, new AccountReloginCallback(this));
        } else {
            MepClientInternal.doLogin(userId, password, orgId, clientId, sessionKey, appId, locale, callback);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // A failed status query ends the flow without trying doLogin.
        if (callback != null) {
            callback.onError(errorCode, errorMsg);
        }
    }
}
