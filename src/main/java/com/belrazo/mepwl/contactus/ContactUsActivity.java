/*
 * Shows a support email address with a button that opens a mail app addressed to it. The address
 * comes from the intent's email extra or, when that is empty, from the current group's support
 * email. The page is built in code, with no layout file.
 */
package com.belrazo.mepwl.contactus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.mepwl.R;

import app.workspace.MepCoreManager;
import base.BaseActivity;

/**
 * How to reach the portal's support: its support email, which the button opens in a mail app.
 */
public class ContactUsActivity extends BaseActivity {
    private static final String ARG_EMAIL = "email";

    /**
     * A null supportEmail adds no extra, so onCreate falls back to the group's support email.
     */
    public static Intent createIntent(Context context, String supportEmail) {
        Intent intent = new Intent(context, ContactUsActivity.class);
        if (supportEmail != null) {
            intent.putExtra(ARG_EMAIL, supportEmail);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = getIntent().getStringExtra(ARG_EMAIL);
        // The fallback applies only when a group exists; otherwise email stays null or empty, the
        // text shows nothing and the button is disabled.
        if (TextUtils.isEmpty(email) && MepCoreManager.getInstance().getGroupManager().hasGroup()) {
            email = MepCoreManager.getInstance().getGroupManager().getGroup().getSupportEmail();
        }
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setFitsSystemWindows(true);
        // Converts 24dp to pixels: at density 2.0 that is 48px on the sides and bottom and 96px on
        // top.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad * 2, pad, pad);
        TextView address = new TextView(this);
        address.setText(email);
        column.addView(address);
        Button send = new Button(this);
        send.setText(R.string.Send_email);
        // Copied to a final local for the lambda; the button is disabled when it is empty, so a
        // bare "mailto:" is never sent.
        final String to = email;
        send.setEnabled(!TextUtils.isEmpty(to));
        send.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to))));
        column.addView(send);
        setContentView(column);
    }
}
