/*
 * Signs the user in with an email or phone number and a password inside the onboarding flow. The
 * form comes from LoginForm and is prefilled from the email or phone argument. A tap on sign-in
 * checks for empty fields, then calls loginWithCredentials for the current domain argument.
 * Success goes to onSignedIn(); error 2081 opens the verification page with a LoginData built from
 * the typed values; any other error shows one generic message. The other buttons open sibling
 * pages through host(), each given a copy of the arguments and this page's tag.
 */
package com.belrazo.mepwl.login;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import app.interactor.ResultCallback;
import app.login.SignupData;
import app.model2.OrgConfig;
import app.res.MepClientInternal;

/**
 * Sign-in with an email or phone number and a password, on the portal of the "domain" argument
 * (the default one when absent). The server may ask to confirm the sign-in with a code
 * (error 2081): the verification-code page opens. Links lead to sign-up, to the SSO page and to
 * another portal.
 */
public class AccountLoginFragment extends LoginFlowFragment {
    private static final String TAG = "AccountLoginFragment";
    /** The server wants the sign-in confirmed with a code sent to the account. */
    public static final int ERROR_VERIFICATION_REQUIRED = 2081;

    /**
     * Input and label views kept so login() can read the typed values and onResume can refresh the
     * domain line.
     */
    private EditText accountInput;
    private EditText passwordInput;
    private TextView errorView;
    private TextView domainView;

    public static AccountLoginFragment newInstance(Bundle args) {
        AccountLoginFragment f = new AccountLoginFragment();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LoginForm form = new LoginForm(inflater.getContext());
        form.title(R.string.log_in);
        // A label with no initial text; onResume fills it with the domain.
        domainView = form.text(0);
        accountInput = form.input(R.id.signin_account_input, R.string.RC_HINT_YOUR_EMAIL, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passwordInput = form.password(R.id.signin_password_input, R.string.RC_HINT_ENTER_PASSWORD);
        errorView = form.error(R.id.signin_error);
        form.button(R.id.signin_login_button, R.string.log_in, v -> login());
        form.button(R.id.signin_signup_button, R.string.Create_a_Belrazo_account, v -> openSignup());
        form.button(R.id.signin_sso_button, R.string.signin_use_sso, v -> openSso());
        form.button(R.id.signin_portal_button, R.string.Company, v -> openPortalUrl());
        if (getArguments() != null) {
            String email = getArguments().getString("email");
            // Email wins over phone; when both are absent the field gets null, which leaves it
            // empty.
            accountInput.setText(!TextUtils.isEmpty(email) ? email : getArguments().getString("phone"));
        }
        return form.root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the portal page may have changed the domain argument meanwhile
        String domain = getArguments() != null ? getArguments().getString("domain") : null;
        domainView.setText(domain);
        // The domain line is hidden when no domain is set, so the default portal shows no label.
        domainView.setVisibility(TextUtils.isEmpty(domain) ? View.GONE : View.VISIBLE);
    }

    private void login() {
        final String account = LoginForm.textOf(accountInput);
        final String password = LoginForm.textOf(passwordInput);
        // A previous error is cleared before each attempt.
        errorView.setVisibility(View.GONE);
        // Only emptiness is checked here; any non-empty text passes, and whether it is an email or
        // a phone number is settled later in loginData.
        if (TextUtils.isEmpty(account)) {
            LoginForm.showError(errorView, R.string.Invalid_email_address);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            LoginForm.showError(errorView, R.string.password_required);
            return;
        }
        // Read at tap time, so a domain changed on the portal page applies to this attempt.
        final String domain = getArguments() != null ? getArguments().getString("domain") : null;
        showProgress();
        MepClientInternal.loginWithCredentials(domain, account, password, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                hideProgress();
                onSignedIn();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "login: errorCode={}, message={}", errorCode, message);
                hideProgress();
                // Once the fragment is detached, the result is dropped without touching views or
                // the host.
                if (!isAdded()) {
                    return;
                }
                // Only this code leads to code verification, and only while a host exists; the
                // typed credentials go along so the sign-in can be completed there.
                if (errorCode == ERROR_VERIFICATION_REQUIRED && host() != null) {
                    host().showVerifyVerificationCodeFragment(argsCopy(), 600, loginData(domain, account, password), null);
                } else {
                    // Every other error code, not just a wrong password, shows the
                    // invalid-password message.
                    LoginForm.showError(errorView, R.string.invalidPasswordMessage);
                }
            }
        });
    }

    private LoginData loginData(String domain, String account, String password) {
        LoginData data = new LoginData(LoginData.TYPE_CREDENTIALS);
        data.setDomain(domain);
        boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(account).matches();
        if (isEmail) {
            data.setEmail(account);
        } else {
            data.setPhoneNumber(account);
        }
        data.setVerificationType(isEmail ? "email" : "phone");
        data.setCredential(password);
        // An "org" argument supplies the account id; without one the id is left unset.
        OrgConfig org = getArguments() != null ? getArguments().getParcelable("org") : null;
        if (org != null) {
            data.setAccountId(org.getOrgId());
        }
        return data;
    }

    private void openSignup() {
        // Opens only under an OnBoardingActivity. The typed account is carried to sign-up only
        // when it looks like an email; a phone number is dropped.
        if (getActivity() instanceof OnBoardingActivity) {
            SignupData data = new SignupData();
            String account = LoginForm.textOf(accountInput);
            if (Patterns.EMAIL_ADDRESS.matcher(account).matches()) {
                data.setEmail(account);
            }
            ((OnBoardingActivity) getActivity()).showNewUserSignupFragment(argsCopy(), data, getPageTag());
        }
    }

    private void openSso() {
        if (host() != null) {
            host().showSamlSsoLoginFragment(argsCopy(), getPageTag());
        }
    }

    private void openPortalUrl() {
        // If the portal page is already in the back stack, this pops back to it (flag 0 keeps that
        // page) rather than adding a second copy.
        if (getParentFragmentManager().findFragmentByTag("InputPortalUrlFragment") != null) {
            // the portal page is under this one (the host adds none twice): back to it
            getParentFragmentManager().popBackStack("InputPortalUrlFragment", 0);
        } else if (host() != null) {
            host().showInputPortalUrlFragment(argsCopy(), getPageTag());
        }
    }
}
