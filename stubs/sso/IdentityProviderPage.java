/*
 * Stand-in for an org's identity provider (single sign-on), an outside sign-in service: the sign-in page at the
 * address an org admin sets up as the org's provider (QUERY_SSO_OPTION's client_idp_id or internal_idp_id), which the
 * app's SSO page opens in the browser. The user signs in there; the page then returns to the app with a sign-in link
 * (the app's scheme, action=login&access_token=...) carrying a token the server issued for that account. A test plays
 * the browser: it hands the page the account that signs in and opens the link the page returns.
 */
package sso;

import android.net.Uri;

import app.client.LocalSdkClient;
import app.client.SdkClient;
import app.res.MepClientInternal;

public final class IdentityProviderPage {
    private IdentityProviderPage() {
    }

    /** The link the page returns to the app once that account (email or phone) signed in there; null: no such account. */
    public static Uri signIn(String account) {
        String token = ((LocalSdkClient) SdkClient.getInstance()).issueSignInToken(account);
        if (token == null) {
            return null;
        }
        return new Uri.Builder().scheme(MepClientInternal.getAppScheme()).authority("sso")
                .appendQueryParameter("action", "login").appendQueryParameter("access_token", token).build();
    }
}
