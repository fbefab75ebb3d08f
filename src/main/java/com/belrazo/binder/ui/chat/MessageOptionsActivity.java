/*
 * Builds its layout in code: a vertical layout holding a multi-line reason field and a Send
 * button, and nothing is saved until Send is pressed.
 */
package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.res.R;

/**
 * The page (shown in a stack activity) where the user writes why they ask to connect before the
 * request is sent: Send finishes the activity with RESULT_OK and the text as "reason_to_connect".
 */
public class MessageOptionsActivity extends Fragment {
    public static final String EXTRA_REASON = "reason_to_connect";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels, so a density of 2.0 gives 32px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        EditText reason = new EditText(requireContext());
        reason.setHint(R.string.chat_reason_to_connect_hint);
        reason.setMinLines(3);
        root.addView(reason, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button send = new Button(requireContext());
        send.setText(R.string.chat_send);
        send.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            // When the fragment is no longer attached, the click does nothing.
            if (activity != null) {
                // The text is trimmed, so a reason of only spaces is returned as an empty string.
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_REASON, reason.getText().toString().trim()));
                activity.finish();
            }
        });
        root.addView(send);
        return root;
    }
}
