/*
 * Wraps a password EditText in a TextInputLayout with an error line below it. The minimum length
 * starts from the app's resource and a portal rule can replace it; isPasswordValid checks against
 * whichever is current. The error line does not follow typing: the caller checks validity and
 * calls showError or hideError itself.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepwl.R;
import com.google.android.material.textfield.TextInputLayout;

import app.protocol.ResponseData;

/**
 * A new-password field that knows the portal's password rule (its minimum length, "min_length" of
 * the rule) and shows a line under the field when the password breaks it.
 */
public class MXPasswordView extends LinearLayout {
    private final TextInputLayout layout;
    private final EditText input;
    private final TextView errorView;
    private int minLength;

    public MXPasswordView(Context context) {
        this(context, null);
    }

    public MXPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The app's default minimum, kept until setPasswordRuleVos gives a positive one.
        minLength = context.getResources().getInteger(R.integer.min_password_length);
        layout = new TextInputLayout(context);
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setSingleLine(true);
        layout.addView(input);
        addView(layout);
        errorView = new TextView(context);
        errorView.setTextColor(0xFFD32F2F);
        errorView.setText(R.string.Password_too_short);
        errorView.setVisibility(GONE);
        addView(errorView);
    }

    public String getPassword() {
        // A null Editable gives "", so callers never get null.
        return input.getText() == null ? "" : input.getText().toString();
    }

    public void setHintText(String hint) {
        layout.setHint(hint);
    }

    public void setPasswordVisibilityToggleEnabled(boolean enabled) {
        layout.setEndIconMode(enabled ? TextInputLayout.END_ICON_PASSWORD_TOGGLE : TextInputLayout.END_ICON_NONE);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        input.setOnEditorActionListener(listener);
    }

    /** Takes the portal's rule; a rule without a minimum keeps the app's. */
    public void setPasswordRuleVos(ResponseData rule) {
        // rule must not be null, since getInt is called on it; a zero or negative min leaves the
        // current minimum in place.
        int min = rule.getInt("min_length");
        if (min > 0) {
            minLength = min;
        }
    }

    public boolean isPasswordValid(String password) {
        // A null password is invalid; otherwise length counts chars, so with a minimum of 8
        // "abc1234" (7) fails and "abc12345" passes.
        return password != null && password.length() >= minLength;
    }

    public void showError(boolean show) {
        errorView.setVisibility(show ? VISIBLE : GONE);
    }

    public void hideError() {
        showError(false);
    }

    /** Empty field, no error. */
    public void reset() {
        input.setText(null);
        hideError();
    }

    @Override
    public boolean requestFocus(int direction, android.graphics.Rect previouslyFocusedRect) {
        // Forwards focus to the text field, so focusing this view puts the cursor in the input.
        return input.requestFocus(direction, previouslyFocusedRect);
    }
}
