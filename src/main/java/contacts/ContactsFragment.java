/*
 * Shows a contact list of users and teams in a RecyclerView through TeamListAdapter, with a search
 * mode, a type filter and invitation entry points. onCreate reads the arguments and builds the
 * presenter, and onCreateViewLazy then finds the views, attaches the presenter and calls reload.
 * The presenter answers through the BinderListView callbacks (setListItems, showBindersWithFlag,
 * showTeamSplit, showPresence and others), which fill the adapter. Typed search text is debounced
 * through searchHandler into searchByKeyword. The filter screen's result is copied into the
 * supportContactType bit mask that drives reload. Presence is fetched for the visible rows after
 * each layout and each scroll stop.
 */
package contacts;

import app.workspace.MepCoreManager;
import app.workspace.GroupStore;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.R;
import app.res.FeatureConfig;
import app.res.AppRegistry;
import app.res.FeatureFlags;
import app.res.MepClientInternal;

import app.color.ThemeColors;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.mepsdk.widget.MXNoDataView;
import com.belrazo.util.Log;

import app.call.util.AppHelper;
import app.call.util.SsoHelper;

import dialog.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.model2.User;
import app.model2.BinderInfo;
import app.model2.UserTeam;
import app.model2.BaseObject;
import app.model2.BasicUser;
import app.model2.Group2;

import app.util2.StringUtils;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;

import core.AppContext;

import base.BaseFragment;

import feature.FeatureToggles;

/**
 * Serves as the adapter's item listener and callbacks, the presenter's view, and the click handler
 * for the invite, filter and reset controls.
 */
