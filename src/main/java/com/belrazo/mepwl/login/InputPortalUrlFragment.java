/*
 * Asks for a portal address, reduces it to a host name, and looks up that portal's SSO setting
 * before choosing the next page. next trims and strips the input, rejects an empty result, and
 * calls fetchSsoOption. On success, openPortal passes the domain and the fetched option on in a
 * copy of the arguments. Four SSO types lead to the SSO page and every other type to the password
 * sign-in page; a failed lookup only shows a not-found error.
 */
package com.belrazo.mepwl.login;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.mepwl.R;

import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.model2.SsoOption;
import sso.SsoTypes;

/**
 * The user types the portal (domain) to sign in to. The portal's SSO setting decides the next
 * page: the SSO page, or the password sign-in page on that portal.
 */
public class InputPortalUrlFragment extends LoginFlowFragment {
    private EditText domainInput;
    private TextView errorView;

    public static InputPortalUrlFragment newInstance(Bundle args) {
        InputPortalUrlFragment f = new InputPortalUrlFragment();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LoginForm form = new LoginForm(inflater.getContext());
        form.title(R.string.Company);
        domainInput = form.input(R.id.signin_domain_input, R.string.signin_portal_hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Prefills the field with a domain passed in by the page before; a missing key leaves it
        // empty.
        if (getArguments() != null) {
            domainInput.setText(getArguments().getString("domain"));
        }
        errorView = form.error(R.id.signin_error);
        form.button(R.id.signin_next_button, R.string.Next, v -> next());
        return form.root;
    }

    private void next() {
        final String domain = stripScheme(LoginForm.textOf(domainInput));
        errorView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(domain)) {
            LoginForm.showError(errorView, R.string.signin_portal_hint);
            return;
        }
        showProgress();
        InteractorFactory.getInstance().getNotificationInteractor().fetchSsoOption(domain, new ResultCallback<SsoOption>() {
            @Override
            public void onSuccess(SsoOption option) {
                hideProgress();
                // Only while attached, since the lookup may finish after the page is gone.
                if (isAdded()) {
                    openPortal(domain, option);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                if (isAdded()) {
                    LoginForm.showError(errorView, R.string.not_found_message);
                }
            }
        });
    }

    private void openPortal(String domain, SsoOption option) {
        Bundle args = argsCopy();
        args.putString("domain", domain);
        // A null option is left out of the arguments; the SSO page then fetches the setting itself
        // by domain.
        if (option != null) {
            args.putParcelable("sso_option", option);
        }
        // an open sign-in page takes the new portal, then it shows again
        Fragment login = getParentFragmentManager().findFragmentByTag("AccountLoginFragment");
        // The existing page's arguments bundle is changed in place, so a sign-in page already in
        // the stack uses the new domain instead of the one it was created with.
        if (login != null && login.getArguments() != null) {
            login.getArguments().putString("domain", domain);
        }
        // Each of the four listed types opens the SSO page; any other value returned opens the
        // password page.
        int type = SsoTypes.getType(option);
        if (type == SsoTypes.CLIENT || type == SsoTypes.INTERNAL || type == SsoTypes.BOTH || type == SsoTypes.SAME_FOR_BOTH) {
            host().showSamlSsoLoginFragment(args, getPageTag());
        } else {
            host().showAccountLoginFragment(args, getPageTag());
        }
    }

    private static String stripScheme(String s) {
        int i = s.indexOf("://");
        String d = i >= 0 ? s.substring(i + 3) : s;
        int slash = d.indexOf('/');
        return slash >= 0 ? d.substring(0, slash) : d;
    }
}
