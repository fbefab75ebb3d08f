/*
 * Builds a new-password form in code. It passes the intent's token and email, with the typed
 * password, to a PasswordResetPresenter, and implements PasswordResetView so the presenter can
 * report back. The presenter is attached in onCreate after the views exist and detached in
 * onDestroy. A reset opens the sign-in screen with the email and closes this one. Reset or token
 * errors show a message and leave the form open, and the server-info and password-rule callbacks
 * do nothing here.
 */
package com.belrazo.mepsdk.profile.password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import account.auth.PasswordResetPresenter;
import account.auth.PasswordResetPresenterImpl;
import account.auth.PasswordResetView;
import app.model2.Group2;
import app.protocol.ResponseData;
import base.BaseActivity;

/**
 * Sets a new password from a reset link (action=changepass): the link's token proves the request,
 * the user types the new password twice. Afterwards the sign-in page opens with the email.
 */
public class SetNewPasswordActivity extends BaseActivity implements PasswordResetView {
    private static final String ARG_TOKEN = "token";
    private static final String ARG_EMAIL = "email";

    /**
     * A new presenter comes with each activity instance; token and email are read from the intent
     * whenever needed rather than kept in fields.
     */
    private final PasswordResetPresenter presenter = new PasswordResetPresenterImpl();
    private EditText passwordInput;
    private EditText confirmInput;
    private TextView errorView;

    public static void start(Context context, String token, String email) {
        Intent intent = new Intent(context, SetNewPasswordActivity.class);
        intent.putExtra(ARG_TOKEN, token);
        intent.putExtra(ARG_EMAIL, email);
        // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setFitsSystemWindows(true);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad * 2, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.Change_password);
        title.setTextSize(24);
        column.addView(title);
        TextView email = new TextView(this);
        email.setText(getIntent().getStringExtra(ARG_EMAIL));
        column.addView(email);
        // Views built in code have no id unless given one, and the fixed ids let the platform save
        // and restore the typed text across recreation.
        passwordInput = passwordField(column, R.id.signin_password_input, R.string.Your_new_Belrazo_account_password);
        confirmInput = passwordField(column, R.id.signin_confirm_password_input, R.string.confirm);
        errorView = new TextView(this);
        errorView.setId(R.id.signin_error);
        errorView.setTextColor(0xFFD32F2F);
        errorView.setVisibility(View.GONE);
        column.addView(errorView);
        Button save = new Button(this);
        save.setId(R.id.signin_confirm_button);
        save.setText(R.string.Change_password);
        save.setOnClickListener(v -> save());
        column.addView(save);
        setContentView(column);
        // Attached after setContentView, so a callback from the presenter finds the views already
        // built.
        presenter.attachView(this);
    }

    private EditText passwordField(LinearLayout column, int id, int hint) {
        EditText v = new EditText(this);
        v.setId(id);
        v.setHint(hint);
        v.setSingleLine(true);
        v.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        column.addView(v);
        return v;
    }

    private void save() {
        String password = passwordInput.getText().toString();
        errorView.setVisibility(View.GONE);
        // The minimum comes from an integer resource; if it is 8, a 7-character password is
        // refused before the match test.
        if (password.length() < getResources().getInteger(R.integer.min_password_length)) {
            showError(R.string.Password_too_short);
            return;
        }
        // Checked after length, so a too-short password reports only the length error.
        if (!password.equals(confirmInput.getText().toString())) {
            showError(R.string.invalidPasswordMessage);
            return;
        }
        presenter.resetPasswordWithToken(getIntent().getStringExtra(ARG_TOKEN), getIntent().getStringExtra(ARG_EMAIL), password);
    }

    private void showError(int textRes) {
        errorView.setText(textRes);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void onPasswordReset() {
        // Only the email is passed on to the sign-in screen; the other arguments are null or
        // false.
        Intent intent = OnBoardingActivity.createLoginIntent(this, null, null, getIntent().getStringExtra(ARG_EMAIL), null, false);
        startActivity(intent);
        // finish takes this form off the back stack, so going back from sign-in does not return
        // here.
        finish();
    }

    @Override
    public void showResetError(int errorCode, String message) {
        showError(R.string.Operation_failed_Message);
    }

    @Override
    public void showServerInfo(Group2 group) {
    }

    @Override
    public void showPasswordRule(ResponseData rule) {
    }

    @Override
    public void showTokenError(int errorCode, String message) {
        // Token failures get their own message, apart from the generic reset error.
        showError(R.string.Code_expired);
    }
}
