/*
 * Callbacks for the sign-up screen: loading state, success or failure, code sent, errors by code,
 * phone or email input, a country list and a terms dialog.
 */
package account.auth;

import java.util.List;

import app.model2.GroupMember;

import app.mvp.BaseView;

public interface RegistrationView extends BaseView {

    void showLoading();

    void hideLoading();

    void onRegisterFailed();

    void onRegisterSuccess();

    void onVerificationSent();

    void onBackPressed();

    void showError(int errorCode);

    void showPhoneInput();

    void showEmailInput();

    void showCountries(List<String> countryCodes);

    void showTermsDialog(String termsUrl, GroupMember member);
}
