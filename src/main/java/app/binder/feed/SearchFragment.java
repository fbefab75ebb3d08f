/*
 * Shows service requests split into an open and a closed tab, with a search box, a sort sheet and
 * a button that opens a new-request form. onCreate builds a SearchPresenter and starts its
 * loading. onViewCreated wires the tabs, buttons, search box and ServiceRequestAdapter, and only
 * then attaches the fragment, so the presenter's first showItems call finds the adapter ready. The
 * presenter pushes lists and per-tab totals through showItems, and the adapter reports its own
 * counts back through onCountChanged. Search text goes straight to the adapter, and the sort
 * choice is kept per organization in Preferences.
 */
package app.binder.feed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.FeatureConfig;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ColorRes;
import app.res.ViewIds2;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.util.List;

import app.model2.UserBinder;

import app.util2.Preferences;

import app.interactor.MyProfileInteractorImpl;

import core.AppContext;
import theme.ThemeManager;
import mvp.MvpFragment;
import app.color.ThemeColors;
import app.call.util.ShakeAnimator;

public class SearchFragment extends MvpFragment<SearchPresenterContract> implements SearchResultsView, ServiceRequestAdapter.OnCountChangedListener {
    /** The form for a new service request, opened by class name. */
    private static final String NEW_REQUEST_FRAGMENT = "app.binder.feed.NewRequestFragment";


    /**
     * Log tag for this fragment's messages.
     */
    public static final String TAG = "c0";

    /**
     * searchView is found in onCreateView; the other views are found in onViewCreated or bindFab.
     * Until then they are null, which is why the focus-clearing paths check searchView first.
     */
    private RecyclerView resultsList;
    private SearchView searchView;
    private TabLayout tabLayout;
    /**
     * Created in onViewCreated. applyQuery, showItems and onCountChanged use it without a null
     * check, while the sort handlers check it first.
     */
    private ServiceRequestAdapter resultsAdapter;
    private ExtendedFloatingActionButton fab;
    private View sortButton;

    /**
     * Finds the create button in the given root and sends its clicks to onFabClick.
     */
    private void bindFab(View root) {
        fab = root.findViewById(ViewIds2.fab_create);
        fab.setOnClickListener(v -> {
            onFabClick(v);
        });
    }

