/*
 * Tells the user the email was already invited, filling the message with the name and email they
 * entered. Continue opens the invited-user sign-up page with the same data and member. The button
 * handler casts the host to OnBoardingActivity, so it must be one.
 */
package signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import app.login.SignupData;
import app.model2.GroupMember;
import base.BaseFragment;

/**
 * The email given at sign-up was already invited: the user goes on to complete the invitation.
 */
public class PendingUserPromptFragment extends BaseFragment {
    private static final String ARG_DATA = "signup_data";
    private static final String ARG_MEMBER = "group_member";

    /**
     * Both the data and the member are stored; the continue handler reads them back from the
     * arguments, not from fields.
     */
    public static PendingUserPromptFragment newInstance(SignupData data, GroupMember member) {
        PendingUserPromptFragment f = new PendingUserPromptFragment();
        Bundle b = new Bundle();
        b.putParcelable(ARG_DATA, data);
        b.putParcelable(ARG_MEMBER, member);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout column = SignupPages.column(inflater);
        SignupData given = requireArguments().getParcelable(ARG_DATA);
        // the invitation the email is pending under: the name and email the user gave
        SignupPages.text(column, R.string.PENDING_INVITE, 24).setText(getString(R.string.PENDING_INVITE,
                given.getFirstName(), given.getLastName(), given.getEmail()));
        SignupPages.button(column, R.id.signin_next_button, R.string.Continue, v -> {
            SignupData data = requireArguments().getParcelable(ARG_DATA);
            GroupMember member = requireArguments().getParcelable(ARG_MEMBER);
            ((OnBoardingActivity) requireActivity()).showPendingUserSignupFragment(null, data, member, getPageTag());
        });
        return column;
    }
}
