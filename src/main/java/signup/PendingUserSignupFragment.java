/*
 * Shows the invitation's email as fixed text and collects name and password. It then fills the
 * SignupData from the arguments, marks it as an invited-user sign-up, and moves to the
 * confirm-terms page with the member, so createAccount registers through the member's group.
 */
package signup;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.TwoFaResultListener;

import app.login.SignupData;
import app.model2.GroupMember;
import base.BaseFragment;

/**
 * Sign-up of a user who was invited (a pending member): the invitation's email stays, the user
 * gives a name and password, then confirms the terms.
 */
public class PendingUserSignupFragment extends BaseFragment {
    private static final String ARG_DATA = "signup_data";
    private static final String ARG_MEMBER = "group_member";

    private EditText nameInput;
    private EditText passwordInput;
    private TextView errorView;

    /**
     * The member is stored even when null, unlike on the new-user page; a null data becomes an
     * empty SignupData.
     */
    public static PendingUserSignupFragment newInstance(SignupData data, GroupMember member, Bundle args) {
        PendingUserSignupFragment f = new PendingUserSignupFragment();
        Bundle b = args != null ? new Bundle(args) : new Bundle();
        b.putParcelable(ARG_DATA, data != null ? data : new SignupData());
        b.putParcelable(ARG_MEMBER, member);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout column = SignupPages.column(inflater);
        SignupPages.text(column, R.string.Create_a_Belrazo_account, 24);
        SignupData data = requireArguments().getParcelable(ARG_DATA);
        GroupMember member = requireArguments().getParcelable(ARG_MEMBER);
        // The email label starts as the hint text and is replaced only when an address is found.
        TextView email = SignupPages.text(column, R.string.RC_HINT_YOUR_EMAIL, 16);
        String address = data != null && !TextUtils.isEmpty(data.getEmail()) ? data.getEmail() : member != null ? member.getEmail() : null;
        if (!TextUtils.isEmpty(address)) {
            email.setText(address);
        }
        nameInput = SignupPages.input(column, R.id.signin_name_input, R.string.RC_HINT_YOUR_NAME, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        passwordInput = SignupPages.input(column, R.id.signin_password_input, R.string.Create_password_for_your_account, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        errorView = SignupPages.error(column);
        // The address is captured once at view creation, so next() uses the shown address and
        // never reads an email field.
        SignupPages.button(column, R.id.signin_next_button, R.string.Next, v -> next(address));
        return column;
    }

    private void next(String address) {
        String name = SignupPages.textOf(nameInput);
        String password = SignupPages.textOf(passwordInput);
        errorView.setVisibility(View.GONE);
        // Only the name and the trimmed password length are checked here; the address is used as
        // shown.
        if (TextUtils.isEmpty(name)) {
            SignupPages.showError(errorView, R.string.RC_HINT_YOUR_NAME);
            return;
        }
        if (password.length() < getResources().getInteger(R.integer.min_password_length)) {
            SignupPages.showError(errorView, R.string.Password_too_short);
            return;
        }
        SignupData data = requireArguments().getParcelable(ARG_DATA);
        GroupMember member = requireArguments().getParcelable(ARG_MEMBER);
        data.setEmail(address);
        data.setFirstName(SignupPages.firstName(name));
        data.setLastName(SignupPages.lastName(name));
        data.setPassword(password);
        // The member goes to the confirm page with the data so that createAccount takes the group
        // registration path.
        data.setSignupType(SignupData.TYPE_INVITED_USER);
        ((TwoFaResultListener) requireActivity()).showConfirmSignupFragment(new Bundle(requireArguments()), data, member, getPageTag());
    }
}
