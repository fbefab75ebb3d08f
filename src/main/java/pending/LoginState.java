package pending;

import android.content.Context;

import com.belrazo.mepsdk.account.AccountManager;

import app.res.AppRegistry;

/**
 * Whether the device keeps an account whose session has ended (signed out or timed out), which a
 * notification for it must first sign in again.
 */
public final class LoginState {
    private LoginState() {
    }

    public static boolean hasLoggedOutAccount(Context context) {
        return hasLoggedOutAccountNoActivity();
    }

    public static boolean hasLoggedOutAccountNoActivity() {
        return !AppRegistry.isLoggedIn() && !AccountManager.getInstance().getAccounts().isEmpty();
    }
}
