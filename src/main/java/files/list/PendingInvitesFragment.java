/*
 * Shows the pending invites list in a RecyclerView with a search field in the toolbar, and hands
 * row taps to a PendingInvitesPresenter that confirms or resends invites. The presenter is created
 * and given its callback in onCreate, but it gets this fragment as its view only at the end of
 * onViewCreated, after the adapter and views exist, because its showItems and setItemChecked calls
 * go straight to the adapter. Row state changes arrive through setMenuCount: from presenter
 * results, from a retry in the error dialog and from the screens started for request codes 141 and
 * 1002. The searching flag is shared by the menu listeners, showItems and the empty-state logic.
 */
package files.list;

import core.AppContext;

import mvp.MvpFragment;
import app.mvp.Presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.widget.MXNoDataView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.call.util.ViewUtils;
import ui.InsetsHelper;

import app.workflow.ContactFragment;

import clientgroup.Tag;

import app.model2.BinderInfo;
import app.model2.GroupMember;
import app.model2.User;
import app.model2.UserBinder;

import app.util2.ToastUtil;

import org.parceler.Parcels;

import java.util.List;

public class PendingInvitesFragment extends MvpFragment<FileListPresenter> implements FileListView,
        FileListAdapter.OwnerActionListener {

    private Toolbar toolbar;
    private FileListAdapter adapter;
    /**
     * True while the search action view is expanded; while set, showItems drops presenter lists
     * and the empty view uses the no-result texts.
     */
    private boolean searching;
    private RecyclerView recyclerView;
    private MXNoDataView noDataView;

    /**
     * Passes the query and the current searching flag to the adapter; does nothing before
     * onViewCreated has built the adapter.
     */
    private void search(String str) {
        if (adapter != null) {
            adapter.setQuery(str, searching);
        }
    }

    /**
     * Chooses between the list and the no-data view from the adapter's visible items, where null
     * and empty both count as empty. Needs the adapter and views from onViewCreated, since they
     * are used here without null checks.
     */
    private void updateEmptyState() {
        List<ListItem> items = adapter.getVisibleItems();
        if (items != null && !items.isEmpty()) {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            if (searching) {
                noDataView.setTitle(AppContext.getString(StringRes.search_no_result_title));
                noDataView.setInfo(AppContext.getString(StringRes.search_no_result_info));
            } else {
                noDataView.setTitle(AppContext.getString(StringRes.no_pending_invites_title));
                noDataView.setInfo(AppContext.getString(StringRes.no_pending_invites_info));
            }
        }
    }

    /**
     * Installs the toolbar as the support action bar with an up arrow; the casts require the host
     * activity to be an AppCompatActivity.
     */
    private void setupActionBar() {
        if (getHostActivity() != null) {
            ((androidx.appcompat.app.AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((androidx.appcompat.app.AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((androidx.appcompat.app.AppCompatActivity) getHostActivity()).getSupportActionBar().setHomeAsUpIndicator(DrawableIds.ic_arrow_back);
        }
    }

    /**
     * Runs on each inset change: the top inset becomes the toolbar's top padding and the bottom
     * inset the content's bottom padding, with the other sides kept, so a later call replaces the
     * earlier values rather than adding to them.
     */
    private void applyWindowInsets(View view, int top, int bottom) {
        ViewUtils.applyPadding(toolbar, toolbar.getPaddingStart(), top, toolbar.getPaddingEnd(), toolbar.getPaddingBottom());
        ViewUtils.applyPadding(view, view.getPaddingStart(), view.getPaddingTop(), view.getPaddingEnd(), bottom);
    }

    /**
     * Retry handler of the error dialog; runs the same presenter selection again for the failed
     * row.
     */
    private void onConfirmAccept(ListItem listItem, DialogInterface dialogInterface, int which) {
        presenter.onItemSelected(listItem);
    }

    /**
     * Sets the row's menu count to 1 before asking the presenter to act, so the row changes state
     * while the request runs; the presenter later reports the outcome through setItemChecked,
     * which sets 3 or 2.
     */
    private void handleItemClick(ListItem listItem) {
        FileListAdapter fileListAdapter = adapter;
        if (fileListAdapter != null) {
            fileListAdapter.setMenuCount(listItem, 1);
        }
        Presenter presenter = this.presenter;
        if (presenter != null) {
            ((FileListPresenter)presenter).onItemSelected(listItem);
        }
    }

    /**
     * Error code 3000 gets its own title and message; every other code shares the generic texts.
     * Cancel only closes the dialog, while Retry calls onConfirmAccept with the same row.
     */
    private void showErrorDialog(ListItem listItem, int errorCode) {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getHostActivity());
        if (errorCode == 3000) {
            alertDialogBuilder.setTitle(StringRes.invite_error_3000_title).setMessage(StringRes.invite_error_3000_message);
        } else {
            alertDialogBuilder.setTitle(StringRes.invite_error_title).setMessage(StringRes.invite_error_message);
        }
        alertDialogBuilder.setNegativeButton(StringRes.cancel, null).setPositiveButton(StringRes.retry, (dialogInterface, which) -> this.onConfirmAccept(listItem, dialogInterface, which)).show();
    }

    /**
     * The presenter calls this from its invite error callbacks, passing the error code first.
     */
    @Override
    public void showInviteError(int errorCode, ListItem listItem) {
        showErrorDialog(listItem, errorCode);
    }

    /**
     * Maps the presenter's result onto the adapter: checked gives 3 and unchecked gives 2. For
     * example, a failed confirmRelation sets 2 just before the error dialog opens.
     */
    @Override
    public void setItemChecked(ListItem listItem, boolean checked) {
        FileListAdapter fileListAdapter = adapter;
        if (fileListAdapter != null) {
            fileListAdapter.setMenuCount(listItem, checked ? 3 : 2);
        }
    }

    /**
     * Wraps the relation in a UserRelationVO and opens ContactFragment in a stacked activity under
     * request code 141; onActivityResult reads its answer back.
     */
    @Override
    public void showFile(BinderInfo userRelation) {
        Bundle bundle = new Bundle();
        UserRelationVO userRelationVO = new UserRelationVO();
        userRelationVO.copyFrom(userRelation);
        bundle.putParcelable("UserRelationVO", Parcels.wrap(userRelationVO));
        FragmentNavigator.startForResult(getHostActivity(), this, 141, MXStackActivity.class, ContactFragment.class.getName(), bundle);
    }

    /**
     * Ignored while searching, so a presenter refresh does not replace the filtered list; the
     * dropped list is not stored, and the adapter keeps its previous items until a later call.
     */
    @Override
    public void showItems(List<ListItem> list) {
        if (searching) {
            return;
        }
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_OK is ignored for both requests.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Answer from the ContactFragment screen started in showFile.
        if (requestCode == 141) {
            if (data != null) {
                // A UserBinderVO extra yields a binder-based row; a UserRelationVO extra, when
                // present, replaces it, so for a result carrying both the relation row wins.
                UserBinderVO userBinderVO = ((UserBinderVO) Parcels.unwrap(data.getExtras().getParcelable("UserBinderVO")));
                ListItem listItem = null;
                if (userBinderVO != null) {
                    UserBinder userBinder = userBinderVO.toUserBinder();
                    listItem = new ListItem(userBinder, null);
                }

                UserRelationVO userRelationVO = (UserRelationVO) Parcels.unwrap(data.getExtras().getParcelable("UserRelationVO"));
                if (userRelationVO != null) {
                    BinderInfo relation = userRelationVO.toUserRelation();
                    listItem = new ListItem(relation);
                }

                // Without an adapter or a row, nothing is updated. The isSuccess extra defaults to
                // false, so a result without it marks the row with 2, the same as a failure.
                boolean success = false;
                FileListAdapter fileListAdapter = adapter;
                if (fileListAdapter != null) {
                    if (listItem == null) {
                        return;
                    }

                    if (data.getBooleanExtra("isSuccess", false)) {
                        success = true;
                    }

                    this.adapter.setMenuCount(listItem, success ? 3 : 2);
                    return;
                }

                return;
            }
        } else if (requestCode == 1002) {
            ToastUtil.show(super.getView(), StringRes.request_completed, 0);
            return;
        }

    }

    /**
     * Creates the presenter before any view exists. setCallback also builds the presenter's
     * interactor and sends its first request; passing null means no count is reported.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        presenter = new PendingInvitesPresenter();
        ((FileListPresenter)presenter).setCallback(null);
    }

    /**
     * Builds the search action in its expanded form, with the magnifier icon and the plate
     * background removed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_search, menu);
        MenuItem searchItem = menu.findItem(ViewIds2.action_search);
        SearchView searchView = (SearchView)searchItem.getActionView();
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView searchIcon = searchView.findViewById(ViewIds2.search_mag_icon);
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);
        View searchPlate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }

        searchView.setQueryHint(this.getString(StringRes.search_hint));
        // Expanding or collapsing the action flips searching and resets the query to empty, so
        // each search starts from the full list and the normal empty texts come back on collapse.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                PendingInvitesFragment.this.searching = false;
                PendingInvitesFragment.this.search("");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                PendingInvitesFragment.this.searching = true;
                PendingInvitesFragment.this.search("");
                return true;
            }
        });
        // Typing and submitting both filter at once; returning false leaves the default SearchView
        // handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                PendingInvitesFragment.this.search(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                PendingInvitesFragment.this.search(query);
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_pending_invites, container, false);
    }

    /**
     * The item id checked here finishes the whole host activity; other items get the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 16908332) {
            this.requireActivity().finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Order matters: the toolbar is found before setupActionBar, and the adapter and noDataView
     * are set before the presenter is attached, since the presenter's later callbacks use both.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(ViewIds2.toolbar);
        setupActionBar();
        View contentView = view.findViewById(ViewIds2.content_container);
        // contentView is captured for the insets callback, which can run again on each inset
        // change.
        InsetsHelper.listenInsets(this.requireActivity(), (topInset, bottomInset) -> {
            this.applyWindowInsets(contentView, topInset, bottomInset);
        });
        recyclerView = view.findViewById(ViewIds2.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        adapter = new FileListAdapter();
        adapter.setActionListener(this);
        // With refresh set, the full empty-state check runs. Otherwise a search or a non-zero
        // count shows the list directly, and only a zero count outside search falls back to
        // updateEmptyState. For example, count 0 while searching keeps the list visible.
        adapter.setPickListener(new ItemListener() {
            @Override
            public void onEmptyStateChanged(int count, boolean refresh) {
                if (refresh) {
                    PendingInvitesFragment.this.updateEmptyState();
                } else if (PendingInvitesFragment.this.searching || count != 0) {
                    PendingInvitesFragment.this.noDataView.setVisibility(View.GONE);
                    PendingInvitesFragment.this.recyclerView.setVisibility(View.VISIBLE);
                } else {
                    PendingInvitesFragment.this.updateEmptyState();
                }

            }

            @Override
            public void onItemSelected(ListItem listItem) {
                // When canSelect returns false the tap goes to handleItemClick; with no presenter
                // it goes there too, and the presenter call inside is skipped.
                if (presenter == null || !((FileListPresenter) presenter).canSelect(listItem)) {
                    PendingInvitesFragment.this.handleItemClick(listItem);
                }

            }
        });
        noDataView = view.findViewById(ViewIds2.no_data_view);
        recyclerView.setAdapter(adapter);
        ((FileListPresenter)presenter).attachView(this);
    }

    /**
     * Passes the user's object id and id to the Tag screen, started under request code 1002 with
     * the Tag class's simple name as its fragment tag.
     */
    @Override
    public void onOwnerAction(User user) {
        UserObjectVO userObjectVO = new UserObjectVO();
        userObjectVO.setObjectId(user.getObjectId());
        userObjectVO.setItemId(user.getId());
        Bundle bundle = new Bundle();
        bundle.putParcelable("UserObjectVO", Parcels.wrap(userObjectVO));
        FragmentNavigator.startForResultWithTag(this.getContext(), this, 1002, Navigator.getActivityClass(8), Tag.class.getName(), bundle, Tag.class.getSimpleName());
    }

    /**
     * Reached from the presenter's loadUsers on success; skipped when no adapter exists yet.
     */
    @Override
    public void showMembers(List<GroupMember> members){
        if (adapter != null) {
            adapter.setMembers(members);
        }
    }

    /**
     * Callbacks from FileListAdapter into the fragment, registered through setPickListener in
     * onViewCreated.
     */
    public interface ItemListener {
        void onItemSelected(ListItem listItem);

        void onEmptyStateChanged(int count, boolean refresh);
    }
}
