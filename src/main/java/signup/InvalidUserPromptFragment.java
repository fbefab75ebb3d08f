/*
 * Shows a cannot-sign-in message and a single back button; this page sends nothing to the server.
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

import app.login.SignupData;
import base.BaseFragment;

/**
 * The email given at sign-up belongs to a disabled account: it cannot sign up or sign in.
 */
public class InvalidUserPromptFragment extends BaseFragment {
    private static final String ARG_DATA = "signup_data";

    /**
     * Stores the sign-up data under the same key the other sign-up pages use.
     */
    public static InvalidUserPromptFragment newInstance(SignupData data) {
        InvalidUserPromptFragment f = new InvalidUserPromptFragment();
        Bundle b = new Bundle();
        b.putParcelable(ARG_DATA, data);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout column = SignupPages.column(inflater);
        SignupPages.text(column, R.string.Cannot_sign_in, 24);
        // Back goes through the activity's back dispatcher, so any registered back callbacks
        // handle it first, as they would the system back key.
        SignupPages.button(column, R.id.signin_back_button, R.string.back, v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
        return column;
    }
}
