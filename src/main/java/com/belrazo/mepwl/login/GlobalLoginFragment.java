/*
 * First sign-in page when no portal is known. It reads an email or phone number, asks the
 * notification interactor which portals that account belongs to, and routes by how many come back.
 * onCreateView builds the form and keeps the input and error views. next validates the input and
 * starts the lookup, and onPortals turns the reply into the next page through the host. One portal
 * opens the password sign-in page with that domain set, several open the portal list, and none
 * shows an error.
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

import com.belrazo.mepwl.R;

import java.util.ArrayList;
import java.util.List;

import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.org.OrgItem;

/**
 * Sign-in without a portal: the user gives the email or phone, the server lists the portals of
 * that account, and the sign-in goes on in the one portal, or the user picks one from the list.
 */
public class GlobalLoginFragment extends LoginFlowFragment {
    /**
     * Kept from onCreateView so next and resetLogin can read and clear them; both stay null until
     * the view is built.
     */
    private EditText accountInput;
    private TextView errorView;

    public static GlobalLoginFragment newInstance(Bundle args) {
        GlobalLoginFragment f = new GlobalLoginFragment();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LoginForm form = new LoginForm(inflater.getContext());
        form.title(R.string.log_in);
        accountInput = form.input(R.id.signin_account_input, R.string.RC_HINT_YOUR_EMAIL, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        errorView = form.error(R.id.signin_error);
        form.button(R.id.signin_next_button, R.string.Next, v -> next());
        // Lets the user type a portal instead, handing on a copy of the current arguments
        // unchanged.
        form.button(R.id.signin_portal_button, R.string.Company, v -> {
            if (host() != null) {
                host().showInputPortalUrlFragment(argsCopy(), getPageTag());
            }
        });
        return form.root;
    }

    /** Back to an empty start, for a new sign-in. */
    public void resetLogin() {
        // The views exist only after onCreateView, so a reset before that does nothing; errorView
        // is set in the same call, so checking one covers both.
        if (accountInput != null) {
            accountInput.setText(null);
            errorView.setVisibility(View.GONE);
        }
    }

    private void next() {
        // Trimmed, so input of only spaces counts as empty and shows the invalid address error
        // without a server call.
        final String account = LoginForm.textOf(accountInput);
        // Hidden first so a message from an earlier try does not stay up while the new lookup
        // runs.
        errorView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(account)) {
            LoginForm.showError(errorView, R.string.Invalid_email_address);
            return;
        }
        showProgress();
        InteractorFactory.getInstance().getNotificationInteractor().listOrgNames(account, null, null, null, null,
                new ResultCallback<List<String>>() {
                    @Override
                    public void onSuccess(List<String> domains) {
                        hideProgress();
                        // The reply can arrive after the page was removed; progress is hidden in
                        // any case, but the views are touched only while the page is attached.
                        if (isAdded()) {
                            onPortals(account, domains);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        hideProgress();
                        if (isAdded()) {
                            LoginForm.showError(errorView, R.string.Account_not_found);
                        }
                    }
                });
    }

    private void onPortals(String account, List<String> domains) {
        if (domains == null || domains.isEmpty()) {
            LoginForm.showError(errorView, R.string.Account_not_found);
            return;
        }
        Bundle args = argsCopy();
        args.putString(account.contains("@") ? "email" : "phone", account);
        // Exactly one portal leaves no choice to make, so the password page opens on that domain
        // directly.
        if (domains.size() == 1) {
            args.putString("domain", domains.get(0));
            host().showAccountLoginFragment(args, getPageTag());
            return;
        }
        // With several portals the account also travels in a LoginData, which the portal list
        // reads back once a portal is picked.
        LoginData data = new LoginData(LoginData.TYPE_CREDENTIALS);
        if (account.contains("@")) {
            data.setEmail(account);
        } else {
            data.setPhoneNumber(account);
        }
        List<OrgItem> items = new ArrayList<>();
        for (String d : domains) {
            items.add(new OrgItem(null, d, d));
        }
        host().showPortalListFragment(args, data, items);
    }
}
