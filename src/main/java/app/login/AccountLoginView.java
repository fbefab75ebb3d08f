package app.login;

import app.model2.GroupMember;
import app.mvp.BaseView;
import app.protocol.ResponseData;

/**
 * The sign-in-with-code and sign-up page, as its presenter (SignerAdapter) drives it.
 */
public interface AccountLoginView extends BaseView {
    /** The code was sent: the code page shows. */
    void showAccountPage();

    /** The portal is not valid for this link. */
    void showErrorPage();

    void finishActivity();

    /** Signing up failed. */
    void showErrorDialog();

    void dismissWithResult();

    void startCountdown();

    void stopCountdown();

    void showLogoutDialog();

    /** The account was created: sign in with it (accepted: the terms were accepted). */
    void doSignUp(boolean accepted);

    void clearCodeInput();

    /** 100 wrong code, 200 expired code. */
    void onCodeError(int errorCode);

    void onCodeSent(boolean sendSuccess);

    void onResendStarted();

    void onAccountNotFound(String account, String domain);

    void showRetryDialog(Runnable retry);

    /** The code was right; user is the member it belongs to (null when none). */
    void onUserFound(GroupMember user);

    void onPasswordRules(ResponseData data);
}
