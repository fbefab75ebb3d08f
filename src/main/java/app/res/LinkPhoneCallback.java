/*
 * Links a phone number to a user after checking the account's login state. When the status query
 * returns a LOGGED_OUT account, AccountManager logs it in again and LinkPhoneReloginCallback then
 * calls linkPhoneInternal with the values kept here. A null account, any other state or a failed
 * query calls linkPhoneInternal at once.
 */
package app.res;

import com.belrazo.util.Log;

import app.interactor.Callback2;

import app.interactor.Callback;
import app.model2.AccountEntity;

import com.belrazo.mepsdk.account.AccountManager;

final class LinkPhoneCallback implements Callback<AccountEntity> {
    /**
     * These fields are package-private so LinkPhoneReloginCallback can repeat the call with the
     * same values.
     */
    final String userId;
    final String sessionKey;
    final String orgId;
    final String phone;
    final boolean verified;
    final String locale;
    final String timezone;
    final Callback2 callback;

    LinkPhoneCallback(String userId, String sessionKey, String orgId, String phone, boolean verified, String locale, String timezone, Callback2 callback) {
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.orgId = orgId;
        this.phone = phone;
        this.verified = verified;
        this.locale = locale;
        this.timezone = timezone;
        this.callback = callback;
    }

    @Override
    public void onCompleted(AccountEntity account) {
        Log.d("MEPClientInternal", "linkWithPhoneNumber(), account={}, state={}", account, account != null ? account.getStatus() : null);
        if (account != null && account.getStatus() == AccountEntity.LoginState.LOGGED_OUT) {
            AccountManager accountManager = AccountManager.getInstance();
            accountManager.login(account, new LinkPhoneReloginCallback(this));
        } else {
            MepClientInternal.linkPhoneInternal(userId, sessionKey, orgId, phone, verified, locale, timezone, callback);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // The query error is only logged, not passed on. Linking still runs with the original
        // arguments.
        Log.e("MEPClientInternal", "queryAccountStatus errorCode={}, message={}", Integer.valueOf(errorCode), errorMsg);
        MepClientInternal.linkPhoneInternal(userId, sessionKey, orgId, phone, verified, locale, timezone, callback);
    }
}
