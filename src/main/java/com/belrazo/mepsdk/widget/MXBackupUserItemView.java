/*
 * Builds a row of avatar, name and one action button in code. The removable flag and the two
 * listeners together decide the button: removable picks the remove listener and the close icon,
 * otherwise the add listener and the add icon, and the button hides when the picked listener is
 * null. Each setter that touches this state calls updateButton, so icon and visibility stay in
 * step.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model2.User;
import app.util2.DisplayNameUtils;

/**
 * One backup user in a row: avatar and name, and a button that removes them (when removable)
 * or adds them.
 */
public class MXBackupUserItemView extends LinearLayout {

    private final MXCoverView avatarView;
    private final TextView nameView;
    private final ImageButton actionButton;
    private View.OnClickListener removeListener;
    private View.OnClickListener addListener;
    private boolean removable;

    public MXBackupUserItemView(Context context) {
        this(context, null);
    }

    public MXBackupUserItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MXBackupUserItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        // Avatar and button are 36dp squares and the name has 12dp side padding; at density 2 that
        // is 72px and 24px.
        int size = Math.round(36 * density);
        int pad = Math.round(12 * density);
        avatarView = new MXCoverView(context);
        addView(avatarView, new LayoutParams(size, size));
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameView.setPadding(pad, 0, pad, 0);
        nameView.setSingleLine(true);
        // Zero width with weight 1 lets the name take all the space left between avatar and
        // button.
        addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        actionButton = new ImageButton(context);
        actionButton.setBackground(null);
        // The listener is chosen at click time from the current removable flag, so a later setUser
        // needs no new click listener.
        actionButton.setOnClickListener(v -> {
            View.OnClickListener l = removable ? removeListener : addListener;
            if (l != null) {
                l.onClick(v);
            }
        });
        addView(actionButton, new LayoutParams(size, size));
        // No listener is set yet, so this starts with the button hidden until one arrives.
        updateButton();
    }

    /** Shows {@code user}; {@code removable}: the button removes them, else it adds them. */
    public void setUser(User user, boolean removable) {
        this.removable = removable;
        ParticipantViewBinder.showItemWithSelf(avatarView, user, false);
        // A null user shows an empty name instead of failing here.
        nameView.setText(user != null ? DisplayNameUtils.getDisplayName(user) : "");
        updateButton();
    }

    public void setRemoveButtonOnClickListener(View.OnClickListener listener) {
        removeListener = listener;
        updateButton();
    }

    public void setAddButtonOnClickListener(View.OnClickListener listener) {
        addListener = listener;
        updateButton();
    }

    private void updateButton() {
        View.OnClickListener l = removable ? removeListener : addListener;
        actionButton.setImageResource(removable ? android.R.drawable.ic_menu_close_clear_cancel : android.R.drawable.ic_input_add);
        actionButton.setVisibility(l != null ? VISIBLE : GONE);
    }
}
