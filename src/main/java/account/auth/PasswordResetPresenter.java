/*
 * Presenter contract for password reset: checking a server address, loading the password rule, and
 * resetting the password with a verification code or a token.
 */
package account.auth;

import app.mvp.Presenter;

public interface PasswordResetPresenter extends Presenter<PasswordResetView, Void> {

    void checkServerUrl(String server);

    void resetPasswordWithCode(String serverUrl, String account, boolean isPhoneNum, String verificationCode, String password);

    void fetchPasswordRule(String account);

    void resetPasswordWithToken(String t, String account, String password);
}
