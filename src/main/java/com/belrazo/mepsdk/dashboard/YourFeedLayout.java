/*
 * Assembles a vertical card in code: a 12dp spacer, a title, and a horizontal RecyclerView of a
 * GeneralFeedsAdapter created without a click listener. Setting and appending feeds each end with
 * notifyDataSetChanged, and so does removing the feeds of given binders. Merging feeds and
 * removing feeds for removed members call no notify here.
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

import app.actionitems.ShortcutItem;
import app.model2.Feed;
import app.model2.UserBinder;
import com.belrazo.mepwl.R;

/**
 * The dashboard's feeds card: its title and the general feeds of the channels the user follows
 * (GeneralFeedsAdapter), side by side. setBinderFeeds/updateBinderFeeds drop the feeds of removed
 * feeds or channels.
 */
public class YourFeedLayout extends LinearLayout {
    private final TextView titleView;
    private final View spaceView;
    private final GeneralFeedsAdapter adapter;

    public YourFeedLayout(Context context) {
        this(context, null);
    }

    public YourFeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        spaceView = new View(context);
        // 12dp is converted with the display density, giving 24px at density 2.0. setSpaceVisible
        // collapses it with GONE.
        addView(spaceView, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (12 * getResources().getDisplayMetrics().density)));
        titleView = new TextView(context);
        titleView.setText(R.string.home_feeds_title);
        titleView.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium);
        addView(titleView);
        RecyclerView list = new RecyclerView(context);
        // The list is horizontal and not reversed, so feeds run left to right in adapter order.
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // No click listener is given at construction; setListener attaches one through
        // setClickListener.
        adapter = new GeneralFeedsAdapter(context, null);
        list.setAdapter(adapter);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setSpaceVisible(boolean visible) {
        spaceView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setListener(GeneralFeedsAdapter.OnFeedClickListener listener) {
        adapter.setClickListener(listener);
    }

    public void setGeneralFeedsData(List<ShortcutItem> feeds) {
        adapter.setFeeds(feeds);
        adapter.notifyDataSetChanged();
    }

    public void appendGeneralFeeds(List<ShortcutItem> feeds) {
        adapter.addFeeds(feeds);
        adapter.notifyDataSetChanged();
    }

    public void updateGeneralFeeds(List<ShortcutItem> feeds) {
        // Merging is left entirely to the adapter. No notifyDataSetChanged is issued here.
        adapter.mergeFeeds(feeds);
    }

    public void setBinderFeeds(List<Feed> removedFeeds) {
        // The list passed in holds feeds that went away. No notifyDataSetChanged is issued here.
        adapter.removeMembers(removedFeeds);
    }

    /**
     * Iterating a null collection throws. Every listed binder's feeds are removed first, then a
     * single redraw follows the loop.
     */
    public void updateBinderFeeds(Collection<UserBinder> binders) {
        for (UserBinder binder : binders) {
            adapter.removeBinderFeeds(binder);
        }
        adapter.notifyDataSetChanged();
    }
}
