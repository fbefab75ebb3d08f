/*
 * Stand-in for the authorization result of the OAuth sign-in module, which is not a published
 * library: the provider and the tokens it granted.
 */
package com.talmelor.central.auth;

public class OAuthParams {
    private final String provider;
    private final String accessToken;
    private final String refreshToken;
    private final String expiresIn;
    private final String code;
    private final String scope;

    public OAuthParams(String provider, String accessToken, String refreshToken, String expiresIn, String code, String scope) {
        this.provider = provider;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.code = code;
        this.scope = scope;
    }

    public String getProvider() {
        return provider;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getCode() {
        return code;
    }

    public String getScope() {
        return scope;
    }
}
