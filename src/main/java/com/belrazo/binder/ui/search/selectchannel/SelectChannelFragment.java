/*
 * Lets the user pick one or more channels from a list and returns the chosen ones to the calling
 * activity as a result. The starting selection is read from the fragment arguments and mirrored
 * into both the selectedBinders list and the MXSelectChannelLayout chip strip, and every toggle
 * keeps the two in step. The presenter pushes channel lists into ChannelListAdapter through the
 * InviteSelectionView callbacks. The adapter filters those lists by tab and search state and sorts
 * them newest first. Expanding the search menu item caches the full list and clears it; collapsing
 * restores it, and typed queries reach the presenter through a 500 ms debounce on the Handler.
 */
package com.belrazo.binder.ui.search.selectchannel;

import app.workspace.MepCoreManager;

import mvp.MvpFragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import appcompat.AppCompatIds;

import app.res.ColorRes;
import app.res.ViewIds2;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;

import app.color.ThemeColors;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import invite.InviteSelectionView;
import invite.InviteView;

import app.model2.User;
import app.model2.UserBinder;

import parcel.ParcelUtil;

import app.util2.BinderUtil;

import app.interactor.ACDChannelListInteractor;
import app.interactor.ChannelService;
import app.interactor.MyProfileInteractorImpl;

