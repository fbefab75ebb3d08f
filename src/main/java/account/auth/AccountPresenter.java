/*
 * Presenter contract for the verification screen: sign-up flags, requesting a verification code,
 * and the current user's profile.
 */
package account.auth;

import app.model2.ChatConfig;

import app.mvp.Presenter;

public interface AccountPresenter extends Presenter<VerificationView, Void> {
    boolean isPhoneNumberSet();

    boolean isEmailSet();

    void fetchVerificationCode(String email, String phone);

    ChatConfig getUserInfo();
}
