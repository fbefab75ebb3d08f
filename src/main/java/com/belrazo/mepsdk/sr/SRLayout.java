/*
 * Shows the dashboard card and rebuilds its rows from the binders list whenever that list changes.
 * The constructor adds the children in a fixed order: spacer, title, hint, then the row container.
 * Each of setSRBinders, updateSRBinders and removeSRBinders edits binders and then calls showRows.
 * showRows recreates every row and reapplies the remembered hint flag, so the hint appears or
 * disappears as the list empties or fills.
 */
package com.belrazo.mepsdk.sr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.model2.UserBinder;
import app.binder.feed.SearchFragment;
import app.util2.BinderUtil;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.R;

/**
 * The dashboard's service requests card: its title, the user's open requests (a tap opens one)
 * and, for a user with none, a hint to start one. A tap on the title or the hint opens the
 * requests screen (SearchFragment), where requests are made and listed.
 */
public class SRLayout extends LinearLayout {
    private final View spaceView;
    private final TextView tipsView;
    private final LinearLayout rows;
    /**
     * The order of this list is the display order. Updated and added binders go to its end.
     */
    private final List<UserBinder> binders = new ArrayList<>();
    /**
     * The last flag given to setShowGetStartTips, kept so that showRows can reapply it after each
     * list change.
     */
    private boolean showTips;

    public SRLayout(Context context) {
        this(context, null);
    }

    public SRLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        spaceView = new View(context);
        // The spacer is 12dp converted to pixels; at density 2.0 it is 24 px tall.
        addView(spaceView, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (12 * getResources().getDisplayMetrics().density)));
        TextView titleView = new TextView(context);
        titleView.setText(R.string.home_sr_title);
        titleView.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium);
        addView(titleView);
        tipsView = new TextView(context);
        tipsView.setText(R.string.home_sr_tips);
        tipsView.setVisibility(GONE);
        addView(tipsView);
        // The title and the hint share one click handler.
        titleView.setOnClickListener(this::openRequests);
        tipsView.setOnClickListener(this::openRequests);
        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);
    }

    public void setSpaceVisible(boolean visible) {
        spaceView.setVisibility(visible ? VISIBLE : GONE);
    }

    /** The hint shows while the user has no open request. */
    public void setShowGetStartTips(boolean show) {
        showTips = show;
        // Both conditions must hold. For example, show = true with three binders still leaves the
        // hint GONE.
        tipsView.setVisibility(show && binders.isEmpty() ? VISIBLE : GONE);
    }

    private void openRequests(View v) {
        Navigator.navigateToFragmentFullscreen(getContext(), SearchFragment.class, null);
    }

    public void setSRBinders(List<UserBinder> list) {
        binders.clear();
        // A null list clears the card.
        if (list != null) {
            binders.addAll(list);
        }
        showRows();
    }

    /** Replaces the held requests that changed, adds the new ones. */
    public void updateSRBinders(Collection<UserBinder> list) {
        // A changed binder is removed by board id and appended, so it moves to the end. A binder
        // not held yet is simply added.
        for (UserBinder changed : list) {
            removeById(changed.getBoardId());
            binders.add(changed);
        }
        showRows();
    }

    public void removeSRBinders(Collection<UserBinder> list) {
        for (UserBinder removed : list) {
            removeById(removed.getBoardId());
        }
        showRows();
    }

    private void removeById(String boardId) {
        // Walks backwards so that removing an entry does not skip the next one. Every entry with
        // that id goes, and entries with a null id never match.
        for (int i = binders.size() - 1; i >= 0; i--) {
            if (binders.get(i).getBoardId() != null && binders.get(i).getBoardId().equals(boardId)) {
                binders.remove(i);
            }
        }
    }

    /**
     * The hint is reapplied first, because its visibility depends on whether binders is empty.
     */
    private void showRows() {
        setShowGetStartTips(showTips);
        rows.removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (final UserBinder binder : binders) {
            TextView row = new TextView(getContext());
            // Padding is 12dp at the sides and half that above and below.
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.setText(BinderUtil.getMeetTitle(binder));
            // Each row's click captures its own binder.
            row.setOnClickListener(v -> new OpenChat(getContext(), null).open(binder));
            rows.addView(row);
        }
    }
}
