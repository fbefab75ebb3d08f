package accounts;

import android.content.Context;
import android.text.TextUtils;

import app.res.AppRegistry;
import core.AppContext;

/**
 * Whether this device has an account linked (an account saved by a sign-in or link), and whether
 * that link still waits for its session (saved, but not signed in).
 */
public final class AccountMode {
    private AccountMode() {
    }

    public static boolean hasLinkedAccount(Context context) {
        return context != null && !TextUtils.isEmpty(context.getSharedPreferences("account_store", Context.MODE_PRIVATE).getString("user_id", null));
    }

    public static boolean isPendingLink() {
        return hasLinkedAccount(AppContext.getContext()) && !AppRegistry.isLoggedIn();
    }
}
