/*
 * Collects a single email address or phone number and returns it as the activity result. The
 * "extra_type" extra picks the mode: createEmailIntent leaves it unset so inputType stays 1
 * (email), while createPhoneIntent sets 2, and any value other than 1 means phone mode. onCreate
 * shows the matching input, hides the other and focuses it after 500 ms. Text and phone-number
 * watchers call updateDoneEnabled, which enables the toolbar's Invite action only for valid input.
 * Tapping Invite returns "email" or "phone" with RESULT_OK.
 */
package com.belrazo.mepsdk.chat;

import base.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.res.MenuRes;
import app.res.LayoutRes;
import app.res.StringRes;
import sdk.ViewIds;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.ActionTextView;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

import app.util2.StringUtils;

public class InviteViaEmailActivity extends BaseActivity {
    public static Intent createEmailIntent(Context context) {
        return new Intent(context, InviteViaEmailActivity.class);
    }

    public static Intent createPhoneIntent(Context context) {
        Intent intent = new Intent(context, InviteViaEmailActivity.class);
        intent.putExtra("extra_type", 2);
        return intent;
    }

    /**
     * 1 selects email mode and is the default whenever the extra is absent.
     */
    private int inputType = 1;
    private EditText emailInput;
    private EditPhoneNumberView phoneInput;
    private MenuItem doneMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activityInviteViaEmail);

        Toolbar toolbar = (MaterialToolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's back arrow behaves exactly like the system back button.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        emailInput = findViewById(ViewIds.emailEdit);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateDoneEnabled();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        TextInputLayout emailInputLayout = findViewById(ViewIds.emailInputLayout);

        if (getIntent().getExtras() != null) {
            // The default of 1 also applies when extras exist but lack "extra_type".
            inputType = getIntent().getExtras().getInt("extra_type", 1);
        }
        phoneInput = findViewById(ViewIds.phoneNumberView);
        if (inputType == 1) {
            if (actionBar != null) {
                actionBar.setTitle(StringRes.inviteViaEmailTitle);
            }
            emailInputLayout.setVisibility(View.VISIBLE);
            phoneInput.setVisibility(View.GONE);
            phoneInput.setEnabled(false);
            // new Handler() binds to the main looper here, so focusing and the keyboard request
            // run 500 ms later rather than during onCreate.
            new Handler().postDelayed(this::focusEmailInput, 500);
        } else {
            if (actionBar != null) {
                actionBar.setTitle(StringRes.inviteViaPhoneTitle);
            }
            emailInputLayout.setVisibility(View.GONE);
            phoneInput.setVisibility(View.VISIBLE);
            phoneInput.setEnabled(true);
            phoneInput.setFragmentManager(getSupportFragmentManager());
            phoneInput.setPhoneNumberWatcher(this::onPhoneNumberChanged);
            new Handler().postDelayed(this::focusPhoneInput, 500);
        }
    }

    private void focusEmailInput() {
        emailInput.requestFocus();
        AndroidUtils.showSoftKeyboard(this, emailInput);
    }

    /**
     * Only requests the keyboard; unlike the email path, it makes no explicit requestFocus call.
     */
    private void focusPhoneInput() {
        AndroidUtils.showSoftKeyboard(this, phoneInput);
    }

    private void onPhoneNumberChanged(EditPhoneNumberView phoneNumber) {
        updateDoneEnabled();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.inviteViaEmail, menu);

        doneMenuItem = menu.findItem(ViewIds.menuItemDone);
        ActionTextView sendActionView = new ActionTextView(this);
        sendActionView.setText(getString(StringRes.inviteAction));
        sendActionView.setOnClickListener(this::onDoneClick);
        doneMenuItem.setActionView(sendActionView);

        // Runs after doneMenuItem is assigned; watcher calls made before the menu existed found it
        // null and changed nothing.
        updateDoneEnabled();
        return super.onCreateOptionsMenu(menu);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private void onDoneClick(View view) {
        sendResult();
    }

    private void sendResult() {
        Intent data = new Intent();
        if (inputType == 1) {
            data.putExtra("email", emailInput.getText().toString().trim());
        } else {
            // Returns the phone view's E.164 form, trimmed, rather than the raw typed text.
            data.putExtra("phone", phoneInput.getE164Number().trim());
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private void updateDoneEnabled() {
        boolean enabled = false;
        if (inputType == 1) {
            enabled = StringUtils.isEmail(emailInput.getText().toString().trim());
        } else {
            enabled = phoneInput.isValidNumber();
        }
        if (doneMenuItem != null) {
            // The action view is the ActionTextView installed in onCreateOptionsMenu.
            doneMenuItem.getActionView().setEnabled(enabled);
        }
    }

}
