package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belrazo.mepwl.R;

/**
 * Chooses whether the account is entered as an email or as a phone number.
 */
public class EmailPhoneNumberSwitch extends RadioGroup {

    public interface OnSelectedListener {
        void onSelected(boolean isPhone);
    }

    private final RadioButton email;
    private final RadioButton phone;
    private OnSelectedListener listener;

    public EmailPhoneNumberSwitch(Context context) {
        this(context, null);
    }

    public EmailPhoneNumberSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        email = new RadioButton(context);
        email.setId(generateViewId());
        email.setText(R.string.RC_HINT_YOUR_EMAIL);
        phone = new RadioButton(context);
        phone.setId(generateViewId());
        phone.setText(R.string.phone_number_hint);
        addView(email);
        addView(phone);
        check(email.getId());
        setOnCheckedChangeListener((group, checkedId) -> {
            if (listener != null) {
                listener.onSelected(checkedId == phone.getId());
            }
        });
    }

    public boolean isPhoneSelected() {
        return getCheckedRadioButtonId() == phone.getId();
    }

    public void setPhoneSelected(boolean selected) {
        check(selected ? phone.getId() : email.getId());
    }

    public void setOnSelectedListener(OnSelectedListener l) {
        listener = l;
    }
}
