package com.belrazo.binder.ui.pageview;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;

import java.util.ArrayList;
import java.util.List;

import app.model2.BaseObject;

/**
 * The pages (or files) of the page viewer, one PageFragment each; it knows the one on screen.
 */
public class PageListAdapter extends FragmentStatePagerAdapter implements BinderPager.Items {
    private final List<BaseObject> items = new ArrayList<>();
    private Fragment primaryItem;

    public PageListAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return PageFragment.newInstance(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        primaryItem = (Fragment) object;
    }

    /** The fragment on screen. */
    public Fragment getPrimaryItem() {
        return primaryItem;
    }

    /** The page or file at the position, null out of range. */
    public BaseObject getEntity(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** The items, changed in place by the caller; refresh() shows the change. */
    public List<BaseObject> getItems() {
        return items;
    }

    public void setItems(List<? extends BaseObject> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int indexOf(BaseObject item) {
        return items.indexOf(item);
    }

    @Override
    public void clear() {
        items.clear();
    }
}
