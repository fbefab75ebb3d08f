/*
 * Stand-in for the names of the OAuth sign-in module (calendar, DocuSign, Zoom and integration-app
 * authorization), which is not a published library: the provider names and the token keys of an
 * authorization result.
 */
package com.talmelor.central.auth;

public final class AuthConstants {
    public static final String GOOGLE_PROVIDER = "google";
    public static final String OUTLOOK_PROVIDER = "outlook";
    public static final String DOCUSIGN = "docusign";
    public static final String ZOOM_NAME = "zoom";
    public static final String INTEGRATION_APP = "integration_app";

    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String EXPIRES_IN = "expires_in";
    public static final String SCOPE = "scope";

    private AuthConstants() {
    }
}
