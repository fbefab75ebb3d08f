/*
 * Tells the user the email already has an account and offers a log-in button, which opens the
 * onboarding login screen for the default domain prefilled with the sign-up email.
 */
package signup;

import android.content.Intent;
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
import app.res.MepClientInternal;
import base.BaseFragment;

/**
 * The email given at sign-up already has an account: the user signs in with it instead.
 */
public class ExistingUserPromptFragment extends BaseFragment {
    private static final String ARG_DATA = "signup_data";

    /**
     * The data is kept in the arguments so the email is still available after the fragment is
     * recreated.
     */
    public static ExistingUserPromptFragment newInstance(SignupData data) {
        ExistingUserPromptFragment f = new ExistingUserPromptFragment();
        Bundle b = new Bundle();
        b.putParcelable(ARG_DATA, data);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout column = SignupPages.column(inflater);
        SignupPages.text(column, R.string.email_exists, 24);
        SignupPages.button(column, R.id.signin_login_button, R.string.log_in, v -> {
            SignupData data = requireArguments().getParcelable(ARG_DATA);
            // A null data gives a null email, so login opens with no prefilled account. SINGLE_TOP
            // reuses the target activity when it is already on top instead of stacking another
            // copy.
            Intent intent = OnBoardingActivity.createLoginIntent(requireContext(), MepClientInternal.getDefaultDomain(), null, data != null ? data.getEmail() : null, null, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });
        return column;
    }
}
