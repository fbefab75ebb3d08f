/*
 * Assembles a vertical card in code: a 12dp spacer, a title, and a vertical RecyclerView backed by
 * a DashboardAdapter2 created without a listener. Each data method passes its list to the adapter
 * and then calls notifyDataSetChanged, so the whole list redraws after links are replaced,
 * appended, updated or removed. Title and spacer visibility are toggled separately by their
 * setters, and click handling is attached afterwards through setOnActionClickListener.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;
import java.util.List;

import app.actionitems.WebAppLink;
import app.model2.Feed;
import app.model2.UserBinder;
import com.belrazo.mepwl.R;

/**
 * The dashboard's quick links card: its title and the links (DashboardAdapter2 in list mode).
 * setBinderFeeds/updateBinderFeeds drop the links of removed feeds or chats.
 */
public class QuickLinkLayout extends LinearLayout {
    private final TextView titleView;
    private final View spaceView;
    private final DashboardAdapter2 adapter;

    public QuickLinkLayout(Context context) {
        this(context, null);
    }

    public QuickLinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        spaceView = new View(context);
        // 12dp is converted with the display density, giving 36px at density 3.0. setSpaceVisible
        // collapses the spacer entirely with GONE rather than leaving a blank gap.
        addView(spaceView, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (12 * getResources().getDisplayMetrics().density)));
        titleView = new TextView(context);
        titleView.setText(R.string.home_quick_links_title);
        titleView.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium);
        addView(titleView);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // No listener is given here; setOnActionClickListener supplies one later through
        // adapter.setListener.
        adapter = new DashboardAdapter2(context, 0, null);
        list.setAdapter(adapter);
        // Full width, with height following the list's content.
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setShowTitle(boolean show) {
        titleView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setSpaceVisible(boolean visible) {
        spaceView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnActionClickListener(DashboardAdapter2.OnItemClickListener listener) {
        adapter.setListener(listener);
    }

    public void setQuickLinksData(List<WebAppLink> links) {
        adapter.setItems(links);
        adapter.notifyDataSetChanged();
    }

    public void appendQuickLinks(List<WebAppLink> links) {
        adapter.addItems(links);
        adapter.notifyDataSetChanged();
    }

    public void updateQuickLinks(List<WebAppLink> links) {
        adapter.updateItems(links);
        adapter.notifyDataSetChanged();
    }

    /**
     * The list passed in holds the feeds that went away, not the feeds to show. Their links are
     * removed and the list redraws once.
     */
    public void setBinderFeeds(List<Feed> removedFeeds) {
        adapter.removeItems(removedFeeds);
        adapter.notifyDataSetChanged();
    }

    /**
     * Iterating a null collection throws. Every listed binder's links are removed first, then a
     * single redraw follows the loop rather than one per binder.
     */
    public void updateBinderFeeds(Collection<UserBinder> binders) {
        for (UserBinder binder : binders) {
            adapter.removeItemsOf(binder);
        }
        adapter.notifyDataSetChanged();
    }
}
