/*
 * Lists feeds under tabs: a first "all" tab with a null tag, then one tab per UserBinder, tagged
 * with that binder. GeneralFeedsPresenter is started in onCreate, attached once the views and
 * adapter exist, detached in onDestroyView and released in onDestroy. Its GeneralFeedsView
 * callbacks add, replace, update and remove feeds in the adapter and add or remove binder tabs.
 * Selecting a tab sets the adapter filter to that binder's board id. Clicking a row opens
 * GeneralFeedDetailActivity for the item.
 */
package com.belrazo.mepsdk.subscription;

import base.BaseFragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.actionitems.ShortcutItem;
import app.model2.Feed;
import app.model2.UserBinder;
import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.google.android.material.tabs.TabLayout;

import java.util.Collection;
import java.util.List;

import theme.ThemeManager;

public class GeneralFeedsFragment extends BaseFragment implements
        GeneralFeedsView,
        GeneralFeedsAdapter.FeedClickListener,
        TabLayout.OnTabSelectedListener {

    private GeneralFeedsPresenter presenter;
    private RecyclerView recyclerView;
    private GeneralFeedsAdapter adapter;
    private TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new GeneralFeedsPresenter();
        presenter.start(null /* data */);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.fragmentGeneralFeeds, container, false);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // detach the tablayout listener
        tabLayout.removeOnTabSelectedListener(this);
        // Detaching here, with the presenter kept until onDestroy, means no callback touches views
        // that are being torn down.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(ViewIds2.tabLayout);
        // The null tag marks the "all" tab, and onTabSelected maps it to no filter.
        final var tab = tabLayout.newTab()
                .setText(StringRes.allTab)
                .setTag(null);
        tabLayout.addTab(tab);
        tabLayout.addOnTabSelectedListener(this);

        final var color = ThemeManager.getInstance().getPrimaryColor();
        // ColorStateList uses the first state set that matches, so the selected state comes first
        // and the empty set acts as the fallback for every other state.
        final var states = new int[][]{
                new int[]{android.R.attr.state_selected} /* selected */,
                new int[]{} /* default */
        };
        final var colors = new int[]{
                color,
                getResources().getColor(ColorRes2.tabTextColor),
        };
        final var colorStateList = new ColorStateList(
                states,
                colors
        );
        tabLayout.setTabTextColors(colorStateList);
        tabLayout.setSelectedTabIndicatorColor(color);
        recyclerView = view.findViewById(ViewIds2.recyclerView);
        final var layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, /* reverseLayout */
                false);
        recyclerView.setLayoutManager(layoutManager);
        final var itemDecoration = new androidx.recyclerview.widget.DividerItemDecoration(getContext(), RecyclerView.VERTICAL);
        itemDecoration.setDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), DrawableIds.feedDivider));
        recyclerView.addItemDecoration(itemDecoration);
        // The adapter is created before the presenter attaches, so the feed callbacks find it
        // non-null.
        adapter = new GeneralFeedsAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);
        presenter.attachView(this);
    }

    /**
     * The first child of the TabLayout holds the tab views. Each tab gets a minimum width of the
     * screen width divided by the tab count; for example, 1080 px with 3 tabs gives 360 px each.
     */
    private void adjustTabWidths() {
        final var slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
        final var slidingTabNum = slidingTabStrip.getChildCount();
        if (slidingTabNum != 0 && getContext() != null) {
            final var metrics = getContext().getResources().getDisplayMetrics();
            final var width = metrics.widthPixels / slidingTabNum;
            for (int i = 0; i < slidingTabNum; i++) {
                final var tabView = slidingTabStrip.getChildAt(i);
                tabView.setMinimumWidth(width);
            }
        }

        // The bar shows only with more than two tabs, that is, the "all" tab plus at least two
        // binders.
        tabLayout.setVisibility(tabLayout.getTabCount() > 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFeedClick(ShortcutItem feed) {
        final var intent = GeneralFeedDetailActivity.createIntent(getContext(), feed);
        startActivity(intent);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // A null tag means the "all" tab, which clears the filter.
        final var binder = (UserBinder) tab.getTag();
        if (binder != null) {
            adapter.setFilter(binder.getBoardId());
        } else {
            adapter.setFilter(null);
        }
    }

    /**
     * Removes the first tab whose tag equals the binder and reports whether one was found; it does
     * not select any tab.
     */
    private boolean selectTab(UserBinder binder) {
        for (int i = 0, size = tabLayout.getTabCount(); i < size; i++) {
            final var tag = (UserBinder) tabLayout.getTabAt(i).getTag();
            if ((tag != null) && tag.equals(binder)) {
                // Returning right after the removal avoids walking indexes that the removal has
                // shifted.
                tabLayout.removeTabAt(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFeedsRemoved(List<Feed> feeds) {
        // The adapter is null until onViewCreated has run.
        if (adapter != null) {
            adapter.removeFeeds(feeds);
        }
    }

    @Override
    public void onBindersRemoved(Collection<UserBinder> binders) {
        // Each binder loses both its tab and its feeds, and one notification then covers every
        // removal before the tab widths are recomputed.
        if (binders != null) {
            for (UserBinder b : binders) {
                selectTab(b);
                adapter.removeFeedsOf(b);
            }
            adapter.notifyDataSetChanged();
            adjustTabWidths();
        }
    }

    @Override
    public void onFeedsUpdated(List<ShortcutItem> feeds) {
        if (adapter != null) {
            adapter.updateFeeds(feeds);
        }
    }

    @Override
    public void onFeedsLoaded(List<ShortcutItem> feeds) {
        if (adapter != null) {
            // addFeeds does not notify the adapter, so the refresh is triggered here.
            adapter.addFeeds(feeds);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binder tabs are appended after the existing tabs in collection order; a null or empty
     * collection changes nothing.
     */
    private void addTabs(Collection<UserBinder> userBinders) {
        if ((userBinders == null) || userBinders.isEmpty()) {
            return;
        }
        for (UserBinder ub : userBinders) {
            tabLayout.addTab(tabLayout.newTab()
                    .setTag(ub)
                    .setText(ub.getDisplayName()));
        }
        adjustTabWidths();
    }

    @Override
    public void onBinderListLoaded(List<UserBinder> binderList) {
        addTabs(binderList);
    }

    @Override
    public void onBindersLoaded(Collection<UserBinder> binders) {
        addTabs(binders);
    }

    @Override
    public void onFeedsSet(List<ShortcutItem> feeds) {
        if (adapter != null) {
            // setFeeds sorts and stores the list without notifying, so the refresh happens here.
            adapter.setFeeds(feeds);
            adapter.notifyDataSetChanged();
        }
    }
}
