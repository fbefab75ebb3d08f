package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List adapter over items of type T for a ListView. A row view is made once per recycled view by
 * {@link #createItemView} and bound to its item by {@link #bindView}. An optional filter key
 * hides the items {@link #matchesFilter} rejects; positions count the visible items only.
 */
public abstract class BaseRecyclerAdapter<T> extends BaseAdapter {

    private final Context context;
    private final List<T> allItems = new ArrayList<>();
    private final List<T> visibleItems = new ArrayList<>();
    private String filterKey = "";

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    protected abstract View createItemView(Context context, int position, ViewGroup parent, int viewType);

    protected abstract void bindView(View view, Context context, int position);

    /** Whether item passes the filter key; every item passes unless a subclass says otherwise. */
    public boolean matchesFilter(T item, String key) {
        return true;
    }

    /** Sets the filter key and shows only the items that match it. */
    public void applyFilter(String key) {
        filterKey = key == null ? "" : key;
        refilter();
        notifyDataSetChanged();
    }

    public String getFilterKey() {
        return filterKey;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public T getItem(int position) {
        if (position < 0 || position >= visibleItems.size()) {
            return null;
        }
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createItemView(context, position, parent, getItemViewType(position));
        }
        bindView(view, context, position);
        return view;
    }

    /** All items, filtered out ones included, in list order. */
    public List<T> getItems() {
        return allItems;
    }

    public void setItems(Collection<? extends T> items) {
        allItems.clear();
        if (items != null) {
            allItems.addAll(items);
        }
        refilter();
    }

    public void addItem(T item) {
        allItems.add(item);
        refilter();
    }

    public void addItem(int index, T item) {
        allItems.add(index, item);
        refilter();
    }

    public void addItems(int index, Collection<? extends T> items) {
        allItems.addAll(index, items);
        refilter();
    }

    public void addItems(Collection<? extends T> items) {
        allItems.addAll(items);
        refilter();
    }

    public boolean removeItem(T item) {
        boolean removed = allItems.remove(item);
        refilter();
        return removed;
    }

    public void clear() {
        allItems.clear();
        visibleItems.clear();
    }

    private void refilter() {
        visibleItems.clear();
        for (T item : allItems) {
            if (matchesFilter(item, filterKey)) {
                visibleItems.add(item);
            }
        }
    }
}
