/*
 * Shows FormWidget entries, newest first, followed by one footer row in a RecyclerView. setItems
 * sorts the given list in place by getTime descending and redraws everything. Each item row
 * renders the widget's content through ContentViews and opens it with BinderTransactionUtil on
 * click. View type 1001 marks item rows and 1000 the footer, which sits at the position equal to
 * the item count.
 */
package app.transactions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutRes;
import app.res.ViewIds2;

import app.call.util.BinderTransactionUtil;

import app.model2.FormWidget;

import app.preview.ContentViews;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.ItemHolder> {

    private Context context;
    private List<FormWidget> items;
    private boolean selectionEnabled = false;

    public FilesAdapter(Context context) {
        this.context = context;
    }

    private void sortItems() {
        Collections.sort(items, byNewestFirst);
    }

    public FilesAdapter(Context context, boolean selectionEnabled) {
        this.context = context;
        this.selectionEnabled = selectionEnabled;
    }

    @Override
    public int getItemCount() {
        // With no items the list shows only the footer, unless selection is enabled, in which case
        // it is empty. With n items it has n + 1 rows, so 3 items give 4.
        int n = 0;
        if (items == null || items.isEmpty()) {
            if (selectionEnabled) {
                n += 0;
            } else {
                n++;
            }
        } else {
            n += 1 + items.size();
        }
        return n;
    }

    // The position after the last item holds the footer
    @Override
    public int getItemViewType(int position) {
        // When items is null, every position is treated as a footer.
        if (items == null || position == items.size()) {
            return 1000;
        }
        return 1001;
    }

    @Override
    public void onBindViewHolder(ItemHolder itemHolder, int position) {
        // The footer position fails this check and keeps its inflated layout unchanged.
        if (items != null && position < items.size()) {
            FormWidget item = items.get(position);
            String text = item.getContent();
            View view = ContentViews.createView(context, text, true, null);
            // A recycled holder still holds the previous item's view, so it is cleared before the
            // new one is added at index 0.
            itemHolder.container.removeAllViews();
            itemHolder.container.addView(view, 0);
            // The icon shows only in selection mode.
            itemHolder.icon.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    BinderTransactionUtil.openTransaction(context, item);
                }
            });
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if (viewType == 1001) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.fileListItem, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.fileListFooter, viewGroup, false);
        }
        return new ItemHolder(view);
    }

    public void setItems(List<FormWidget> items) {
        this.items = items;
        sortItems();
        notifyDataSetChanged();
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        LinearLayout container;
        ImageView icon;

        public ItemHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(ViewIds2.itemIcon);
            container = itemView.findViewById(ViewIds2.itemContainer);
        }
    }

    /**
     * Orders by getTime descending. Equal times compare as 0, and since Collections.sort is
     * stable, such entries keep their list order.
     */
    private final Comparator<FormWidget> byNewestFirst = new Comparator<FormWidget>() {
        @Override
        public int compare(FormWidget formWidget1, FormWidget formWidget2) {
            long t1 = formWidget1.getTime();
            long t2 = formWidget2.getTime();
            if (t1 > t2) {
                return -1;
            }
            if (t1 == t2) {
                return 0;
            }
            return 1;
        }
    };
}
