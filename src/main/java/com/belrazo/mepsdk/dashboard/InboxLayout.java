/*
 * Builds a title and a row container in code, and starts hidden. Each setInboxBinders call removes
 * the old rows, hides the card for a null or empty list, and adds one titled row per binder. Each
 * row opens its chat through OpenChat with no callback.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.model2.UserBinder;
import app.util2.BinderUtil;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.R;

/** The dashboard's pinned chats card: its title and one row per pinned chat; a tap opens it. */
public class InboxLayout extends LinearLayout {
    private final TextView titleView;
    private final LinearLayout rows;

    public InboxLayout(Context context) {
        this(context, null);
    }

    public InboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setText(R.string.home_inbox_title);
        titleView.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium);
        addView(titleView);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);
        // The card stays hidden until setInboxBinders receives at least one binder.
        setVisibility(GONE);
    }

    /**
     * This hides only the heading; the rows and the card keep their own visibility.
     */
    public void showTitle(boolean show) {
        titleView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setInboxBinders(List<UserBinder> binders) {
        rows.removeAllViews();
        // the card shows while a chat is pinned
        setVisibility(binders == null || binders.isEmpty() ? GONE : VISIBLE);
        // A null list has already hidden the card above. An empty list falls through to a loop
        // that adds nothing.
        if (binders == null) {
            return;
        }
        // 12dp is converted to pixels, so at density 2.0 rows get 24px side padding and 12px top
        // and bottom.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (final UserBinder binder : binders) {
            TextView row = new TextView(getContext());
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.setText(BinderUtil.getMeetTitle(binder));
            row.setOnClickListener(v -> new OpenChat(getContext(), null).open(binder));
            rows.addView(row);
        }
    }
}
