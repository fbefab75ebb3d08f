/*
 * Shows the signed-out landing page for an invitation: a title, the portal domain, and buttons for
 * sign-up and sign-in. newInstance stores everything in the arguments. Sign-up picks the
 * invited-user or the new-user sign-up page depending on whether a group member was given. Sign-in
 * starts OnBoardingActivity's login for the domain. The sign-up path needs an OnBoardingActivity
 * host.
 */
package com.belrazo.mepwl.invitation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import app.login.SignupData;
import app.model2.GroupMember;
import base.BaseFragment;

/**
 * A business card or invitation QR code opened while signed out: the portal it comes from, and
 * the ways on, accepting it with a new account or signing in.
 */
public class InvitationFragment extends BaseFragment {
    public static final String TAG = "InvitationFragment";
    private static final String ARG_DOMAIN = "domain";
    private static final String ARG_QR_TOKEN = "qr_token";
    private static final String ARG_MEMBER = "group_member";
    private static final String ARG_IS_QR_CODE = "is_qr_code";

    /**
     * The member is stored only when non-null; a missing key reads back as null in signUp, which
     * then picks plain new-user sign-up.
     */
    public static InvitationFragment newInstance(String domain, String qrToken, GroupMember member, boolean isQrCode) {
        InvitationFragment f = new InvitationFragment();
        Bundle b = new Bundle();
        b.putString(ARG_DOMAIN, domain);
        b.putString(ARG_QR_TOKEN, qrToken);
        if (member != null) {
            b.putParcelable(ARG_MEMBER, member);
        }
        b.putBoolean(ARG_IS_QR_CODE, isQrCode);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setFitsSystemWindows(true);
        column.setBackgroundColor(0xFFFFFFFF);
        // Converts 24dp to pixels: at density 3.0 that is 72px on the sides and bottom and 144px
        // on top.
        int pad = (int) (24 * inflater.getContext().getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad * 2, pad, pad);

        TextView title = new TextView(inflater.getContext());
        title.setText(R.string.join_group_title);
        title.setTextSize(24);
        column.addView(title);
        String domain = requireArguments().getString(ARG_DOMAIN);
        // The domain line is left out entirely when no domain was given.
        if (!TextUtils.isEmpty(domain)) {
            TextView portal = new TextView(inflater.getContext());
            portal.setText(domain);
            column.addView(portal);
        }

        Button signup = new Button(inflater.getContext());
        signup.setId(R.id.signin_unlock_signup_button);
        signup.setText(R.string.Create_a_Belrazo_account);
        signup.setOnClickListener(v -> signUp());
        column.addView(signup);

        Button login = new Button(inflater.getContext());
        login.setId(R.id.signin_unlock_login_button);
        login.setText(R.string.log_in);
        login.setOnClickListener(v -> logIn());
        column.addView(login);
        return column;
    }

    private void signUp() {
        // The cast fails if the fragment is hosted by any activity other than OnBoardingActivity.
        OnBoardingActivity host = (OnBoardingActivity) requireActivity();
        SignupData data = new SignupData();
        // The invite token is set on both paths; a null token is passed through as is.
        data.setInviteToken(requireArguments().getString(ARG_QR_TOKEN));
        GroupMember member = requireArguments().getParcelable(ARG_MEMBER);
        if (member != null) {
            // With a member, the sign-up is typed as an invited user and the pending-user page
            // gets that member; without one, the new-user page gets only the token.
            data.setSignupType(SignupData.TYPE_INVITED_USER);
            host.showPendingUserSignupFragment(null, data, member, null);
        } else {
            host.showNewUserSignupFragment(null, data, null);
        }
    }

    private void logIn() {
        Intent intent = OnBoardingActivity.createLoginIntent(requireContext(), requireArguments().getString(ARG_DOMAIN),
                null, null, null, false);
        // SINGLE_TOP reuses a login activity that is already on top instead of stacking a second
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
