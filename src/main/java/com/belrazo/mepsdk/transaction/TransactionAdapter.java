/*
 * Backs a RecyclerView of transaction rows: setItems stores the list and sorts it newest first by
 * getTime, and onBindViewHolder parses each row's JSON data into ComponentEntity objects and
 * renders them into the row's container with CardRenderer. While selectable is set, each row shows
 * a checkbox, and clicks add or remove the item in selectedItems and report each change through
 * SelectionListener; otherwise a row click opens the transaction. Rows whose primary task has a
 * pending action in ProcessManager are shown disabled, and countEnabledItems and
 * getEnabledSelectedItems leave them out. setSelectable changes no rows itself, so the caller must
 * refresh the adapter afterwards.
 */
package com.belrazo.mepsdk.transaction;

import app.chat.transaction.ProcessManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.res.ViewIds2;
import app.res.LayoutRes;

import app.model2.FormWidget;

import app.call.util.BinderTransactionUtil;

import com.belrazo.util.StringUtils;

import app.cards.CardRenderer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.cards.entity.ComponentEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

	private Context context;
	private List<FormWidget> items;
	/**
	 * Selected rows, matched with List.contains and so by FormWidget equality; setItems does not
	 * clear it, so entries can outlive the list they were picked from.
	 */
	private List<FormWidget> selectedItems = new ArrayList<>();
	private boolean selectable = false;
	private SelectionListener listener;

	/**
	 * Orders by descending getTime: times 300 and 100 sort as 300 then 100. Equal times compare as
	 * 0, and since Collections.sort is stable, such items keep their input order.
	 */
	private final Comparator<FormWidget> recentFirstComparator = new Comparator<FormWidget>() {
		@Override
		public int compare(FormWidget o1, FormWidget o2) {
			long v1 = o1.getTime();
			long v2 = o2.getTime();
			if (v1 > v2) {
				return -1;
			} else if (v1 == v2) {
				return 0;
			} else {
				return 1;
			}
		}
	};

	public TransactionAdapter(Context context, SelectionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	private void sortItems() {
		Collections.sort(items, recentFirstComparator);
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	public void clearSelection() {
		if (selectedItems == null) {
			selectedItems = new ArrayList<>();
		}
		selectedItems.clear();
	}

	/**
	 * Counts only rows for which ProcessManager reports no pending action on the item's primary
	 * task; the fragment compares this count with the enabled selection to choose its select-all
	 * icon.
	 */
	public int countEnabledItems() {
		if (items == null) {
			return 0;
		}
        List<FormWidget> enabledItems = new ArrayList<>();
		for (FormWidget item : items) {
			if (!ProcessManager.getInstance().hasPendingAction(item, BinderTransactionUtil.findPrimaryTask(item))) {
				enabledItems.add(item);
			}
		}
		return enabledItems.size();
	}

	/**
	 * Applies the same pending-action test to the selection. Items that became blocked after being
	 * picked are dropped from the returned list but stay in selectedItems.
	 */
	public List<FormWidget> getEnabledSelectedItems() {
		if (selectedItems == null) {
			selectedItems = new ArrayList<>();
		}
        List<FormWidget> enabledItems = new ArrayList<>();
		for (FormWidget item : selectedItems) {
			if (!ProcessManager.getInstance().hasPendingAction(item, BinderTransactionUtil.findPrimaryTask(item))) {
				enabledItems.add(item);
			}
		}
		return enabledItems;
	}

	@Override
	public void onBindViewHolder(TransactionViewHolder holder, int position) {
		FormWidget item = items.get(position);
		String model = item.getData();
		// A row with an empty model clears its card, checkbox and listeners, then returns.
		if (StringUtils.isEmpty(model)) {
			holder.container.removeAllViews();
			holder.checkBox.setVisibility(View.GONE);
			holder.checkBox.setOnClickListener(null);
			holder.itemView.setOnClickListener(null);
			return;
		}
        // The data must parse as a JSON array; each element becomes one ComponentEntity, kept in
        // array order.
        JsonArray datasets = new JsonParser().parse(model).getAsJsonArray();
        Gson gson = new Gson();
        ArrayList<ComponentEntity> components = new ArrayList<>();
        for (JsonElement e : datasets) {
            components.add(gson.fromJson(e, ComponentEntity.class));
        }
		if (!components.isEmpty()) {
			ComponentEntity first = components.get(0);
			// When the first component has this id, its label is replaced with the item's form
			// version before rendering.
			if (first.getId().equals("BE4")) {
				first.setLabel(String.valueOf(item.getFormVersion()));
			}
		}
		View cardView = CardRenderer.render(context, components, true, null);
		holder.container.removeAllViews();
		holder.container.addView(cardView);

		holder.checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
		// The position is stored as a tag so the click handlers read the row's current position,
		// since holders are reused for other rows.
		holder.checkBox.setTag(position);
		if (selectable) {
			// items with a pending action cannot be selected
            boolean hasPendingAction = ProcessManager.getInstance().hasPendingAction(item, BinderTransactionUtil.findPrimaryTask(item));
			if (hasPendingAction) {
				holder.itemView.setEnabled(false);
				holder.checkBox.setEnabled(false);
				holder.checkBox.setChecked(false);
			} else {
				holder.itemView.setEnabled(true);
				holder.checkBox.setEnabled(true);
				if (selectedItems.contains(item)) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			}
		} else {
			holder.itemView.setEnabled(true);
		}
		// A CheckBox flips its own checked state on click, so this handler only updates
		// selectedItems and notifies the listener, without rebinding the row.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = (int) v.getTag();
                FormWidget item = items.get(pos);
				if (selectedItems.contains(item)) {
					selectedItems.remove(item);
				} else {
					selectedItems.add(item);
				}
				if (listener != null) {
					listener.onSelectionChanged();
				}
			}
		});
		if (holder.infoView != null) {
			holder.infoView.setVisibility(item.isExpired() ? View.VISIBLE : View.GONE);
		}
		holder.itemView.setTag(position);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = (int) v.getTag();
				FormWidget item = items.get(pos);
				if (selectable) {
					if (selectedItems.contains(item)) {
						selectedItems.remove(item);
					} else {
						selectedItems.add(item);
					}
					if (listener != null) {
						listener.onSelectionChanged();
					}
					// A row click doesn't touch the checkbox, so the row is rebound to show the
					// new checked state.
					notifyItemChanged(pos);
				} else {
					BinderTransactionUtil.openTransaction(context, item);
				}
			}
		});
	}

	@Override
	public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.transactionItem, parent, false);
        return new TransactionViewHolder(view);
	}

	/**
	 * Selects every item, including those with pending actions, which getEnabledSelectedItems
	 * filters out again. It does not notify, so the caller must refresh the list.
	 */
	public void selectAll() {
		if (selectedItems == null) {
			selectedItems = new ArrayList<>();
		}
		selectedItems.clear();
		if (items != null) {
			selectedItems.addAll(items);
		}
	}

	/**
	 * Sorts the given list in place, newest first, before refreshing; the list must not be null
	 * because sortItems sorts it directly.
	 */
	public void setItems(List<FormWidget> items) {
		this.items = items;
		sortItems();
		notifyDataSetChanged();
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	interface SelectionListener {

		void onSelectionChanged();
	}

    class TransactionViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        private LinearLayout container;
        private View infoView;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(ViewIds2.checkBox);
            container = itemView.findViewById(ViewIds2.cardContainer);
            infoView = itemView.findViewById(ViewIds2.infoView);
        }
    }
}
