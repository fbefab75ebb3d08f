package app.login;

import app.model2.OrgConfig;
import app.mvp.Presenter;

/**
 * Presenter of the sign-in-with-code and sign-up page (AccountLoginView): it sends and checks the
 * verification codes and creates the account.
 */
public interface SignerAdapter extends Presenter<AccountLoginView, Void> {

    /** The portal the page works on. */
    interface Session {
        OrgConfig getOrgConfig();
    }

    Session getSession();

    void loadOrg(String domain);

    String getOrgName();

    boolean isPhoneDefault();

    boolean isPhoneSwitchEnabled();

    boolean isPasswordToggleEnabled();

    /** The code went to a phone number (else to an email). */
    boolean isPhoneAccount();

    /** Email sign-up goes straight to the sign-up page, without a code. */
    boolean isDirectSignUp();

    boolean canEditName();

    void setSignUpEmail(String email);

    void requestEmailCode(String email);

    void requestPhoneCode(String phoneNumber);

    void resendCode();

    void verifyCode(String code);

    void signUp(String password, String name, String firstName, String lastName, String appKey, String timezone);

    void signUpNormalUser(String code, String name, String firstName, String lastName, String appKey, String password, String timezone);

    void signUpInvitedUser(String code, String name, String firstName, String lastName, String password, String timezone);
}
