/*
 * A bottom-anchored dialog that shows a meeting notice in one of two layouts: an approve layout,
 * or a normal layout with a single text line. The arguments choose the message form when the view
 * is created, and the public show methods can switch the form later, once the view exists. The ok
 * and cancel buttons and the normal layout share one click listener.
 */
package com.belrazo.binder.ui.meet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.util.FragmentNavigator;

import core.AppContext;

public class MeetNoticeDialog extends DialogFragment {

    private TextView messageView;
    private Button okButton;
    private Button cancelButton;
    private LinearLayout normalLayout;
    private LinearLayout approveLayout;
    /**
     * Shared by the ok button, the cancel button and the normal layout, and read when the view is
     * created.
     */
    private View.OnClickListener clickListener;

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.meet_notice_dialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart because the dialog window exists by then; the window sits at the bottom,
        // full width and 144 dp tall.
        requireDialog().getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        requireDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                FragmentNavigator.dpToPx(getContext(), 144.0f));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageView = view.findViewById(ViewIds2.notice_message);
        okButton = view.findViewById(ViewIds2.ok_button);
        cancelButton = view.findViewById(ViewIds2.cancel_button);
        normalLayout = view.findViewById(ViewIds2.normal_layout);
        approveLayout = view.findViewById(ViewIds2.approve_layout);

        // Example: showApprove true wins. Otherwise an empty or missing "message2" gives the count
        // form with "message" and "count", and a non-empty one gives the two-message form. Without
        // arguments the layout stays as inflated.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.getBoolean("showApprove")) {
                showApproveMessage(arguments.getString("message"));
            } else if (TextUtils.isEmpty(arguments.getString("message2"))) {
                showCountMessage(arguments.getString("message"), arguments.getInt("count"));
            } else {
                showTwoMessages(arguments.getString("message"), arguments.getString("message2"));
            }
        }
        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        normalLayout.setOnClickListener(clickListener);
    }

    /**
     * Does nothing before onViewCreated has found the views; it shows the approve layout and hides
     * the normal one.
     */
    public void showApproveMessage(String message) {
        if (messageView != null) {
            messageView.setText(getString(StringRes.approve_message, message));
            approveLayout.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Formats the message and count into one text in the normal layout; a missing "count" argument
     * reads as 0.
     */
    public void showCountMessage(String message, int count) {
        if (messageView != null) {
            approveLayout.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
            messageView.setText(AppContext.formatString(StringRes.count_message, message, count));
        }
    }

    /**
     * Uses the same layout as the count form but formats both strings into one text.
     */
    public void showTwoMessages(String message1, String message2) {
        if (messageView != null) {
            approveLayout.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
            messageView.setText(AppContext.formatString(StringRes.two_messages, message1, message2));
        }
    }
}
