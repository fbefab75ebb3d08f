package com.belrazo.mepwl.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepwl.R;

/**
 * Sign-in page of a single portal offering social sign-in next to the email one. Google and Apple
 * sign-in need their services, which this build does not have, so the page leads to the email
 * sign-in and to SSO.
 */
public class SingleOrgLoginFragment extends LoginFlowFragment {

    public static SingleOrgLoginFragment newInstance(Bundle args) {
        SingleOrgLoginFragment f = new SingleOrgLoginFragment();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LoginForm form = new LoginForm(inflater.getContext());
        form.title(R.string.log_in);
        form.button(R.id.signin_email_login_button, R.string.RC_HINT_YOUR_EMAIL, v -> {
            if (host() != null) {
                host().showAccountLoginFragment(argsCopy(), getPageTag());
            }
        });
        form.button(R.id.signin_sso_button, R.string.signin_use_sso, v -> {
            if (host() != null) {
                host().showSamlSsoLoginFragment(argsCopy(), getPageTag());
            }
        });
        return form.root;
    }
}
