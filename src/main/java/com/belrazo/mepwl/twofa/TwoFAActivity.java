package com.belrazo.mepwl.twofa;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.belrazo.mepwl.R;

import base.BaseActivity;

/**
 * Hosts the verification-code page on its own (outside the sign-in screen); the intent's extras
 * are the page's arguments ("verification_code_action" and the flow's data). The page closes it.
 */
public class TwoFAActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.signin_main_content);
        setContentView(container);
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            int action = extras != null ? extras.getInt("verification_code_action", 600) : 600;
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.signin_main_content, VerifyCodeFragment.newInstance(action, null, null, extras))
                    .commit();
        }
    }
}
