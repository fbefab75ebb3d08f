/*
 * Lists the user's team contacts and chats in a ChatListAdapter, with a toolbar search that
 * filters the adapter and switches between the list, an empty view and a status view. A
 * ContactsPresenter created in onCreate is attached to this fragment as its view in onViewCreated.
 * It then drives the fragment through the ChatListView2 callbacks: search results, call navigation
 * and error messages. After results arrive and each time scrolling stops, the fragment passes the
 * items on screen to the presenter. The toolbar title comes from the module title, or else from
 * the requesting user's status, and is refreshed in onUpdated when the group user config this
 * fragment listens to reports a change.
 */
package com.belrazo.mepsdk.dashboard;

import app.workspace.MepCoreManager;
import app.core.UserModel;

import mvp.MvpFragment;
import app.mvp.Presenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.actionitems.ChatListView2;
import app.actionitems.ChatSearchView;
import app.actionitems.ContactsPresenter;
import app.actionitems.SearchResultItem;
import core.AppContext;
import app.call.util.ModuleInfoProvider;
import app.interactor.MyProfileInteractorImpl;
import app.model2.BinderInfo;
import app.model2.BoardUser;
import app.model2.UserBinder;
import app.model2.Group2;
import parcel.ParcelUtil;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.res.ViewIds2;
import app.util.StringUtils;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.util.Log;

import kotlin.Unit;

import java.util.List;

public class YourTeamFragment extends MvpFragment<ChatSearchView> implements ChatListView2, Group2.GroupListener, ChatListAdapter.EmptyStateListener {
    private RecyclerView teamList;
    private ChatListAdapter teamAdapter;
    private Toolbar toolbar;
    /**
     * Made visible only by onNoItems; queries and onHasItems hide it.
     */
    private ConstraintLayout statusView = null;
    /**
     * Visible while the search query is non-empty; onNoItems and onHasItems hide it.
     */
    private ConstraintLayout emptyView = null;

    /**
     * A non-empty query shows emptyView and hides the list, and an empty query does the reverse.
     * statusView is always hidden here, and the adapter is filtered last.
     */
    private void applyQuery(String query) {
        int listVisibility = View.GONE;
        if (this.emptyView != null) {
            this.emptyView.setVisibility(StringUtils.isEmpty(query) ? View.GONE : View.VISIBLE);
        }
        if (this.teamList != null) {
            if (StringUtils.isEmpty(query)) {
                listVisibility = View.VISIBLE;
            }
            this.teamList.setVisibility(listVisibility);
        }
        if (this.statusView != null) {
            this.statusView.setVisibility(View.GONE);
        }
        this.teamAdapter.filter(query);
    }

