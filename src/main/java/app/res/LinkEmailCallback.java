/*
 * Links an email to a user after checking the account's login state. For a LOGGED_OUT account,
 * AccountManager logs in again and LinkEmailReloginCallback then runs linkEmailInternal with the
 * values stored here. Any other state, a null account or a failed status query goes straight to
 * linkEmailInternal, so a failed query does not stop the link.
 */
package app.res;

import com.belrazo.util.Log;

import app.interactor.Callback2;

import app.interactor.Callback;
import app.model2.AccountEntity;

import com.belrazo.mepsdk.account.AccountManager;

/**
 * queryAccountStatus 后的回调，登出状态则重登录后重试，否则直接调用内部实现
 */
final class LinkEmailCallback implements Callback<AccountEntity> {
    /**
     * These fields are package-private so LinkEmailReloginCallback can repeat the same call.
     */
    final String userId;
    final String sessionKey;
    final String orgId;
    final String email;
    final boolean verified;
    final String locale;
    final String timezone;
    final Callback2 callback;

    LinkEmailCallback(String userId, String sessionKey, String orgId, String email, boolean verified, String locale, String timezone, Callback2 callback) {
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.orgId = orgId;
        this.email = email;
        this.verified = verified;
        this.locale = locale;
        this.timezone = timezone;
        this.callback = callback;
    }

    @Override
    public void onCompleted(AccountEntity account) {
        Log.d("MEPClientInternal", "linkWithEmail(), account={}, state={}", account, account != null ? account.getStatus() : null);
        if (account != null && account.getStatus() == AccountEntity.LoginState.LOGGED_OUT) {
            AccountManager accountManager = AccountManager.getInstance();
            accountManager.login(account, new LinkEmailReloginCallback(this));
        } else {
            MepClientInternal.linkEmailInternal(userId, sessionKey, orgId, email, verified, locale, timezone, callback);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // A failed query is only logged, unlike the pre-login check, and the link still proceeds
        // with the original arguments.
        Log.d("MEPClientInternal", "linkWithEmail(), query account status failed, errorCode={}, errorMsg={}", errorCode, errorMsg);
        MepClientInternal.linkEmailInternal(userId, sessionKey, orgId, email, verified, locale, timezone, callback);
    }
}
