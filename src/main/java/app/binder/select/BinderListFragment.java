/*
 * Shows a paged, searchable list of the user's binders and turns a tap into navigation, either to
 * a folder picker or to the chosen binder's files. onCreate builds the adapter and starts a
 * BinderListPresenter2. onViewCreated asks it to load binders and then attaches this fragment as
 * its view. The presenter pushes results back through setListItems and the paging flag through
 * setEmptyVisible. Search-menu events and reaching the list's end while idle are forwarded to the
 * presenter's search or loadMore. Fragment arguments decide what is listed and where a selection
 * leads.
 */
package app.binder.select;

import parcel.ParcelUtil;

import mvp.MvpListFragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;

import app.res.ColorRes;
import app.res.FeatureFlags;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.res.ViewIds2;

import app.color.ThemeColors;

import app.call.util.SessionUtils;

import app.model2.UserBinder;

import app.util2.AdapterUtil;
import app.util2.BinderUtil;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;
import com.belrazo.util.Log;

import feature.FeatureToggles;

import folder.SelectFolderFragment;
import files.BinderFilesFragment;

import ids.SearchViewIds;

import java.util.List;

public class BinderListFragment extends MvpListFragment<BinderListPresenter> implements BinderListView {

    private MaterialToolbar toolbar;
    private SearchView searchView;
    private View footerView;
    private AppCompatTextView emptyView;
    private CircularProgressIndicator progressIndicator;

    /**
     * This adapter is created in onCreate and set to null in onDestroy, so listeners check it for
     * null before use.
     */
    protected BinderListAdapter adapter;
    private String sourceBoardId = null;
    private UserBinder initialBinder = null;
    private boolean showFlowConversation = true;
    /**
     * Paging is allowed only while this flag is true. It also decides whether the loading footer
     * is shown.
     */
    private boolean canLoadMore = false;
    private boolean searching = false;

    private boolean shouldShowFiles() {
        // With no arguments, files are shown. With arguments that lack "show_files", they are not.
        if (getArguments() == null) {
            return true;
        }
        return getArguments().getBoolean("show_files", false);
    }

