/*
 * Stand-in for the event of the OAuth sign-in module (not a published library) that tells the
 * screen waiting for an authorization that it arrived, with its result.
 */
package com.talmelor.central.auth;

public class OAuthEvent {
    private final OAuthParams params;

    public OAuthEvent(OAuthParams params) {
        this.params = params;
    }

    public OAuthParams getParams() {
        return params;
    }
}