    /**
     * Every query change goes to the adapter. Submit always turns search mode on, while typing
     * turns it on only for non-empty text, so clearing the box from "abc" to "" calls update("",
     * false). Returning false from both callbacks leaves SearchView's default handling in place.
     */
    private void setupSearch(View root) {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyQuery(query, true);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applyQuery(newText, !TextUtils.isEmpty(newText));
                return false;
            }
        });
    }

    /**
     * Adds the open and closed tabs, tagged with the same strings the presenter compares against,
     * and sends each newly selected tab's tag to the presenter. The listener is added after both
     * tabs, so the automatic selection of the first added tab does not reach the presenter, whose
     * tab already starts as the open one. This method reads rootView, so it must run after
     * onCreateView.
     */
    private void setupTabs() {
        tabLayout = rootView.findViewById(ViewIds2.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setTag("sr_status_open_tag"));
        tabLayout.addTab(tabLayout.newTab().setTag("sr_status_close_tag"));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (presenter != null) {
                    presenter.selectTab((String) tab.getTag());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Reads the flag stored by newInstance. A fragment created without arguments, or without that
     * key, counts as not embeddable.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }

        return getArguments().getBoolean("embeddable_fragment", false);
    }

    /**
     * Clears search focus before leaving the screen, then opens the new-request form through
     * FragmentNavigator, passing the form's class name for two of the arguments.
     */
    private void onFabClick(View view) {
        if (searchView != null) {
            searchView.clearFocus();
        }

        // The new-request form is opened by name; when the class is missing, the button only logs.
        try {
            Class.forName(NEW_REQUEST_FRAGMENT);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "onFabClick: {} is not available", NEW_REQUEST_FRAGMENT);
            return;
        }
        FragmentNavigator.startFragment(getContext(), Navigator.getActivityClass(8),
                NEW_REQUEST_FRAGMENT, null, NEW_REQUEST_FRAGMENT);
    }

    private void onSortClick(View view) {
        showSortDialog();
    }

    /**
     * If the stored value is 1, tapping the first option changes it to 3; any other value,
     * including 3, 2 or 4, becomes 1. A second tap on the active first option therefore flips its
     * direction, while a tap coming from the second option starts at 1. The key is the
     * organization id plus "_sr_sort_type", so each organization keeps its own order, and 1 is the
     * default when nothing is stored. The new value is written before the adapter re-sorts, and
     * the sheet closes last.
     */
    private void onFirstSortOptionClick(BottomSheetDialog dialog, View view) {
        int sortType = (int) Preferences.get(getContext(), MyProfileInteractorImpl.getInstance().getOrganization().getOrgId() + "_sr_sort_type", 1);
        if (sortType == 1) {
            Preferences.put(getContext(), MyProfileInteractorImpl.getInstance().getOrganization().getOrgId() + "_sr_sort_type", 3);
        } else {
            Preferences.put(getContext(), MyProfileInteractorImpl.getInstance().getOrganization().getOrgId() + "_sr_sort_type", 1);
        }

        if (this.resultsAdapter != null) {
            this.resultsAdapter.sortItems();
        }

        dialog.dismiss();
    }

    /**
     * Works like the first option, but for values 2 and 4. A stored 2 becomes 4, and any other
     * value, including the default 1, becomes 2.
     */
    private void onSecondSortOptionClick(BottomSheetDialog dialog, View view) {
        int sortType = (int) Preferences.get(getContext(), MyProfileInteractorImpl.getInstance().getOrganization().getOrgId() + "_sr_sort_type", 1);
        if (sortType == 2) {
            Preferences.put(getContext(), MyProfileInteractorImpl.getInstance().getOrganization().getOrgId() + "_sr_sort_type", 4);
        } else {
            Preferences.put(getContext(), MyProfileInteractorImpl.getInstance().getOrganization().getOrgId() + "_sr_sort_type", 2);
        }

        if (this.resultsAdapter != null) {
            this.resultsAdapter.sortItems();
        }

        dialog.dismiss();
    }

    /**
     * Stores the embeddable flag in the arguments Bundle, which is kept when the fragment is
     * recreated, so isEmbeddable can read it later.
     */
    public static SearchFragment newInstance(boolean embeddable) {
        Bundle args = new Bundle();
        args.putBoolean("embeddable_fragment", embeddable);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes the text and mode to the adapter. It is reached only from the query listener, which
     * reacts to text input after onViewCreated has created the adapter.
     */
    private void applyQuery(final String query, final boolean searchMode) {
        resultsAdapter.update(query, searchMode);
    }

    /**
     * Builds a new bottom sheet on each call, highlights the option that matches the stored sort
     * type, and attaches handlers that store the new choice and close the sheet. Both option
     * backgrounds are cast to GradientDrawable, so the layout must give each option a shape
     * background, and every view looked up here must exist in that layout.
     */
    private void showSortDialog() {
        if (searchView != null) {
            searchView.clearFocus();
        }
        BottomSheetDialog dialog = new BottomSheetDialog(getContext());
        dialog.setContentView(LayoutRes.dialog_sort_options);

        LinearLayout firstOption = dialog.findViewById(ViewIds2.first_sort_option);
        LinearLayout secondOption = dialog.findViewById(ViewIds2.second_sort_option);
        TextView firstOptionLabel = dialog.findViewById(ViewIds2.first_sort_label);
        GradientDrawable gradientDrawableFirst = (GradientDrawable) firstOption.getBackground();
        TextView secondOptionLabel = dialog.findViewById(ViewIds2.second_sort_label);
        GradientDrawable gradientDrawableSecond = (GradientDrawable) secondOption.getBackground();
        AppCompatImageView firstOptionSortIcon = dialog.findViewById(ViewIds2.first_sort_icon);
        AppCompatImageView secondOptionSortIcon = dialog.findViewById(ViewIds2.second_sort_icon);

        // Uses the same per-organization key and default as the click handlers, so the sheet
        // reflects the value they last wrote.
        int sortType = (int) Preferences.get(getContext(), MyProfileInteractorImpl.getInstance().getOrganization().getOrgId() + "_sr_sort_type", 1);

        // 1 and 3: first option, descending and ascending; 2 and 4: second option, descending and ascending
        if (sortType == 1) {
            firstOptionSortIcon.setVisibility(View.VISIBLE);
            firstOptionSortIcon.setContentDescription("descending");
            gradientDrawableFirst.setColor(ThemeColors.getViewColor(firstOptionSortIcon, ColorRes.selectedColor));
            // Alpha uses the 0–255 scale, so 19 leaves the background a faint tint of its color.
            // The alpha is set again after each setColor in every branch.
            gradientDrawableFirst.setAlpha(19);
            firstOptionLabel.setTextColor(ThemeColors.getViewColor(firstOptionLabel, ColorRes.selectedColor));

            secondOptionSortIcon.setVisibility(View.INVISIBLE);
            gradientDrawableSecond.setColor(ThemeColors.getViewColor(secondOptionSortIcon, ColorRes.unselectedBackgroundColor));
            gradientDrawableSecond.setAlpha(19);
            secondOptionLabel.setTextColor(ThemeColors.getViewColor(secondOptionLabel, ColorRes.unselectedTextColor));
        } else if (sortType == 3) {
            firstOptionSortIcon.setVisibility(View.VISIBLE);
            firstOptionSortIcon.setContentDescription("ascending");
            // Ascending reuses the descending icon turned upside down. The sheet's views are
            // inflated fresh on each call, so this rotation does not carry over to a later
            // descending display.
            firstOptionSortIcon.setRotation(180.0F);
            gradientDrawableFirst.setColor(ThemeColors.getViewColor(firstOptionSortIcon, ColorRes.selectedColor));
            gradientDrawableFirst.setAlpha(19);
            firstOptionLabel.setTextColor(ThemeColors.getViewColor(firstOptionLabel, ColorRes.selectedColor));

            secondOptionSortIcon.setVisibility(View.INVISIBLE);
            gradientDrawableSecond.setColor(ThemeColors.getViewColor(secondOptionSortIcon, ColorRes.unselectedBackgroundColor));
            gradientDrawableSecond.setAlpha(19);
            secondOptionLabel.setTextColor(ThemeColors.getViewColor(secondOptionLabel, ColorRes.unselectedTextColor));
        } else if (sortType == 2) {
            firstOptionSortIcon.setVisibility(View.INVISIBLE);
            gradientDrawableFirst.setColor(ThemeColors.getViewColor(firstOptionSortIcon, ColorRes.unselectedBackgroundColor));
            gradientDrawableFirst.setAlpha(19);
            firstOptionLabel.setTextColor(ThemeColors.getViewColor(firstOptionLabel, ColorRes.unselectedTextColor));

            secondOptionSortIcon.setVisibility(View.VISIBLE);
            secondOptionSortIcon.setContentDescription("descending");
            gradientDrawableSecond.setColor(ThemeColors.getViewColor(secondOptionSortIcon, ColorRes.selectedColor));
            gradientDrawableSecond.setAlpha(19);
            secondOptionLabel.setTextColor(ThemeColors.getViewColor(secondOptionLabel, ColorRes.selectedColor));
        } else {
            firstOptionSortIcon.setVisibility(View.INVISIBLE);
            gradientDrawableFirst.setColor(ThemeColors.getViewColor(firstOptionSortIcon, ColorRes.unselectedBackgroundColor));
            gradientDrawableFirst.setAlpha(19);
            firstOptionLabel.setTextColor(ThemeColors.getViewColor(firstOptionLabel, ColorRes.unselectedTextColor));

            secondOptionSortIcon.setVisibility(View.VISIBLE);
            secondOptionSortIcon.setContentDescription("ascending");
            secondOptionSortIcon.setRotation(180.0F);
            gradientDrawableSecond.setColor(ThemeColors.getViewColor(secondOptionSortIcon, ColorRes.selectedColor));
            gradientDrawableSecond.setAlpha(19);
            secondOptionLabel.setTextColor(ThemeColors.getViewColor(secondOptionLabel, ColorRes.selectedColor));
        }

        // Both handlers capture this dialog so they can dismiss it after saving.
        firstOption.setOnClickListener(v -> {
            onFirstSortOptionClick(dialog, v);
        });

        secondOption.setOnClickListener(v -> {
            onSecondSortOptionClick(dialog, v);
        });

        dialog.show();
    }

    /**
     * Called by the adapter. Only the tab that matches openRequest is relabeled; for example,
     * count 5 with openRequest false puts closed_count_format filled with 5 onto the second tab.
     */
    @Override
    public void onCountChanged(int count, boolean openRequest) {
        if (openRequest) {
            tabLayout.getTabAt(0).setText(String.format(
                    AppContext.getString(StringRes.open_count_format),
                    count));
        } else {
            tabLayout.getTabAt(1).setText(String.format(
                    AppContext.getString(StringRes.closed_count_format),
                    count));
        }
    }

    /**
     * Relabels both tabs from the presenter's totals, whichever list items is, then replaces the
     * adapter's data and redraws the whole list. The adapter is enabled only while the first tab
     * is selected.
     */
    @Override
    public void showItems(List<UserBinder> items, int totalOpenRequests, int totalClosedRequests) {

        tabLayout.getTabAt(0).setText(String.format(
                AppContext.getString(StringRes.open_count_format),
                totalOpenRequests));
        tabLayout.getTabAt(1).setText(String.format(
                AppContext.getString(StringRes.closed_count_format),
                totalClosedRequests));

        resultsAdapter.setEnabled(tabLayout.getSelectedTabPosition() == 0);
        resultsAdapter.setItems(items);
        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * The presenter and its loading start here, before any view exists. Its results appear only
     * after onViewCreated attaches this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // When the fragment is recreated, this puts the saved tip flag back into Preferences,
        // undoing the false that onDestroy wrote for the old instance. For example, a saved true
        // survives a rotation, while a plain destroy leaves false.
        if (savedInstanceState != null) {
            Preferences.put(requireContext(), MyProfileInteractorImpl.getInstance().getOrganization().getId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", savedInstanceState.getBoolean("FIRST_TIME_CREATE_SR_TIP_FLAG ", false));
        }

        presenter = new SearchPresenter();
        presenter.loadItems(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In embeddable mode the layout is inflated through a ContextThemeWrapper holding
        // ThemeManager's theme, so its views take that theme, and the search background is built
        // from the same wrapper. The shake animation runs only in this mode, and only when
        // FeatureConfig allows it.
        if (isEmbeddable()) {
            int theme = ThemeManager.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", theme);
            Context wrapper = new ContextThemeWrapper(requireContext(), theme);
            LayoutInflater localInflater = inflater.cloneInContext(wrapper);
            rootView = localInflater.inflate(LayoutRes.fragment_service_requests, container, false);

            searchView = rootView.findViewById(ViewIds2.search_view);
            searchView.setBackground(AndroidUtils.createSearchViewBackground(wrapper));
            if (FeatureConfig.isEnabled()) {
                ShakeAnimator animator = new ShakeAnimator();
                animator.start(searchView);
            }
        } else {
            rootView = inflater.inflate(LayoutRes.fragment_service_requests, container, false);

            searchView = rootView.findViewById(ViewIds2.search_view);
            searchView.setBackground(AndroidUtils.createSearchViewBackground(requireContext()));
        }

        return rootView;
    }

    /**
     * Resets the organization's tip flag to false on every destroy. A recreated instance restores
     * the saved value in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Preferences.put(AppContext.getContext(), MyProfileInteractorImpl.getInstance().getOrganization().getId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", false);
    }

    /**
     * The Up button finishes the whole host activity, and the item is still passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            getHostActivity().finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the stored tip flag, using true when none is stored, before onDestroy resets it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("FIRST_TIME_CREATE_SR_TIP_FLAG ", (boolean) Preferences.get(AppContext.getContext(), MyProfileInteractorImpl.getInstance().getOrganization().getId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", true));
    }

    /**
     * The order of steps matters. setupTabs reads rootView from onCreateView, and the search
     * listener and sort button are wired before the adapter exists. attachView comes last because
     * it makes the presenter call showItems, which needs both tabLayout and resultsAdapter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupTabs();
        bindFab(view);

        sortButton = view.findViewById(ViewIds2.sort_button);
        sortButton.setOnClickListener(v -> {
            onSortClick(v);
        });

        setupSearch(view);

        resultsList = rootView.findViewById(ViewIds2.recycler_view);

        resultsList.setLayoutManager(new LinearLayoutManager(getContext()));

        resultsAdapter = new ServiceRequestAdapter(getContext());

        resultsAdapter.setListener(this);

        resultsList.setAdapter(resultsAdapter);

        presenter.attachView(this);
    }
}
