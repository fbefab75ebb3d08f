/*
 * Builds a one-field form in code; the edit type from the intent picks the title, keyboard and
 * prefill, and any type other than 0 gets the phone form. save trims the text and checks it
 * against the platform's email or phone pattern. It then sends the text through the profile
 * interactor singleton. The activity returns its result and closes only on success; a failure
 * leaves the form open with an error line.
 */
package com.belrazo.mepsdk.profile.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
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
 * Edits the signed-in user's email (edit type 0, UPDATE_ME_EMAIL) or phone number (edit type 1,
 * UPDATE_ME_PHONE_NUMBER). On success it returns RESULT_OK with arg_edit_type, which
 * InternalProfileDetailFragment.onEditResult reads.
 */
public class EditEmailPhoneActivity extends BaseActivity {
    private static final String ARG_EDIT_TYPE = "arg_edit_type";
    private static final String ARG_EMAIL = "arg_email";
    private static final String ARG_PHONE = "arg_phone";

    private int editType;
    private EditText input;
    private TextView errorView;

    /**
     * email and phone only prefill the field, and only the one matching editType is read.
     */
    public static Intent createIntent(Context context, int editType, String email, String phone) {
        Intent intent = new Intent(context, EditEmailPhoneActivity.class);
        intent.putExtra(ARG_EDIT_TYPE, editType);
        intent.putExtra(ARG_EMAIL, email);
        intent.putExtra(ARG_PHONE, phone);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, the email form.
        editType = getIntent().getIntExtra(ARG_EDIT_TYPE, 0);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setFitsSystemWindows(true);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        // Top padding is twice the side padding: at density 3.0 that is 72 px at the sides and 144
        // px on top.
        column.setPadding(pad, pad * 2, pad, pad);
        TextView title = new TextView(this);
        title.setText(editType == 0 ? R.string.people_email : R.string.people_phone);
        title.setTextSize(24);
        column.addView(title);
        input = new EditText(this);
        input.setSingleLine(true);
        if (editType == 0) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            input.setText(getIntent().getStringExtra(ARG_EMAIL));
        } else {
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            input.setText(getIntent().getStringExtra(ARG_PHONE));
        }
        column.addView(input);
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

    private void save() {
        String value = input.getText().toString().trim();
        // The old error is hidden before each check, so a valid resubmission does not keep showing
        // it.
        errorView.setVisibility(View.GONE);
        // Patterns.PHONE allows separators and a leading plus, so "+1 555 0100" passes and is sent
        // as typed after trimming.
        boolean valid = editType == 0 ? Patterns.EMAIL_ADDRESS.matcher(value).matches() : Patterns.PHONE.matcher(value).matches();
        if (TextUtils.isEmpty(value) || !valid) {
            showError(R.string.people_invalid_value);
            return;
        }
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Intent data = new Intent();
                // The edit type is echoed back so the caller can tell which field changed.
                data.putExtra(ARG_EDIT_TYPE, editType);
                setResult(Activity.RESULT_OK, data);
                finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                // The code and message are not shown; every failure gets the same text and the
                // form stays open for another try.
                showError(R.string.Operation_failed_Message);
            }
        };
        if (editType == 0) {
            MyProfileInteractorImpl.getInstance().updateEmail(value, null, callback);
        } else {
            // UPDATE_ME_PHONE_NUMBER: the number, and no verification code
            MyProfileInteractorImpl.getInstance().updateAddress(value, null, callback);
        }
    }

    private void showError(int textRes) {
        errorView.setText(textRes);
        errorView.setVisibility(View.VISIBLE);
    }
}
