/*
 * Shows transactions awaiting approval. The presenter pushes approvable items to showApprovable
 * and blocked ones to showBlocked, or calls showEmpty, and the fragment fills TransactionAdapter,
 * CardAdapter and the count views. Filter chips from setItemList or onItemAdded go to
 * presenter.refreshApprovals. The edit menu entry toggles editMode, and updateEditMode applies it
 * to the toolbar, menu, adapters and the bottom selection bar. onSelectionChanged then totals the
 * selected amounts per currency and enables the confirm button, which sends the enabled selection
 * to approveItems. Adapters and presenter are built in onCreate, views are bound and the presenter
 * attached in onViewCreated, and updateEditMode needs the menu items from onCreateOptionsMenu.
 */
package com.belrazo.mepsdk.transaction;

import mvp.MvpFragment;

import app.review.ApprovalContract;
import app.review.ApprovalPresenter;
import app.review.ApprovalView;
import app.review.CardAdapter;
import app.review.SummaryAdapter;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.ColorRes2;
import app.res.DrawableIds;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.Placeholders;
import app.res.StringRes;
import app.res.ViewIds2;

import app.model2.FormWidget;

import filter.TransactionFilter;

import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransactionListFragment extends
        MvpFragment<ApprovalContract> implements ApprovalView, View.OnClickListener, TransactionAdapter.SelectionListener, ChipAdapter.ChipListener {

	public static final String TAG = "b";

	private Toolbar toolbar;
	private RecyclerView chipsView;
	private EmptyRecyclerView itemsView;
	private EmptyRecyclerView otherItemsView;
	private TextView titleView;

    private Drawable defaultNavIcon;
	private TextView subtitleView;
	private TextView countBadge;
	private TextView otherCountView;
	private Button confirmButton;
	private View selectionBar;
	private TransactionAdapter itemAdapter;
	private ChipAdapter chipAdapter;
    private CardAdapter otherAdapter;
	private View otherEmptyView;
	private View itemsEmptyView;
	private boolean editMode = false;
    private MenuItem selectItem;
    private MenuItem shareItem;
    private MenuItem selectAllItem;
    private MenuItem editItem;
	// true while the select-all menu action selects every item, false while it clears the selection
	private boolean allSelected = true;
	private TransactionListener listener = null;
	private View otherContainer;
	private View errorView;
	private View contentContainer;
	/**
	 * Caps the summary list's height at this many rows of the hintView dimension; with more
	 * currencies the list keeps the capped height.
	 */
	private int maxSummaryRows = 5;
	private RecyclerView summaryContainer;
	private SummaryAdapter summaryAdapter;

	/**
	 * Each layout change of the selection bar reports its height to the listener again.
	 */
	private void registerLayoutChangeListener() {
		selectionBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				reportBottomHeight();
			}
		});
	}

	/**
	 * Rebuilds the edit icon on each call. A LightingColorFilter with a black multiplier zeroes
	 * the icon's colour channels and then adds the tint, so the icon is drawn in the disabled or
	 * the secondary text colour while keeping its alpha.
	 */
	private void setMenuItemState( final  boolean enable) {

		if (editItem != null) {

            editItem.setIcon(null);
			if (!enable) {
				editItem.setEnabled(false);
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), DrawableIds.editIcon, null);
                drawable.setColorFilter(new LightingColorFilter(0xFF000000, getResources().getColor(ColorRes2.iconDisabled)));
				editItem.setIcon(drawable);
			} else {
                editItem.setEnabled(true);
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), DrawableIds.editIcon, null);
                drawable.setColorFilter(new LightingColorFilter(0xFF000000, getResources().getColor(ColorRes2.textSecondary)));
                editItem.setIcon(drawable);
			}
		}
	}

	/**
	 * Sends the current chip list to the presenter; it does nothing before the presenter exists.
	 */
	private void refreshPresenterItems() {
		List<TransactionFilter> chips = chipAdapter.getItems();
		if (presenter != null) {
			presenter.refreshApprovals(chips);
		}
	}

	/**
	 * Reports 0 while the bar isn't shown, so the listener gets 0 rather than a stale measured
	 * height when the bar is hidden.
	 */
	private void reportBottomHeight() {
		int height = selectionBar.getHeight();
		if (!selectionBar.isShown()) {
			height = 0;
		}
        if (listener != null) {
			listener.onBottomHeightChanged(height);
		}
	}

	/**
	 * Uses the menu items directly, so it may only run after onCreateOptionsMenu has set them. It
	 * ends with onSelectionChanged so that the confirm button, summary, select-all icon and title
	 * match the new mode.
	 */
	private void updateEditMode() {
		if (editMode) {
			countBadge.setVisibility(View.GONE);
			titleView.setTextColor(getResources().getColor(ColorRes2.textDisabled));
			subtitleView.setTextColor(getResources().getColor(ColorRes2.textDisabled));
		} else {
			countBadge.setVisibility(View.VISIBLE);
			titleView.setTextColor(getResources().getColor(ColorRes2.textPrimary));
			subtitleView.setTextColor(getResources().getColor(ColorRes2.textSecondary));
		}
		if (editMode) {
			toolbar.setTitle(getString(StringRes.selectItems));
			toolbar.setNavigationIcon(DrawableIds.closeIcon);
			selectAllItem.setVisible(true);
			selectItem.setVisible(false);
			shareItem.setVisible(false);
			editItem.setVisible(false);
		} else {
			toolbar.setTitle(getString(StringRes.transactions));
			toolbar.setNavigationIcon(defaultNavIcon);
			selectAllItem.setVisible(false);
			selectItem.setVisible(true);
			shareItem.setVisible(true);
			editItem.setVisible(true);
		}
		itemAdapter.setSelectable(editMode);
		// setSelectable refreshes no rows, so every row is rebound here to show or hide its
		// checkbox.
		itemAdapter.notifyDataSetChanged();
		selectionBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
		// Called after the visibility change so the listener learns the new height at once.
		reportBottomHeight();
        otherAdapter.setReadOnly(editMode);
        otherAdapter.notifyDataSetChanged();
		onSelectionChanged();
	}

	private void updateCountBadge() {
		// Counts every approvable row, including rows disabled by a pending action.
		int count = itemAdapter.getItemCount();
		if (countBadge != null) {
			countBadge.setBackgroundResource(count == 0 ? DrawableIds.badgeEmptyBackground : DrawableIds.badgeBackground);
		}
		if (countBadge != null) {
			countBadge.setText(String.valueOf(count));
		}
	}

    private void updateOtherCount() {
        int count = otherAdapter.getItemCount();
        if (otherCountView != null) {
            otherCountView.setText(String.valueOf(count));
        }
    }

    @Override
    public void showBlocked(List<FormWidget> items) {
		errorView.setVisibility(View.GONE);
		otherContainer.setVisibility(View.VISIBLE);
        otherAdapter.setItems(items);
        updateOtherCount();
    }

	@Override
	public void onItemAdded(TransactionFilter chip) {
		if (chipAdapter != null) {
			chipAdapter.toggleItem(chip);
			chipAdapter.notifyDataSetChanged();
			chipsView.setVisibility(chipAdapter.getItems().isEmpty() ? View.GONE : View.VISIBLE);
			refreshPresenterItems();
		}
	}

	public void setListener(TransactionListener listener) {
		this.listener = listener;
	}

	public void setItemList(List<TransactionFilter> chips) {
		chipAdapter.setItems(chips);
		chipsView.setVisibility(chips.isEmpty() ? View.GONE : View.VISIBLE);
		refreshPresenterItems();
	}

	public boolean handleBackPress() {
		// In edit mode, back only leaves edit mode, clears the selection and returns false.
		// Otherwise it asks the presenter to approve all, finishes the activity and returns true.
		if (editMode) {
			editMode = false;
			if (itemAdapter != null) {
				itemAdapter.clearSelection();
			}
			updateEditMode();
            return false;
		}
        if (presenter != null) {
            presenter.approveAll();
        }
        getBaseActivity().finish();
        return true;
	}

	@Override
	public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds2.confirmButton) {
			editMode = false;
			List<FormWidget> selected = new ArrayList<>();
			if (itemAdapter != null) {
				// The enabled selection is copied before clearSelection empties the adapter's
				// list, so this copy is what reaches approveItems.
				selected.addAll(itemAdapter.getEnabledSelectedItems());
				itemAdapter.clearSelection();
			}
			updateEditMode();
			if (presenter != null) {
				presenter.approveItems(selected);
			}
        } else if (id == ViewIds2.editEntry || id == ViewIds2.editButton) {

			// Outside edit mode these views only notify the listener; they never switch edit mode
			// themselves.
			if (!editMode && listener != null) {
				listener.onEditRequested();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		itemAdapter = new TransactionAdapter(getBaseActivity(), this);
		otherAdapter = new CardAdapter(getBaseActivity());
		chipAdapter = new ChipAdapter(getBaseActivity(), this);
		summaryAdapter = new SummaryAdapter(getBaseActivity());
		// The presenter is built before any view exists and is only attached in onViewCreated.
		presenter = new ApprovalPresenter();
        presenter.init(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
        inflater.inflate(MenuRes.transactionList, menu);
            selectItem = menu.findItem(ViewIds2.menuSelect);
            shareItem = menu.findItem(ViewIds2.menuShare);
            editItem = menu.findItem(ViewIds2.menuEdit);
			editItem.setVisible(true);
            selectAllItem = menu.findItem(ViewIds2.menuSelectAll);
			selectAllItem.setVisible(false);
		// toolbar is set in onViewCreated, so this relies on the menu being created after the
		// view. The icon saved here is restored when edit mode ends.
		defaultNavIcon = toolbar.getNavigationIcon();
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.transactionListFragment, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == ViewIds2.menuEdit) {
			editMode = !editMode;
			updateEditMode();
		} else if (id == ViewIds2.menuShare) {
			if (listener != null) {
				listener.onShareRequested(chipAdapter.getItems());
			}
		} else if (id == ViewIds2.menuSelect) {
			if (listener != null) {
				listener.onSelectRequested();
			}
		} else if (id == ViewIds2.menuSelectAll) {
			// allSelected, set by onSelectionChanged, decides whether this click selects
			// everything or clears the selection.
			if (itemAdapter != null) {
				if (allSelected) {
					itemAdapter.selectAll();
				} else {
					itemAdapter.clearSelection();
				}
				itemAdapter.notifyDataSetChanged();
			}
			onSelectionChanged();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(ViewIds2.toolbar);
		AppCompatActivity activity = (AppCompatActivity) getBaseActivity();
		if (activity != null) {
			activity.setSupportActionBar(toolbar);
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				// The options menu is requested only when the activity has an action bar, and
				// updateEditMode depends on the menu items it creates.
				setHasOptionsMenu(true);
			}
		}

        chipsView = view.findViewById(ViewIds2.chipList);
        chipsView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.HORIZONTAL, false));
        chipsView.setAdapter(chipAdapter);
        countBadge = view.findViewById(ViewIds2.countBadge);
        itemsView = view.findViewById(ViewIds2.itemList);
        itemsEmptyView = view.findViewById(ViewIds2.itemEmptyView);
        itemsView.setEmptyView(itemsEmptyView);
        itemsView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        itemsView.setAdapter(itemAdapter);
        titleView = view.findViewById(ViewIds2.title);
        subtitleView = view.findViewById(ViewIds2.subtitle);
        otherCountView = view.findViewById(ViewIds2.otherCount);
        otherItemsView = view.findViewById(ViewIds2.otherList);
        otherEmptyView = view.findViewById(ViewIds2.otherEmptyView);
        otherItemsView.setEmptyView(otherEmptyView);
        otherItemsView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        otherItemsView.setAdapter(otherAdapter);
		summaryContainer = view.findViewById(ViewIds2.summaryList);
		summaryContainer.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
		summaryContainer.setAdapter(summaryAdapter);
		confirmButton = view.findViewById(ViewIds2.confirmButton);
		confirmButton.setOnClickListener(this);
		selectionBar = view.findViewById(ViewIds2.selectionBar);
		contentContainer = view.findViewById(ViewIds2.contentContainer);
		otherContainer = view.findViewById(ViewIds2.otherContainer);
		errorView = view.findViewById(ViewIds2.errorView);
		view.findViewById(ViewIds2.editEntry).setOnClickListener(this);
		view.findViewById(ViewIds2.editButton).setOnClickListener(this);
		registerLayoutChangeListener();
		if (presenter != null) {
			presenter.attachView(this);
		}
	}

	@Override
	public void showApprovable(List<FormWidget> items) {
		errorView.setVisibility(View.GONE);
		contentContainer.setVisibility(View.VISIBLE);
		// The presenter's list is sorted in place by the adapter before the badge and edit icon
		// read its size.
		itemAdapter.setItems(items);
		updateCountBadge();
		// The edit icon is enabled only when there is at least one approvable row.
		setMenuItemState(itemAdapter.getItemCount() > 0);
	}

	@Override
	public void showEmpty() {
		contentContainer.setVisibility(View.GONE);
		otherContainer.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
		setMenuItemState(false);
	}

	@Override
	public void onSelectionChanged() {
		// Only enabled selected items count toward the totals, the title count and the select-all
		// state.
		List<FormWidget> items = itemAdapter.getEnabledSelectedItems();
		// total amount of the selected items per currency
		LinkedHashMap<String, Double> summaryList = new LinkedHashMap<>();
		// An empty selection shows a single entry with a zero total and disables confirm.
		if (items.isEmpty()) {
			summaryList.put("", 0d);
			confirmButton.setEnabled(false);
		} else {
			for (FormWidget item : items) {
				Map<String, String> props = item.getTags();
				// Items lacking tags, or either key, are skipped in the totals but still count as
				// selected, so confirm stays enabled.
				if (props == null || !props.containsKey("currency") || !props.containsKey("amount")) {
					continue ;
				}
				String currency = props.get("currency");
				String amount = props.get("amount");
				if (summaryList.containsKey(currency)) {
					// Amounts are parsed with Double.valueOf and summed per currency in first-seen
					// order. For example, 10.5 and 4 in one currency plus 3 in another give two
					// rows, 14.5 and 3. A non-numeric amount throws NumberFormatException.
					summaryList.put(currency, summaryList.get(currency) + Double.valueOf(amount));
				} else {
					summaryList.put(currency, Double.valueOf(amount));
				}
			}
			confirmButton.setEnabled(true);
		}
		ViewGroup.LayoutParams summaryLp;
		// With 7 currencies and the cap of 5, the list gets full width (-1) and a fixed height of
		// five hintView heights; otherwise it wraps its content (-2).
		if (summaryList.size() > maxSummaryRows) {
			summaryLp = new LinearLayout.LayoutParams(-1, getResources().getDimensionPixelSize(Placeholders.hintView) * maxSummaryRows);
		} else {
			summaryLp = new LinearLayout.LayoutParams(-1, -2);
		}
		summaryContainer.setLayoutParams(summaryLp);
		summaryAdapter.setEntries(summaryList);
		// When every enabled row is selected, the icon shows checked and the next select-all
		// clears the selection. With 3 enabled rows and 2 selected, it shows unchecked and the
		// next click selects all. With no enabled rows and nothing selected, both sizes are 0, so
		// the icon shows checked.
		if (items.size() == itemAdapter.countEnabledItems()) {
			selectAllItem.setIcon(DrawableIds.checkboxChecked);
			allSelected = false;
		} else {
			selectAllItem.setIcon(DrawableIds.checkboxUnchecked);
			allSelected = true;
		}
		if (editMode) {
			// With nothing selected, the title falls back to the plain prompt and the method
			// returns; otherwise the title shows the selected count.
			if (items.size() == 0) {
				if (toolbar != null) {
					toolbar.setTitle(getString(StringRes.selectItems));
					return;
				}
			}
			if (toolbar != null) {
				toolbar.setTitle(getString(StringRes.selectedCount, items.size()));
			}
		}
	}

	/**
	 * Callbacks to the host for menu actions, the edit entry and changes in the selection bar's
	 * visible height.
	 */
	public interface TransactionListener {

		void onSelectRequested();

		void onShareRequested(List<TransactionFilter> chips);

		void onEditRequested();

		void onBottomHeightChanged(int height);
	}
}
