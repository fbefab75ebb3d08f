/*
 * Shows a vertical list of settings rows built in code. Taps on the title and the edit-profile row
 * go to the host through the listener, while the email, phone and password rows start their editor
 * activities directly. The factory stores both flags as fragment arguments so they survive
 * recreation. The listener is a plain field, so after recreation it stays null until the host
 * calls setListener again.
 */
package com.belrazo.mepsdk.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrazo.mepwl.R;

import base.BaseFragment;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;

/**
 * A client user's account settings (ProfileDetailsActivity): edit profile, which the listener
 * opens, and the email, phone and password editors. fromOutside and fromAccount are kept as
 * InternalProfileDetailFragment keeps them.
 */
public class AccountSettingsFragment extends BaseFragment {
    private static final String ARG_FROM_ACCOUNT = "from_account";
    private static final String ARG_FROM_OUTSIDE = "from_outside";

    /** What the settings screen asks of its host. */
    public interface AccountSettingsListener {
        void onBack();

        void onEditProfile();
    }

    private AccountSettingsListener listener;

    /**
     * One-flag form; fromAccount is false.
     */
    public static AccountSettingsFragment newInstance(boolean fromOutside) {
        return newInstance(fromOutside, false);
    }

    public static AccountSettingsFragment newInstance(boolean fromOutside, boolean fromAccount) {
        AccountSettingsFragment fragment = new AccountSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_OUTSIDE, fromOutside);
        args.putBoolean(ARG_FROM_ACCOUNT, fromAccount);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(AccountSettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(inflater.getContext());
        title.setText(R.string.people_account_settings);
        title.setTextSize(24);
        title.setOnClickListener(v -> {
            // With no listener set, the tap is ignored.
            if (listener != null) {
                listener.onBack();
            }
        });
        column.addView(title);
        addRow(column, R.string.people_edit_profile, v -> {
            if (listener != null) {
                listener.onEditProfile();
            }
        });
        // Edit type 0 opens the email editor and 1 the phone editor; no current value is passed to
        // prefill the field.
        addRow(column, R.string.people_email, v -> startActivity(EditEmailPhoneActivity.createIntent(requireContext(), 0, null, null)));
        addRow(column, R.string.people_phone, v -> startActivity(EditEmailPhoneActivity.createIntent(requireContext(), 1, null, null)));
        // 1000 selects the password wording of the change screen, not the passcode wording.
        addRow(column, R.string.change_password, v -> startActivity(ChangePasswordActivity.createIntent(requireContext(), 1000)));
        return column;
    }

    private void addRow(LinearLayout column, int textRes, View.OnClickListener onClick) {
        TextView row = new TextView(column.getContext());
        // 16 dp converted to pixels; at density 2.0 this is 32 px on each side.
        int padding = (int) (16 * column.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setText(textRes);
        row.setOnClickListener(onClick);
        column.addView(row);
    }
}
