/*
 * Shows the recent chats and, while a query is typed, swaps them for search results. A
 * ConcatAdapter holds the recent-chat adapter or, once results arrive, the search adapter. The
 * presenter created in onCreate feeds the list through the view callbacks. Typing is debounced on
 * a main-thread Handler that calls runSearch. runSearch picks which views show and asks the
 * presenter to search; the presenter answers with showItemChanges, or with showEmptyState on
 * failure, which schedules a retry. The presenter's archive mode is set from the arguments before
 * attachView, since attachView starts the first load.
 */
package app.actionitems;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.call.util.ModuleInfoProvider;
import app.model2.UserBinder;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.mepsdk.internal.landing.CreateChatActivity;

import java.util.List;

import mvp.MvpFragment;
import ui.SearchViewIds;

public class ChatSearchFragment extends MvpFragment<ActionItemsView> implements ActionItemsListView {
    public static final String TAG = "t0";
    private SearchView searchView;
    private MenuItem createMenuItem;
    /**
     * Recent-chat list shown when the query is empty; it is kept up to date even while search
     * results are displayed.
     */
    private RecentChatAdapter adapter;
    /**
     * Search result adapter; it enters concatAdapter only when showItemChanges gets non-empty
     * results.
     */
    private ChatSearchAdapter searchFilter;
    private ConcatAdapter concatAdapter;
    private RecyclerView recyclerView;
    private ConstraintLayout emptyView;
    private ConstraintLayout loadingView;
    /**
     * Debounces searches: every keystroke removes the queued message and posts a new one, so only
     * the last one within the delay runs. It always searches the current query as a fresh, not
     * load-more, search. Running on the main looper keeps the view changes in runSearch on the UI
     * thread.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (searchView != null) {
                runSearch(searchView.getQuery().toString(), false);
            }
        }
    };

    /**
     * Uses the module's "group" label as the title when it is non-empty, otherwise the default
     * string.
     */
    private String getToolbarTitle() {
        String meetTitle = ModuleInfoProvider.getLabel("group");
        if (!meetTitle.isEmpty()) {
            return meetTitle;
        } else {
            return getString(StringRes.defaultTitle);
        }
    }

    /**
     * No arguments means the normal, non-archived list.
     */
    private boolean isArchived() {
        if (getArguments() == null) return false;
        return getArguments().getBoolean("arg_ket_is_archived_model", false);
    }

    /**
     * An empty query restores the recent-chat list and returns without contacting the presenter.
     * Otherwise a load-more keeps the current list visible while the next page is fetched. A fresh
     * search hides the list behind the loading view until showItemChanges or a retry answers.
     */
    private void runSearch(@NonNull String query, Boolean loadmore) {
        searchFilter.setQuery(query);
        if (TextUtils.isEmpty(query)) {
            concatAdapter.removeAdapter(searchFilter);
            concatAdapter.addAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            return;
        } else {
            if (loadmore) {
                recyclerView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            }
        }
        // The presenter matches the query against its cached chats, then pages the remote search.
        presenter.showMessage(query, loadmore);
    }

    /**
     * While search results are shown, the presenter rebuilds the result lists for the current query
     * from its cache. The new batch is always added to adapter so the plain list stays current.
     */
    @Override
    public void showAllItems(List<UserBinder> chats) {
        if (adapter != null) {
            adapter.addChats(chats);
            adapter.sortChats();
            adapter.notifyDataSetChanged();
        }
        if (concatAdapter.getAdapters().contains(searchFilter)) {
            presenter.showTitle(searchView.getQuery().toString());
        }
    }

