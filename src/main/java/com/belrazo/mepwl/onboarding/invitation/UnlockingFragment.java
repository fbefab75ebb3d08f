package com.belrazo.mepwl.onboarding.invitation;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import app.login.SignupData;
import app.model2.AccountEntity;
import base.BaseFragment;

/**
 * The page under every sign-in page while signed out: the app's name with the ways in, signing in
 * or signing up. For a stored account with biometric unlock turned on it also says whether the
 * device can unlock it (the status bar then turns light over this page).
 */
public class UnlockingFragment extends com.belrazo.mepwl.login.LoginFlowFragment {
    private static final String ARG_HANDLE_FINGERPRINT = "key_handle_fingerprint";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setFitsSystemWindows(true);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad * 4, pad, pad);
        column.setBackgroundColor(0xFFFFFFFF);

        TextView name = new TextView(context);
        name.setText(R.string.app_name);
        name.setTextSize(28);
        column.addView(name);

        Button login = new Button(context);
        login.setId(R.id.signin_unlock_login_button);
        login.setText(R.string.log_in);
        login.setOnClickListener(v -> openLogin());
        column.addView(login);

        Button signup = new Button(context);
        signup.setId(R.id.signin_unlock_signup_button);
        signup.setText(R.string.Create_a_Belrazo_account);
        signup.setOnClickListener(v -> openSignup());
        column.addView(signup);
        return column;
    }

    private void openLogin() {
        Intent intent = OnBoardingActivity.createLoginIntent(requireContext(), null, null, null, null, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openSignup() {
        if (getActivity() instanceof OnBoardingActivity) {
            ((OnBoardingActivity) getActivity()).showNewUserSignupFragment(null, new SignupData(), null);
        }
    }

    /** Biometric unlock is on for the stored account, and this launch asked for it. */
    public boolean isFingerprintEnabled() {
        Bundle args = getArguments();
        if (args == null || !args.getBoolean(ARG_HANDLE_FINGERPRINT, false)) {
            return false;
        }
        for (AccountEntity a : AccountManager.getInstance().getAccounts()) {
            if (AccountManager.isBiometricEnabled(a.getDomain())) {
                return true;
            }
        }
        return false;
    }

    /** The device has biometric hardware with an enrolled fingerprint or face. */
    public boolean isBiometricAvailable() {
        if (Build.VERSION.SDK_INT < 29 || getContext() == null) {
            return false;
        }
        android.hardware.biometrics.BiometricManager bm = getContext().getSystemService(android.hardware.biometrics.BiometricManager.class);
        return bm != null && bm.canAuthenticate() == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
    }
}
