/*
 * Shows a button for each identity provider named by the portal's SSO setting and hands the chosen
 * provider's URL to the host. The setting comes from the arguments when the page before already
 * fetched it; otherwise it is fetched by the domain argument. Both paths end in showOption, which
 * reveals the buttons or, with no usable provider, shows an error. A separate button leads to
 * password sign-in with the same arguments.
 */
package com.belrazo.mepwl.login;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepwl.R;

import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.model2.SsoOption;

/**
 * Sign-in through the portal's identity provider (SAML SSO): one button per provider (the client
 * one and the internal one), each opening the provider's sign-in URL. The provider sends the user
 * back with a sign-in link, which the sign-in screen hands to the page on top.
 */
public class SamlSsoLoginFragment extends LoginFlowFragment {
    /**
     * Created hidden and with no click action; bind gives each one its action and shows it when
     * the setting names that provider.
     */
    private Button clientButton;
    private Button internalButton;
    private TextView errorView;

    public static SamlSsoLoginFragment newInstance(Bundle args) {
        SamlSsoLoginFragment f = new SamlSsoLoginFragment();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LoginForm form = new LoginForm(inflater.getContext());
        form.title(R.string.signin_use_sso);
        clientButton = form.button(R.id.signin_sso_client_button, R.string.signin_use_sso, null);
        internalButton = form.button(R.id.signin_sso_internal_button, R.string.signin_use_sso, null);
        clientButton.setVisibility(View.GONE);
        internalButton.setVisibility(View.GONE);
        errorView = form.error(R.id.signin_error);
        form.button(R.id.signin_password_login_button, R.string.log_in, v -> {
            if (host() != null) {
                host().showAccountLoginFragment(argsCopy(), getPageTag());
            }
        });
        // Reusing the option passed in saves a second lookup of the same portal.
        SsoOption option = getArguments() != null ? getArguments().getParcelable("sso_option") : null;
        if (option != null) {
            showOption(option);
        } else {
            loadOption();
        }
        return form.root;
    }

    private void loadOption() {
        String domain = getArguments() != null ? getArguments().getString("domain") : null;
        InteractorFactory.getInstance().getNotificationInteractor().fetchSsoOption(domain, new ResultCallback<SsoOption>() {
            @Override
            public void onSuccess(SsoOption option) {
                if (isAdded()) {
                    showOption(option);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failed lookup is treated as a setting with no provider, which ends in the
                // cannot-sign-in error.
                if (isAdded()) {
                    showOption(null);
                }
            }
        });
    }

    private void showOption(SsoOption option) {
        boolean any = false;
        if (option != null && !TextUtils.isEmpty(option.clientIdpId)) {
            bind(clientButton, option.clientIdpName, option.clientIdpId);
            any = true;
        }
        // The internal provider is skipped when its id equals the client one, so a setting with
        // the same id for both shows a single button.
        if (option != null && !TextUtils.isEmpty(option.internalIdpId)
                && !option.internalIdpId.equals(option.clientIdpId)) {
            bind(internalButton, option.internalIdpName, option.internalIdpId);
            any = true;
        }
        // any stays false when the option is null or both ids are empty, as after a failed lookup.
        if (!any) {
            LoginForm.showError(errorView, R.string.Cannot_sign_in);
        }
    }

    /**
     * The value passed as url is the provider id field from the setting, parsed as a URI on each
     * tap. An empty name keeps the button's default label.
     */
    private void bind(Button button, String name, final String url) {
        if (!TextUtils.isEmpty(name)) {
            button.setText(name);
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            if (host() != null) {
                host().openSsoLoginUrl(Uri.parse(url));
            }
        });
    }
}