    /**
     * Results arrive as local plus remote matches. Either list being non-empty switches the list
     * to the search adapter by removing the recent adapter and adding the search one. Both empty
     * shows the empty view instead.
     */
    @Override
    public void showItemChanges(List<UserBinder> localChats, List<UserBinder> remoteChats) {
        if ((localChats != null && !localChats.isEmpty()) || (remoteChats != null && !remoteChats.isEmpty())) {
            recyclerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            concatAdapter.removeAdapter(adapter);
            concatAdapter.addAdapter(searchFilter);
            // Clears the load-more progress row set by the scroll listener.
            searchFilter.setShowProgress(false);
            searchFilter.setChats(localChats, remoteChats);
        } else {
            recyclerView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // Retries the current search a second after a failed request
    @Override
    public void showEmptyState() {
        if (searchView != null) {
            // Only acts once the options menu has created the search view; the queued message then
            // reruns the query as a fresh search, which resets the presenter's offset.
            searchHandler.sendMessageDelayed(new Message(), 1000L);
        }
    }

    /**
     * With results on screen, the presenter recomputes them. Otherwise the given chats leave the
     * recent list, and the activity finishes when none are left.
     */
    @Override
    public void showPendingItems(List<UserBinder> chats) {
        if (concatAdapter.getAdapters().contains(searchFilter)) {
            presenter.showTitle(searchView.getQuery().toString());
        } else if (adapter != null) {
            adapter.removeChats(chats);
            adapter.sortChats();
            adapter.notifyDataSetChanged();
            if (adapter.hasNoChats()) {
                getActivity().finish();
            }
        }
    }

    /**
     * Receives the presenter's first full load; an empty load hides the list rather than showing
     * the empty view.
     */
    @Override
    public void showCompletedItems(List<UserBinder> chats) {
        if (chats != null && !chats.isEmpty()) {
            adapter.setChats(chats);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Called when chats changed without new entries: results are recomputed in search mode, else
     * the recent list is only re-sorted.
     */
    @Override
    public void showOverdueItems(List<UserBinder> chats) {
        if (concatAdapter.getAdapters().contains(searchFilter)) {
            presenter.showTitle(searchView.getQuery().toString());
        } else if (adapter != null) {
            adapter.sortChats();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize subscribes the presenter to chat changes; it must run before attachView,
        // which uses that subscription.
        presenter = new ChatSearchPresenter();
        presenter.initialize(null);
        adapter = new RecentChatAdapter(getActivity());
        adapter.setCompact(true);
        searchFilter = new ChatSearchAdapter(requireActivity());
        // The list starts out showing only the recent-chat adapter.
        concatAdapter = new ConcatAdapter(adapter);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.chatSearchFragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
        toolbar.setTitle(getToolbarTitle());

        AppCompatActivity activity =
                (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        recyclerView = view.findViewById(ViewIds2.chatList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(concatAdapter);
        // Any scroll change drops focus from the search field. In search mode, when scrolling
        // stops with the last row visible, the next page is requested. The result adapter shows a
        // progress row until showItemChanges clears it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (searchView == null) return;
                searchView.clearFocus();
                if (concatAdapter.getAdapters().contains(adapter)) return;
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return;
                if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    runSearch(searchView.getQuery().toString(), true);
                    searchFilter.setShowProgress(true);
                }
            }
        });
        emptyView = view.findViewById(ViewIds2.emptyView);
        loadingView = view.findViewById(ViewIds2.loadingView);
        // showProgress sets archive mode before attachView starts the first load, so that load is
        // filtered to archived or to active chats.
        if (presenter != null) {
            presenter.showProgress(isArchived());
            presenter.attachView(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.chatSearchMenu, menu);

        // Creating a chat is offered only when live chat is available and the list is not the
        // archived one.
        createMenuItem = menu.findItem(ViewIds2.createChat);
        createMenuItem.setVisible(MepClientInternal.isLiveChatAvailable() && !isArchived());
        MenuItem menuItem = menu.findItem(ViewIds2.search);
        SearchView actionView = (SearchView) menuItem.getActionView();
        searchView = actionView;

        // The search plate may be absent; its background is cleared only if it is found.
        View appFriendlyWidget = actionView.findViewById(SearchViewIds.searchPlate);
        //if has value, clear the background of the widget
        if (appFriendlyWidget != null) appFriendlyWidget.setBackground(null);

        final String meetTitle = ModuleInfoProvider.getLabel("group");
        if (!meetTitle.isEmpty()) {
            searchView.setQueryHint(getString(StringRes.searchGroupHint));
        } else {
            searchView.setQueryHint(getString(StringRes.searchHint));
        }

        // Submit cancels any pending debounce and searches at once. Each text change restarts a
        // 500 ms debounce. Returning false leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                searchHandler.removeCallbacksAndMessages(null);
                runSearch(searchView.getQuery().toString(), false);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchHandler.removeCallbacksAndMessages(null);
                searchHandler.sendMessageDelayed(new Message(), 500L);
                return false;
            }
        });

        // Expanding hides the create item. Collapsing rebuilds the menu so onCreateOptionsMenu
        // restores the item's visibility, which also replaces searchView with the new action view.
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                if (createMenuItem != null) createMenuItem.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                requireActivity().invalidateOptionsMenu();
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Home finishes the activity; the create item opens the chat creation screen with a null
        // second argument.
        if (id == android.R.id.home) {
            getActivity().finish();
        } else if (id == ViewIds2.createChat) {
            Intent intent = CreateChatActivity.createIntent(getContext(), null);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued search or retry messages so none of them run runSearch after the fragment
        // is destroyed.
        searchHandler.removeCallbacksAndMessages(null);
    }
}
