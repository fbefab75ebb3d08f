/*
 * Hosts the searchable list of binders shared with one user or team and opens a chat when a row is
 * tapped. onCreate builds the adapter and presenter, starts the presenter, and hands it the target
 * unwrapped from the arguments. onViewCreated sets up the toolbar and list and only then attaches
 * the view. Attaching makes the presenter load and push rows through showUsers into the adapter.
 * The search box feeds each text change into the adapter's filter.
 */
package app.ooo;

import parcel.ParcelUtil;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.res.ViewIds2;

import app.model2.User;
import app.model2.UserBinder;
import app.model2.UserTeam;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.domain.OpenChat;

import app.compat.CompatIds;

import java.util.List;

import mvp.MvpFragment;

public class UserListFragment extends MvpFragment<UserListPresenter> implements
        UserListView, UserListAdapter.OnUserClickListener, SearchView.OnQueryTextListener {
    public static final String TAG = "X";
    /** Request code the list is opened with when a caller stacks it for a result. */
    public static final int REQUEST_CODE = 100;

    private RecyclerView recyclerView;

    private UserListAdapter adapter;

    private OnBackListener backListener;

    /**
     * Toolbar navigation closes the whole host activity.
     */
    private void onNavigationClick(View v) {
        getHostActivity().finish();
    }

    @Override
    public void showUsers(@Nullable List<UserBinder> users) {
        // A null list clears the rows, which is how the presenter reports a failed load.
        if (adapter != null) {
            adapter.setUsers(users);
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Every keystroke starts a new filter pass; an empty string shows all users.
        adapter.filterBy(s);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return true;
    }

    public void setOnBackListener(OnBackListener listener) {
        this.backListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter exists before the presenter, so showUsers has a target once the view is
        // attached.
        adapter = new UserListAdapter(this);

        presenter = new UserListPresenterImpl();
        // init starts the transaction listener before any target is set. Without a target,
        // loadUsers has nothing to fetch.
        presenter.init(null);

        Bundle args = getArguments();
        if (args != null) {
            // The user key may hold a UserRelationVO or, otherwise, a UserObjectVO. An entry that
            // unwraps to null leaves the presenter without a target.
            if (args.containsKey("user")) {
                Parcelable parcel = getArguments().getParcelable("user");
                Object p = ParcelUtil.unwrap(parcel);
                if (p == null) {
                    return;
                }

                User user = p instanceof UserRelationVO
                        ? ((UserRelationVO) p).toUserRelation()
                        : ((UserObjectVO) p).toUserObject();
                presenter.setTarget(user);
            } else if (args.containsKey("UserTeamVO")) {
                Parcelable p = getArguments().getParcelable("UserTeamVO");
                UserTeam team = ((UserTeamVO) ParcelUtil.unwrap(p)).toUserTeam();
                presenter.setTarget(team);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.user_list_menu, menu);
        MenuItem searchMenu = menu.findItem(ViewIds2.menu_search);

        // The search field is shown expanded from the start, with its icon hidden and its plate
        // background removed.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenu);
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        ImageView closeIconView = searchView.findViewById(ViewIds2.search_icon);
        closeIconView.setVisibility(View.GONE);
        closeIconView.setImageDrawable(null);

        View plate = searchView.findViewById(CompatIds.search_plate);
        if (plate != null) {
            plate.setBackground(null);
        }

        searchView.setQueryHint(getString(StringRes.search_hint));
        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.user_list_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is always consumed, with or without a back listener.
        if (item.getItemId() == android.R.id.home) {
            if (backListener != null) {
                backListener.onBack();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        Toolbar toolbar = view.findViewById(ViewIds2.toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);

            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it the search view, is only enabled when the activity
                // provides an action bar.
                setHasOptionsMenu(true);
                toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
            }
        }

        // The adapter is set on the list before attachView, because attaching the view starts a
        // load whose rows go to this adapter.
        recyclerView = view.findViewById(ViewIds2.user_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onUserClick(View view, UserBinder binder) {
        // Opens the chat for the tapped binder from the host activity; the second argument is
        // passed as null.
        new OpenChat(getHostActivity(), null).execute(binder);
    }

    public interface OnBackListener {
        void onBack();
    }
}
