package mvp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list adapter over items of type T that can be filtered. A row view is made by newView once per
 * recycled view and bound by bindView. A subclass's filter works on items and keeps the full list
 * in originalItems (guarded by lock) while a filter is applied.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter implements Filterable {
    protected final Context context;
    protected final Object lock = new Object();
    protected List<T> items = new ArrayList<>();
    protected List<T> originalItems;
    protected Filter filter;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int viewType);

    protected abstract void bindView(View view, Context context, int position);

    /** Whether the row of this item can be tapped. */
    protected boolean isItemEnabled(T item) {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        T item = getItem(position);
        return item != null && isItemEnabled(item);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items == null || position < 0 || position >= items.size() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(context, position, parent, getItemViewType(position));
        bindView(view, context, position);
        return view;
    }

    public void add(T item) {
        synchronized (lock) {
            (originalItems != null ? originalItems : items).add(item);
        }
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> all) {
        synchronized (lock) {
            (originalItems != null ? originalItems : items).addAll(all);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.clear();
            }
            items.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