public class ContactsFragment extends BaseFragment
        implements TeamListAdapter.ItemActionListener, BinderListView, View.OnClickListener,
        TeamListAdapter.AdapterCallbacks {
    private static final String TAG = "ContactsFragment";
    /**
     * Request code sent with the filter screen in onClick and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_FILTER = 100;
    /**
     * What-value of the debounced search message; onSearchKeywordChanged removes any pending one
     * before posting a new one.
     */
    private static final int MSG_SEARCH = 200;
    protected RecyclerView recyclerView;
    public TeamListAdapter adapter;
    protected MXNoDataView noDataView;

    protected Button resetButton;

    private View loadingView;
    /**
     * Set by showSearchView; it picks the paging call at the end of the list, the empty-state
     * texts and whether the reset button may show.
     */
    protected boolean searchMode;
    /**
     * Comes from "arg_open_from". The value "open_from_social" hides the invite controls, swaps
     * the empty-state texts and stops setLoading from recomputing list visibility; any non-empty
     * value is also passed to adapter.setKeyword.
     */
    private String openFrom;

    protected TextView keywordView;
    protected TextView searchHintView;
    private View searchResultHint;
    protected View filterHeader;
    private TextView filterLabel;
    private TextView filterBadge;
    private TextView filterText;
    private ConstraintLayout filterButton;
    private TextView inviteNewButton;

    /**
     * Throttle stamp for reload; 0 lets the next reload through at once, which is why filter
     * changes, emptied searches and leaving search reset it.
     */
    private long lastReloadTime = 0;

    // bit flags: 1 internal users, 2 external users, 4 teams, 8 client groups; 15 means all
    protected int supportContactType = 15;
    /**
     * Trimmed search text; stored only in search mode, then used by searchByKeyword, the paging
     * call and the invitation intents.
     */
    private String keyword = "";

    /**
     * True while the list is not idle; showBinderList skips its redraw during that time.
     */
    private boolean mIsScrolling = false;

    protected boolean includeDeactivated = false;
    protected boolean includeExternal = true;
    /** Lists leave out members who have not joined yet (a chooser's argument). */
    protected boolean excludePending = false;
    /** Lists leave out bots (a chooser's argument; bots are left out unless it says otherwise). */
    protected boolean excludeBots = true;

    protected BaseContactPresenter presenter;

    /**
     * Written only by setLoading; reload sets it false, so scrolling to the end asks for no more
     * pages until the presenter calls setLoading(true).
     */
    private boolean loadMoreEnabled = true;

    /**
     * Filter chosen on the filter screen, 15 meaning none; applyFilterAndReload copies it into
     * supportContactType.
     */
    private int contactFilterType = 15;
    /**
     * Cached teams from showTeamSplit; while it is non-empty, loadTeams and loadClientGroups
     * refilter it locally instead of fetching again.
     */
    private List<MemberHolder> teamItems = new ArrayList<>();
    /**
     * With filter 2 it picks the Available rather than the Offline label, and it is passed to
     * loadClients and search; showBinder drops pushed users when it is set and the mask is exactly
     * 2.
     */
    private boolean availableClientOnly = false;

    /**
     * Computed in onCreate and only handed to the filter screen.
     */
    private boolean presenceEnabled = true;

    /**
     * Registered on both meet observables in onCreateViewLazy and removed in onDestroyView; a
     * change to either one redraws every row.
     */
    private androidx.databinding.Observable.OnPropertyChangedCallback dataChangeCallback = new androidx.databinding.Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(androidx.databinding.Observable sender, int propertyId) {
            if (sender == MepClientInternal.getMeetWaitingLiveData() || sender == MepClientInternal.getMeetEnabledLiveData()) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Hidden by every path that touches it here, in both branches of updateListVisibility and when
     * a keyword is typed.
     */
    protected View placeholderView;

    protected TextView inviteEmailView;
    protected TextView inviteInternalView;

    protected TextView inviteHintView;

    /**
     * True for invite types 1, 25, 26, 27 and 31.
     */
    protected boolean isSpecialInviteType() {
        int inviteType = getInviteType();
        return inviteType == 1
                || inviteType == 27
                || inviteType == 26
                || inviteType == 25
                || inviteType == 31;
    }

    protected boolean isOpenFromSocial() {
        return TextUtils.equals(openFrom, "open_from_social");
    }

    /**
     * Invite types 7, 22, 23 and 5 hide the invite controls through canShowInviteButton.
     */
    protected boolean isInviteTypeFilterOut() {
        int inviteType = getInviteType();
        return inviteType == 7
                || inviteType == 22
                || inviteType == 23
                || inviteType == 5;
    }

    /**
     * A missing key gives false here, as the 0 default of getInt would too.
     */
    private boolean isInviteTypeTwentyOne() {
        return getArguments() != null
                && getArguments().containsKey("invite_type")
                && getArguments().getInt("invite_type", 0) == 21;
    }

    private boolean isInviteTypeTwentyEight() {
        return getInviteType() == 28;
    }

    private boolean isInviteTypeTwentyFour() {
        return getArguments() != null
                && getArguments().containsKey("invite_type")
                && getArguments().getInt("invite_type", 0) == 24;
    }

    private boolean isFromDirectConversation() {
        if (getArguments() != null) {
            return getArguments().getBoolean("is_from_direct_conversation", false);
        }
        return false;
    }

    private boolean isShowInviteUserInContacts() {
        Bundle b = getArguments();
        if (b == null) {
            return false;
        } else {
            return b.getBoolean("is_show_invite_user_in_contacts_list", false);
        }
    }

    /**
     * 0 when there are no arguments or no "invite_type" key.
     */
    private int getInviteType() {
        if (getArguments() == null) {
            return 0;
        } else {
            return getArguments().getInt("invite_type", 0);
        }
    }

    /**
     * Types 30 and 31 hide the invite controls.
     */
    private boolean isTeamInviteType() {
        return getInviteType() == 31 || getInviteType() == 30;
    }

    /**
     * Always shows the filter header first. For example, filter 2 with availableClientOnly true
     * labels it Available and draws the accented style with badge "1". A combined mask such as 3
     * (1|2) hits the default branch and gets the gray style while keeping the previous label text.
     */
    protected void updateFilterView() {
        setFilterHeaderVisible(true);
        boolean filtered = contactFilterType != 15;
        if (filtered) {
            switch (contactFilterType) {
                case 1:
                    filterText.setText(R.string.Internal);
                    break;
                case 4:
                    filterText.setText(R.string.External_User);
                    break;
                case 2:
                    filterText.setText(availableClientOnly
                            ? R.string.Available : R.string.Offline);
                    break;
                case 8:
                    filterText.setText(R.string.Client);
                    break;
                default:
                    // other filter values keep the current label and use the unfiltered look
                    filtered = false;
                    break;
            }
        } else {
            filterText.setText(R.string.All);
        }
        if (filtered) {
            int activeColor = ThemeColors.resolveColor(getContext(), R.attr.mXColor, 0);
            // LightingColorFilter multiplies each RGB channel by the first color and then adds the
            // second; a zero multiplier makes every pixel's RGB equal to activeColor, keeping its
            // alpha, so the icon is tinted flat.
            LightingColorFilter filter = new LightingColorFilter(0xFF000000, activeColor);
            filterLabel.setTextColor(activeColor);
            filterBadge.setTextColor(activeColor);
            filterBadge.setVisibility(View.VISIBLE);
            filterBadge.setText("1");
            Drawable[] compoundDrawables = filterLabel.getCompoundDrawables();
            Drawable backgroundDrawable = AppContext.getDrawable(R.drawable.bg_filter_selected);
            int iconColor = ThemeColors.resolveColor(getContext(), R.attr.mXColor3, 0);
            backgroundDrawable.setColorFilter(new LightingColorFilter(0xFF000000, iconColor));
            filterButton.setBackground(backgroundDrawable);
            // getCompoundDrawables returns left, top, right and bottom, so index 2 is the trailing
            // filter icon; it is recolored only if the layout set one.
            if (compoundDrawables != null && compoundDrawables[2] != null) {
                Drawable drawable = compoundDrawables[2];
                // setCompoundDrawables draws with the drawable's own bounds, so a 20-unit square
                // is set before it is attached.
                int size = AppContext.getDimension(R.dimen.margin_size_20);
                drawable.setBounds(0, 0, size, size);
                drawable.setColorFilter(filter);
                filterLabel.setCompoundDrawables(null, null, drawable, null);
            }
        } else {
            int grayColor = ThemeColors.resolveColor(getContext(), R.attr.mXColor2, 0);
            LightingColorFilter filter = new LightingColorFilter(0xFF000000, grayColor);
            filterLabel.setTextColor(grayColor);
            Drawable drawable = AppContext.getDrawable(R.drawable.ic_filter);
            drawable.setColorFilter(filter);
            int size = AppContext.getDimension(R.dimen.margin_size_20);
            drawable.setBounds(0, 0, size, size);
            filterLabel.setCompoundDrawables(null, null, drawable, null);
            filterBadge.setVisibility(View.GONE);
            filterButton.setBackground(null);
        }
    }

    @Override
    protected boolean isLazyLoadEnabled() {
        return true;
    }

    /**
     * The order matters: the adapter and scroll listener come first, noDataView is found before
     * updateTitleAndInfo uses it, the filter views before updateFilterView, and attachView before
     * reload so the first results reach this view. The presenter was created in onCreate.
     */
    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        super.setContentView(R.layout.fragment_contacts);
        Log.i(TAG, "onCreateViewLazy mKeyword = " + keyword
                + "No 2 mIsSearchModel = " + searchMode);
        recyclerView = (RecyclerView) super.findView(R.id.contact_list);
        // With no item animator, the frequent notifyDataSetChanged calls for presence and meet
        // changes redraw rows without change animations.
        recyclerView.setItemAnimator(null);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new TeamListAdapter(getHostActivity(), this);
        adapter.setSelectionMode(getSelectionMode());
        if (!TextUtils.isEmpty(openFrom)) {
            adapter.setKeyword(openFrom);
        }
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                // Every scroll state change, including the start of a drag, hides the soft
                // keyboard.
                FragmentNavigator.hideKeyboard(getHostActivity());
                if (scrollState == 0) {
                    mIsScrolling = false;
                    int lastPosition = -1;
                    RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        lastPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    }
                    Log.d(TAG, "SCROLL_STATE_IDLE lastPosition = {} itemCount = {}", lastPosition, view.getLayoutManager().getItemCount());
                    // The list counts as at its end when the last visible position is the last
                    // item; with 40 items, position 39 triggers paging.
                    if (lastPosition == view.getLayoutManager().getItemCount() - 1) {
                        if (presenter != null) {
                            if (loadMoreEnabled) {
                                Log.d(TAG, "loadNextPage isLoadMoreEnable = " + loadMoreEnabled);

                                if (searchMode) {
                                    presenter.loadMoreSearchResults(keyword, includeDeactivated);
                                } else {
                                    // Only the client bit without the internal bit pages clients,
                                    // the same split reload uses to choose loadClients.
                                    if ((supportContactType & 1) == 0 && (supportContactType & 2) != 0) {
                                        presenter.loadMoreClients(includeDeactivated);
                                    } else {
                                        presenter.loadMoreContacts(includeDeactivated);
                                    }
                                }
                            }
                        }
                        // The load-more footer follows loadMoreEnabled even when no presenter is
                        // present.
                        if (adapter != null) {
                            adapter.showLoadMore(loadMoreEnabled);
                        }
                    }
                    // Each scroll stop fetches presence for whatever rows are now visible.
                    queryPresence();
                } else {
                    mIsScrolling = true;
                }
            }
        });

        adapter.refresh();

        noDataView = (MXNoDataView) super.findView(R.id.no_data_panel);
        resetButton = (Button) super.findView(R.id.reset);
        resetButton.setOnClickListener(this);
        loadingView = super.findView(R.id.loading);

        updateTitleAndInfo(false);
        inviteNewButton = (TextView) super.findView(R.id.invite_new_member);
        inviteNewButton.setText("+" + getString(R.string.Invite_Someone_New));
        inviteNewButton.setOnClickListener(this);

        keywordView = (TextView) super.findView(R.id.search_result_hint);
        searchResultHint = super.findView(R.id.search_result_hint_tmp);
        searchHintView = (TextView) super.findView(R.id.search_result_hint00);

        placeholderView = super.findView(R.id.placeholderView);

        // Each invite entry needs its platform switch, its own bit in supportContactType,
        // canShowInviteButton and a profile that is not invite-restricted.
        boolean inviteRestricted = MyProfileInteractorImpl.getInstance().getMyProfile().isInviteRestricted();
        boolean showInviteButton = canShowInviteButton();
        Log.d(TAG, "onCreateViewLazy: ignored={}", showInviteButton);
        boolean inviteInternalEnabled = MepClientInternal.isInviteInternalEnabled()
                && (supportContactType & 1) != 0 && showInviteButton && !inviteRestricted;
        boolean inviteClientEnabled = MepClientInternal.isInviteClientEnabled()
                && (supportContactType & 2) != 0 && showInviteButton && !inviteRestricted;

        // Invite type 29 turns off only the client invite; the internal one keeps its computed
        // state.
        if (getInviteType() == 29) {
            inviteClientEnabled = false;
        }
        Log.d(TAG, "onCreateViewLazy: inviteInternalEnabled={}, inviteClientEnabled={}"
                , inviteInternalEnabled, inviteClientEnabled);
        // The add-team and create-team rows also need the "is_show_invite_user_in_contacts_list"
        // argument.
        adapter.setShowAddTeam(inviteClientEnabled && isShowInviteUserInContacts());
        adapter.setShowCreateTeam(inviteInternalEnabled && isShowInviteUserInContacts());

        inviteEmailView = (TextView) super.findView(R.id.invite_email);
        inviteEmailView.setVisibility(inviteClientEnabled ? View.VISIBLE : View.GONE);
        inviteEmailView.setOnClickListener(this);

        inviteInternalView = (TextView) super.findView(R.id.invite_internal);
        inviteInternalView.setVisibility(inviteInternalEnabled ? View.VISIBLE : View.GONE);
        inviteInternalView.setOnClickListener(this);

        inviteHintView = (TextView) super.findView(R.id.invite_hint);

        MepClientInternal.getMeetWaitingLiveData().addOnPropertyChangedCallback(dataChangeCallback);
        MepClientInternal.getMeetEnabledLiveData().addOnPropertyChangedCallback(dataChangeCallback);

        // Only full onChanged notifications recompute the empty state; range notifications from
        // the adapter do not.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateListVisibility();
            }
        });
        filterHeader = super.findView(R.id.filterHeader);
        filterLabel = (TextView) super.findView(R.id.filterLabel);
        filterButton = (ConstraintLayout) super.findView(R.id.filterButton);
        filterButton.setOnClickListener(this);
        filterBadge = (TextView) super.findView(R.id.filterBadge);
        filterText = (TextView) super.findView(R.id.filterText);
        updateFilterView();
        presenter.attachView(this);
        reload();
    }

    /**
     * -1 is handed to the adapter as its selection mode; subclasses that pick contacts override
     * this.
     */
    public int getSelectionMode() {
        return -1;
    }

    /**
     * The add-team row opens the invitation without the email flag, and onCreateTeamClicked below
     * opens it with the flag.
     */
    @Override
    public void onAddTeamClicked() {
        sendInvitation();
    }

    /**
     * Hides the invite controls for invite types 21, 7, 22, 23, 5, 24, 30 and 31, for type 28
     * unless "is_create_edit" is true, and when opened from social.
     */
    private boolean canShowInviteButton() {
        return !isInviteTypeTwentyOne()
                && !isInviteTypeFilterOut()
                && !isInviteTypeTwentyFour()
                && !(isInviteTypeTwentyEight() && !isCreateOrEdit())
                && !isOpenFromSocial()
                && !isTeamInviteType();
    }

    private boolean isCreateOrEdit() {
        Bundle b = getArguments();
        if (b == null) {
            return false;
        } else {
            return b.getBoolean("is_create_edit", false);
        }
    }

    /**
     * Needs a leading "+" and then digits only: "+15551234" matches, "15551234" and "+1 555" do
     * not, and a lone "+" matches because the digit run may be empty.
     */
    public static boolean isPhoneNumber(String account) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        Pattern p = Pattern.compile("^[+][0-9]*");
        Matcher m = p.matcher(account);
        return m.matches();
    }

    @Override
    public void onCreateTeamClicked() {
        sendInvitationByEmail();
    }

    /**
     * A user is opened through the richest record found by user id: group info first, then the
     * group store's user, then the clicked object itself. Teams open only when isUseCache is
     * false, and any other type does nothing.
     */
    @Override
    public void onItemClicked(MemberHolder item) {
        BaseObject obj = item.getData();
        if (obj instanceof User) {
            GroupStore store = MepCoreManager.getInstance().getGroupStore();
            BinderInfo binder = store.getGroupInfo(((User) obj).getUserId());
            if (binder != null) {
                openProfile(binder);
            } else {
                BasicUser basicUser = MepCoreManager.getInstance().getGroupStore().getUser(((User) obj).getUserId());
                if (basicUser != null) {
                    openProfile(basicUser);
                } else {
                    openProfile((User) obj);
                }
            }
        } else if (obj instanceof UserTeam) {
            UserTeam team = (UserTeam) obj;
            if (!team.isUseCache()) {
                openTeamProfile(team);
            }
        }
    }

    /**
     * Reached from the debounced handler or from the error dialog's Retry. With server search on,
     * a mask of 1 clears search results and searches INTERNAL, 5 (1|4) clears teams and searches
     * INTERNAL, 3 searches ALL, and 12 (4|8) has neither user bit, so it only refreshes the
     * adapter. With server search off, it always only refreshes.
     */
    private void searchByKeyword() {
        Log.i(TAG, "searchByKeyword keyword = " + keyword);
        // An emptied search shows the whole list again, as leaving the search does; the next
        // letters search again.
        if (presenter != null && TextUtils.isEmpty(keyword)) {
            if (adapter != null) {
                adapter.setSearchQuery(keyword);
            }
            presenter.setSearchActive(false);
            // Zeroing the stamp keeps the 5 second throttle from swallowing this reload.
            lastReloadTime = 0;
            reload();
        } else if (presenter != null) {
            presenter.setSearchActive(true);
            if (adapter != null) {
                adapter.setSearchQuery(keyword);
            }
            boolean isSearchTeam = false;
            ContactType type = ContactType.ALL;
            if (AppRegistry.isServerSearchEnabled()) {
                isSearchTeam = true;
                if (supportContactType != 15) {
                    if ((supportContactType & 4) == 0 && (supportContactType & 8) == 0) {
                        if (adapter != null) {
                            adapter.clearSearchResults();
                        }
                    } else {
                        if (adapter != null) {
                            adapter.clearTeams();
                        }
                    }

                    if ((supportContactType & 1) != 0 && (supportContactType & 2) == 0) {
                        type = ContactType.INTERNAL;
                    } else if ((supportContactType & 1) == 0 && (supportContactType & 2) != 0) {
                        type = ContactType.EXTERNAL;
                    } else if ((supportContactType & 1) == 0 || (supportContactType & 2) == 0) {
                        isSearchTeam = false;
                    }
                }
            }
            if (isSearchTeam) {
                presenter.search(keyword, includeDeactivated, includeExternal, type, availableClientOnly);
            } else {
                if (adapter != null) {
                    adapter.refresh();
                }
            }
        }
    }

    /**
     * Selection hooks are empty defaults for this list's selection mode of -1; onBeforeCheck
     * answers false and canSelect true for every item.
     */
    @Override
    public void onItemChecked(MemberHolder item, boolean checked) {

    }

    @Override
    public boolean onBeforeCheck(Object item, boolean checked) {
        return false;
    }

    @Override
    public void onAfterCheck(Object item, boolean checked) {

    }

    @Override
    public boolean canSelect(MemberHolder item) {
        return true;
    }

    /**
     * Null-checked because updateFilterView may run before the header is found.
     */
    protected void setFilterHeaderVisible(boolean visible) {
        if (filterHeader != null) {
            filterHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Retry reruns the search with the current keyword whatever the error code was.
     */
    private void onRetryConfirmed(DialogInterface dialog, int which) {
        searchByKeyword();
    }

    private void resetFilter() {
        contactFilterType = 15;
        availableClientOnly = false;
        applyFilterAndReload();
    }

    /**
     * updateFilterView and updateTitleAndInfo read contactFilterType, the mask becomes the filter,
     * and the stamp is zeroed so the reload is not throttled.
     */
    private void applyFilterAndReload() {
        updateFilterView();
        supportContactType = contactFilterType;
        lastReloadTime = 0;
        updateTitleAndInfo(false);
        reload();
    }

    /**
     * Shares the team cache and fetch with loadTeams; a single fetch returns both kinds through
     * showTeamSplit, and filterTeamList then keeps the ones the mask asks for.
     */
    private void loadClientGroups() {
        if (teamItems.isEmpty()) {
            Log.d(TAG, "loadClientGroupList from server");
            presenter.fetchTeams();
        } else {
            Log.d(TAG, "loadClientGroupList set local");
            filterTeamList();
        }
    }

    private void loadTeams() {
        if (teamItems.isEmpty()) {
            Log.d(TAG, "loadTeamList from server");
            presenter.fetchTeams();
        } else {
            Log.d(TAG, "loadTeamList set local");
            filterTeamList();
        }
    }

    /**
     * Keeps group type 10 when bit 4 is set and group type 20 when bit 8 is set and client groups
     * are enabled; a team has only one type, so it is added at most once. The result replaces the
     * adapter's search results.
     */
    private void filterTeamList() {
        List<MemberHolder> searchResult = new ArrayList<>();
        for (MemberHolder item : teamItems) {
            BaseObject obj = item.getData();
            if ((supportContactType & 4) != 0 && obj instanceof UserTeam
                    && ((UserTeam) obj).getGroupType() == 10) {
                searchResult.add(item);
            }
            if (MepCoreManager.getInstance().getGroupManager().getGroup().isClientGroupEnabled()
                    && (supportContactType & 8) != 0 && obj instanceof UserTeam
                    && ((UserTeam) obj).getGroupType() == 20) {
                searchResult.add(item);
            }
        }
        if (adapter != null) {
            adapter.setSearchResults(searchResult);
        }
    }

    private void openProfile(User item) {
        if (item != null) {
            startActivity(ProfileDetailsActivity.createBaseIntent(getHostActivity(), item));
        }
    }

    private void openTeamProfile(UserTeam item) {
        if (item != null) {
            startActivity(TeamProfileDetailsActivity.createUserIntent(getHostActivity(), item, false));
        }
    }

    /**
     * Replaces the adapter's team rows with the user list and rebuilds it. Presence is queried in
     * a posted task so the visible positions reflect the new rows after layout.
     */
    @Override
    public void setListItems(List<? extends User> users) {
        Log.d(TAG, "setListItems data size = " + (users != null ? users.size() : 0));
        List<MemberHolder> items = new ArrayList<>();
        if (users != null && !users.isEmpty()) {
            for (User item : users) {
                items.add(MemberHolder.of(item));
            }
        }
        onTeamItemsSet(items);
        if (adapter != null) {
            adapter.setTeams(items);
            adapter.refresh();
        }
        updateListVisibility();
        recyclerView.post(() -> queryPresenceAfterLayout());
    }

    /**
     * Empty hook, called with each new batch before it reaches the adapter.
     */
    public void onTeamItemsSet(List<MemberHolder> items) {

    }

    /**
     * The list argument is not used; the rows already hold the updated objects, so only a redraw
     * is needed, and it is skipped during scrolling.
     */
    @Override
    public void showBinderList(List<? extends User> binders) {
        Log.i(TAG, "notifyPresenceUpdated mIsScrolling = " + mIsScrolling);
        if (adapter != null && !mIsScrolling) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends one page; hasEnd is passed to the adapter with the new rows.
     */
    @Override
    public void showBindersWithFlag(List<? extends User> binders, boolean hasEnd) {
        List<MemberHolder> items = new ArrayList<>();
        if (binders != null && !binders.isEmpty()) {
            for (User item : binders) {
                items.add(MemberHolder.of(item));
            }
        }
        onTeamItemsSet(items);
        if (adapter != null) {
            adapter.addItems(items, hasEnd);
        }
    }

    /**
     * Removes the given users from the adapter rather than adding them.
     */
    @Override
    public void showBinderPage(List<? extends User> binders) {
        List<MemberHolder> items = new ArrayList<>();
        if (binders != null && !binders.isEmpty()) {
            for (User item : binders) {
                items.add(MemberHolder.of(item));
            }
        }
        if (adapter != null) {
            adapter.removeItems(items);
        }
    }

    /**
     * Pushed users are dropped while the filter is available clients only (mask exactly 2).
     * Otherwise an internal user is added only with bit 1 and an external user only with bit 2;
     * with mask 4 neither passes.
     */
    @Override
    public void showBinder(User binder) {
        if (supportContactType == 2 && availableClientOnly) {
            return;
        }
        if ((binder.isInternalUser() && ((supportContactType & 1) != 0)
                || (binder.isExternalUser() && ((supportContactType & 2) != 0)))) {
            if (adapter != null) {
                adapter.addItem(MemberHolder.of(binder));
            }
        }
    }

    /**
     * Rebuilds the team cache, regular teams first and then on-demand teams, and shows it through
     * filterTeamList.
     */
    @Override
    public void showTeamSplit(List<UserTeam> teams, List<UserTeam> onDemandTeams) {
        Log.d(TAG, "setTeamListItems teams size = " + (teams != null ? teams.size() : 0));
        teamItems.clear();
        for (UserTeam item : teams) {
            teamItems.add(MemberHolder.of(item));
        }
        for (UserTeam item : onDemandTeams) {
            teamItems.add(MemberHolder.of(item));
        }
        onTeamItemsSet(teamItems);
        filterTeamList();
    }

    /**
     * The flag becomes both loadMoreEnabled and the footer state, so false also stops paging at
     * the list end.
     */
    @Override
    public void setLoading(boolean loading) {
        this.loadMoreEnabled = loading;
        if (adapter != null) {
            adapter.showLoadMore(loading);
        }
        if (!TextUtils.equals(openFrom, "open_from_social")) {
            updateListVisibility();
        }
    }

    /**
     * An empty adapter shows the no-data panel, with the reset button only under an active filter
     * outside search mode. Any item shows the list, and the placeholder is hidden either way.
     */
    protected void updateListVisibility() {
        if (adapter != null && adapter.getItemCount() == 0) {
            placeholderView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            if (contactFilterType == 15 || searchMode) {
                resetButton.setVisibility(View.GONE);
            } else {
                resetButton.setVisibility(View.VISIBLE);
            }
            recyclerView.setVisibility(View.GONE);
        } else {
            placeholderView.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Texts are chosen by priority: searching, then opened from social, then an active filter,
     * then the default. The default keeps the import hint only if user creation is allowed and
     * either the address book is enabled without SSO and with permission, or phone sign-up applies
     * (phone login and no signup URL); otherwise title and info are blanked.
     */
    public void updateTitleAndInfo(boolean isSearching) {
        if (isSearching) {
            noDataView.setTitle(AppContext.getString(R.string.No_Match_Found));
            noDataView.setInfo(AppContext.getString(R.string.Try_something_else));
        } else if (TextUtils.equals(openFrom, "open_from_social")) {
            noDataView.setTitle(AppContext.getString(R.string.No_match_for_what_you_entered));
            noDataView.setInfo(AppContext.getString(R.string.Please_type_keyword_to_search));
        } else if (contactFilterType != 15) {
            noDataView.setTitle(AppContext.getString(R.string.No_Match_Found));
            noDataView.setInfo(AppContext.getString(R.string.No_match_for_the_filter));
        } else {
            noDataView.setTitle(AppContext.getString(R.string.Add_your_contacts));
            Group2 belrazoGroup = MepCoreManager.getInstance().getGroupManager().getGroup();
            boolean enablePhoneNumberSignUp = !belrazoGroup.isUserCreationDisabled()
                    && MyProfileInteractorImpl.getInstance().getMyProfile().isPhoneNumberLogin()
                    && TextUtils.isEmpty(MepCoreManager.getInstance().getGroupManager().getSignupConfig().signupUrl);
            if ((!belrazoGroup.isUserCreationDisabled() && MepCoreManager.getInstance().getAclManager().isAddressBookEnabled()
                    && !SsoHelper.isEnabled() && MepCoreManager.getInstance().getAclManager().hasAddressBookPermission())
                    || enablePhoneNumberSignUp) {
                noDataView.setInfo(AppContext.getString(R.string.Import_contacts_from_or_create_manually));
            } else {
                noDataView.setTitle("");
                noDataView.setInfo("");
            }
        }
    }

    /**
     * Direct conversations and group conversations use different intents; the boolean false marks
     * a non-email invitation, and the group intent gets "extra_email_off" when email invites are
     * off on the platform.
     */
    private void sendInvitation() {
        if (isFromDirectConversation()) {
            startActivity(SendInvitationActivity.directConversationIntent(getContext(), false, keyword));
        } else {
            Intent intent = SendInvitationActivity.groupConversationIntent(getContext(), false, keyword);
            if (MepClientInternal.isEmailInviteOff()) {
                intent.putExtra("extra_email_off", true);
            }
            startActivity(intent);
        }
    }

    /**
     * Same paths with true; here the group intent gets "extra_email_off" for invite types 25, 26
     * and 30 instead.
     */
    private void sendInvitationByEmail() {
        if (isFromDirectConversation()) {
            startActivity(SendInvitationActivity.directConversationIntent(getContext(), true, keyword));
        } else {
            Intent intent = SendInvitationActivity.groupConversationIntent(getContext(), true, keyword);
            boolean isEmailOff = getInviteType() == 25
                    || getInviteType() == 26
                    || getInviteType() == 30;
            if (isEmailOff) {
                intent.putExtra("extra_email_off", true);
            }
            startActivity(intent);
        }
    }

    /**
     * Entering search hides the list, no-data panel, reset button and filter header until results
     * arrive. Leaving clears the keyword and forces an unthrottled reload of the full list.
     */
    public void showSearchView(boolean visible) {
        Log.i(TAG, "showSearchView show={}", visible);
        if (getHostActivity() == null) {
            return;
        }
        updateTitleAndInfo(visible);
        searchMode = visible;
        if (adapter != null) {
            adapter.setSearchable(visible);
        }
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (resetButton != null) {
            resetButton.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        setFilterHeaderVisible(!visible);

        if (presenter != null) {
            presenter.setSearchActive(visible);
        }

        if (!visible) {
            lastReloadTime = 0;
            keyword = "";
            reload();
        }

    }

    /**
     * Runs only when the hint text is non-empty in search mode with email invites on and private
     * meetings off. If any user's email equals the text exactly, case included, the invite hint is
     * hidden; otherwise it is shown. When the conditions fail, the hint is left as it was.
     */
    @Override
    public void onItemsUpdated(List<MemberHolder> items) {
        if (searchResultHint != null && keywordView != null) {
            String text = keywordView.getText().toString();
            if (!TextUtils.isEmpty(text) && searchMode && isSupportEmailInvite() && !isPrivateMeetingEnabled()) {
                Iterator<MemberHolder> iterator = items.iterator();
                while (iterator.hasNext()) {
                    BaseObject obj = iterator.next().getData();
                    // hide the invite hint when the typed text already matches a user's email
                    if (obj instanceof User && ((User) obj).getEmail().equals(text)) {
                        searchResultHint.setVisibility(View.GONE);
                        return;
                    }
                }
                searchResultHint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The parameter shadows the field and is trimmed first. "+15551234" with phone sign-up on
     * shows the phone hint and enables invite only for a valid number; other text enables it only
     * for an email address. Outside search mode it stops before storing the keyword.
     */
    public void onSearchKeywordChanged(String keyword) {
        Log.i(TAG, "search keyword = " + keyword);
        keyword = keyword.trim();
        if (keywordView != null) {
            keywordView.setText(keyword);
            boolean enablePhoneNumberSignUp = MepCoreManager.getInstance().getGroupManager().getGroup().isPhoneNumberSignUpEnabled();
            boolean isPhoneNumber = isPhoneNumber(keyword);
            if (isPhoneNumber && enablePhoneNumberSignUp) {
                searchHintView.setText(R.string.Invite_by_phone_number_for_sure);
                inviteNewButton.setEnabled(AppHelper.isValidPhoneNumber(keyword));
            } else {
                inviteNewButton.setEnabled(StringUtils.isEmail(keyword));
                searchHintView.setText(R.string.Be_sure_to_invite_by_email_for);
            }
        }

        if (!TextUtils.isEmpty(keyword) && searchMode && isSupportEmailInvite() && !isPrivateMeetingEnabled()) {
            searchResultHint.setVisibility(View.VISIBLE);
        } else {
            searchResultHint.setVisibility(View.GONE);
        }

        if (!searchMode) {
            return;
        }

        if (adapter != null) {
            adapter.clearTeams();
        }
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (resetButton != null) {
            resetButton.setVisibility(View.GONE);
        }
        if (placeholderView != null) {
            placeholderView.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        // Each keystroke cancels the pending search and posts a new one 800 ms later, so typing
        // "abc" quickly starts a single search for "abc".
        this.keyword = keyword;
        searchHandler.removeMessages(MSG_SEARCH);
        searchHandler.sendEmptyMessageDelayed(MSG_SEARCH, 800);
    }

    /**
     * Delivers the debounced MSG_SEARCH into searchByKeyword; other message ids are ignored.
     */
    Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SEARCH) {
                searchByKeyword();
            }
        }
    };

    /**
     * Empty binding hook for subclasses.
     */
    @Override
    public void onBindItem(TeamListAdapter.TeamHolder vh, MemberHolder item) {
    }

    /**
     * Hides the keyboard and the loading view before the dialog; code 3000 gets the no-network
     * texts and every other code gets the generic search error.
     */
    @Override
    public void showErrorCode(int code, String message) {
        FragmentNavigator.hideKeyboard(getHostActivity());
        loadingView.setVisibility(View.GONE);
        AlertDialogBuilder builder = new AlertDialogBuilder(getHostActivity());
        if (code == 3000) {
            builder.withTitle(R.string.No_Network_Connection).withMessage(R.string.Please_make_sure_your_device);
        } else {
            builder.withTitle(R.string.Network_Error)
                    .withMessage(R.string.An_Error_Occurred_While_searching_for_your_contacts);
        }
        builder.setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Retry, (dialog, which) -> onRetryConfirmed(dialog, which))
                .showDialog();
    }

    /**
     * Needs both the "invite_support_email" argument and the invite-by-email feature flag; with no
     * arguments it is false.
     */
    private boolean isSupportEmailInvite() {
        if (getArguments() == null) {
            return false;
        } else {
            boolean enabled = FeatureToggles.getInstance().isEnabled(FeatureFlags.INVITE_BY_EMAIL);
            return getArguments().getBoolean("invite_support_email", false) && enabled;
        }
    }

    private boolean isPrivateMeetingEnabled() {
        if (getArguments() == null) {
            return false;
        } else {
            return getArguments().getBoolean("invite_enable_private_meeting", false);
        }
    }

    /**
     * Skips when the list is missing or not on screen. A first position of -1, when nothing is
     * visible, is clamped to 0, and only User rows are sent to fetchPresence.
     */
    private void queryPresence() {
        if (adapter == null || recyclerView == null || !recyclerView.isShown()) {
            Log.d(TAG, "queryPresence mRecyclerView.isShown() = {}", recyclerView != null && recyclerView.isShown());
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int firstPos = -1;
        int lastPos = -1;
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            firstPos = llm.findFirstVisibleItemPosition();
            lastPos = llm.findLastVisibleItemPosition();
        }
        List<MemberHolder> members = adapter.getItems();
        if (firstPos < 0) {
            firstPos = 0;
        }
        if (lastPos >= 0 && lastPos <= members.size()) {
            Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos);
            List<User> users = new ArrayList<>();
            // subList leaves out its end index, so the end is lastPos + 1. With firstPos 3 and
            // lastPos 8, presence is fetched for items 3 to 8. The end is capped at the list size.
            // A lastPos of -1, left when the layout manager is not linear, skips the query.
            List<MemberHolder> queryMembers = members.subList(firstPos, Math.min(lastPos + 1, members.size()));
            for (MemberHolder member : queryMembers) {
                BaseObject obj = member.getData();
                if (obj instanceof User) {
                    users.add((User) obj);
                }
            }
            if(presenter != null) {
                presenter.fetchPresence(users);
            }
        }
    }

    /**
     * Run from recyclerView.post in setListItems, after the new rows are laid out.
     */
    private void queryPresenceAfterLayout() {
        queryPresence();
    }

    /**
     * Matches every row against every update by user id, writes the status into the matching User
     * object in place, then redraws all rows.
     */
    @Override
    public void showPresence(Collection<PresenceInteractor.PresenceData> update) {
        Log.i(TAG, "mIsSearchModel = {}, notifyPresenceUpdatedForSearchResult = {} ", searchMode, update);
        if (adapter != null) {
            List<MemberHolder> items = adapter.getItems();
            for (MemberHolder item : items) {
                for (PresenceInteractor.PresenceData entity : update) {
                    BaseObject obj = item.getData();
                    if (obj instanceof User && entity.userId.equals(((User) obj).getUserId())) {
                        ((User) obj).setPresenceStatus(entity.status);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only an OK result from the filter screen applies; its two extras replace the filter and the
     * available-only flag before reloading.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FILTER && resultCode == Activity.RESULT_OK) {
            contactFilterType = data.getExtras().getInt("contact_filter_type");
            availableClientOnly = data.getExtras().getBoolean("contact_filter_available_client", false);
            applyFilterAndReload();
        }
    }

    /**
     * The invite_email view opens the non-email invitation, and invite_internal opens the email
     * one. The filter button sends the current filter, available flag and presence setting to
     * ContactFilterFragment for a result.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.invite_email) {
            sendInvitation();
        } else if (v.getId() == R.id.invite_internal) {
            sendInvitationByEmail();
        } else if (v.getId() == R.id.filterButton) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("contact_filter_type", contactFilterType);
            bundle.putBoolean("contact_filter_available_client", availableClientOnly);
            bundle.putBoolean("is_User_Presence_Enabled", presenceEnabled);
            FragmentNavigator.startFragmentForResult(getHostActivity(), this, REQUEST_CODE_FILTER, MXStackActivity.class,
                    ContactFilterFragment.class.getName(), bundle);
        } else if (v.getId() == R.id.reset) {
            resetFilter();
        }
    }

    /**
     * presenceEnabled is false whenever page-based user lists are on. With arguments but no
     * "contact_type" key, getInt gives 0, and reload then starts no load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate mKeyword = " + keyword
                + " No 1 mIsSearchModel = " + searchMode);
        boolean pageBasedUserList = FeatureConfig.isPageBasedUserList();
        presenceEnabled = FeatureConfig.isFeatureUserPresenceEnabled()
                && !pageBasedUserList;
        if (getArguments() != null) {
            supportContactType = getArguments().getInt("contact_type");
            openFrom = getArguments().getString("arg_open_from", "");
        }
        presenter = new ContactListPresenterImpl(LifecycleOwnerKt.getLifecycleScope(this));
        presenter.onInit(null);
        // The presenter drops external users (clients) unless told to keep them, as this screen does.
        presenter.setIncludeExternal(includeExternal);
    }

    /**
     * Saves nothing beyond the base class, so keyword, filter and search mode start over when
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume mKeyword = " + keyword
                + "No4 mIsSearchModel = " + searchMode);
    }

    /**
     * Releasing and nulling the presenter makes any later reload log a warning and return.
     */
    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResumeLazy() {
        super.onResumeLazy();
        Log.i(TAG, "onResumeLazy mKeyword = " + keyword
                + " No3 mIsSearchModel = " + searchMode);
    }

    /**
     * Undoes the attachView and the two callback registrations done in onCreateViewLazy.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        MepClientInternal.getMeetWaitingLiveData().removeOnPropertyChangedCallback(dataChangeCallback);
        MepClientInternal.getMeetEnabledLiveData().removeOnPropertyChangedCallback(dataChangeCallback);
        super.onDestroyView();
    }

    /**
     * Hiding the page turns the presenter's search off; showing it reloads, still under the 5
     * second throttle.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            if (presenter != null) {
                presenter.setSearchActive(false);
            }
        } else if (presenter != null) {
            reload();
        }
    }


    /**
     * Throttled: after a reload at t=10000 ms, a call at 13000 returns and one at 16000 runs. It
     * then clears results and teams, scrolls to the top, and loads by mask: 15 loads teams and ALL
     * contacts, 6 (2|4) loads teams and clients, 3 loads teams-free ALL contacts, and 4 loads
     * teams only.
     */
    public void reload() {
        if (presenter == null) {
            Log.w(TAG, "reload: presenter not initialized!");
            return;
        }
        long now = System.currentTimeMillis();
        if (lastReloadTime != 0 && now - lastReloadTime < 5000) {
            return;
        }
        lastReloadTime = now;
        // Stops paging and hides the footer until the presenter reports that more can load.
        setLoading(false);
        if (adapter != null) {
            adapter.clearSearchResults();
            adapter.clearTeams();
        }

        recyclerView.scrollToPosition(0);
        Log.d(TAG, "reload mSupportContactType = {}", supportContactType);
        if (supportContactType == 15) {
            loadTeams();
            presenter.loadContacts(ContactType.ALL, includeDeactivated, includeExternal);
        } else {
            if ((supportContactType & 4) != 0) {
                loadTeams();
            }
            if ((supportContactType & 8) != 0) {
                loadClientGroups();
            }
            if ((supportContactType & 1) != 0 && (supportContactType & 2) == 0) {
                presenter.loadContacts(ContactType.INTERNAL, includeDeactivated, includeExternal);
            } else if ((supportContactType & 1) == 0 && (supportContactType & 2) != 0) {
                presenter.loadClients(includeDeactivated, includeExternal, availableClientOnly);
            } else if ((supportContactType & 1) != 0 && (supportContactType & 2) != 0) {
                presenter.loadContacts(ContactType.ALL, includeDeactivated, includeExternal);
            }
        }

    }
}
