/*
 * Wraps one numeric EditText, capped at six digits, in a FrameLayout. The text watcher keeps the
 * code field equal to the typed text and reports each real change with its old and new value. The
 * focus listener forwards the EditText's focus changes. setErrorEnabled, setEnabled and
 * setFocusable pass their state on to the inner EditText, so callers never touch it directly.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Entry of a verification code of a fixed number of digits. Listeners hear every change of the
 * code and the focus of the entry; an error state colours it red until cleared.
 */
public class MXVerifyCodeView extends FrameLayout {
    private static final int DEFAULT_DIGITS = 6;

    public interface OnCodeChangeListener {
        void onCodeChanged(String oldCode, String newCode);
    }

    public interface OnChildFocusChangeListener {
        void onFocusChanged(boolean focused);
    }

    private final EditText input;
    /**
     * Never reassigned. The length filter and getDigitCount both read this one value.
     */
    private final int digits = DEFAULT_DIGITS;
    private boolean error;
    /**
     * Starts as "", matching the empty entry, so the first typed digit reports "" as the old code.
     */
    private String code = "";
    private OnCodeChangeListener codeListener;
    private OnChildFocusChangeListener focusListener;

    public MXVerifyCodeView(Context context) {
        this(context, null);
    }

    public MXVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The length filter refuses input past six characters. Pasting "1234567" keeps "123456".
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(digits)});
        input.setGravity(Gravity.CENTER);
        // Letter spacing is given in ems, so 0.5 spreads the digits half a character apart.
        input.setLetterSpacing(0.5f);
        input.setSingleLine(true);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the previous code so the listener gets both values.
                String old = code;
                code = s.toString();
                // Setting text that equals the current code calls no listener. So clearing an
                // entry that is already empty reports nothing.
                if (codeListener != null && !old.equals(code)) {
                    codeListener.onCodeChanged(old, code);
                }
            }
        });
        // Focus is reported for the inner EditText, the view that really takes focus.
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (focusListener != null) {
                focusListener.onFocusChanged(hasFocus);
            }
        });
    }

    /** The number of digits of a complete code. */
    public int getDigitCount() {
        return digits;
    }

    public String getCode() {
        return code;
    }

    public void setOnCodeChangeListener(OnCodeChangeListener l) {
        codeListener = l;
    }

    public void setOnChildFocusChangeListener(OnChildFocusChangeListener l) {
        focusListener = l;
    }

    public boolean hasError() {
        return error;
    }

    public void setErrorEnabled(boolean enabled) {
        error = enabled;
        // A red background tint marks the error, and null brings back the theme's default tint.
        input.setBackgroundTintList(enabled ? ColorStateList.valueOf(Color.RED) : null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        input.setEnabled(enabled);
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        // Touch mode needs its own flag too, or tapping the entry would not focus it.
        input.setFocusable(focusable);
        input.setFocusableInTouchMode(focusable);
    }

    /** Empties the entry (the listener hears the change). */
    public void clearCode() {
        // Null text leaves the entry empty. The watcher then sets the code to "" and, if it was
        // not empty, calls the listener with the old code.
        input.setText(null);
    }

    public void clear() {
        clearCode();
    }
}
