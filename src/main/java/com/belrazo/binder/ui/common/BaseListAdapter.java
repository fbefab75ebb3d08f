/*
 * The adapter owns its list, and each mutator edits it and then calls changed(). changed()
 * notifies only while notifyOnChange is set, and every notifyDataSetChanged sets the flag again.
 * So setNotifyOnChange(false), followed by a batch of edits and one explicit notify, gives a
 * single refresh. getView reuses a recycled row when there is one, else asks newView, and always
 * binds it.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A ListView adapter over a list of items: the subclass makes a row (newView) and fills it
 * (bindView). Changes notify the list unless setNotifyOnChange(false) holds them back.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    private final Context context;
    /**
     * This is the live backing list, and getItems returns this same object, so edits through it
     * skip changed() and need an explicit notifyDataSetChanged.
     */
    private final List<T> items = new ArrayList<>();
    private boolean notifyOnChange = true;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Makes a row; a subclass overrides this or createItemView. */
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        return createItemView(context, position, parent, type);
    }

    /**
     * The default gives null, so a subclass must supply a row here or in newView, or getView binds
     * and returns null.
     */
    protected View createItemView(Context context, int position, ViewGroup parent, int type) {
        return null;
    }

    /** Fills a row; a subclass overrides this or bindItemView. */
    protected void bindView(View view, Context context, int position) {
        bindItemView(view, context, position);
    }

    protected void bindItemView(View view, Context context, int position) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView recycles by getItemViewType, so a convertView passed here already has the type
        // of this position.
        View view = convertView != null ? convertView : newView(context, position, parent, getItemViewType(position));
        bindView(view, context, position);
        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id shifts when items before it are added or removed, or
        // when the list is sorted.
        return position;
    }

    public List<T> getItems() {
        return items;
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Setting the flag again after any notify ends a batch. For example,
        // setNotifyOnChange(false), three add calls, then notifyDataSetChanged() gives one
        // refresh, and later adds notify again.
        notifyOnChange = true;
    }

    private void changed() {
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void add(T item) {
        items.add(item);
        changed();
    }

    public void addItem(T item) {
        add(item);
    }

    public void addAll(Collection<? extends T> list) {
        items.addAll(list);
        changed();
    }

    public void remove(T item) {
        // Removes the first element equal to item. When there is none the list stays the same, but
        // changed() still runs.
        items.remove(item);
        changed();
    }

    public void clear() {
        items.clear();
        changed();
    }

    /** Empties the list, notifying only when {@code notify}. */
    public void clear(boolean notify) {
        items.clear();
        // Ignores the notifyOnChange flag, and unlike notifyDataSetChanged a false here also
        // leaves that flag unchanged.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public void clearItems() {
        clear();
    }

    public void setItems(Collection<? extends T> list) {
        items.clear();
        // A null list just empties the adapter.
        if (list != null) {
            items.addAll(list);
        }
        changed();
    }

    public void replaceAll(Collection<? extends T> list) {
        setItems(list);
    }

    public void sortWith(Comparator<? super T> comparator) {
        // The sort is stable, so items that compare equal keep their order.
        Collections.sort(items, comparator);
        changed();
    }
}
