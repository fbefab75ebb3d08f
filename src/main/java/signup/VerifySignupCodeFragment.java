package signup;

import android.os.Bundle;

import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.twofa.VerifyCodeFragment;

import app.login.SignupData;

/**
 * The code page that confirms a new account's email or phone: the verification-code page in its
 * sign-up flow (700), which signs in with the new account once the code is right.
 */
public final class VerifySignupCodeFragment {
    private VerifySignupCodeFragment() {
    }

    public static VerifyCodeFragment newInstance(int reqCode, LoginData data, SignupData signupData, Bundle args) {
        Bundle b = args != null ? new Bundle(args) : new Bundle();
        b.putInt("arg_request_code", reqCode);
        return VerifyCodeFragment.newInstance(700, data, signupData, b);
    }
}
