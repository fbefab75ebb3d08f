/*
 * Stand-in for the result of the OAuth sign-in module (not a published library): the provider
 * (service) that was authorized, the account it authorized and the tokens it granted.
 */
package com.talmelor.central.auth;

import android.content.Intent;

public class OAuthResult {
    private final String type;
    private final String accountId;
    private final OAuthParams params;

    public OAuthResult(String type, String accountId, OAuthParams params) {
        this.type = type;
        this.accountId = accountId;
        this.params = params;
    }

    /** The result OAuthActivity returned in its intent. */
    public static OAuthResult from(Intent data) {
        String provider = data.getStringExtra(OAuthActivity.EXTRA_PROVIDER);
        OAuthParams params = new OAuthParams(provider,
                data.getStringExtra(AuthConstants.ACCESS_TOKEN),
                data.getStringExtra(AuthConstants.REFRESH_TOKEN),
                data.getStringExtra(AuthConstants.EXPIRES_IN),
                data.getStringExtra(OAuthActivity.EXTRA_CODE),
                data.getStringExtra(AuthConstants.SCOPE));
        return new OAuthResult(provider, data.getStringExtra(OAuthActivity.EXTRA_ACCOUNT_ID), params);
    }

    public String getType() {
        return type;
    }

    public String getServiceType() {
        return type;
    }

    public String getAccountId() {
        return accountId;
    }

    public OAuthParams getParams() {
        return params;
    }
}
