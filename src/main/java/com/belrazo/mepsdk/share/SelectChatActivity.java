/*
 * Lets the user pick one chat from a paged, searchable list and returns it to the caller as an
 * activity result. A presenter loads the chats and pushes them back through the BinderListView
 * callbacks: the list contents, progress, and a flag that this class stores as hasMore. The list's
 * scroll listener asks the presenter for the next page whenever the last row comes into view while
 * scrolling is idle. Tapping a selectable row records it in selectedBinder and enables the Done
 * item, and Done may show a send confirmation before finishing with the wrapped chat. The
 * searching flag is set by expanding the search item, and while it is set both typed text and
 * paging go to the presenter's search calls.
 */
package com.belrazo.mepsdk.share;

import parcel.ParcelUtil;

import base.BaseActivity;

import app.binder.select.BinderListAdapter;
import app.binder.select.BinderListPresenter;
import app.binder.select.BinderListPresenter2;
import app.binder.select.BinderListView;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import res.Ids;
import app.res.FeatureFlags;
import app.color.ThemeColors;
import app.util2.AdapterUtil;
import app.util2.BinderUtil;
import app.model2.UserBinder;
import app.call.util.SessionUtils;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;

import views.ViewIds;

import java.util.List;

import feature.FeatureToggles;

public class SelectChatActivity extends BaseActivity implements BinderListView, AdapterView.OnItemClickListener {

    private BinderListPresenter presenter;
    private ListView listView;
    private BinderListAdapter adapter;
    private CircularProgressIndicator progressIndicator;
    private Toolbar toolbar;
    private MenuItem doneMenuItem;
    private MenuItem searchMenuItem;
    private View footerView;
    /**
     * Set from setEmptyVisible. It decides whether setListItems shows the load-more footer and
     * whether reaching the end of the list requests another page. Opening search clears it.
     */
    private boolean hasMore = false;
    /**
     * True only while the search action view is expanded. While it is set, paging and text changes
     * go to presenter.search instead of plain loading.
     */
    private boolean searching = false;
    private String searchQuery;
    /**
     * The chat the user tapped. It is kept across list reloads and is matched with equals() when
     * rows are bound and when the scroll position is restored.
     */
    private UserBinder selectedBinder;

    /**
     * Runs after each adapter filter pass so the list jumps back to the chosen chat if it survived
     * the filter. If positionOf returns -1, the chat was filtered out and the list stays where it
     * is.
     */
    private void selectCurrentItem() {
        if (selectedBinder != null && adapter != null) {
            int position = adapter.positionOf(selectedBinder);
            if (position != -1) {
                listView.setSelection(position);
            }
        }
    }

