package auth;

import android.content.Context;

import core.AppContext;

/**
 * The one-time sign-in tokens (link, invitation and SSO tokens) kept until a sign-in uses them;
 * cleared once signed in.
 */
public final class TokenStore {
    private static final TokenStore INSTANCE = new TokenStore();

    private TokenStore() {
    }

    public static TokenStore getInstance() {
        return INSTANCE;
    }

    public void clear() {
        Context context = AppContext.getContext();
        if (context != null) {
            context.getSharedPreferences("token_store", Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
