package com.belrazo.mepwl.login;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.mepwl.onboarding.OnBoardingActivity;

/**
 * The sign-in screen opened for a given portal (extras domain, org, email, phone, pending_task,
 * show_input_domain_page), e.g. to add an account or to sign in again from a link. It is the
 * onboarding screen showing its sign-in page.
 */
public class AddAccountActivity extends OnBoardingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showLoginPage(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        showLoginPage(intent);
        super.onNewIntent(intent);
    }

    private static void showLoginPage(Intent intent) {
        if (intent != null && intent.getStringExtra("page") == null) {
            intent.putExtra("page", "login");
        }
    }
}