    /**
     * Copies the selected chat into a value object and returns it under both the generic data key
     * and the open-in key. It also returns the share text the caller passed in, then closes with
     * RESULT_OK. The dialog arguments are ignored.
     */
    private void onShareConfirmed(DialogInterface dialog, int which) {
        UserBinderVO data = new UserBinderVO();
        data.copyFrom(selectedBinder);

        Intent intent = new Intent();
        intent.putExtra("data", ParcelUtil.wrap(data));
        // A share from another app (ShareHandler) reads the chosen chat and the shared text under the open-in keys.
        intent.putExtra("extra_open_in_binder", ParcelUtil.wrap(data));
        intent.putExtra("extra_open_in_share_text", getIntent().getStringExtra("extra_open_in_share_text"));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * With a chat chosen, the confirmation helper gets the caller's show_share_file_warning flag
     * (false if absent) and calls onShareConfirmed once the user confirms. With no chat chosen,
     * the screen closes as cancelled.
     */
    private void onDoneClicked() {
        if (selectedBinder != null) {
            AndroidUtils.confirmSendIfNeeded(this, getIntent().getBooleanExtra("show_share_file_warning", false), selectedBinder, null, (dialog, which) -> {
                onShareConfirmed(dialog, which);
            });
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * The presenter's flag is only stored here as hasMore. It takes effect at the next
     * setListItems call or end-of-list check, not immediately.
     */
    @Override
    public void setEmptyVisible(boolean visible) {
        hasMore = visible;
    }

    @Override
    public void showProgress() {
        progressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * Removes only the footer this class inflated. footerView stays set after removal, so repeated
     * calls do no harm.
     */
    private void removeFooter() {
        if (footerView != null) {
            listView.removeFooterView(footerView);
        }
    }

    /**
     * The footer count check keeps at most one footer on the list. Each time the footer is
     * missing, a new view is inflated and stored in footerView.
     */
    private void addFooter() {
        if (listView.getFooterViewsCount() < 1) {
            footerView = LayoutInflater.from(this).inflate(LayoutRes.loadMoreFooter, null, false);
            listView.addFooterView(footerView);
        }
    }

    /**
     * Besides enabling or disabling the item, this rebuilds the Done title as a span colored
     * accent when enabled and with the disabled color otherwise, across the whole text. Before the
     * menu exists, doneMenuItem is null and nothing happens.
     */
    private void updateDoneButton(boolean enabled) {
        if (doneMenuItem != null) {
            doneMenuItem.setEnabled(enabled);
            SpannableString doneText = new SpannableString(getString(StringRes.done));
            int color = ThemeColors.getThemeColor(this, enabled ? ColorRes.accent : ColorRes.disabled, 0);
            doneText.setSpan(new ForegroundColorSpan(color), 0, doneText.length(), 0);
            doneMenuItem.setTitle(doneText);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activitySelectChat);
        toolbar = findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(DrawableIds.navigationIcon);
        setTitle(StringRes.selectChatTitle);

        progressIndicator = findViewById(Ids.progress);

        // Each row caches its child views in a ViewHolder stored in the view tag, so bindView
        // skips repeated lookups. Chats that fail isSelectable get disabled text and no check
        // icon, and only the row equal to selectedBinder shows the check mark.
        adapter = new BinderListAdapter(this) {
            @Override
            protected View newView(Context context, int position, ViewGroup parent, int type) {
                View view = LayoutInflater.from(context).inflate(LayoutRes.selectChatItem, null);
                ViewHolder holder = new ViewHolder();
                holder.cover = view.findViewById(Ids.cover);
                holder.title = view.findViewById(Ids.title);
                holder.checkIcon = view.findViewById(Ids.checkIcon);
                holder.badge = view.findViewById(Ids.badge);
                view.setTag(holder);
                AdapterUtil.setupItemView(this, view);
                return view;
            }

            @Override
            protected void bindView(View view, Context context, int position) {
                UserBinder binder = getItem(position);
                if (binder == null) {
                    return;
                }
                ViewHolder holder = (ViewHolder) view.getTag();
                String name = BinderUtil.getBinderName(binder);
                // A null or empty name is normalised to an empty string before it reaches setText.
                if (TextUtils.isEmpty(name)) {
                    name = "";
                }
                holder.title.setText(name);
                holder.title.setTextColor(ThemeColors.getThemeColor(SelectChatActivity.this, isSelectable(binder) ? ColorRes.primaryText : ColorRes.disabled, 0));
                ParticipantViewBinder.showBinderCoverPlain(holder.cover, binder);
                holder.checkIcon.setVisibility(isSelectable(binder) ? View.VISIBLE : View.GONE);
                // The badge shows only for chats that SessionUtils says can open a meeting item.
                holder.badge.setVisibility(SessionUtils.canOpenMeetingItem(binder) ? View.VISIBLE : View.GONE);
                if (selectedBinder != null && selectedBinder.equals(binder)) {
                    holder.checkIcon.setImageResource(DrawableIds.checkMark);
                } else {
                    holder.checkIcon.setImageDrawable(null);
                }
            }
        };
        adapter.setFilterListener(() -> {
            selectCurrentItem();
        });

        listView = findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        // Paging trigger: when scrolling stops at the end of the list, the next page is fetched.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                if (SelectChatActivity.this.adapter == null) {
                    return;
                }

                // While the list is moving, the adapter is told it is scrolling;
                // setScrolling(false) is sent once it settles.
                if (this.scrollState == SCROLL_STATE_IDLE) {
                    SelectChatActivity.this.adapter.setScrolling(false);
                    // getCount includes the footer view. For example, with 20 chats plus a footer
                    // the count is 21, so this passes when index 20, the footer, is the last
                    // visible row.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (SelectChatActivity.this.hasMore) {
                            // During search, the next page of results is requested with search("",
                            // true); otherwise loadMore extends the plain list.
                            if (SelectChatActivity.this.searching) {
                                SelectChatActivity.this.presenter.search("", true);
                            } else {
                                SelectChatActivity.this.presenter.loadMore();
                            }
                        }
                    }
                } else {
                    SelectChatActivity.this.adapter.setScrolling(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The presenter is started, then asked for the first load, and only afterwards is this
        // activity attached as its view. The load receives the share toggle, searchQuery (still
        // null, since nothing in this class assigns it), true and 0.
        presenter = new BinderListPresenter2();
        presenter.start(null);
        presenter.loadBinders(hasSharePermission(), searchQuery, true, 0);

        presenter.attachView(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps a repeated menu build from duplicating items.
        menu.clear();
        getMenuInflater().inflate(MenuRes.selectChat, menu);
        doneMenuItem = menu.findItem(Ids.menuDone);
        searchMenuItem = menu.findItem(Ids.menuSearch);
        // Done starts disabled on every menu build and is re-enabled only by the next onItemClick.
        updateDoneButton(false);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint(getString(StringRes.searchHint));
        View closeButton = searchView.findViewById(ViewIds.closeButton);
        if (closeButton != null) {
            closeButton.setBackground(null);
        }
        // Submitting is consumed and does nothing. Each text change becomes a new search(query,
        // false), but only while searching; text that arrives when the view is not expanded is
        // ignored.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (SelectChatActivity.this.searching) {
                    SelectChatActivity.this.presenter.search(query, false);
                }
                return true;
            }
        });

        //to handle the expand/collapse of the search
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Leaves search mode and hands control back to the presenter. The footer reappears
                // only if a later setListItems sees hasMore set.
                SelectChatActivity.this.searching = false;
                SelectChatActivity.this.removeFooter();
                SelectChatActivity.this.presenter.onSearchCollapsed();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Paging state is reset before the first empty-query search. That way a hasMore
                // left over from the full list cannot make the scroll listener load a search page
                // before results arrive.
                SelectChatActivity.this.hasMore = false;
                SelectChatActivity.this.removeFooter();
                SelectChatActivity.this.searching = true;
                SelectChatActivity.this.presenter.search("", false);
                return true;
            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        // The presenter is cleaned up and nulled, so later null checks in this class skip it.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        // Only detaches the view; the presenter itself is released in onDestroy.
        if (presenter != null) {
            presenter.detach();
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on a row that fails isSelectable, including a null item, keeps the earlier choice.
        // The Done button tracks whether any chat is chosen at all.
        UserBinder binder = adapter.getItem(position);
        if (isSelectable(binder)) {
            selectedBinder = binder;
            adapter.notifyDataSetChanged();
        }
        updateDoneButton(selectedBinder != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Up goes back and marks the result as cancelled.
        if (id == android.R.id.home) {
            onBackPressed();
            setResult(RESULT_CANCELED);
        } else if (id == Ids.menuDone) {
            onDoneClicked();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A chat can be chosen only if it is non-null, writable per canWriteMeet filtered through
     * isEnabledUnlessGuest, and not hidden.
     */
    private boolean isSelectable(UserBinder binder) {
        return binder != null && BinderUtil.isEnabledUnlessGuest(BinderUtil.canWriteMeet(binder)) && !BinderUtil.isHiddenMeet(binder);
    }

    /**
     * Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK, because
     * such a context has no task of its own. The warning flag set here is read back in
     * onDoneClicked.
     */
    public static Intent createIntent(Context context, boolean showShareFileWarning) {
        Intent intent = new Intent(context, SelectChatActivity.class);
        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("show_share_file_warning", showShareFileWarning);
        return intent;
    }

    @Override
    public void setListItems(List<UserBinder> list) {
        // The adapter is rebuilt from scratch on each call, so the list passed in must be the full
        // set to show; null leaves the list empty. The footer then follows the current hasMore.
        adapter.clear();
        if (list != null) {
            adapter.addAll(list);
            adapter.notifyDataSetChanged();
        }
        if (hasMore) {
            addFooter();
        } else {
            removeFooter();
        }
    }

    /**
     * Share permission comes from the allowShare feature toggle and is passed to the first load in
     * onCreate.
     */
    private boolean hasSharePermission() {
        return FeatureToggles.getInstance().isEnabled(FeatureFlags.allowShare);
    }
}