public class SelectChannelFragment extends MvpFragment<InviteView>
        implements InviteSelectionView, TabLayout.OnTabSelectedListener, View.OnClickListener {

    public final static String TAG = "c";


    private MXSelectChannelLayout channelLayout;
    /**
     * Holds the live selection and is the source for check marks, the Done button state and the
     * returned result.
     */
    private List<UserBinder> selectedBinders = new ArrayList<UserBinder>();

    private RecyclerView recyclerView;
    private ChannelListAdapter adapter;
    private MenuItem searchMenuItem;
    private MenuItem doneMenuItem;
    private Toolbar toolbar;

    private TabLayout tabLayout;

    /**
     * The tab ids used in onViewCreated are the same values, so a tab position maps directly onto
     * one of these filter codes.
     */
    private int filterType = 1; // 1: 全部, 2: 内部群, 4: 外部
    private String searchQuery = "";
    private boolean searchActive = false;

    protected MXNoDataView noDataView;

    /**
     * Set by setEditable. When true, the list shows an extra footer row and scrolling to the
     * bottom asks for more data.
     */
    private boolean hasLoadMore = false;

    /**
     * Per-board caches used by compareBinders so that a sort reads each board's sort key once.
     * Entries are keyed by board id and are never cleared here.
     */
    HashMap<String, String> nameMap = new HashMap<>();
    HashMap<String, Long> timeMap = new HashMap<>();

    /**
     * Holds the non-search list while search mode is active, so collapsing the search restores it
     * without a reload.
     */
    private List<UserBinder> cachedBinders = new ArrayList<UserBinder>();

    private Comparator<UserBinder> comparator = (o1, o2) -> compareBinders(o1, o2);
    /**
     * Every message simply runs performSearch. The query listener removes pending messages before
     * posting a new one, so only the last query in a 500 ms window is searched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            performSearch();
        }
    };

    /**
     * The selection counts as changed if its size differs from the initial one or if it holds any
     * binder not in the initial list. Example: initial [A, B] against selected [B, A] gives false,
     * while against [A] it gives true. The initial list is rebuilt from the arguments on each
     * call.
     */
    private boolean hasSelectionChanged() {
        List<UserBinder> initialBinders = getInitialBinders();
        if (initialBinders.size() != selectedBinders.size()) {
            return true;
        }

        for (UserBinder binder : selectedBinders) {
            if (!initialBinders.contains(binder)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the most recent activity first, then by title ignoring case. Example: times 200 and
     * 100 return -1, so the first binder is placed first. A binder whose last feed timestamp is 0
     * or less is timed by its updated time instead.
     */
    private int compareBinders(UserBinder o1, UserBinder o2) {
        if (!timeMap.containsKey(o1.getBoardId())) {
            long time = o1.getLastFeedTimestamp() > 0 ? o1.getLastFeedTimestamp() : o1.getUpdatedTime();
            timeMap.put(o1.getBoardId(), time);
        }

        if (!timeMap.containsKey(o2.getBoardId())) {
            long time = o2.getLastFeedTimestamp() > 0 ? o2.getLastFeedTimestamp() : o2.getUpdatedTime();
            timeMap.put(o2.getBoardId(), time);
        }

        // Both keys are guaranteed present here by the two fills above, so the unboxing cannot see
        // a missing entry.
        long time1 = timeMap.get(o1.getBoardId());
        long time2 = timeMap.get(o2.getBoardId());
        if (time1 > time2) {
            return -1;
        } else if (time1 < time2) {
            return 1;
        }

        // Titles come from nameMap when it has the board id and from BinderUtil.getMeetTitle
        // otherwise.
        String name1, name2;
        if (nameMap.containsKey(o1.getBoardId())) {
            name1 = nameMap.get(o1.getBoardId());
        } else {
            name1 = BinderUtil.getMeetTitle(o1);
        }

        if (nameMap.containsKey(o2.getBoardId())) {
            name2 = nameMap.get(o2.getBoardId());
        } else {
            name2 = BinderUtil.getMeetTitle(o2);
        }

        // If either title is null, the two binders compare as equal rather than throwing.
        if (name1 != null && name2 != null) {
            return name1.compareToIgnoreCase(name2);
        } else {
            return 0;
        }
    }


    /**
     * Chip-strip click handler: it drops the binder from the selection and rebinds the list, which
     * clears its check mark. The chip itself is removed by SelectedBinderAdapter.
     */
    private void removeBinder(UserBinder entity) {
        selectedBinders.remove(entity);
        adapter.notifyDataSetChanged();
        updateDoneButton();
    }

    /**
     * The top system-bar or cutout inset becomes app bar top padding, and the bottom inset becomes
     * root bottom padding, so content stays clear of both bars. The existing left, right and other
     * paddings are kept.
     */
    private static WindowInsetsCompat applyWindowInsets(AppBarLayout appBarLayout, ViewGroup rootView, View v, WindowInsetsCompat insets) {
        Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

        // App Bar Layout 添加 Padding
        appBarLayout.setPadding(appBarLayout.getPaddingLeft(), systemBarsInsets.top, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());

        // Root View 添加 Padding，使得 Bottom 留出安全区域
        rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), systemBarsInsets.bottom);

        // Returning CONSUMED stops the same insets from being applied again by child views.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Before the options menu exists doneMenuItem is null, and onCreateOptionsMenu sets the
     * initial state instead.
     */
    private void updateDoneButton() {
        if (doneMenuItem != null) {
            doneMenuItem.setEnabled(hasSelectionChanged());
        }
    }

    /**
     * Runs only in search mode. An empty query hides both the list and the empty view instead of
     * searching.
     */
    private void performSearch() {
        if (searchActive) {
            if (searchQuery.isEmpty()) {
                if (noDataView != null) noDataView.setVisibility(View.GONE);
                if (recyclerView != null) recyclerView.setVisibility(View.GONE);
            } else {
                // Clearing first means presenter results replace the previous matches rather than
                // being appended to them.
                adapter.allBinders.clear();
                presenter.search(searchQuery);
            }
        }
    }

    /**
     * Missing arguments or a missing "show_ACD" key both mean false.
     */
    private boolean shouldShowAcd() {
        Bundle bundle = getArguments();
        return bundle != null ? bundle.getBoolean("show_ACD", false) : false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The selection is reset and seeded from the arguments before the presenter starts, so the
        // chip strip and Done state begin from the caller's choice.
        selectedBinders.clear();
        // Get the initial entities.
        List<UserBinder> entities = getInitialBinders();
        selectedBinders.addAll(entities);

        ChannelService channelService = new ACDChannelListInteractor();
        channelService.attach(MyProfileInteractorImpl.getInstance().getOrgId(), null);
        // The presenter is built here, before the view exists, and is attached to this view later
        // in onViewCreated.
        presenter = new SelectionListener(MepCoreManager.getInstance().getConversationManager(), channelService, shouldShowAcd());
        presenter.initialize(null);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.menuSelectChannel, menu);

        searchMenuItem = menu.findItem(ViewIds2.menuSearch);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        // The SearchView is kept expanded and its close button is hidden, so collapsing the menu
        // item is the only way to leave search.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        ImageView mCloseButton = (ImageView) searchView.findViewById(ViewIds2.searchCloseButton);
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setImageDrawable(null);

        View searchPlate = searchView.findViewById(AppCompatIds.searchPlate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }

        searchView.setQueryHint(getString(StringRes.searchChannelsHint));
        // Searches run only on submit; text changes are consumed without any action.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                if (searchActive) {
                    // Dropping pending messages before posting again gives the debounce: only the
                    // latest submitted query reaches performSearch.
                    handler.removeCallbacksAndMessages(null);
                    searchQuery = newText;
                    if (searchQuery.isEmpty()) {
                        if (noDataView != null) noDataView.setVisibility(View.GONE);
                        if (recyclerView != null) recyclerView.setVisibility(View.GONE);
                    }

                    // The message's what value is ignored by the handler; only the 500 ms delay
                    // matters.
                    handler.sendEmptyMessageDelayed(0, 500);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        searchMenuItem.setChecked(true);
        // Expanding and collapsing this item switches search mode on and off. Collapsing also
        // resets the query and the filter to "all" before the cached list is restored.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchActive = false;
                searchQuery = "";
                filterType = 1;

                showSearchView(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchActive = true;
                showSearchView(true);
                return true;
            }
        });

        doneMenuItem = menu.findItem(ViewIds2.menuDone);

        // Done starts disabled when the selection still matches the arguments.
        doneMenuItem.setEnabled(hasSelectionChanged());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragmentSelectChannel, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pending debounced searches are removed so performSearch cannot run against a destroyed
        // view.
        handler.removeCallbacksAndMessages(null);
        if (tabLayout != null) {
            tabLayout.removeOnTabSelectedListener(this);
        }
        if (presenter != null) {
            presenter.cleanup();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (getHostActivity() != null) {
                getHostActivity().onBackPressed();
            }
            return true;
        } else if (itemId == ViewIds2.menuDone) {
            // Done does nothing unless the selection differs from the initial one.
            if (hasSelectionChanged()) {
                Bundle bundle = new Bundle();

                List<EntityVO> binderVOs = new ArrayList<>();
                // Only the item id and object id are copied into each value object. An emptied
                // selection still returns RESULT_OK, but without the "extra_select_channel" extra.
                if (selectedBinders != null && !selectedBinders.isEmpty()) {
                    for (UserBinder binder : selectedBinders) {
                        UserBinderVO binderVO = new UserBinderVO();
                        binderVO.setItemId(binder.getId());
                        binderVO.setObjectId(binder.getObjectId());
                        binderVOs.add(binderVO);
                    }
                    bundle.putParcelable("extra_select_channel", ParcelUtil.wrap(binderVOs));
                }

                final Intent resultIntent = new Intent();
                resultIntent.putExtras(bundle);
                getHostActivity().setResult(Activity.RESULT_OK, resultIntent);
                getHostActivity().finish();
            }
        }
        // Done also falls through to the superclass after finishing the activity.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getHostActivity() != null) {
            // The window draws behind the system bars, which is why insets are applied by hand at
            // the end of this method.
            WindowCompat.setDecorFitsSystemWindows(getHostActivity().getWindow(), false);
        }

        toolbar = (Toolbar) view.findViewById(ViewIds2.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        tabLayout = (TabLayout) view.findViewById(ViewIds2.tabLayout);
        // The tabs stay hidden until search mode is entered, and showSearchView shows them only
        // when more than one tab exists.
        tabLayout.setVisibility(View.GONE);

        User current = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (current != null) {
            boolean hasAcdAccess = current.hasAcdAccess();

            tabLayout.setVisibility(View.GONE); // Hide tab layout
            // Tab ids 1, 2 and 4 match the filterType codes. Without ACD access no tabs are added,
            // so search offers no filtering.
            if (hasAcdAccess) {
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.tabAll).setId(1));
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.tabInternal).setId(2));
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.tabExternal).setId(4));
                tabLayout.addOnTabSelectedListener(this);
            }
        }
        // The selected tab text uses the primary color and all other states use the secondary text
        // color; the state-less entry works as the fallback.
        tabLayout.setTabTextColors(new ColorStateList(new int[][]{{android.R.attr.state_selected}, new int[]{}}, new int[]{ThemeColors.getThemeColor(requireContext(), ColorRes.primaryColor, 0), ThemeColors.getThemeColor(requireContext(), ColorRes.secondaryTextColor, 0)}));
        tabLayout.setSelectedTabIndicatorColor(ThemeColors.getThemeColor(requireContext(), ColorRes.primaryColor, 0));

        channelLayout = (MXSelectChannelLayout) view.findViewById(ViewIds2.selectChannelLayout);
        // Clicking a chip in the strip routes to removeBinder, which keeps the list's check marks
        // in step with the strip.
        channelLayout.setOnBinderItemListener(this::removeBinder);

        // The strip is filled from the selection seeded in onCreate.
        if (!selectedBinders.isEmpty()) {
            channelLayout.addBinders(selectedBinders);
        }

        recyclerView = (RecyclerView) view.findViewById(ViewIds2.channelList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getHostActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ChannelListAdapter();
        recyclerView.setAdapter(adapter);

        // When scrolling stops with the final row visible and more data available, the presenter
        // is asked to load the next page. Example: with 20 rows and last visible index 19, 19 + 1
        // equals 20 and triggers the load.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE://滚动停止
                        //获取最后一个可见的itemPosition
                        int lastVisibleItem = ((LinearLayoutManager) SelectChannelFragment.this.recyclerView.getLayoutManager()).findLastVisibleItemPosition() + 1;
                        int totalItemCount = ((LinearLayoutManager) SelectChannelFragment.this.recyclerView.getLayoutManager()).getItemCount();
                        // 判断是否滚动到底部
                        if ((lastVisibleItem == totalItemCount) && SelectChannelFragment.this.hasLoadMore) {
                            if (presenter != null) {
                                ((InviteView) presenter).setLoading(searchActive);// 加载更多
                            }
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // The presenter is attached only after the list, adapter and empty view exist, because its
        // callbacks update them.
        noDataView = (MXNoDataView) view.findViewById(ViewIds2.noDataView);
        ((InviteView) presenter).attachView(this);

        // Handle insets
        ViewGroup contentView = view.findViewById(ViewIds2.contentView);
        AppBarLayout appBarLayout = view.findViewById(ViewIds2.appBarLayout);
        // The listener is set on the content view, and applyWindowInsets pads that same view at
        // the bottom.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> applyWindowInsets(appBarLayout, contentView, v, insets));
    }

    @Override
    public void onClick(View v) {

    }

    // 若有加载更多，则最后一个显示正在加载view
    class ChannelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Rows are channel items, plus one loading footer at the end while hasLoadMore is true.
         */
        final int VIEW_TYPE_ITEM = 1001;
        final int VIEW_TYPE_LOADING = 1002;

        private List<UserBinder> filteredBinders = new ArrayList<UserBinder>();
        private List<UserBinder> allBinders = new ArrayList<UserBinder>();

        /**
         * Example: 5 filtered binders with hasLoadMore give 6 rows, and position 5 is the footer.
         */
        @Override
        public int getItemCount() {
            return filteredBinders.size() + (hasLoadMore ? 1 : 0); // 添加底部item，用于刷新
        }

        /**
         * Only the final row can be the footer, and only when more data is pending.
         */
        @Override
        public int getItemViewType(int position) {
            if (hasLoadMore && position == getItemCount() - 1) {
                return VIEW_TYPE_LOADING;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // 根据 viewHolder 的类型执行不同操作
            if (holder instanceof ChannelViewHolder) {
                // 处理item视图
                ChannelViewHolder channelHolder = (ChannelViewHolder) holder;
                // Positions of channel rows always fall within filteredBinders because the footer
                // is the only row past its end; footer holders are not bound.
                UserBinder binder = filteredBinders.get(position);

                channelHolder.nameView.setText(BinderUtil.getMeetTitle(binder));

                ParticipantViewBinder.showBinderCoverPlain(channelHolder.coverView, binder);

                // The check mark and highlight are derived from selectedBinders on every bind, so
                // notifyDataSetChanged is enough to refresh them after a toggle.
                channelHolder.checkBox.setChecked(selectedBinders.contains(binder));

                if (selectedBinders.contains(binder)) {
                    channelHolder.itemView.setBackgroundColor(ThemeColors.getThemeColor(requireContext(), ColorRes.primaryColor, 0));
                    // 26 out of 255 gives the roughly 10% tint written in the comment.
                    channelHolder.itemView.getBackground().setAlpha(26); // 10%透明度（255 * 0.1）
                } else {
                    channelHolder.itemView.setBackgroundColor(ThemeColors.getThemeColor(requireContext(), ColorRes.itemBackgroundColor, 0));
                }

                // The binder is stored in the tag so the shared click handler knows which row was
                // tapped.
                channelHolder.itemView.setTag(binder);
                channelHolder.itemView.setOnClickListener(v -> onItemClick(v));

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(getHostActivity()).inflate(LayoutRes.itemSelectChannel, parent, false);
                return new ChannelViewHolder(view);
            } else {
                View view = LayoutInflater.from(getHostActivity()).inflate(LayoutRes.itemLoadMore, parent, false);
                return new LoadingViewHolder(view);
            }
        }

        /**
         * Toggles the tapped binder in selectedBinders and mirrors the change in the chip strip,
         * then rebinds every row and re-evaluates Done.
         */
        private void onItemClick(View v) {
            UserBinder binder = (UserBinder) v.getTag();
            if (selectedBinders.contains(binder)) {
                selectedBinders.remove(binder);
                channelLayout.removeBinder(binder);
            } else {
                selectedBinders.add(binder);
                channelLayout.addBinder(binder);
            }

            notifyDataSetChanged();
            updateDoneButton();
        }

        /**
         * Appends to the full list and then re-filters and re-sorts, so the visible list stays
         * ordered.
         */
        public void addBinders(List<UserBinder> binders) {
            allBinders.addAll(binders);
            filterBinders();
        }

        public void removeBinders(List<UserBinder> binders) {
            allBinders.removeAll(binders);
            filterBinders();
        }

        /**
         * Re-applies the current filter and sort to the data already held; the passed list is not
         * read.
         */
        public void refreshList(List<UserBinder> list) {
            filterBinders();
        }

        /**
         * Replaces the full list with a copy of the given items, so later changes to the source
         * list do not affect this adapter.
         */
        public void setBinders(List<UserBinder> binders) {
            allBinders.clear();
            allBinders.addAll(binders);
            filterBinders();
        }

        /**
         * In search mode the current tab decides the rows. Outside search mode every binder is
         * shown. Afterwards the rows are sorted and rebound. An unrecognized filterType adds
         * nothing.
         */
        private void filterBinders() {
            if (searchActive) {
                filteredBinders.clear();
                for (UserBinder binder : allBinders) {
                    if (filterType == 1) {
                        filteredBinders.add(binder);
                    } else if (filterType == 2) {
                        // The internal tab keeps binders that are neither external, relation nor
                        // meet.
                        if (!(binder.isExternal() || binder.isRelation() || binder.isMeet())) {
                            filteredBinders.add(binder);
                        }
                    } else if (filterType == 4) {
                        // The external tab keeps external or relation binders, as long as they are
                        // not meets.
                        if ((binder.isExternal() || binder.isRelation()) && !binder.isMeet()) {
                            filteredBinders.add(binder);
                        }
                    }
                }
                // The empty-state check runs after filteredBinders is rebuilt, so the count it
                // reads is current.
                updateEmptyView();
            } else {
                filteredBinders.clear();
                filteredBinders.addAll(allBinders);
                updateEmptyView();
            }
            Collections.sort(filteredBinders, comparator);
            notifyDataSetChanged();
        }
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;
        private TextView nameView;
        private MXCoverView coverView;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            this.coverView = itemView.findViewById(ViewIds2.channelCover);
            this.nameView = itemView.findViewById(ViewIds2.channelName);
            this.checkBox = itemView.findViewById(ViewIds2.channelCheckBox);
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            this.progressBar = itemView.findViewById(ViewIds2.loadingProgress);
        }
    }

    /**
     * Re-applies the filter to the current data; the collection passed in is not read.
     */
    @Override
    public void showSelectedUsers(Collection<UserBinder> users) {
        adapter.refreshList(new ArrayList<UserBinder>(users));
    }

    /**
     * The presenter's collection replaces the whole list.
     */
    @Override
    public void showAddedUsers(Collection<UserBinder> users) {
        adapter.setBinders(new ArrayList<UserBinder>(users));
    }

    /**
     * These binders are appended to the list shown.
     */
    @Override
    public void showRemovedUsers(Collection<UserBinder> users) {
        adapter.addBinders(new ArrayList<UserBinder>(users));
    }

    /**
     * These binders are taken out of the list shown.
     */
    @Override
    public void showPendingUsers(Collection<UserBinder> users) {
        adapter.removeBinders(new ArrayList<UserBinder>(users));
    }

    /**
     * The editable flag is stored as hasLoadMore, which adds the footer row and enables paging on
     * scroll.
     */
    @Override
    public void setEditable(boolean editable) {
        Log.d(TAG, "hasLoadMore = {}", editable);

        hasLoadMore = editable;
    }

    /**
     * The filter is chosen by tab position: 0 gives all, 1 gives internal, and any other gives
     * external. Both views are hidden first, and filterBinders shows one of them again through
     * updateEmptyView.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (tabLayout.getSelectedTabPosition() == 0) {
            filterType = 1;
        } else if (tabLayout.getSelectedTabPosition() == 1) {
            filterType = 2;
        } else {
            filterType = 4;
        }
        if (noDataView != null) noDataView.setVisibility(View.GONE);
        if (recyclerView != null) recyclerView.setVisibility(View.GONE);
        adapter.filterBinders();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * 显示搜索view
     *
     * @param show
     */
    public void showSearchView(boolean show) {
        Log.i(TAG, "showSearchView show={}", show);
        if (getHostActivity() == null) {
            return;
        }

        // Returning to search always starts on the first tab, the "all" filter.
        if (tabLayout != null && tabLayout.getTabCount() > 1) {
            if (show) {
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
            tabLayout.getTabAt(0).select();
        }

        // On entering search the list is hidden and the full list is cached and cleared, so only
        // presenter results appear. On leaving, setBinders restores the cached copy.
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        if (show) {
            cachedBinders.clear();
            cachedBinders.addAll(adapter.allBinders);
            adapter.allBinders.clear();
        } else {
            adapter.setBinders(cachedBinders);
        }
    }

    /**
     * The count includes the loading footer, so with hasLoadMore set an empty result still shows
     * the list instead of the empty view.
     */
    protected void updateEmptyView() {
        if (adapter != null && adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The arguments must be set, since they are read without a null check. A missing key or an
     * empty list yields an empty selection.
     */
    private List<UserBinder> getInitialBinders() {
        List<UserBinder> entities = new ArrayList<>();

        if (getArguments().containsKey("extra_select_channel")) {
            List<UserBinderVO> binderVOS = (List<UserBinderVO>) ParcelUtil.unwrap(super.getArguments().getParcelable("extra_select_channel"));

            if (binderVOS != null && !binderVOS.isEmpty()) {
                for (UserBinderVO binderVO : binderVOS) {
                    UserBinder binder = binderVO.toUserBinder();
                    entities.add(binder);
                }
            }
        }
        return entities;
    }
}