    /**
     * Missing arguments or a missing key count as false; the flag is passed to the presenter's
     * setLoading in onViewCreated.
     */
    private boolean isArchivedModel() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return false;
        }
        return bundle.getBoolean("arg_ket_is_archived_model", false);
    }

    // Asks the presenter for the presence of the items currently on screen.
    private void queryVisiblePresence() {
        int firstPos;
        int lastVisiblePos;
        if (this.teamAdapter == null || this.teamList == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = this.teamList.getLayoutManager();
        // Visible positions can only be read from a LinearLayoutManager; any other manager leaves
        // both at -1.
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            firstPos = llm.findFirstVisibleItemPosition();
            lastVisiblePos = llm.findLastVisibleItemPosition();
        } else {
            firstPos = -1;
            lastVisiblePos = -1;
        }
        List<SearchResultItem> all = this.teamAdapter.getAllItems();
        if (firstPos < 0) {
            firstPos = 0;
        }
        // findLastVisibleItemPosition is inclusive, so 1 is added to get subList's exclusive end:
        // rows 2 to 5 visible give subList(2, 6). A last position of -1 makes lastPos 0 and skips
        // the request, as does a lastPos past the end of the adapter's items.
        int lastPos = lastVisiblePos + 1;
        if (lastPos > 0 && lastPos <= all.size()) {
            Log.d("YourTeamFragment", "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos);
            List<SearchResultItem> visibleItems = all.subList(firstPos, lastPos);
            Presenter presenter = this.presenter;
            if (presenter != null) {
                ((ChatSearchView) presenter).showResults(visibleItems);
            }
        }
    }

    /**
     * Chat taps go straight to the presenter with the binder and its relation info.
     */
    private void openChat(UserBinder chat, BinderInfo relationInfo) {
        ((ChatSearchView) this.presenter).onChatEvent(chat, relationInfo);
    }

    @Override
    public void onListCleared() {
    }

    @Override
    public void onNoItems() {
        if (this.emptyView != null) {
            this.emptyView.setVisibility(View.GONE);
        }
        if (this.teamList != null) {
            this.teamList.setVisibility(View.GONE);
        }
        if (this.statusView != null) {
            this.statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHasItems() {
        if (this.emptyView != null) {
            this.emptyView.setVisibility(View.GONE);
        }
        if (this.statusView != null) {
            this.statusView.setVisibility(View.GONE);
        }
        if (this.teamList != null) {
            this.teamList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUpdated() {
        // The toolbar is found in onViewCreated, so updates that arrive before the view exists are
        // ignored.
        if (this.toolbar == null) {
            return;
        }
        String title = ModuleInfoProvider.getModuleTitle("team");
        // With no module title, the "your_rm" requesting-user status picks the RM title and any
        // other status the team title.
        if (title.isEmpty()) {
            String typeString = MepCoreManager.getInstance().getGroupManager().getUserConfig().getRequestingUserStatus();
            if ("your_rm".equals(typeString)) {
                this.toolbar.setTitle(StringRes.your_rm_title);
                return;
            } else {
                this.toolbar.setTitle(StringRes.your_team_title);
                return;
            }
        }
        this.toolbar.setTitle(title);
    }

    @Override
    public void onDataChanged() {
        this.teamAdapter.notifyDataSetChanged();
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
    }

    @Override
    public void openAudioSettings() {
        FragmentNavigator.openAudioSettings(getContext());
    }

    @Override
    public void navigateToVendorCall(UserBinder binder, BoardUser peerUser) {
        Log.d("YourTeamFragment", "navigateToVendorCall: ");
        Bundle args = new Bundle();
        if (peerUser != null) {
            args.putParcelable("call_peer_user", new UserModel(peerUser));
        }
        if (binder != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            args.putParcelable("UserBinderVO", ParcelUtil.wrap(binderVO));
        }
        Navigator.navigateToMeetEdit(getContext(), args);
    }

    @Override
    public void navigateToAudioCall(BoardUser peerUser) {
        // An audio call needs a peer, so without one the call is logged and skipped.
        if (peerUser == null) {
            Log.w("YourTeamFragment", "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserModel(peerUser));
        Navigator.navigateToAudioCall(getContext(), null, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created and initialized here, but attachView waits for onViewCreated,
        // once the views exist.
        this.presenter = new ContactsPresenter();
        ((ChatSearchView) this.presenter).initialize(null);
        this.teamAdapter = new ChatListAdapter(requireContext(), new ChatListAdapter.ChatClickListener() {
            private Unit startChatActivity(BinderInfo contact, Boolean isExpired) {
                Intent intent = OpenChat.ChatActivity.createRelationIntent(YourTeamFragment.this.requireContext(), contact);
                YourTeamFragment.this.startActivity(intent);
                return null;
            }

            @Override
            public void onChatClicked(UserBinder binder, BinderInfo binderInfo) {
                YourTeamFragment.this.openChat(binder, binderInfo);
            }

            @Override
            public void onContactClicked(BinderInfo contact) {
                // A contact tap waits for checkIfAIServerDeployed's callback before starting the
                // relation chat activity.
                MyProfileInteractorImpl.getInstance().checkIfAIServerDeployed(isExpired -> startChatActivity(contact, isExpired));
            }
        });
        // Registers this fragment for the adapter's empty-state callbacks.
        this.teamAdapter.setEmptyStateListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.your_team_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(ViewIds2.menu_search).getActionView();
        // The search plate's background is removed when the SearchView has one.
        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }
        String title = ModuleInfoProvider.getModuleTitle("team");
        // A custom module title switches to the generic search hint; otherwise the team-specific
        // hint is used.
        if (!title.isEmpty()) {
            searchView.setQueryHint(getString(StringRes.search_hint));
        } else {
            searchView.setQueryHint(getString(StringRes.team_search_hint));
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // The list is filtered on every keystroke; returning false leaves the SearchView's
                // default handling in place, and submit adds nothing.
                YourTeamFragment.this.applyQuery(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_your_team, container, false);
        this.rootView = view;
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the user config listener added in onViewCreated.
        MepCoreManager.getInstance().getGroupManager().getUserConfig().removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A matching item finishes the hosting activity, and the superclass still sees every item.
        if (item.getItemId() == 16908332) {
            requireActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        if (activity != null) {
            this.toolbar = view.findViewById(ViewIds2.toolbar);
            onUpdated();
            activity.setSupportActionBar(this.toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it the search field, is enabled only when the
                // activity has a support action bar.
                setHasOptionsMenu(true);
            }
        }
        this.teamList = view.findViewById(ViewIds2.list);
        this.teamList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.teamList.setAdapter(this.teamAdapter);
        // Presence is requested only when scrolling becomes idle, not on every scroll.
        this.teamList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Presence is requested once scrolling settles, not on every scroll.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    YourTeamFragment.this.queryVisiblePresence();
                }
            }
        });
        this.statusView = view.findViewById(ViewIds2.status_view);
        this.emptyView = view.findViewById(ViewIds2.empty_view);
        // The presenter is given its loading mode and attached only after every view field is
        // found, so its callbacks can reach them.
        if (this.presenter != null) {
            ((ChatSearchView) this.presenter).setLoading(isArchivedModel());
            ((ChatSearchView) this.presenter).attachView(this);
        }
        MepCoreManager.getInstance().getGroupManager().getUserConfig().addListener(this);
    }

    @Override
    public void showSearchResults(List<SearchResultItem> feeds) {
        if (feeds == null || feeds.isEmpty()) {
            this.teamList.setVisibility(View.GONE);
        } else {
            this.teamAdapter.setItems(feeds);
            // Posted so the presence query runs after the list has laid out the new items and the
            // visible positions are current.
            this.teamList.post(() -> queryVisiblePresence());
        }
    }

    @Override
    public void showMessage() {
        // Shows the generic error message string on the hosting activity.
        ProgressHelper.showMessage(requireActivity(), AppContext.getString(StringRes.error_message));
    }
}
