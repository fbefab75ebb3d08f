/*
 * Continues after an AccountManager account switch, reusing the org config, account, domain and
 * code captured when the fragment built it, and the owner fragment's own domain. An accepted or
 * switched account goes straight to the task screen with the switch flag false. A newly created
 * account goes through login with the task first. Any error closes the owning activity through
 * dismissWithResult.
 */
package app.login;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;

import app.model2.AccountEntity;
import app.model2.OrgConfig;

/**
 * 账号加入/切换回调
 */
class JoinCallback implements AccountManager.SwitchCallback {
    final AccountLoginFragment owner;
    final OrgConfig orgConfig;
    final String account;
    final String domain;
    final String code;

    JoinCallback(AccountLoginFragment fragment, OrgConfig orgConfig,
                 String account, String domain, String code) {
        this.owner = fragment;
        this.orgConfig = orgConfig;
        this.account = account;
        this.domain = domain;
        this.code = code;
    }

    @Override
    public void onAccepted(AccountEntity entity) {
        MoxoSchemeActivity.navigateToTaskWithString(owner.domain, orgConfig,
                account, domain, code, false);
    }

    @Override
    public void onSwitched(AccountEntity oldEntity, AccountEntity newEntity) {
        MoxoSchemeActivity.navigateToTaskWithString(owner.domain, orgConfig,
                account, domain, code, false);
    }

    @Override
    public void onCreated(AccountEntity o) {
        MoxoSchemeActivity.navigateToLoginWithTask(owner.domain, orgConfig,
                account, domain, code);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        owner.dismissWithResult();
    }
}
