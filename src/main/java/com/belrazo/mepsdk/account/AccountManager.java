package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.interactor.Callback2;
import app.interactor.ResultCallback;
import app.model2.AccountEntity;
import app.res.AppRegistry;
import app.res.MepClientInternal;
import core.AppContext;

/**
 * The accounts signed in on this device, one entry per user id, in the order they signed in. One
 * of them is the current session; the others wait with their stored state. Switching to an account
 * whose session is not the live one opens its sign-in page, since only one session runs at a time.
 */
public class AccountManager {
    private static final String TAG = "AccountManager";
    private static final String PREFS = "mep_accounts";
    private static final String KEY_LAST_ACTIVE = "last_active_";
    private static final String KEY_BIOMETRIC = "biometric_";

    private static final AccountManager INSTANCE = new AccountManager();

    private final Map<String, AccountEntity> accounts = new LinkedHashMap<>();
    private String currentUserId;

    public interface AccountListener {
        void onLogoutStart(AccountEntity account);

        void onLogoutSuccess(AccountEntity account, AccountEntity otherAccount);

        void onLogoutWithoutAccount(AccountEntity account);

        void onError(int errorCode, String errorMessage);
    }

    /** Result of switchAccount(account, SwitchCallback). */
    public interface SwitchCallback {
        void onAccepted(AccountEntity entity);

        void onSwitched(AccountEntity oldEntity, AccountEntity newEntity);

        void onCreated(AccountEntity entity);

        void onError(int errorCode, String errorMessage);
    }

    /** Result of switchAccount(account, SwitchAccountListener). */
    public interface SwitchAccountListener {
        void onSameAccount(AccountEntity account);

        void onSwitched(AccountEntity oldAccount, AccountEntity newAccount);

        void onLoginRequired(AccountEntity account);

        void onError(int errorCode, String message);
    }

    public interface AccountSwitchResultListener {
        void onSwitchStart(AccountEntity account);

        void onSwitched(AccountEntity previousAccount, AccountEntity switchToAccount);

        void onLoggedOut(AccountEntity loggedOutAccount);

        void onError(int errorCode, String errorMessage);
    }

    /** Result of linkAccount. */
    public interface AccountCallback {
        void onAccountAdded(AccountEntity account);

        void onAccountReplaced(AccountEntity oldAccount, AccountEntity newAccount);

        void onLoginRequired(AccountEntity account);

        void onError(int errorCode, String message);
    }

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    /** Called by every successful sign-in: the user becomes the current account. */
    public static void onUserLoggedIn(String userId) {
        Log.i(TAG, "onUserLoggedIn: userId={}", userId);
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        synchronized (INSTANCE) {
            if (!INSTANCE.accounts.containsKey(userId)) {
                INSTANCE.accounts.put(userId, new AccountEntity(userId));
            }
            INSTANCE.currentUserId = userId;
        }
    }

    public static void setCurrentAccount(AccountEntity account) {
        if (account != null) {
            synchronized (INSTANCE) {
                INSTANCE.accounts.put(account.getId(), account);
                INSTANCE.currentUserId = account.getId();
            }
        }
    }

    public static void setLastActiveTime(String id, long lastActiveTime) {
        prefs().edit().putLong(KEY_LAST_ACTIVE + id, lastActiveTime).apply();
    }

    /**
     * True when the session timeout is set and more time than it has passed since the last
     * activity recorded for this id (a user id, or a domain in site-name mode).
     */
    public static boolean isTimedOut(String id) {
        long timeout = MepClientInternal.sessionTimeoutConfig;
        long last = prefs().getLong(KEY_LAST_ACTIVE + id, 0);
        return timeout > 0 && last > 0 && System.currentTimeMillis() - last > timeout;
    }

    /** Whether the user turned on biometric unlock for the account of this domain. */
    public static boolean isBiometricEnabled(String domain) {
        return prefs().getBoolean(KEY_BIOMETRIC + domain, false);
    }

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized String getUserId() {
        return currentUserId;
    }