    private boolean shouldShowBinderDirectly() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("show_binder_directly", false);
    }

    private void navigateBack() {
        FragmentNavigator.finishWithResult(getActivity(), 0, null);
    }

    private void hideFooter() {
        // footerView keeps pointing at the removed view. showFooter decides by the list's footer
        // count, so it inflates a new footer rather than reusing this one.
        if (footerView != null) {
            getListView().removeFooterView(footerView);
        }
    }

    private void showFooter() {
        // The count check stops a second footer from being added when several pages arrive in a
        // row.
        if (getListView().getFooterViewsCount() < 1) {
            footerView = LayoutInflater.from(getActivity()).inflate(LayoutRes.list_footer, null, false);
            getListView().addFooterView(footerView);
        }
    }

    private int getActionId() {
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("action_id", 0);
    }

    private UserBinder getInitialBinder() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO binderVO = ParcelUtil.unwrap(getArguments().getParcelable("UserBinderVO"));
        return binderVO != null ? binderVO.toUserBinder() : null;
    }

    private String getSourceBoardId() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("sourceBoardId");
    }

    private void initToolbar(View view) {
        this.toolbar = view.findViewById(ViewIds2.toolbar);
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(this.toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private boolean shouldOnlyShowFolders() {
        if (getArguments() == null) return false;
        return getArguments().getBoolean("only_show_folders");
    }

    @Override
    public void setEmptyVisible(boolean visible) {
        // The presenter's "empty" flag is stored as canLoadMore. Here it controls paging and the
        // footer, not emptyView.
        this.canLoadMore = visible;
    }

    protected void onBoardSelected(UserBinder binder) {
        // Binders that fail the selectability check are ignored with a warning.
        if (!isBinderSelectable(binder)) {
            Log.w("select_binder_fragment", "onBoardSelected(), you're viewer!");
            return;
        }
        Bundle extra = new Bundle();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // All incoming arguments are passed on, and the "UserBinderVO" entry is replaced with
            // the tapped binder. The next screen therefore gets the same options plus the
            // selection.
            extra.putAll(bundle);
        }
        extra.remove("UserBinderVO");
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        extra.putParcelable("UserBinderVO", ParcelUtil.wrap(binderVO));
        // Folder-only mode wins over showing files. When neither applies, the tap does nothing.
        if (shouldOnlyShowFolders()) {
            SelectFolderFragment fragment = new SelectFolderFragment();
            // lazy_unload_board is true only when the action id equals 139.
            extra.putBoolean("lazy_unload_board", getActionId() == 139);
            FragmentNavigator.showFragment(getActivity(), fragment, extra, true, "SelectFolderFragment");
        } else if (shouldShowFiles()) {
            extra.putString("binder_id", binder.getBoardId());
            BinderFilesFragment fragment = new BinderFilesFragment();
            FragmentNavigator.pushFragment(getActivity(), fragment, extra, true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The footer row sits at position count, one past the last binder, so tapping it does
        // nothing.
        if (position >= getListAdapter().getCount()) {
            return;
        }
        // clear search focus before handling the selection
        if(searchView != null && searchView.hasFocus()) {
            searchView.clearFocus();
        }
        // The tapped row is taken from the adapter, which may be showing a filtered subset.
        UserBinder meetId = (UserBinder) getListAdapter().getItem(position);
        if (meetId == null) {
            return;
        }
        onBoardSelected(meetId);
    }

    @Override
    public void showLoading() {
        progressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        progressIndicator.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.sourceBoardId = getSourceBoardId();
        this.initialBinder = getInitialBinder();
        if (getArguments() != null) {
            this.showFlowConversation = getArguments().getBoolean("show_flow_conversation", true);
        }
        // Both row methods are supplied here because the base adapter throws from them.
        adapter = new BinderListAdapter(getActivity()) {
            @Override
            protected void bindView(View view, Context context, int position) {
                UserBinder binder = getItem(position);
                if (binder == null) {
                    return;
                }
                BinderListAdapter.ViewHolder holder = (BinderListAdapter.ViewHolder) view.getTag();
                String binderTitle = BinderUtil.getMeetTitle(binder);
                if (TextUtils.isEmpty(binderTitle)) {
                    binderTitle = "";
                }
                holder.title.setText(binderTitle);
                // Title color follows the presenter's selectability rule. The check icon follows
                // isBinderSelectable, which a subclass may override, so the two can differ.
                holder.title.setTextColor(ThemeColors.getThemeColor(context, BinderListPresenter2.isSelectable(binder) ? ColorRes.text_selectable : ColorRes.text_unselectable, 0));
                ParticipantViewBinder.showBinderCoverPlain(holder.cover, binder);
                holder.checkIcon.setVisibility(isBinderSelectable(binder) ? View.VISIBLE : View.GONE);
                holder.badge.setVisibility(SessionUtils.canOpenMeetingItem(binder) ? View.VISIBLE : View.GONE);
            }

            @Override
            protected View newView(Context context, int position, ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // The ViewHolder is stored as the view's tag, so bindView can reach the row's
                // widgets without looking them up again.
                View view = inflater.inflate(LayoutRes.binder_list_item, null);
                BinderListAdapter.ViewHolder holder = new BinderListAdapter.ViewHolder();
                holder.cover = view.findViewById(ViewIds2.binder_cover);
                holder.title = view.findViewById(ViewIds2.binder_title);
                holder.checkIcon = view.findViewById(ViewIds2.binder_check);
                holder.badge = view.findViewById(ViewIds2.binder_badge);
                view.setTag(holder);
                AdapterUtil.attach(this, view);
                return view;
            }
        };
        setListAdapter(adapter);
        presenter = new BinderListPresenter2();
        // The presenter is created and started here but only attached in onViewCreated, after
        // loading has been requested.
        presenter.start(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.search_menu, menu);
        MenuItem searchItem = menu.findItem(ViewIds2.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setFocusableInTouchMode(true);
        // The search field starts expanded, and the magnifier icon and background plate are
        // removed.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView closeIcon = searchView.findViewById(ViewIds2.search_mag_icon);
        closeIcon.setVisibility(View.GONE);
        closeIcon.setImageDrawable(null);
        View plate = searchView.findViewById(SearchViewIds.search_background);
        if (plate != null) {
            plate.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.search_hint));
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Entering search turns off paging and removes the footer. Searching for an empty
                // query then resets the results.
                BinderListFragment.this.canLoadMore = false;
                BinderListFragment.this.hideFooter();
                BinderListFragment.this.searching = true;
                if(presenter != null) {
                    presenter.search("", false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Leaving search hides the footer. The presenter then restores the normal list
                // through onSearchCollapsed.
                BinderListFragment.this.searching = false;
                BinderListFragment.this.hideFooter();
                if(presenter != null) {
                    presenter.onSearchCollapsed();
                }
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if (presenter != null) {
                    presenter.search(newText, false);
                }
                // Each keystroke starts a new search. Returning false leaves the SearchView's
                // default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query is searched only while the search item is expanded.
                if (searching && presenter != null) {
                    presenter.search(query, false);
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(LayoutRes.binder_list_fragment, container, false);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is detached and set to null, so the scroll listener stops reacting after
        // destruction.
        AdapterUtil.detach(adapter);
        adapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        progressIndicator = view.findViewById(ViewIds2.progress_indicator);
        emptyView = view.findViewById(ViewIds2.empty_view);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                if (adapter == null) {
                    return;
                }
                // Paging happens only once scrolling settles. The last visible position must equal
                // count minus one, which includes the footer, and canLoadMore must still be true.
                if (scrollState == SCROLL_STATE_IDLE) {
                    adapter.setScrolling(false);
                    if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        if (canLoadMore) {
                            // In search mode, the next page comes from search with loadMore set to
                            // true. Otherwise it comes from loadMore.
                            if (searching) {
                                presenter.search("", true);
                            } else {
                                presenter.loadMore();
                            }
                        }
                    }
                } else {
                    adapter.setScrolling(true);
                }
                // Any change of scroll state hides the soft keyboard.
                AndroidUtils.hideSoftKeyboard(getContext(), view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // getSourceBoardId reads the arguments again; it gives the same value stored in onCreate.
        presenter.loadBinders(shouldShowCurrentBinder(), getSourceBoardId(), showFlowConversation, getActionId());
        presenter.attachView(this);
    }

    @Override
    public void setListItems(List<UserBinder> items) {
        // emptyView is shown for both a null list and an empty one.
        if (items == null || items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // For example, a single binder with show_binder_directly set is selected at once. This
        // happens before the adapter is refilled.
        if (items != null && items.size() == 1 && shouldShowBinderDirectly()) {
            onBoardSelected(items.get(0));
        }
        // The list is replaced, not appended to, so each call must pass every binder to show.
        adapter.clear();
        if (items != null) {
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
        }
        // The footer reflects canLoadMore as last set by setEmptyVisible.
        if (canLoadMore) {
            showFooter();
        } else {
            hideFooter();
        }
    }

    protected boolean shouldShowCurrentBinder() {
        // When the feature toggle is off, the current binder is never shown, whatever the
        // arguments say. Otherwise it defaults to true.
        if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.show_current_binder)) {
            return false;
        }
        if (getArguments() == null) return true;
        return getArguments().getBoolean("show_current_binder", true);
    }

    protected boolean isBinderSelectable(UserBinder binder) {
        return BinderListPresenter2.isSelectable(binder);
    }
}
