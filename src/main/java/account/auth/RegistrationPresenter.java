/*
 * Presenter contract for sign-up: a phone requirement flag, submitting the form, setting a country
 * code, verifying a code and checking an email.
 */
package account.auth;

import app.mvp.Presenter;

public interface RegistrationPresenter extends Presenter<RegistrationView, Void> {

    boolean isPhoneRequired();

    void submitRegistration(String firstName, String lastName, String noEdit, String noEdit2, String password);

    void setCountryCode(int code);

    void verifyCode(String verificationId, String code, String userId);

    void checkEmail(String url);
}