    public synchronized List<AccountEntity> getAccounts() {
        return new ArrayList<>(accounts.values());
    }

    private synchronized AccountEntity current() {
        return currentUserId == null ? null : accounts.get(currentUserId);
    }

    public synchronized AccountEntity getAccount(String domain) {
        for (AccountEntity a : accounts.values()) {
            if (domain != null && domain.equals(a.getDomain())) {
                return a;
            }
        }
        return null;
    }

    public AccountEntity getAccountByDomain(String domain) {
        return getAccount(domain);
    }

    public AccountEntity findAccountByDomain(String domain) {
        return getAccount(domain);
    }

    /** The account of this domain only while it is the live session. */
    public AccountEntity getLoggedInAccount(String domain) {
        // the current account, not the first stored one of the domain (another user may have used it before)
        AccountEntity a = current();
        return a != null && domain != null && domain.equals(a.getDomain()) && AppRegistry.isLoggedIn() ? a : null;
    }

    /** The account already stored for this domain, which an invitation for another user would displace. */
    public AccountEntity findConflictingAccount(String domain) {
        return getAccount(domain);
    }

    public void removeAccount(AccountEntity account, ResultCallback<Void> callback) {
        if (account != null) {
            synchronized (this) {
                accounts.remove(account.getId());
                if (account.getId().equals(currentUserId)) {
                    currentUserId = null;
                }
            }
        }
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /** Re-reads the status of every stored account. */
    public void refresh() {
        for (AccountEntity a : getAccounts()) {
            a.queryAccountStatus(null);
        }
    }

    /** Returns the account for a user id through the callback (null when unknown). */
    public void findAccountByUserId(String userId, ResultCallback<AccountEntity> callback) {
        AccountEntity a;
        synchronized (this) {
            a = userId == null ? null : accounts.get(userId);
        }
        if (callback != null) {
            callback.onCompleted(a);
        }
    }

    /** Unread counts of the accounts other than the current one. */
    public void queryBadgeCount(ResultCallback<Integer> callback) {
        int n = 0;
        AccountEntity cur = current();
        for (AccountEntity a : getAccounts()) {
            if (a != cur) {
                n += a.getBadgeNum();
            }
        }
        callback.onSuccess(n);
    }

    /** Signs the account in again: it succeeds only when it is the live session. */
    public void login(AccountEntity account, ResultCallback<Void> callback) {
        if (account == current() && AppRegistry.isLoggedIn()) {
            callback.onSuccess(null);
        } else {
            callback.onError(2085, "account is logged out");
        }
    }

    /** Ends the current session; the listener learns whether another account remains. */
    public void logout(final AccountListener listener) {
        final AccountEntity account = current();
        if (listener != null) {
            listener.onLogoutStart(account);
        }
        AppRegistry.logout(new Callback2<Void>() {
            @Override
            public void onSuccess(Void result) {
                removeAccount(account, null);
                List<AccountEntity> others = getAccounts();
                if (listener == null) {
                    return;
                }
                if (others.isEmpty()) {
                    listener.onLogoutWithoutAccount(account);
                } else {
                    listener.onLogoutSuccess(account, others.get(0));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (listener != null) {
                    listener.onError(errorCode, message);
                }
            }
        });
    }

    /** Logs the account out (the session too when it is the current one) and shows the sign-in page. */
    public void logoutAccount(final Activity activity, AccountEntity account) {
        boolean isCurrent = account != null && account == current();
        removeAccount(account, null);
        if (isCurrent) {
            AppRegistry.logout(new Callback2<Void>() {
                @Override
                public void onSuccess(Void result) {
                    activity.startActivity(OnBoardingActivity.createLogoutIntent(activity, false));
                }

                @Override
                public void onError(int errorCode, String message) {
                    activity.startActivity(OnBoardingActivity.createLogoutIntent(activity, false));
                }
            });
        }
    }

    public void openLoginForAccount(Activity activity, AccountEntity account) {
        activity.startActivity(OnBoardingActivity.createLoginIntent(activity, account.getDomain(), null,
                account.getEmail(), account.getPhoneNumber(), false));
    }

    /**
     * Opens the account: the main window when it is the live session, else its sign-in page
     * (also the page shown after its logout).
     */
    public void switchAccount(Activity activity, AccountEntity account) {
        if (account != null && account == current() && AppRegistry.isLoggedIn()) {
            MepClientInternal.showMainWindow(activity);
        } else if (account != null && !TextUtils.isEmpty(account.getDomain())) {
            openLoginForAccount(activity, account);
        } else {
            activity.startActivity(OnBoardingActivity.createLogoutIntent(activity, true));
        }
    }

    public void switchAccount(AccountEntity account, SwitchCallback callback) {
        AccountEntity cur = current();
        if (account == null) {
            callback.onError(404, "no account");
        } else if (account == cur && AppRegistry.isLoggedIn()) {
            callback.onAccepted(account);
        } else {
            synchronized (this) {
                accounts.put(account.getId(), account);
            }
            callback.onCreated(account);
        }
    }

    public void switchAccount(AccountEntity account, SwitchAccountListener listener) {
        if (account == null) {
            listener.onError(404, "no account");
        } else if (account == current() && AppRegistry.isLoggedIn()) {
            listener.onSameAccount(account);
        } else {
            listener.onLoginRequired(account);
        }
    }

    public void switchToAccount(AccountEntity account, boolean force, ResultCallback<Void> callback) {
        if (account == current() && AppRegistry.isLoggedIn()) {
            callback.onSuccess(null);
        } else {
            callback.onError(2085, "account is logged out");
        }
    }

    /** The current account was logged out: moves on to the next stored account if one is live. */
    public void switchToNextAccount(AccountEntity account, AccountSwitchResultListener listener) {
        listener.onSwitchStart(account);
        AccountEntity next = null;
        for (AccountEntity a : getAccounts()) {
            if (!Objects.equals(a, account)) {
                next = a;
                break;
            }
        }
        if (next != null && next == current() && AppRegistry.isLoggedIn()) {
            listener.onSwitched(account, next);
        } else {
            listener.onLoggedOut(account);
        }
    }

    /** Binds the account an invitation is for: the stored account of the domain must sign in again. */
    public void linkAccount(AccountEntity existing, AccountCallback callback) {
        if (existing == null) {
            callback.onError(404, "no account");
        } else if (existing == current() && AppRegistry.isLoggedIn()) {
            callback.onAccountReplaced(existing, existing);
        } else {
            callback.onLoginRequired(existing);
        }
    }

    public void showSwitchDialog(Activity activity, AccountEntity account, DialogInterface.OnClickListener signIn,
                                 DialogInterface.OnClickListener openOrg, DialogInterface.OnClickListener logout,
                                 DialogInterface.OnDismissListener dismissListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(account.getOrgDisplayName())
                .setMessage(AppContext.formatString(R.string.session_expired_for_org, account.getInitials()))
                .setPositiveButton(R.string.log_in, signIn)
                .setNeutralButton(R.string.close, openOrg)
                .setNegativeButton(R.string.Log_out, logout)
                .create();
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    public void showAccountLoggedOutDialog(Activity activity, AccountEntity account,
                                           DialogInterface.OnClickListener retry,
                                           DialogInterface.OnClickListener removeAndNavigate,
                                           DialogInterface.OnClickListener removeAndLogin,
                                           DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(activity)
                .setMessage(AppContext.formatString(R.string.session_expired_for_org, account.getInitials()))
                .setPositiveButton(R.string.log_in, removeAndLogin)
                .setNeutralButton(R.string.close, removeAndNavigate)
                .setNegativeButton(R.string.Try_Again, retry)
                .setOnCancelListener(cancel)
                .show();
    }
}
