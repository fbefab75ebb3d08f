/*
 * Collects email, name and password, checks them locally, then asks the server whether a member
 * already has that email. The entered values are written into the SignupData held in the
 * arguments. onChecked then picks the next page through the hosting activity, which must implement
 * TwoFaResultListener: the confirm-terms page for an unknown email, or the disabled, pending or
 * existing-user prompt.
 */
package signup;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.TwoFaResultListener;

import app.core.InteractorFactory;
import app.interactor.ResultCallback;
import app.login.SignupData;
import app.model2.GroupMember;
import base.BaseFragment;

/**
 * Sign-up of a new user: email, name and password. The server says whether the email already has
 * an account (then the matching prompt shows); otherwise the user confirms the terms next.
 */
public class NewUserSignupFragment extends BaseFragment {
    private static final String ARG_DATA = "signup_data";

    private EditText emailInput;
    private EditText nameInput;
    private EditText passwordInput;
    private TextView errorView;

    /**
     * A null data becomes an empty SignupData, so next() has an object to write into. The caller's
     * args are copied and carried along.
     */
    public static NewUserSignupFragment newInstance(SignupData data, Bundle args) {
        NewUserSignupFragment f = new NewUserSignupFragment();
        Bundle b = args != null ? new Bundle(args) : new Bundle();
        b.putParcelable(ARG_DATA, data != null ? data : new SignupData());
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout column = SignupPages.column(inflater);
        SignupPages.text(column, R.string.Create_a_Belrazo_account, 24);
        emailInput = SignupPages.input(column, R.id.signin_account_input, R.string.RC_HINT_YOUR_EMAIL, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        nameInput = SignupPages.input(column, R.id.signin_name_input, R.string.RC_HINT_YOUR_NAME, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        passwordInput = SignupPages.input(column, R.id.signin_password_input, R.string.Create_password_for_your_account, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        errorView = SignupPages.error(column);
        SignupPages.button(column, R.id.signin_next_button, R.string.Next, v -> next());
        // An email already in the data is prefilled and stays editable.
        SignupData data = requireArguments().getParcelable(ARG_DATA);
        if (data != null && !TextUtils.isEmpty(data.getEmail())) {
            emailInput.setText(data.getEmail());
        }
        return column;
    }

    private void next() {
        final String email = SignupPages.textOf(emailInput);
        final String name = SignupPages.textOf(nameInput);
        final String password = SignupPages.textOf(passwordInput);
        // Hides the last error first. Each check below shows its own message and returns, so only
        // the first failure is shown.
        errorView.setVisibility(View.GONE);
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            SignupPages.showError(errorView, R.string.Invalid_email_address);
            return;
        }
        if (TextUtils.isEmpty(name)) {
            // The name hint doubles as the error text for an empty name.
            SignupPages.showError(errorView, R.string.RC_HINT_YOUR_NAME);
            return;
        }
        // textOf has already trimmed the password, so surrounding spaces do not count toward the
        // minimum length from resources.
        if (password.length() < getResources().getInteger(R.integer.min_password_length)) {
            SignupPages.showError(errorView, R.string.Password_too_short);
            return;
        }
        final SignupData data = requireArguments().getParcelable(ARG_DATA);
        data.setEmail(email);
        // The name splits at its first space: "Ada Mary King" gives first name "Ada" and last name
        // "Mary King". A single word leaves the last name empty.
        data.setFirstName(SignupPages.firstName(name));
        data.setLastName(SignupPages.lastName(name));
        data.setPassword(password);
        showProgress();
        // Progress stays up until either callback runs. A result that arrives after the page is
        // detached is dropped without changing pages.
        InteractorFactory.getInstance().getNotificationInteractor().findMemberByEmail(null, email, new ResultCallback<GroupMember>() {
            @Override
            public void onSuccess(GroupMember member) {
                hideProgress();
                if (isAdded()) {
                    onChecked(data, member);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                if (isAdded()) {
                    // 404: no account has this email yet
                    if (errorCode == 404) {
                        onChecked(data, null);
                    } else {
                        SignupPages.showError(errorView, R.string.Operation_failed_Message);
                    }
                }
            }
        });
    }

    private void onChecked(SignupData data, GroupMember member) {
        // The cast fails if the host activity does not implement TwoFaResultListener. Disabled is
        // tested before pending, so a member flagged as both gets the invalid prompt.
        TwoFaResultListener host = (TwoFaResultListener) requireActivity();
        if (member == null) {
            // A fresh copy of the arguments goes along, so the confirm page inherits this page's
            // extra keys. With no member, createAccount uses the new-user call.
            host.showConfirmSignupFragment(new Bundle(requireArguments()), data, null, getPageTag());
        } else if (member.isDisabled()) {
            host.showInvalidUserSignupPrompt(data);
        } else if (member.isPending()) {
            host.showPendingUserSignupPrompt(data, member);
        } else {
            host.showExistingUserSignupPrompt(data);
        }
    }
}
