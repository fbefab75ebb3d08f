package meet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import app.account.AccountProvider;
import app.call.util.MeetUriHandler;
import app.model2.AccountEntity;
import app.res.AppRegistry;
import app.res.MepClientInternal;
import app.util2.AppManager;
import core.AppContext;

/**
 * The rules and prompts of links that lead into a portal (meet links, invitation and join links)
 * when the app works with several portals (site-name mode): which portal is signed in, whether a
 * link can be opened here, and the dialogs that ask the user to sign in again, switch or add an
 * account before the link opens.
 */
public final class MeetLinkBuilder {
    private static String source;
    private static Uri pendingUri;
    private static AccountEntity pendingAccount;
    private static AlertDialog joinDialog;

    private MeetLinkBuilder() {
    }

    /** Answers of checkAccount. */
    public interface AccountCheckCallback {
        void onRelogin();

        void onSwitch();

        void onSameAccount();

        void onCancel();

        void onError(int reason, String reasonName);
    }

    /** Choices of the join-options dialog. */
    public interface OptionsCallback {
        void onLoginSelected();

        void onSignUpSelected();

        void onJoinRequested();

        void onError(int errorCode, String message);
    }

    /** Choices of the conflict dialog (the link is for an account stored but not signed in). */
    public abstract static class DialogListener {
        public abstract void onAddAccount();

        public abstract void onSwitchAccount();

        public abstract void onCancel();

        public abstract void onContinue();

        public abstract void onError(int errorCode, String message);
    }

    /** Outcome of switchAccount. */
    public interface SwitchAccountListener {
        void onLoginRequired();

        void onLogoutRequired();

        void onSwitchRequired();

        void onError(int errorCode, String message);

        void onCanceled();
    }

    /** Site-name mode: the user chooses the portal (domain) to sign in to. */
    /** The color the org's logo text is drawn in: the theme's primary color. */
    public static int getLogoColor() {
        return theme.ThemeManager.getInstance().getPrimaryColor();
    }

    public static boolean isMeetLinkEnabled() {
        return AndroidUtils.isSiteNameEnabled(AppContext.getContext());
    }

    public static boolean isEnabled() {
        return isMeetLinkEnabled();
    }

    public static boolean isMultiAccount() {
        return isMeetLinkEnabled();
    }

    public static boolean isMultiAccountEnabled() {
        return isMeetLinkEnabled();
    }

    public static boolean isMultiOrgMode() {
        return isMeetLinkEnabled();
    }

    public static boolean isM0Case() {
        return isMeetLinkEnabled();
    }

    public static boolean isMeetEnabled() {
        return AppRegistry.isLoggedIn() && MepClientInternal.isMeetFeatureEnabled();
    }

    /** A meet link is being opened right now. */
    public static boolean isJoiningMeeting() {
        return MeetUriHandler.getInstance().isProcessing();
    }

    /** Where the current flow started (e.g. "signup"), or null. */
    public static void setSource(String src) {
        source = src;
    }

    public static String getSource() {
        return source;
    }

    public static void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    public static void setPendingAccount(AccountEntity account) {
        pendingAccount = account;
    }

    public static boolean isCurrentDomain(String domain) {
        AccountEntity a = AccountManager.getInstance().getLoggedInAccount(domain);
        return a != null;
    }

    public static boolean isDomainLoggedIn(String domain) {
        return AccountManager.getInstance().getLoggedInAccount(domain) != null;
    }

    public static boolean isActiveDomain(String domain) {
        return isDomainLoggedIn(domain);
    }

    /** An account of this portal is stored on the device. */
    public static boolean isDomainRegistered(String domain) {
        return AccountManager.getInstance().getAccount(domain) != null;
    }

