/*
 * Builds the terms page and, when the user confirms, passes the sign-up data and the optional
 * invited member from its arguments to SignupPages.createAccount, which creates the account and
 * signs in. Both values live in the arguments set by newInstance, so they survive recreation of
 * the fragment. Progress shows during the request, and a failure appears in the page's error line.
 */
package signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepwl.R;

import app.login.SignupData;
import app.model2.GroupMember;
import base.BaseFragment;

/**
 * The last sign-up step: the user confirms the terms, the account is created and signed in.
 */
public class ConfirmSignupFragment extends BaseFragment {
    private static final String ARG_DATA = "signup_data";
    private static final String ARG_MEMBER = "group_member";

    private TextView errorView;

    /**
     * The caller's args are copied so their keys pass through to this page. The member is added
     * only when given; without it, createAccount takes the new-user path.
     */
    public static ConfirmSignupFragment newInstance(SignupData data, GroupMember member, Bundle args) {
        ConfirmSignupFragment f = new ConfirmSignupFragment();
        Bundle b = args != null ? new Bundle(args) : new Bundle();
        b.putParcelable(ARG_DATA, data);
        if (member != null) {
            b.putParcelable(ARG_MEMBER, member);
        }
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout column = SignupPages.column(inflater);
        SignupPages.text(column, R.string.Terms, 24);
        SignupPages.text(column, R.string.Please_read_and_confirm_terms, 16);
        errorView = SignupPages.error(column);
        SignupPages.button(column, R.id.signin_confirm_button, R.string.I_already_read_and_confirmed, v -> confirm());
        return column;
    }

    private void confirm() {
        SignupData data = requireArguments().getParcelable(ARG_DATA);
        GroupMember member = requireArguments().getParcelable(ARG_MEMBER);
        // Clears the previous failure before a retry so an old message does not stay up while the
        // request runs.
        errorView.setVisibility(View.GONE);
        showProgress();
        SignupPages.createAccount(requireActivity(), data, member, new SignupPages.Result() {
            @Override
            public void onDone() {
                hideProgress();
            }

            @Override
            public void onFailed(int errorCode) {
                hideProgress();
                // The callback can arrive after the page has left the screen, so the error view is
                // touched only while attached. A 409 shows the email-exists text; any other code
                // shows the generic failure.
                if (isAdded()) {
                    SignupPages.showError(errorView, errorCode == 409 ? R.string.email_exists : R.string.Operation_failed_Message);
                }
            }
        });
    }
}
