/*
 * Continues after AppRegistry.logout finishes: on success it opens login with the task, using the
 * owner's domain together with the captured org config, account, domain and code. On error it
 * closes the owning activity through dismissWithResult.
 */
package app.login;

import app.interactor.Callback2;

import com.belrazo.mepwl.integration.MoxoSchemeActivity;

import app.model2.OrgConfig;

/**
 * 登录回调
 */
class SignInCallback implements Callback2<Void> {
    final AccountLoginFragment owner;
    final OrgConfig orgConfig;
    final String account;
    final String domain;
    final String code;

    SignInCallback(AccountLoginFragment owner, OrgConfig orgConfig,
                   String account, String domain, String code) {
        this.owner = owner;
        this.orgConfig = orgConfig;
        this.account = account;
        this.domain = domain;
        this.code = code;
    }

    @Override
    public void onDone(Void unused) {
        MoxoSchemeActivity.navigateToLoginWithTask(owner.domain, orgConfig, account, domain, code);

    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        owner.dismissWithResult();
    }
}
