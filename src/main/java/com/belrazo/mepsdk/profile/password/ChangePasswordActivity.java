/*
 * Builds a three-field password form in code. The type extra only picks the title: 2000 gives the
 * passcode wording, any other value the password wording. save checks locally that the current and
 * new values are filled and that the new value equals the confirmation. Only then does it call the
 * profile interactor's changePassword. Success closes the screen, and failure shows a generic
 * error.
 */
package com.belrazo.mepsdk.profile.password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepwl.R;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import base.BaseActivity;

/**
 * Changes the signed-in user's password (the profile's change-password row). The type is 1000 for
 * a password and 2000 for a passcode (pin-enabled profile); the user types the current one and
 * the new one twice, and CHANGE_PASSWORD refuses a wrong current one.
 */
public class ChangePasswordActivity extends BaseActivity {
    private static final String ARG_TYPE = "arg_type";

    private EditText currentInput;
    private EditText passwordInput;
    private EditText confirmInput;
    private TextView errorView;

    public static Intent createIntent(Context context, int type) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra(ARG_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as 1000, the password wording.
        boolean passcode = getIntent().getIntExtra(ARG_TYPE, 1000) == 2000;
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setFitsSystemWindows(true);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad * 2, pad, pad);
        TextView title = new TextView(this);
        title.setText(passcode ? R.string.change_passcode : R.string.change_password);
        title.setTextSize(24);
        column.addView(title);
        currentInput = passwordField(column, R.string.people_current_password);
        passwordInput = passwordField(column, R.string.people_new_password);
        confirmInput = passwordField(column, R.string.people_confirm_password);
        errorView = new TextView(this);
        errorView.setTextColor(0xFFD32F2F);
        errorView.setVisibility(View.GONE);
        column.addView(errorView);
        Button save = new Button(this);
        save.setText(R.string.Save);
        save.setOnClickListener(v -> save());
        column.addView(save);
        setContentView(column);
    }

    private EditText passwordField(LinearLayout column, int hint) {
        EditText v = new EditText(this);
        v.setHint(hint);
        v.setSingleLine(true);
        // The password variation masks the typed characters and works only combined with
        // TYPE_CLASS_TEXT.
        v.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        column.addView(v);
        return v;
    }

    private void save() {
        // Not trimmed: spaces count as part of a password.
        String current = currentInput.getText().toString();
        String password = passwordInput.getText().toString();
        errorView.setVisibility(View.GONE);
        // Only emptiness is checked here; no length rule is applied before the call.
        if (TextUtils.isEmpty(current) || TextUtils.isEmpty(password)) {
            showError(R.string.people_invalid_value);
            return;
        }
        // Compared exactly, so "abc" and "abc " differ and show the mismatch message.
        if (!password.equals(confirmInput.getText().toString())) {
            showError(R.string.people_passwords_differ);
            return;
        }
        MyProfileInteractorImpl.getInstance().changePassword(current, password, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // No result is set, so a caller waiting for one receives RESULT_CANCELED even on
                // success.
                finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                showError(R.string.Operation_failed_Message);
            }
        });
    }

    private void showError(int textRes) {
        errorView.setText(textRes);
        errorView.setVisibility(View.VISIBLE);
    }
}