    /**
     * Links of the app's own scheme, and https links of the app's server (or a portal under it)
     * or of a portal stored on the device.
     */
    public static boolean canHandleLink(Uri uri) {
        if (uri == null) {
            return false;
        }
        if (TextUtils.equals(uri.getScheme(), MepClientInternal.getAppScheme())) {
            return true;
        }
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null) {
            return false;
        }
        String serverHost = AccountProvider.getInstance().getHost();
        return host.equals(serverHost) || (serverHost != null && host.endsWith("." + serverHost))
                || isDomainRegistered(host) || !isMeetLinkEnabled();
    }

    /** The path under which the server serves meeting links. */
    public static String getDefaultPath() {
        return "meet";
    }

    /** https://DOMAIN/PATH/SESSION_KEY: the link of a meeting on that server. */
    public static String buildMeetUrl(String domain, String sessionKey, String path) {
        return "https://" + domain + "/" + path + "/" + sessionKey;
    }

    /**
     * The link of a meeting on this app's server: an https link when universal, else a link of the
     * app's own scheme (both handled by canHandleLink).
     */
    public static String createMeetingLink(String sessionKey, boolean universal) {
        if (universal) {
            return buildMeetUrl(AccountProvider.getInstance().getHost(), sessionKey, getDefaultPath());
        }
        return MepClientInternal.getAppScheme() + "://" + getDefaultPath() + "/" + sessionKey;
    }

    public static String build(String sessionKey, boolean universal) {
        return createMeetingLink(sessionKey, universal);
    }

    public static String buildMeetLink(String sessionKey, boolean universal) {
        return createMeetingLink(sessionKey, universal);
    }

    public static boolean canHandleWithActivity(Context context, Uri uri) {
        return canHandleLink(uri);
    }

    /** Decides what opening a link of account's portal needs from the user. */
    public static void checkAccount(Activity activity, AccountEntity account, AccountCheckCallback callback) {
        if (account == null) {
            callback.onError(404, "no account");
        } else if (AccountManager.getInstance().getLoggedInAccount(account.getDomain()) == account) {
            callback.onSameAccount();
        } else if (AppRegistry.isLoggedIn()) {
            callback.onSwitch();
        } else {
            callback.onRelogin();
        }
    }

    /** Switching to account: the live session can only be that account's after it signs in again. */
    public static void switchAccount(Activity activity, AccountEntity account, SwitchAccountListener listener) {
        if (account == null) {
            listener.onError(404, "no account");
        } else if (AccountManager.getInstance().getLoggedInAccount(account.getDomain()) == account) {
            listener.onSwitchRequired();
        } else if (AppRegistry.isLoggedIn()) {
            listener.onLogoutRequired();
        } else {
            AccountManager.getInstance().openLoginForAccount(activity, account);
            listener.onLoginRequired();
        }
    }

    /** Does the task now when signed in, else after the sign-in page. */
    public static void startPendingTask(Activity activity, PendingTask task) {
        if (AppRegistry.isLoggedIn()) {
            task.run(activity);
        } else {
            activity.startActivity(OnBoardingActivity.createPendingTaskIntent(activity, task));
        }
    }

    public static void showReloginDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        show(account, R.string.log_in, 0, DialogInterface.BUTTON_NEUTRAL, listener);
    }

    public static void showSwitchDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        show(account, R.string.Continue, R.string.Cancel, DialogInterface.BUTTON_POSITIVE, listener);
    }

    public static void showReauthDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        show(account, R.string.log_in, 0, DialogInterface.BUTTON_NEUTRAL, listener);
    }

    public static void showBiometricConfirm(AccountEntity account, DialogInterface.OnClickListener listener) {
        show(account, R.string.log_in, R.string.Cancel, DialogInterface.BUTTON_POSITIVE, listener);
    }

    public static void showAddAccountDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        show(account, R.string.log_in, 0, DialogInterface.BUTTON_NEUTRAL, listener);
    }

    public static void showSwitchAccountDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        show(account, R.string.Continue, R.string.Cancel, DialogInterface.BUTTON_POSITIVE, listener);
    }

    public static void showLogoutDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        show(account, R.string.Log_out, R.string.Cancel, DialogInterface.BUTTON_POSITIVE, listener);
    }

    public static void showCanceledDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        show(account, R.string.log_in, 0, DialogInterface.BUTTON_NEUTRAL, listener);
    }

    public static void showLoginConfirm(Activity activity, AccountEntity account, DialogInterface.OnClickListener listener) {
        show(account, R.string.log_in, 0, DialogInterface.BUTTON_NEUTRAL, listener);
    }

    public static void showSignupConfirm(Activity activity, AccountEntity account, DialogInterface.OnClickListener listener) {
        show(account, R.string.Continue, R.string.Cancel, DialogInterface.BUTTON_POSITIVE, listener);
    }

    /** The link is for account, which is stored here but is not the signed-in one. */
    public static void showConflictDialog(Activity activity, AccountEntity account, final DialogListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(AppContext.formatString(R.string.session_expired_for_org, account.getInitials()))
                .setPositiveButton(R.string.Continue, (d, w) -> listener.onContinue())
                .setNeutralButton(R.string.log_in, (d, w) -> {
                    if (AppRegistry.isLoggedIn()) {
                        listener.onSwitchAccount();
                    } else {
                        listener.onAddAccount();
                    }
                })
                .setNegativeButton(R.string.Cancel, (d, w) -> listener.onCancel())
                .show();
    }

    /** Offers the ways into a portal for a join link: sign in, sign up, or join right away. */
    public static void showJoinOptionsDialog(Activity activity, AccountEntity account, final OptionsCallback callback) {
        joinDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.join_group_title)
                .setPositiveButton(R.string.join, (d, w) -> callback.onJoinRequested())
                .setNeutralButton(R.string.log_in, (d, w) -> callback.onLoginSelected())
                .setNegativeButton(R.string.Create_a_Belrazo_account, (d, w) -> callback.onSignUpSelected())
                .show();
    }

    public static void dismissJoinDialog(DialogInterface.OnDismissListener listener) {
        if (joinDialog != null) {
            joinDialog.setOnDismissListener(listener);
            joinDialog.dismiss();
            joinDialog = null;
        }
    }

    /** A dialog about account's portal on the top activity; listener gets every button. */
    private static void show(AccountEntity account, int actionRes, int cancelRes, int actionButton,
                             DialogInterface.OnClickListener listener) {
        Activity activity = AppManager.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setMessage(AppContext.formatString(R.string.session_expired_for_org, account.getInitials()));
        if (actionButton == DialogInterface.BUTTON_NEUTRAL) {
            b.setNeutralButton(actionRes, listener);
        } else {
            b.setPositiveButton(actionRes, listener);
        }
        if (cancelRes != 0) {
            b.setNegativeButton(cancelRes, listener);
        } else {
            b.setNegativeButton(R.string.close, listener);
        }
        b.show();
    }
}
